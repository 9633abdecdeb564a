/*
 * Renders the text extra as a picture and hands it to a share chooser, then closes. onCreate calls
 * draw to wrap the text into a bitmap, writes it as a PNG in the app's cache, and wraps the file
 * in a FileProvider content URI. It then sends that URI through an ACTION_SEND chooser.
 */
package ru.dalvalio.android4.base.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.dalvalio.android4.base.BaseActivity;
import ru.dalvalio.android4.base.R;
import util.ToastUtils;

/**
 * Draws the "text" extra into a picture and shares it (ACTION_SEND with the PNG), then closes.
 */
public class ImageShareActivity extends BaseActivity {
    /**
     * The text wraps at WIDTH - 2 * PADDING, which is 720 - 80 = 640 pixels; PADDING is also the
     * margin above and below.
     */
    static final int WIDTH = 720, PADDING = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra("text");
        // A missing extra becomes an empty string, so draw always gets a non-null text and yields
        // a picture of just the margins.
        Bitmap image = draw(text == null ? "" : text);
        try {
            File dir = new File(getCacheDir(), "shared");
            dir.mkdirs();
            // The file name is fixed, so each share overwrites the picture of the one before.
            File file = new File(dir, "diary.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The authority is the package name plus ".share"; getUriForFile throws
            // IllegalArgumentException if no FileProvider with that authority covers this cache
            // path.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".share", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Without the read grant, the app the user picks could not open the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, getString(R.string.image_share_title)));
        } catch (IOException e) {
            ToastUtils.show(this, getString(R.string.image_share_failed), ToastUtils.Duration.Long);
        }
        // This runs on both the success and the failure path, so the screen closes as soon as the
        // chooser is started or the toast is shown.
        finish();
    }

    /** The text, wrapped, dark on light. */
    static Bitmap draw(String text) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(36);
        paint.setColor(Color.rgb(40, 40, 40));
        StaticLayout layout = new StaticLayout(text, paint, WIDTH - 2 * PADDING,
                Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, false);
        // The bitmap height is the wrapped text plus both margins; for example, a layout 300
        // pixels tall gives a 720 x 380 picture.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, layout.getHeight() + 2 * PADDING, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(250, 246, 232));
        canvas.translate(PADDING, PADDING);
        layout.draw(canvas);
        return bitmap;
    }
}

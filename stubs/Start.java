import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.friends.App;
import app.friends.AppConfig;
import ru.dalvalio.android4.base.fragments.ScreenMain;
import server.GameServer;

/**
 * Runs the app's start (the main screen) in Robolectric against the stand-in server and writes a
 * picture of the first screen to target/screenshot.png (or the "screenshot" property's path).
 * Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start();
        try {
            AppConfig.baseUrl = server.url();
            JSONObject account = server.state.getJSONObject("account");
            App.prefs.putString("name", account.getString("god_name"));
            App.prefs.putString("password", account.getString("password"));
            ScreenMain screen = Robolectric.buildActivity(ScreenMain.class).setup().get();
            long end = System.currentTimeMillis() + 30000;
            while (App.hero.getName().isEmpty() || App.friends.friends.isEmpty()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the data did not come");
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            View decor = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("The screenshot is at " + out);
        } finally {
            server.stop();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getMessage());
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

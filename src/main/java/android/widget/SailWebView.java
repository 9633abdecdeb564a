package android.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebView;

import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * WebView that, on every touch event, asks its parent not to intercept touches until the map has
 * over-scrolled vertically in that gesture. An enclosing scroll container therefore does not take
 * drags that start on the map, except a drag past the map's top or bottom edge.
 */
public class SailWebView extends WebView {
    private Boolean disallowIntercept = true;

    public SailWebView(Context context) {
        super(context);
        // From API 19 up the background is transparent. Older versions get the theme's sail map
        // colour instead.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.KITKAT) setBackgroundColor(Color.TRANSPARENT);
        else setBackgroundColor(ThemeManager.color_by_name("sail_map_bg_color"));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) disallowIntercept = true;

        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (getParent() != null && clampedY) {
            disallowIntercept = false;
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
}

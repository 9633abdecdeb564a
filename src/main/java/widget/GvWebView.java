package widget;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of the game's pages (dungeon map, upgrades, travel map).
 */
public class GvWebView extends WebView {
   public GvWebView(Context context) {
      super(context);
   }
}

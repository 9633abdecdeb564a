package app.views;

import android.content.Context;

/**
 * widget.GvWebView under this version's package.
 */
public class GvWebView extends widget.GvWebView {
   public GvWebView(Context context) {
      super(context);
   }
}

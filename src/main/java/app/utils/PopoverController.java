package app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A popover: the content view in a coloured frame with an arrow pointing at the view it was
 * opened from, shown over a parent layout. A tap outside it dismisses it.
 */
public class PopoverController {
   public static final int ARROW_UP = 1, ARROW_DOWN = 2;
   /** The frame's colour and the arrow's colour for each direction. */
   public static int backgroundColor, leftColor, rightColor, upColor, downColor;

   public interface Delegate {
      void willPresent(PopoverController popoverController);

      void didPresent(PopoverController popoverController);

      void willDismiss(PopoverController popoverController);

      void didDismiss(PopoverController popoverController);
   }

   private final Context context;
   private final View content;
   private Delegate delegate;
   private Point size = new Point(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   /** The layer over the parent that holds the popover while it is shown. */
   private FrameLayout layer;

   public PopoverController(Context context, View content) {
      this.context = context;
      this.content = content;
   }

   public void setDelegate(Delegate delegate) {
      this.delegate = delegate;
   }

   public void setContentSizeForViewInPopover(Point size) {
      this.size = size;
   }

   /** A view's bounds in its window. */
   public static Rect frameForView(View v) {
      int[] at = new int[2];
      v.getLocationInWindow(at);
      return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
   }

   /**
    * Shows the popover in parent, below the anchor (window bounds) with an up arrow, or above it
    * when only a down arrow is allowed.
    */
   public void present(ViewGroup parent, Rect anchor, int arrowDirections, boolean animated) {
      if (delegate != null) delegate.willPresent(this);
      int[] at = new int[2];
      parent.getLocationInWindow(at);
      boolean up = (arrowDirections & ARROW_DOWN) == 0 || (arrowDirections & ARROW_UP) != 0;
      int arrowHeight = Math.round(12 * context.getResources().getDisplayMetrics().density);

      LinearLayout box = new LinearLayout(context);
      box.setOrientation(LinearLayout.VERTICAL);
      Arrow arrow = new Arrow(context, up, anchor.centerX() - at[0]);
      FrameLayout frame = new FrameLayout(context);
      frame.setBackgroundColor(backgroundColor);
      frame.addView(content, new FrameLayout.LayoutParams(size.x, size.y));
      if (up) {
         box.addView(arrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, arrowHeight));
         box.addView(frame);
      } else {
         box.addView(frame);
         box.addView(arrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, arrowHeight));
      }
      box.setClickable(true);

      layer = new FrameLayout(context);
      layer.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            dismiss(true);
         }
      });
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      if (up) {
         lp.topMargin = Math.max(0, anchor.bottom - at[1]);
      } else {
         lp.topMargin = Math.max(0, anchor.top - at[1] - arrowHeight - Math.max(0, size.y));
      }
      layer.addView(box, lp);
      parent.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
      if (delegate != null) delegate.didPresent(this);
   }

   public void dismiss(boolean animated) {
      if (layer == null) return;
      if (delegate != null) delegate.willDismiss(this);
      ViewGroup parent = (ViewGroup) layer.getParent();
      if (parent != null) parent.removeView(layer);
      layer = null;
      if (delegate != null) delegate.didDismiss(this);
   }

   /** The arrow: a triangle pointing up or down at x. */
   private static class Arrow extends View {
      private final boolean up;
      private final int x;
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

      Arrow(Context context, boolean up, int x) {
         super(context);
         this.up = up;
         this.x = x;
         paint.setColor(up ? upColor : downColor);
      }

      @Override
      protected void onDraw(Canvas canvas) {
         int h = getHeight(), cx = Math.max(h, Math.min(getWidth() - h, x));
         Path p = new Path();
         if (up) {
            p.moveTo(cx - h, h);
            p.lineTo(cx, 0);
            p.lineTo(cx + h, h);
         } else {
            p.moveTo(cx - h, 0);
            p.lineTo(cx, h);
            p.lineTo(cx + h, 0);
         }
         p.close();
         canvas.drawPath(p, paint);
      }
   }
}

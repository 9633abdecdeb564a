/*
 * Button whose pressed look can be pinned on: while forcePressed is set, every setPressed call
 * keeps the button pressed. The flag can come from the forcePressed XML attribute or from code.
 */
package android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.friends.StyleableIds;

public class TButton extends Button {

	 public TButton(Context context) {
		  super(context);
	 }

	 public TButton(Context context, AttributeSet attrs) {
		  super(context, attrs);
		  applyStyleAttributes(attrs);
	 }

	 public TButton(Context context, AttributeSet attrs, int defStyle) {
		  super(context, attrs, defStyle);
		  applyStyleAttributes(attrs);
	 }

	private void applyStyleAttributes(AttributeSet attrs) {
		TypedArray style = getContext().getTheme().obtainStyledAttributes(attrs, StyleableIds.TButton, 0, 0);
		boolean force = style.getBoolean(StyleableIds.TButton_forcePressed, false);
		if (isForcePressed() != force){
			setForcePressed(force);
		}
		style.recycle();
	}

	/**
	 * Its initializer runs after the superclass constructor but before applyStyleAttributes, so
	 * the value read from XML is not overwritten.
	 */
	private boolean forcePressed = false;

	 public boolean isForcePressed(){
		  return forcePressed;
	 }
	 public void setPadding(int padding) {
		 setPadding(padding, padding, padding, padding);
	 }
	 public void setForcePressed(boolean value){
		  forcePressed = value;
		  setPressed(value);
	 }

	 public void setPressed(boolean pressed) {
		 super.setPressed(isForcePressed() || pressed);
	 }

	/**
	 * The id must name a TButton in the activity's current layout; otherwise the cast or the call
	 * fails.
	 */
	public static TButton setForcePressed(Activity activity, int res, boolean value) {
		TButton button = (TButton) activity.findViewById(res);
		button.setForcePressed(value);

		return button;
	}


}

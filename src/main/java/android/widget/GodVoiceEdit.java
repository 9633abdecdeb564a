/*
 * Builds, in code, a one-line text entry row: a small left button, the text field taking the spare
 * width, and a bold send button on the right. A text watcher keeps has_text in step with the
 * field. has_text decides both the left button's label and what clicking it does, and the watcher
 * also refreshes an external character counter. The keyboard's send action and the right button
 * share one click listener, supplied through setOnButtonClickListener. setCharCntView must be
 * called before the text first changes or the view is set to GONE, since both paths use the
 * counter view without a null check.
 */
package android.widget;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import app.friends.App;
import app.friends.StringIds;

import ru.dalvalio.android4.base.dialogs.GodPhraseDialog;
import ru.dalvalio.android4.base.themes.ThemeManager;

public class GodVoiceEdit extends LinearLayout{
	private EditText text_box;
	
	/**
	 * Label shown on the left button while the field holds no non-blank text; it swaps to "X"
	 * otherwise.
	 */
	private static String arrow_down_label = "\u25BC";
	
	/**
	 * True when the trimmed text is non-empty, so whitespace-only input counts as empty.
	 */
	private boolean has_text = false;
	private InputMethodManager inputMethodManager;

	private TextView charCntView;

	private TButton action_button;
	private TButton button_right;
	// Clears the entered text, or opens the god voice dialog when there is none
	private final class ClearOrDialogClickListener implements OnClickListener {
		public void onClick(View v) {
			// Clearing the field fires the text watcher, which resets has_text and the left label;
			// the broadcast then tells "hero_update" receivers that the voice text is now empty.
			if (has_text) {
				text_box.setText("");
				Intent intent = new Intent("hero_update");
				intent.putExtra("godvoice_edit", "");
				LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
			} else {
				hideKeyboard();
				(new GodPhraseDialog()).show(App.getMainActivity().getSupportFragmentManager(), "rc_godvoice_dialog");
			}
		}
	}
	
	public GodVoiceEdit(Context context) {
		super(context);
		init(context);
	}
	public GodVoiceEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The padding is in raw pixels. The single-argument constructor applies neither the gravity
		// nor the padding.
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(3, 4, 4, 4);
		init(context);
	}
	
	private void init(Context context) {
		setOrientation(HORIZONTAL);
		
		text_box = new EditText(context);
		text_box.setSingleLine();
		text_box.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		text_box.setImeOptions(EditorInfo.IME_ACTION_SEND);
		text_box.setTextColor(ThemeManager.color_by_name("text_color"));
		text_box.setBackgroundDrawable(null);
		text_box.setTextSize(App.getTextSize());
		text_box.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					onTextUpdated(s);
				}
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
			});
		text_box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					// Routes the keyboard's send key to the right button's click listener;
					// returning false still lets the editor run its default handling.
					button_right.callOnClick();
				} 
				return false;
			}
		});
		
		action_button = new TButton(context);
		action_button.setText(arrow_down_label);
		action_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		action_button.setGravity(Gravity.CENTER);
		action_button.setBackgroundColor(Color.TRANSPARENT);
		action_button.setOnClickListener(new ClearOrDialogClickListener());
		action_button.setTextColor(ThemeManager.color_by_name("button_text_color"));
		float small_buttons_weight;
		float screen_density=getResources().getDisplayMetrics().density;
		// The left button takes a share of spare width only on screens of density 2 or more; at
		// weight 0 it keeps its wrap-content width.
		if (screen_density>=2) { small_buttons_weight=0.35f; } else {small_buttons_weight=0.0f; }

		LinearLayout.LayoutParams action_button_params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, small_buttons_weight);
	    // 2dp converted to pixels, for example 6px at density 3.
	    int margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	    		2, getResources().getDisplayMetrics());
	    action_button_params.topMargin = margin_top;
	    addView(action_button, action_button_params);

	    button_right=new TButton(context);
        button_right.setPadding(10, 10, 10, 10);
        button_right.setGravity(Gravity.CENTER);
        button_right.setBackgroundColor(Color.TRANSPARENT);
        button_right.setTextColor(ThemeManager.color_by_name("button_text_color"));
        button_right.setTextSize(App.getTextSize());
        button_right.setTypeface(null, Typeface.BOLD);
        button_right.setTransformationMethod(null);

        LinearLayout.LayoutParams text_box_params = new LinearLayout.LayoutParams(
        				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
        text_box_params.gravity|=Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams button_right_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        button_right_params.gravity|=Gravity.CENTER_VERTICAL;
        

		// Added after action_button and before button_right, which fixes the left-to-right order;
		// its weight of 1 takes the leftover width, shared with the left button only on dense
		// screens.
		addView(text_box, text_box_params);
		addView(button_right, button_right_params);
		
		text_box.setHint(StringIds.godvoice_hint);
		button_right.setText(StringIds.godvoice_button);

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void onTextUpdated(Editable s) {
		if (s.toString().trim().length() > 0) {
			has_text = true;
		} else {
			has_text = false;
		}
		action_button.setText(has_text?"X" : arrow_down_label);
		action_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		updateCharCount();
	}
	public GodVoiceEdit setOnButtonClickListener(OnClickListener listener) {
		button_right.setOnClickListener(listener);
		return this;
	}

	public void setText(String text) {
		// Skips identical text, so the cursor is not reset and the watcher does not fire for an
		// unchanged value.
		if(!text_box.getText().toString().equals(text)){
			text_box.setText(text);
			updateCharCount();
		}
	}
	public String getText() {
		return text_box.getText().toString();
	}
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text_box.setEnabled(enabled);
		button_right.setEnabled(enabled);
		
		// Disabled state shows only on the right button's background; the left button is not
		// disabled and stays clickable.
		if (!enabled){
			button_right.setBackgroundColor(ThemeManager.color_by_name("button_pressed_color"));
		} else {
			button_right.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Only GONE is copied to the counter; showing this view again leaves the counter hidden
		// until the next text change.
		if (visibility == View.GONE ) {
			charCntView.setVisibility(View.GONE);
		}
	}
	public void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(text_box.getWindowToken(), 0);
	}
	public Integer textSelectionStart() {
		return text_box.getSelectionStart();
	}	
	public Integer textSelectionEnd() {
		return text_box.getSelectionEnd();
	}	
	public void setSelection(Integer selstart, Integer selend) {
		text_box.setSelection(selstart, selend);
	}
	public void setCharCntView(TextView view) {
		charCntView = view;
	}
	private void updateCharCount() {
		if (text_box != null) {
			int tlen = text_box.length();
			// The counter appears only past 101 characters: 102 characters shows "102", while 101
			// or fewer hides it.
			if (tlen > 101) {
				charCntView.setVisibility(View.VISIBLE);
				charCntView.setText(String.format("%d", tlen));
			} else  {
				charCntView.setVisibility(View.GONE);
			}
		}

	}
}

/*
 * Wraps an inflated layout of an edit field plus a status row (icon, progress spinner, comment
 * text), and switches that row between three states: an OK icon, a red warning with an error
 * marker, and progress with a caption. init runs from both constructors and must finish first,
 * because every other method uses the child views it looks up. Each state setter calls
 * hideStatusViews before turning on only the views it needs, so states never stack. Text, hint,
 * input type, focus and text listeners go straight to the inner EditText, and the listener and
 * hint setters return this for chaining.
 */
package android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.DrawableIds;
import app.friends.LayoutIds;
import app.friends.ViewIdTable;

public class EditTextWithComment extends RelativeLayout {

    private EditText editText;
    private ImageView icon;
    private ProgressBar progressBar; 
    private ColorStateList defaultTextColors;
    private TextView commentView;

    public EditTextWithComment(Context context) {
        super(context);
        init(context);
    }

    public EditTextWithComment(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout and the
        // findViewById calls below can find them.
        inflater.inflate(LayoutIds.edit_text_with_comment, this, true);

        editText = (EditText) findViewById(ViewIdTable.edit_text);
        icon = (ImageView) findViewById(ViewIdTable.status_icon);
        progressBar = (ProgressBar) findViewById(ViewIdTable.progress);
        commentView = (TextView) findViewById(ViewIdTable.comment);

        // Captured before any warning turns the comment red, so startProgress can put the original
        // colours back.
        defaultTextColors = commentView.getTextColors();
    }

    /**
     * Common reset used before showing any status, error marker included. Calling it alone leaves
     * only the edit text visible.
     */
    private void hideStatusViews() {
        progressBar.setVisibility(View.GONE);
        icon.setVisibility(View.GONE);
        commentView.setVisibility(View.GONE);
        commentView.setError(null);
    }

    public EditTextWithComment addTextChangedListener(TextWatcher listener) {
        editText.addTextChangedListener(listener);
        return (this);
    }

    public String getText() {
        return (editText.getText().toString());
    }

    public void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void setEnabledText(boolean enabled) {
        editText.setEnabled(enabled);
    }

    public final EditTextWithComment setHint(CharSequence hintText) {
        editText.setHint(hintText);
        return (this);
    }

    public final EditTextWithComment setHint(int resid) {
        editText.setHint(resid);
        return (this);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }
    
    /**
     * Shows just the OK icon; the reset has already hidden the comment text and cleared its error
     * marker.
     */
    public void setOK() {
        hideStatusViews();
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(DrawableIds.ok_icon);
    }

    public EditTextWithComment setOnFocusTextChangeListener(OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
        return (this);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setWarningComment(CharSequence text) {
        hideStatusViews();

        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(DrawableIds.warning_icon);

        commentView.setVisibility(View.VISIBLE);
        // Red replaces the colours saved in init until startProgress restores them.
        commentView.setTextColor(Color.RED);

        commentView.setText(text);
        Drawable marker = getResources().getDrawable(DrawableIds.warning_icon);
        // setError with an icon needs the drawable's bounds set; here they are the drawable's own
        // intrinsic size.
        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
        commentView.setError(text, marker);
    }

    public void setWarningComment(int stringResId) {
       // Resolves the resource to a CharSequence, so styled text is kept, then takes the same path
       // as the text overload.
       setWarningComment(getResources().getText(stringResId));
    }

    public void startProgress(CharSequence text) {
        hideStatusViews();

        progressBar.setVisibility(View.VISIBLE);
        commentView.setVisibility(View.VISIBLE);
        // Restores the colours captured in init, undoing the red from a previous warning.
        commentView.setTextColor(defaultTextColors);

        commentView.setText(text);
    }

    public void startProgress(int stringResId) {
        startProgress(getResources().getText(stringResId));
    }

}

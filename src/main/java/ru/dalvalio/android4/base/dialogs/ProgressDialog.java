/*
 * Builds the dialog's content in code: a padded row holding a spinning bar and the wait text, set
 * as the whole view of an AlertDialog with no title or buttons.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.friends.StringIds;

/**
 * An indeterminate progress dialog, shown while a server command runs.
 */
public class ProgressDialog extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A LinearLayout is horizontal by default, so the bar and the text sit side by side.
        LinearLayout row = new LinearLayout(requireActivity());
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px, truncated by the int cast.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        ProgressBar bar = new ProgressBar(requireActivity());
        bar.setIndeterminate(true);
        row.addView(bar);
        TextView text = new TextView(requireActivity());
        text.setText(StringIds.please_wait);
        // Padding on the left only, so the same gap separates the text from the bar.
        text.setPadding(pad, 0, 0, 0);
        row.addView(text);
        return new AlertDialog.Builder(requireActivity()).setView(row).create();
    }
}

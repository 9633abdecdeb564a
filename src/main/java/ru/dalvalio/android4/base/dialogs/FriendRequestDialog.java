/*
 * Shows "confirm_text" with accept and decline buttons, both handled by one listener. Either
 * button sends a local "chf_response" broadcast. The broadcast carries whether the answer was
 * accept and echoes "chf_from" back as "chf_pending". Closing the dialog without pressing a button
 * sends nothing.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.friends.App;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ru.dalvalio.android4.base.R;

/**
 * Asks whether to accept the friend request (challenge) of "chf_from", showing "confirm_text";
 * the answer goes out as the "chf_response" broadcast.
 */
public class FriendRequestDialog extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String from = getArguments().getString("chf_from");
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("chf_response");
                // True only for the positive (accept) button; decline sends false.
                intent.putExtra("response", which == DialogInterface.BUTTON_POSITIVE);
                // The sender's id goes back as "chf_pending" so a receiver can tell which request
                // the answer belongs to.
                intent.putExtra("chf_pending", from);
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
            }
        };
        return new AlertDialog.Builder(requireActivity())
                .setMessage(getArguments().getString("confirm_text"))
                .setPositiveButton(R.string.friend_request_accept, answer)
                .setNegativeButton(R.string.friend_request_decline, answer)
                .create();
    }
}

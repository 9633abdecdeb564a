/*
 * Sends an invitation that carries the trimmed e-mail and comment texts. A tap on submit hides the
 * keyboard, starts a progress note on the e-mail field and runs InviteTask. That task calls
 * inviteFriend off the main thread, then on the main thread shows the outcome on the e-mail field.
 * It closes the screen only on a "success" status.
 */
package ru.dalvalio.android4.base.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditTextWithComment;

import org.json.JSONObject;

import app.friends.App;
import app.friends.ServerApi;
import app.friends.StringIds;
import app.friends.ViewIdTable;
import ru.dalvalio.android4.base.BaseActivity;
import ru.dalvalio.android4.base.R;
import util.ToastUtils;

/**
 * Invites a friend by e-mail, with a few words (ServerApi.inviteFriend). The e-mail field shows
 * the progress and the server's objection; a sent invitation closes the screen.
 */
public class InviteFriendActivity extends BaseActivity {
    /**
     * Both fields come from the inflated layout in onCreate; email also carries the progress,
     * warning and OK states.
     */
    EditTextWithComment email, comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friend);
        setupActionBar();
        setTitle(StringIds.inviteFriendTitle);
        email = (EditTextWithComment) findViewById(ViewIdTable.input_text);
        email.setHint(StringIds.inviteEmailHint);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        comment = (EditTextWithComment) findViewById(R.id.invite_comment);
        comment.setHint(StringIds.inviteCommentHint);
        findViewById(ViewIdTable.submit_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                email.hideKeyboard();
                email.startProgress(StringIds.inviteSending);
                // Arguments go in the order e-mail, then comment, which is how doInBackground
                // reads them as args[0] and args[1].
                new InviteTask().execute(email.getText().trim(), comment.getText().trim());
            }
        });
    }

    class InviteTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {
            // The third argument is always the fixed string "friends".
            return ServerApi.inviteFriend(args[0], args[1], "friends");
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // A null reply counts as a connection failure; the field keeps its warning, and the
            // screen stays open so the user can retry.
            if (response == null) {
                email.setWarningComment(StringIds.connection_error);
            } else if (!response.optString("status").equals("success")) {
                // A non-success reply shows the server's desc, or the generic error text when desc
                // is absent.
                email.setWarningComment(response.optString("desc", getString(StringIds.genericError)));
            } else {
                email.setOK();
                // The toast uses the application context because finish follows at once; an absent
                // desc gives an empty toast text.
                ToastUtils.show(App.getContext(), response.optString("desc"), ToastUtils.Duration.Long);
                finish();
            }
        }
    }
}

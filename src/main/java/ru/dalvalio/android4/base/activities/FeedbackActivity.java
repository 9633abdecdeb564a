/*
 * Lets the user pick a feedback type, write a message and an optional comment, and send them to
 * the server on a background loader. populateFeedbackTypes builds the type list from
 * App.playerState before the spinner is filled. The spinner listener saves the draft of the old
 * type, switches feedbackType, restores the new type's draft and updates which fields show. Drafts
 * live in App.prefs under per-type keys and are also saved on pause and restored on resume.
 * Sending disables the menu item and restarts the loader; onLoadFinished hands the result to
 * showResult, which re-enables sending and shows a dialog.
 */
package ru.dalvalio.android4.base.activities;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.ServerApi;
import ru.dalvalio.android4.base.BaseActivity;
import ru.dalvalio.android4.base.R;

public class FeedbackActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    /**
     * ID of the only loader; it is passed to restartLoader and destroyLoader and is matched
     * against the "cmd" value carried in each result.
     */
    private final Integer loaderId = 0;
    
    private EditText messageField;
    private EditText commentField;
    private Spinner feedbackTypeSpinner;
    private TextView commentTitle;
    private Button questEndingButton;
    
    /**
     * Each map holds "capt" (string resource of the spinner title), "desc" (string resource of the
     * message hint) and "id" (the type key sent to the server and used in draft keys); list index
     * equals spinner position.
     */
    private ArrayList<Map> feedbackTypes;
    /**
     * Selected type id; it decides field visibility, the draft keys and what sendFeedback sends.
     */
    private String feedbackType = null;
    /**
     * False from sendFeedback until showResult; onCreateOptionsMenu reads it, so each change is
     * followed by invalidateOptionsMenu.
     */
    private Boolean sendEnabled = true;
    /**
     * Set by getTypeTitles to the index of feedbackType; stays 0 (bug_report) when the requested
     * type is not in the list.
     */
    private Integer selectedPosition = 0;
    
    /**
     * The loader's data is the HashMap built in loadFeedbackResult, carrying "cmd" and, on
     * success, "response".
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showResult(loader, (HashMap) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads App.playerState. The list must exist before the spinner adapter and its
        // selection listener use it.
        populateFeedbackTypes();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_feedback_layout);
        setupActionBar();

        feedbackTypeSpinner = (Spinner) findViewById(R.id.feedback_type);
        messageField = (EditText) findViewById(R.id.feedback_message);
        commentField = (EditText) findViewById(R.id.feedback_comment);
        commentTitle = (TextView) findViewById(R.id.feedback_comment_title);
        questEndingButton = (Button) findViewById(R.id.quest_ending_button);
        
        // Hidden until updateFieldVisibility finds the type is quest.
        questEndingButton.setVisibility(View.GONE);

        // While a finger is on the message field, the parent is told not to intercept touches so
        // the field can scroll its own text; ACTION_UP lets the parent intercept again. Returning
        // false leaves normal EditText handling in place.
        messageField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            feedbackType = extras.getString("feedback_type");
        }
        // A missing or empty "feedback_type" extra falls back to bug_report.
        if (feedbackType == null || feedbackType.length() == 0) {
            feedbackType = "bug_report";
        }

        // Needs the views found above and feedbackType already set.
        updateFieldVisibility();

        // Also sets selectedPosition, so it must run before setSelection below.
        List<String> feedbackTypeTitles = getTypeTitles();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, feedbackTypeTitles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        feedbackTypeSpinner.setAdapter(adapter);
        feedbackTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs before feedbackType changes, so the text on screen is stored under the old
                // type's keys before restoreDraft replaces it.
                saveDraft();

                Map selectedFeedbackType = feedbackTypes.get(position);

                feedbackType = (String) selectedFeedbackType.get("id");
                restoreDraft();
                updateFieldVisibility();

                // The hint comes from the selected type's "desc" resource; for idea it depends on
                // the player level read in populateFeedbackTypes.
                Integer descrId = (Integer) selectedFeedbackType.get("desc");
                String desc = FeedbackActivity.this.getString(descrId);
                messageField.setHint(desc);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // Starts on the type named by the intent; the listener above then fires for it and loads
        // its draft.
        feedbackTypeSpinner.setSelection(selectedPosition);
        
        questEndingButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                // Opens the quests path of the ideabox on the configured base URL.
                GVBrowser.openPath(FeedbackActivity.this, AppConfig.getBaseUrl(), "/ideabox/quests");
              }
        });

        ActionBar abar = getSupportActionBar();
        abar.setTitle(getString(R.string.menu_feedback));

        // The up button arrives as android.R.id.home and is handled by finishing the activity.
        abar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onPause() {
    	super.onPause();
        // Keeps the typed text when the screen leaves the foreground.
        saveDraft();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // Replaces both fields with the stored draft of the current type, or empties them when
        // none is stored.
        restoreDraft();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the loader drops any pending result. A send still running when the screen
        // is destroyed shows no dialog; one that ends while the screen is stopped shows it on return.
        getSupportLoaderManager().destroyLoader(loaderId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Sends the current field text under the selected type, through a confirmation dialog
        // unless the message is empty.
        if (id == R.id.menu_send_feedback) {
            String message = messageField.getText().toString();
            String comment = commentField.getText().toString();
            confirmAndSend(feedbackType, message, comment);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send_feedback_menu, menu);
        // Greys out the send item while a send is running.
        menu.findItem(R.id.menu_send_feedback).setEnabled(sendEnabled);
        return true;
    }

    /**
     * bug_report and idea are always added, in that order; the rest depend on keys present in
     * App.playerState.
     */
    private void populateFeedbackTypes() {
        feedbackTypes = new ArrayList<Map>();
        feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
            {
                put("capt", R.string.feedback_type_bug_report_title);
                put("desc", R.string.feedback_type_bug_report_description);
                put("id", "bug_report");
            }
        }));

        Integer defaultIdeaDesc = R.string.feedback_type_idea_description;
        Integer level = App.playerState.getInteger("level");
        // Example: level null or 10 gives the "before 10 level" description; level 11 gives the
        // default idea description.
        final Integer ideaDesc = (level == null || level <= 10) ? R.string.feedback_type_idea_description_before_10_level : defaultIdeaDesc;
        feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
            {
                put("capt", R.string.feedback_type_idea_title);
                put("desc", ideaDesc);
                put("id", "idea");
            }
        }));
        // Each optional type appears only when playerState has its key. The order of the adds is the
        // spinner order.
        if (App.playerState.hasData("diary")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_diary_title);
                    put("desc", R.string.feedback_type_diary_description);
                    put("id", "diary");
                }
            }));
        }
        if (App.playerState.hasData("news_fields")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_news_fields_title);
                    put("desc", R.string.feedback_type_news_fields_description);
                    put("id", "news_fields");
                }
            }));
        }
        if (App.playerState.hasData("arena")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_arena_title);
                    put("desc", R.string.feedback_type_arena_description);
                    put("id", "arena");
                }
            }));
        }
        if (App.playerState.hasData("monster")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_monster_title);
                    put("desc", R.string.feedback_type_monster_description);
                    put("id", "monster");
                }
            }));
        }
        if (App.playerState.hasData("dungeon")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_dungeon_title);
                    put("desc", R.string.feedback_type_dungeon_description);
                    put("id", "dungeon");
                }
            }));
        }
        if (App.playerState.hasData("sail")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_sail_title);
                    put("desc", R.string.feedback_type_sail_description);
                    put("id", "sail");
                }
            }));
        }
        if (App.playerState.hasData("trophy")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_trophy_title);
                    put("desc", R.string.feedback_type_trophy_description);
                    put("id", "trophy");
                }
            }));
        }

        // The quest key adds nine types: quest, seven equip_* types and newspaper.
        if (App.playerState.hasData("quest")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_quest_title);
                    put("desc", R.string.feedback_type_quest_description);
                    put("id", "quest");
                }
            }));

            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_equip_weapon_title);
                    put("desc", R.string.feedback_type_equip_weapon_description);
                    put("id", "equip_weapon");
                }
            }));

            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_equip_shield_title);
                    put("desc", R.string.feedback_type_equip_shield_description);
                    put("id", "equip_shield");
                }
            }));

            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_equip_head_title);
                    put("desc", R.string.feedback_type_equip_head_description);
                    put("id", "equip_head");
                }
            }));

            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_equip_body_title);
                    put("desc", R.string.feedback_type_equip_body_description);
                    put("id", "equip_body");
                }
            }));

            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_equip_arms_title);
                    put("desc", R.string.feedback_type_equip_arms_description);
                    put("id", "equip_arms");
                }
            }));

            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_equip_legs_title);
                    put("desc", R.string.feedback_type_equip_legs_description);
                    put("id", "equip_legs");
                }
            }));

            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_equip_talisman_title);
                    put("desc", R.string.feedback_type_equip_talisman_description);
                    put("id", "equip_talisman");
                }
            }));

            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_newspaper_title);
                    put("desc", R.string.feedback_type_newspaper_description);
                    put("id", "newspaper");
                }
            }));
        }
        
        // other, when present, is always last in the spinner.
        if (App.playerState.hasData("other")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("capt", R.string.feedback_type_other_title);
                    put("desc", R.string.feedback_type_other_description);
                    put("id", "other");
                }
            }));
        }
    }

    /**
     * Builds spinner titles in list order and records the index whose id equals feedbackType; ids
     * are distinct, so at most one index matches.
     */
    private List<String> getTypeTitles() {
        List<String> typeTitles = new ArrayList<String>();

        for (int index = 0; index < feedbackTypes.size(); index ++) {
            Map feedbackTypeData = feedbackTypes.get(index);
            Integer capt = (Integer) feedbackTypeData.get("capt");
            String id = (String) feedbackTypeData.get("id");
            if (id.equals(feedbackType)) {
                selectedPosition = index;
            }
            typeTitles.add(getString(capt));
        }

        return typeTitles;
    }

    /**
     * The quest button shows only for quest; the comment field and its title are hidden for idea,
     * bug_report, newspaper and other, and shown for every other type.
     */
    private void updateFieldVisibility() {
        if (feedbackType.equals("quest")) { //show link to quest modification
            questEndingButton.setVisibility(View.VISIBLE);
        } else {
            questEndingButton.setVisibility(View.GONE);
        }
        
        if (!(feedbackType.equals("idea") || feedbackType.equals("bug_report") || feedbackType.equals("newspaper") || feedbackType.equals("other"))) {
            commentField.setVisibility(View.VISIBLE);
            commentTitle.setVisibility(View.VISIBLE);
        } else {
            commentField.setVisibility(View.GONE);
            commentTitle.setVisibility(View.GONE);
        }
    }

    /**
     * For idea, bug_report and other the user's comment is replaced by a device summary; the other
     * types, including newspaper whose field is hidden, send the comment field text as passed in.
     */
    private void sendFeedback(final String f_type, final String message, final String comment) {
        sendEnabled = false;
        invalidateOptionsMenu();

        Bundle extras = new Bundle();
        extras.putString("f_type", f_type);
        extras.putString("message", message);

        String commentToSend = "";
        if (f_type.equals("idea") || f_type.equals("bug_report") || f_type.equals("other")) { //collect additional data
            // Example output fields: device model, App.sdkVersion, app version and whether turbo
            // is enabled.
            commentToSend = String.format("GVP(Android)[HW:%s][API:%s][Version:%s][Turbo:%b]",
                    Build.MODEL, App.sdkVersion, App.versionInfo.getVersion(), App.turbo.enabled);
        } else {
            commentToSend = comment;
        }

        extras.putString("comment", commentToSend);
        // restartLoader drops any earlier loader with this ID and asks onCreateLoader for a new
        // one built from these extras.
        getSupportLoaderManager().restartLoader(loaderId, extras, this);
    }

    /**
     * An empty message skips the dialog and sends at once; otherwise the message is shown between
     * a lead-in and a closing string, and Cancel does nothing.
     */
    private void confirmAndSend(final String f_type, final String message, final String comment) {
    	if (message.length() == 0) {
    		sendFeedback(f_type, message, comment);
    		return;
    	}
    	
    	String confirmMessageTemplate = "%s\n\n%s\n\n%s";
    	String confirmMessage = String.format(confirmMessageTemplate, getString(R.string.menu_send_feedback_start), message, getString(R.string.menu_send_feedback_end));

        (new AlertDialog.Builder(this)).setMessage(confirmMessage)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    sendFeedback(f_type, message, comment);
                }
        })
        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) { }
        })
        .show();
    }
    
    /**
     * Keys are "ib_" or "ibc_" plus the type, e.g. "ib_idea"; an empty field removes its key so no
     * empty drafts are kept.
     */
    private void saveDraft(){
    	String key = String.format("ib_%s", feedbackType);
        if (messageField.getText().length() > 0)
        	App.prefs.putString(key, messageField.getText().toString());
        else
        	App.prefs.remove(key);
        
        String key2 = String.format("ibc_%s", feedbackType);
        if (commentField.getText().length() > 0)
            App.prefs.putString(key2, commentField.getText().toString());
        else
            App.prefs.remove(key2);
    }

    /**
     * A missing or empty stored value clears the field, so switching to a type with no draft
     * leaves both fields blank.
     */
    private void restoreDraft(){
    	String key = String.format("ib_%s", feedbackType);
        String message = App.prefs.getString(key);
        if (message != null && message.length() > 0)
        	messageField.setText(message);
        else
        	messageField.setText("");

        key = String.format("ibc_%s", feedbackType);
        message = App.prefs.getString(key);
        if (message != null && message.length() > 0)
            commentField.setText(message);
        else
            commentField.setText("");
    }
    
    @Override
    public Loader<HashMap> onCreateLoader(int cmd, final Bundle args) {
        // loadInBackground runs off the main thread; onLoadFinished later receives its return
        // value on the main thread.
        AsyncTaskLoader<HashMap> loader = new AsyncTaskLoader(getBaseContext()) {
            @Override
            public Object loadInBackground() {
                return loadFeedbackResult();
            }
            
            public HashMap loadFeedbackResult() {
                HashMap result = new HashMap();
                // The ID travels with the result so showResult can tell which request finished.
                result.put("cmd", cmd);
                
                if (cmd == loaderId) {
                    String f_type = args.getString("f_type");
                    String message = args.getString("message");
                    String comment = args.getString("comment");
                    JSONObject response = ServerApi.sendFeedback(f_type, message, comment);
                    // A null server response leaves no "response" key, which showResult reports as
                    // a network failure.
                    if (response != null) {
                        result.put("response", response);
                    }
                }
                return result;
            }
        };

        // AsyncTaskLoader does not load on start by itself; forceLoad begins the background send
        // now.
        loader.forceLoad();

        return loader;
    }

    /**
     * Re-enables sending, then shows the server's "desc" when non-empty, else a sent message when
     * status is "success", else no dialog; a null response shows a network-failure dialog.
     */
    public void showResult(Loader<HashMap> loader, final HashMap result) {
        if (result != null) {
            Integer cmd = (Integer) result.get("cmd");
            JSONObject response = (JSONObject) result.get("response");

            if (cmd == loaderId) {
                sendEnabled = true;
                invalidateOptionsMenu();

                if (response != null) {
                    String desc = response.optString("desc");
                    if (desc != null && desc.length() > 0) {
                        (new AlertDialog.Builder(FeedbackActivity.this)).setMessage(desc)
                        .setNegativeButton(R.string.button_close_dialog, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    // An IllegalArgumentException from dismiss is swallowed so
                                    // closing the dialog cannot crash the screen.
                                    try {
                                        dlg.dismiss();
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                        }).show();
                    }
                    else if (response.optString("status").equals("success")) {
                        (new AlertDialog.Builder(FeedbackActivity.this)).setMessage(R.string.feedback_sent)
                        .setNegativeButton(R.string.button_close_dialog, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    try {
                                        dlg.dismiss();
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                        }).show();
                    }

                    // On success both fields are cleared whether or not "desc" was shown; the
                    // stored draft keys are removed at the next saveDraft, since the fields are
                    // then empty.
                    if (response.optString("status").equals("success")) {
                        messageField.setText("");
                        commentField.setText("");
                    }
                } else {
                    (new AlertDialog.Builder(FeedbackActivity.this)).setMessage(App.getContext().getString(R.string.alert_network_operation_failed))
                        .setNegativeButton(R.string.button_close_dialog, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    try {
                                        dlg.dismiss();
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                        }).show();
                }
            }
        }
    }

    /**
     * The loader's results are not kept by the activity, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }
}

package ru.dalvalio.android4.base.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import app.friends.App;
import app.friends.ServerApi;
import app.friends.StringIds;
import ru.dalvalio.android4.base.R;
import ui.HostActivity;
import util.ToastUtils;

/**
 * The main screen and the app's start: on every resume it loads the hero from the server into
 * the hero state, broadcasts hero_update and fetches the friends. It shows the tabs under a row
 * of TButtons; the pressed one marks the current tab, and a tap broadcasts tab_selected.
 */
public class ScreenMain extends HostActivity {
    /** The text of the god-voice field. */
    public static String godVoiceText = "";
    /** The hash of the hero last loaded, sent with the next load. */
    static String heroHash = "0";
    /** The tab buttons, in tab order. */
    static final int[] TAB_BUTTONS = {R.id.tab_hero, R.id.tab_map, R.id.tab_inventory, R.id.tab_friends};
    int currentTab = -1;
    /** The god-voice row under the tabs. */
    GodVoiceRow godVoiceRow;

    /** The fragment of a tab; null for a tab this app doesn't have (its button is hidden). */
    protected Fragment createTab(int idx) {
        switch (idx) {
            case 0: return new HeroStatsFragment();
            case 1: return new TravelMapFragment();
            case 2: return new InventoryFragment();
            case 3: return new FriendsFragment();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.mainActivity = this;
        setContentView(R.layout.screen_main);
        godVoiceRow = new GodVoiceRow(this);
        int first = -1;
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            final int idx = i;
            View button = findViewById(TAB_BUTTONS[i]);
            if (createTab(i) == null) {
                button.setVisibility(View.GONE);
                continue;
            }
            if (first < 0) first = i;
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectTab(idx);
                }
            });
        }
        selectTab(savedInstanceState != null ? savedInstanceState.getInt("tab", first) : first);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", currentTab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.mainActivity = this;
        new HeroTask().execute();
    }

    @Override
    protected void onDestroy() {
        if (App.mainActivity == this) App.mainActivity = null;
        godVoiceRow.release();
        super.onDestroy();
    }

    /**
     * Broadcasts tab_selected and shows tab idx, hiding the others. The tabs are made once, at the
     * first call, so each keeps its receivers while hidden (the diary tab asks a pending duel
     * request whichever tab shows). The broadcast comes first and at once, so the tab being left
     * gets it too (the diary tab closes its popover).
     */
    public void selectTab(int idx) {
        Intent intent = new Intent("tab_selected");
        intent.putExtra("tab_idx", idx);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
        if (idx != currentTab) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < TAB_BUTTONS.length; i++) {
                Fragment tab = getSupportFragmentManager().findFragmentByTag("tab" + i);
                if (tab == null && (tab = createTab(i)) != null) t.add(R.id.tab_content, tab, "tab" + i);
                if (tab != null) {
                    if (i == idx) t.show(tab); else t.hide(tab);
                }
            }
            t.commitNow();
            currentTab = idx;
        }
        for (int i = 0; i < TAB_BUTTONS.length; i++) TButton.setForcePressed(this, TAB_BUTTONS[i], i == idx);
    }

    /** Loads the hero, then the friends. */
    static class HeroTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... args) {
            return ServerApi.getHero(heroHash);
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            if (reply == null || !reply.optString("status").equals("success")) {
                String desc = reply == null ? App.getContext().getString(StringIds.connection_error)
                        : reply.optString("desc", App.getContext().getString(StringIds.genericError));
                ToastUtils.show(App.getContext(), desc, ToastUtils.Duration.Long);
                return;
            }
            JSONObject hero = reply.optJSONObject("hero");
            if (hero != null) {
                App.hero.update(hero);
                heroHash = reply.optString("hash", "0");
                // Every part of the hero is new: each screen rebuilds.
                Intent intent = new Intent("hero_update");
                for (String part : new String[] {"stats", "skills", "inventory", "equipment", "diary", "news", "distance"}) {
                    intent.putExtra(part, 1);
                }
                intent.putExtra("chf_pending", App.hero.getString("chf_pending"));
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
            }
            App.friends.refreshFriends();
        }
    }
}

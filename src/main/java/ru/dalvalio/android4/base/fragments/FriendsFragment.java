/*
 * Shows the friends screen as a list of cell maps. buildCells assembles registration prompts,
 * invite rows, the guild council entry, the blocked-list button and one row per friend, and the
 * adapter is pointed at that list each time. Typing in the action-bar SearchView or receiving
 * filter_update sets filterText and searchActive, which filterFriends uses to narrow
 * App.friends.friends by case-insensitive substring. From three characters on, a search_god row
 * appears; clicking it runs a loader that checks that name on the server and opens the god page on
 * success, with searchPending showing a waiting row meanwhile. A long press on a friend row builds
 * a group 7 context menu that onContextItemSelected handles.
 */
package ru.dalvalio.android4.base.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.FragmentManager;

import util.FriendActions;
import util.SimpleTextWatcher;

import app.friends.App;
import core.AppConfig;
import app.friends.CellAdapter;
import core.DrawableIds;
import app.friends.LayoutIds;
import app.friends.ChallengeFriendTask;
import app.friends.ResourceIdsPair;
import app.friends.ServerApi;
import app.friends.StringIds;
import app.friends.ViewIdTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.GuildCouncilActivity;
import ru.dalvalio.android4.base.activities.InviteFriendActivity;
import ru.dalvalio.android4.base.dialogs.FriendsListDialog;

public class FriendsFragment extends CellListFragment {
    /**
     * Last text seen in the filter EditText, static and so shared by every instance;
     * afterTextChanged broadcasts only when the text differs from it.
     */
    public static String sharedFilterText = "";

    /**
     * True while the search action view is expanded, or after a non-empty filter_update;
     * filterFriends and the search_god rows depend on it.
     */
    Boolean searchActive = false;
    /**
     * Current filter text, lower-cased by the query listener and again by filterFriends; it is
     * also the name sent by startGodSearch and opened by onLoadFinished.
     */
    String filterText = "";
    Boolean filterVisible = false;
    private Boolean dataReady = false;
    /**
     * Set by startLoader and cleared on a successful search, a query change or a filter_update;
     * while true, buildCells shows the searching row instead of the search_god button.
     */
    Boolean searchPending = false;
    /**
     * Used both as the loader id and as the "cmd" value echoed back in the loader result.
     */
    public final Integer searchCmd = 1;

    /**
     * Returns the shared App.friends.friends list object itself when no filter applies; otherwise
     * it returns a new list of friends whose name or heroname contains filterText, ignoring case,
     * so the filter "ann" keeps a friend named "Joanna" or with heroname "ANNA". Null entries are
     * skipped.
     */
    private ArrayList<Map> filterFriends(){
        ArrayList<Map> retv = App.friends.friends;

        // An active search with empty text still returns the whole list.
        if(searchActive && filterText.length() > 0) {
            retv = new ArrayList<>(retv.size());
            for (Map friend : (ArrayList<Map>) App.friends.friends) {
                if (friend != null) {
                    String godname = (String) friend.get("name");
                    String heroname = (String) friend.get("heroname");
                    // This lower-cases the field itself, so filterText stays lower-cased after any
                    // filtering pass.
                    filterText = filterText.toLowerCase(App.locale);
                    if ((godname != null && godname.toLowerCase(App.locale).contains(filterText)) || (heroname != null && heroname.toLowerCase(App.locale).contains(filterText)))
                        retv.add(friend);
                }
            }
        }
        return retv;
    }

    /**
     * loadInBackground reads the name back from "godname"; startLoader also sets searchPending
     * before the load runs.
     */
    private void startGodSearch(String godName) {
        Bundle args = new Bundle();
        args.putString("godname", godName);
        startLoader(searchCmd, args, this);
    }

    @Override
    protected void registerReceivers() {
        // One receiver instance is registered for all three actions, so onReceive must tell them
        // apart by intent action.
        brec = new FriendsReceiver(this);
        LocalBroadcastManager.getInstance(requireActivity()).
                registerReceiver(brec, new IntentFilter("friends_update"));
        LocalBroadcastManager.getInstance(requireActivity()).
                registerReceiver(brec, new IntentFilter("gc_update"));
        LocalBroadcastManager.getInstance(requireActivity()).
                registerReceiver(brec, new IntentFilter("filter_update"));
    }

    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap data) {
        if(data == null) return;

        Integer cmd = (Integer)data.get("cmd");
        JSONObject response = (JSONObject)data.get("response");

        if(cmd == searchCmd) {
            if(response != null) {
                String status = response.optString("status");
                if (status != null && status.equals("success")) {
                    GVBrowser.openGodPage(requireActivity(), filterText);
                    searchPending = false;
                }
            }
            // buildCells replaces cells with a new list, so the adapter is pointed at it before it
            // is notified.
            buildCells();
            adapter.items = cells;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 7 is the only group onCreateContextMenu uses; returning false for other groups
        // lets other handlers take the item.
        if (item.getGroupId() != 7) {
            return false;
        }

        if(selectedCell == null) return super.onContextItemSelected(item);

        if(!selectedCell.get("cell").equals("friend")) {
            return false;
        }

        // The friend's map sits under "object" in the cell, and its "name" is the god name that
        // every action below uses.
        String godName = (String)((Map)selectedCell.get("object")).get("name");
        int item_id = item.getItemId();
        switch (item_id) {
            case 0: {
                FriendActions.open(godName);
                return true;
            }

            case 14: {
                GVBrowser.openGodPage(requireActivity(), godName);
                return true;
            }

            case 15: {
                // The friend is removed only from the positive button; declining just dismisses
                // the dialog.
                String text = String.format(getString(StringIds.removeFriendConfirm), godName);

                new AlertDialog.Builder(requireActivity())
                        .setTitle(StringIds.confirmTitle)
                        .setMessage(text)
                        .setNegativeButton(StringIds.buttonDecline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // An IllegalArgumentException from dismiss is caught and ignored,
                                // so it does not propagate out of the click.
                                try {
                                    d.dismiss();
                                } catch(IllegalArgumentException e) {}
                            }
                        })

                        .setPositiveButton(StringIds.buttonConfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                App.friends.remove(godName);
                            }
                        }).show();
                return true;
            }
            case 16: {
                // Blocking also waits for confirmation, but its message is fixed and does not
                // include the god name.
                new AlertDialog.Builder(requireActivity())
                        .setTitle(StringIds.blockFriend)
                        .setMessage(StringIds.blockFriendConfirm)
                        .setNegativeButton(StringIds.buttonCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                try {
                                    d.dismiss();
                                } catch(IllegalArgumentException e) {}
                            }
                        })

                        .setPositiveButton(StringIds.buttonConfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                App.friends.block(godName);
                            }
                        }).show();
                return true;
            }

            case 28: {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(StringIds.challengeConfirm, godName))
                        .setPositiveButton(StringIds.buttonAccept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On accept, a ChallengeFriendTask runs with the god name under
                                // "godname".
                                Bundle bundle = new Bundle();
                                bundle.putString("godname", godName);
                                new ChallengeFriendTask().execute(bundle);
                            }
                        })
                        .setNegativeButton(StringIds.buttonCancel, new DialogInterface.OnClickListener() {
                            // Cancel needs no action, because an AlertDialog button closes the
                            // dialog after its click.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                return true;
            }

            case 33: {
                // The god name is formatted into the confirmation text, and the history is cleared
                // only on confirm.
                String text = String.format(getString(StringIds.clearHistoryConfirm), godName);

                new AlertDialog.Builder(requireActivity())
                        .setTitle(StringIds.confirmTitle)
                        .setMessage(text)
                        .setNegativeButton(StringIds.buttonDecline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                try {
                                    d.dismiss();
                                } catch(IllegalArgumentException e) {}
                            }
                        })

                        .setPositiveButton(StringIds.buttonConfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                App.friends.clearHistory(godName);
                            }
                        }).show();
                return true;
            }
            case 34: {
                // Pin and unpin take effect at once with no dialog; onCreateContextMenu offers
                // only the one that matches the friend's current "p" value.
                App.friends.setPinned(godName, true);
                return true;
            }
            case 35: {
                App.friends.setPinned(godName, false);
                return true;
            }
        }

        // A group 7 id with no case here, such as the disabled wait item 29, goes to the
        // superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Configuration config = getResources().getConfiguration();

        if (!App.isTablet && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            filterVisible = true;
        } else if (getResources().getBoolean(ResourceIdsPair.searchInActionBar)) {
            filterVisible = false;
        } else {
            filterVisible = true;
        }

        // the filter row stays hidden; search goes through the action bar
        filterVisible = false;

        // Set before super.onCreate so that onCreateOptionsMenu and buildCells, if reached from it,
        // already see the fragment as ready.
        dataReady = true;
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu makes the host call onCreateOptionsMenu, where the SearchView is
        // added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No search item is added until onCreate has set dataReady.
        if(!dataReady) return;

        if(!filterVisible) {
            // The cast requires the host to be an AppCompatActivity, and the call needs that
            // activity's action bar to exist.
            Context context = ((AppCompatActivity) requireActivity()).getSupportActionBar().getThemedContext();
            final SearchView searchView = new SearchView(context);
            searchView.setQueryHint(getContext().getString(StringIds.searchHint));

            MenuItem mi = menu.add("Search");
            mi.setIcon(DrawableIds.searchIcon).setActionView(searchView).setShowAsAction(9);
            MenuItemCompat.setOnActionExpandListener(mi, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searchActive = true;
                    // Returning true lets the expansion go ahead.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing clears only searchActive; filterText keeps the last query, but
                    // filterFriends ignores it until a search is active again.
                    searchActive = false;
                    buildCells();
                    adapter.items = cells;
                    adapter.notifyDataSetChanged();
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // A new query drops the waiting state, so the search_god row comes back for
                    // the new text.
                    searchPending = false;
                    filterText = query.toLowerCase(App.locale);
                    buildCells();
                    adapter.items = cells;
                    adapter.notifyDataSetChanged();
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only clears focus, since the list was already filtered as the
                    // text changed.
                    searchView.clearFocus();
                    return false;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutId is assigned before super.onCreateView is called, so any use of it during that
        // call sees the friends layout.
        layoutId = LayoutIds.friendsFragment;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The inflated layout must contain this EditText, or the listener call on the next line
        // throws.
        EditText filterEdit = (EditText)view.findViewById(ViewIdTable.filterEdit);
        filterEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Only a change from sharedFilterText is broadcast, so repeating the same text
                // sends nothing.
                if(!text.equals(sharedFilterText)) {
                    sharedFilterText = text;
                    Intent intent = new Intent("filter_update");
                    intent.putExtra("f_string", text);
                    // Every registered receiver for filter_update, including this fragment's own
                    // FriendsReceiver, gets the new text under "f_string".
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        refresh();
    }

    @Override
    public void onLoaderReset(Loader<HashMap> loader) {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Only friend cells get a menu. selectedCell is set only for them and is read back in
        // onContextItemSelected.
        Map o_cell = cells.get(position);
        if(!o_cell.get("cell").equals("friend")) return;

        if(position >= cells.size()) return;

        selectedCell = o_cell;

        // Every item is added in group 7, which onContextItemSelected checks first.
        menu.add(7, 0, 0, getText(StringIds.menuOpen));

        menu.add(7, 14, 0, getText(StringIds.menuGodPage));

        // The challenge entry needs a hero who is not in an arena fight, has health above zero, is
        // level 10 or more and does not have the arena disabled.
        Integer hero_level = App.hero.getInt("level");
        Boolean is_on_arena = App.hero.getBool("arena_fight");
        Integer hero_hp = App.hero.getInt("health");
        if(is_on_arena != null && !is_on_arena && hero_hp > 0) {
            Boolean is_arena_disabled = App.hero.getBool("is_arena_disabled");
            if (hero_level >= 10 && !is_arena_disabled) {
                Integer chfr_after = App.hero.getInt("chfr_after");
                // chfr_after is a wait in seconds; while it is positive, a disabled item shows the
                // remaining time instead of the challenge action.
                if(chfr_after > 0) {
                    int hours = chfr_after / 3600;
                    // Minutes are rounded up after the whole hours are removed: for chfr_after
                    // 3725, hours is 1, ceil(3725 / 60) is 63, and minutes is 63 - 60 = 3.
                    int minutes = (int) (Math.ceil(chfr_after / 60F) - hours * 60);

                    String wait_time;
                    // The hours format is used only when at least one full hour remains.
                    if (hours > 0) {
                        wait_time = String.format(getString(StringIds.waitHoursMinutes), hours, minutes);
                    } else {
                        wait_time = String.format(getString(StringIds.waitMinutes), minutes);
                    }

                    String menu_text = String.format("%s %s", getString(StringIds.challengeAvailableIn), wait_time);

                    // Id 29 is disabled and only informs the user; onContextItemSelected has no
                    // case for it.
                    MenuItem tm = menu.add(7, 29, 0, menu_text);
                    tm.setEnabled(false);
                } else {
                    Boolean chf_available = App.hero.getBool("is_chf_available");
                    // When no wait remains, the challenge item appears only if is_chf_available is
                    // true.
                    if(chf_available != null && chf_available == true) {
                        menu.add(7, 28, 0, getString(StringIds.menuChallenge));
                    }
                }
            }
        }

        // Any non-null "p" on the friend map counts as pinned, so the menu offers unpin (35);
        // otherwise it offers pin (34).
        Object pinned = ((Map)o_cell.get("object")).get("p");
        if(pinned != null){
            menu.add(7, 35, 0, getText(StringIds.menuUnpin));
        } else {
            menu.add(7, 34, 0, getText(StringIds.menuPin));
        }

        // Remove, clear history and block are added last for every friend cell.
        menu.add(7, 15, 0, getText(StringIds.menuRemoveFriend));
        menu.add(7, 33, 0, getText(StringIds.menuClearHistory));
        menu.add(7, 16, 0, getText(StringIds.blockFriend));
    }

    @Override
    public Boolean isRefreshable() {
        return true;
    }

    @Override
    public void onCellClick(View v, int adapter_position, final Map o_cell) {
        String cell = (String)o_cell.get("cell");
        String cellType = (String)o_cell.get("type");

        // cellType.equals needs every cell to carry a "type", and every cell buildCells creates
        // has one.
        if(cellType.equals("invite_friend")) {
            Intent intent = new Intent(requireActivity(), InviteFriendActivity.class);
            startActivity(intent);
            return;
        }

        if(cellType.equals("invite_monster")) {
            inviteMonster();
            return;
        }

        if(cellType.equals("guild_council")) {
            Intent intent = new Intent(requireActivity(), GuildCouncilActivity.class);
            Bundle bundle = new Bundle();
            // The council screen gets the hero's guild name under "guild_name".
            bundle.putString("guild_name", App.hero.getGuildName());
            intent.putExtras(bundle);
            // isAdded keeps startActivity from being called on a fragment that is no longer
            // attached.
            if(isAdded()) {startActivity(intent);}
            return;
        }

        if(cell.equals("friend")) {
            String godName = (String)((Map)o_cell.get("object")).get("name");
            // markRead runs for this god name before FriendMessageActivity starts with it under
            // "friend_name".
            App.friends.markRead(godName);
            Intent intent = new Intent(requireActivity(), FriendMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("friend_name", godName);
            intent.putExtras(bundle);
            if(isAdded()) startActivity(intent);
            return;
        }

        if(cellType.equals("show_blocked")) {
            FragmentManager fm = getParentFragmentManager();
            FriendsListDialog dialog = new FriendsListDialog();
            // The dialog is shown through the parent fragment manager with the tag
            // "blocked_friends_dialog".
            dialog.show(fm, "blocked_friends_dialog");
        }

        if(cellType.equals("search_god")) {
            // This looks up the current filterText; buildCells offers the row only when that text
            // has three or more characters.
            startGodSearch(filterText);
        }

        if(cellType.equals("finish_reg")) {
            // Opens the registration-finishing path on the configured base URL.
            GVBrowser.openUrl(requireActivity(), AppConfig.getBaseUrl(), "/login/register_finish");
        }
    }

    @Override
    public Loader<HashMap> onCreateLoader(final int id, final Bundle args) {
        // The result always holds "cmd" so onLoadFinished can tell commands apart. Any id other than
        // searchCmd yields a null "response".
        Loader<HashMap> loader = new AsyncTaskLoader<HashMap>(getActivity()) {
            @Override
            public HashMap loadInBackground() {
                HashMap result = new HashMap();
                result.put("cmd", id);

                // args must be non-null, and startGodSearch always supplies a Bundle.
                String godname = args.getString("godname");
                JSONObject response = null;
                if(id == searchCmd) {
                    // The server call runs on the loader's background thread, not on the UI
                    // thread.
                    response = ServerApi.checkGcName(godname);
                }

                result.put("response", response);

                return result;
            }
        };
        // AsyncTaskLoader does not start loading on its own, so forceLoad is what runs
        // loadInBackground.
        loader.forceLoad();

        return loader;
    }

    @Override
    protected boolean startLoader(Integer cmd, Bundle params, LoaderManager.LoaderCallbacks cb) {
        LoaderManager lm = getLoaderManager();
        // Without a LoaderManager nothing is started and searchPending is left unchanged.
        if(lm == null) return false;

        HashMap mp = new HashMap();
        mp.put(cmd, true);
        searchPending = true;

        lm.restartLoader(cmd, params, cb);
        return false;
    }

    @Override
    protected void buildCells() {
        cells = new ArrayList<Map>();

        // A hero who needs registration sees only the two registration rows, and nothing else is
        // built.
        if(App.hero.needsRegistration()) {
            // Double-brace initialisation creates an anonymous HashMap subclass, and wrapping it
            // stops the cell from being changed afterwards.
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_italic"); put("type", "finish_reg"); put("loc_id", StringIds.finishRegistration);
                put("c_type", CellAdapter.CENTER_ITALIC);

            }}));

            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_text"); put("type", "string"); put("loc_id", StringIds.finishRegistrationHint);
                put("c_type", CellAdapter.CENTER_TEXT); put("click_disabled", 1);
            }}));

            return;
        }

        // The filter row and its spacer appear only when onCreate has run and filterVisible is true.
        if(dataReady != null && dataReady == true && filterVisible != null && filterVisible == true) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "friends_filter"); put("type", "friends_filter");
                put("c_type", CellAdapter.FRIENDS_FILTER);put("value", filterText);
            }}));
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "dummy"); put("type", "string");put("c_type", CellAdapter.DUMMY);
            }}));
        }

        final Integer invites_left = App.hero.getInt("invites_left");

        // A positive invites_left gives a clickable invite button showing the count; zero or a
        // missing value gives a plain text row.
        if(invites_left != null && invites_left > 0) {
            final String inv_text = String.format(getContext().getString(StringIds.invitesLeft), invites_left);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button"); put("type", "invite_friend"); put("value", inv_text);
                put("c_type", CellAdapter.BUTTON);
            }}));
        } else {
            final String inv_text = getContext().getString(StringIds.noInvitesLeft);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_text"); put("type", "string"); put("value", inv_text);
                put("c_type", CellAdapter.CENTER_TEXT); put("click_disabled", 1);
            }}));
        }

        Integer hero_level = App.hero.getInt("level");
        // The monster invite needs level 12 or more. An existing inv_m name is shown as text;
        // otherwise the invite_monster button appears only while invites remain.
        if(hero_level >= 12) {
            String invm = App.hero.getString("inv_m");

            if(invm != null && invm.length() > 0){
                final String inv_text = String.format(getString(StringIds.monsterInvited), invm);
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "center_text"); put("type", "string"); put("value", inv_text);
                    put("c_type", CellAdapter.CENTER_TEXT); put("click_disabled", 1);
                }}));
            }else if(invites_left != null && invites_left > 0) {
                final String inv_text = getString(StringIds.inviteMonster);
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "button"); put("type", "invite_monster"); put("value", inv_text);
                    put("c_type", CellAdapter.BUTTON);
                }}));
            }
        }

        final String gc_name = App.hero.getGuildName();
        if(gc_name != null && gc_name.length() > 0) {
            final String badge;

            // The badge counts unread council posts and needs a non-zero seen count: 50 posts with
            // 40 seen gives "10", and 1005 posts with 5 seen gives 1000, which is shown as "999+".
            if (App.hero.councilPosts != null && App.hero.councilPostsSeen != null && App.hero.councilPostsSeen != 0 && App.hero.councilPosts > App.hero.councilPostsSeen) {
                Integer shown = App.hero.councilPosts - App.hero.councilPostsSeen;
                badge =  (shown < 999) ? shown.toString() : "999+";
            } else {
                badge = "";
            }

            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button"); put("type", "guild_council"); put("loc_id", StringIds.guildCouncil);
                put("badge", badge); put("c_type", CellAdapter.BADGE_BUTTON);
            }}));
        }

        // The blocked-list button is added in every state except registration.
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "button"); put("type", "show_blocked"); put("loc_id", StringIds.friends);
            put("c_type", CellAdapter.BUTTON);
        }}));

        ArrayList<Map> friends = filterFriends();
        // With friends, this adds one row per friend, holding the friend map under "object", plus
        // a footer. Without them it adds a single text row: loading while
        // App.friends.refreshPending is true, nothing found during a search, or otherwise no
        // friends.
        if(friends != null && friends.size() > 0) {
            for (final Map friend : friends) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "friend"); put("type", "string"); put("object", friend);put("c_type", CellAdapter.FRIEND);
                }}));
            }
            final String footer_text = getContext().getString(StringIds.friendsFooter);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "footer"); put("type", "string"); put("value", footer_text);
                put("c_type", CellAdapter.FOOTER);
            }}));
        } else {
            if(App.friends.refreshPending != null && App.friends.refreshPending == true) {
                final String footer_text = getContext().getString(StringIds.friendsLoading);

                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "center_text"); put("type", "string"); put("value", footer_text);
                    put("c_type", CellAdapter.CENTER_TEXT); put("click_disabled", 1);
                }}));
            } else {
                if(searchActive != null && searchActive) {
                    final String footer_text = getContext().getString(StringIds.nothingFound);

                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "center_text"); put("type", "string"); put("value", footer_text);
                        put("c_type", CellAdapter.CENTER_TEXT); put("click_disabled", 1);
                    }}));
                } else {
                    final String footer_text = getContext().getString(StringIds.noFriends);
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "center_text"); put("type", "string"); put("value", footer_text);
                        put("c_type", CellAdapter.CENTER_TEXT); put("click_disabled", 1);
                    }}));
                }

            }
        }


        // A server lookup needs an active search of at least three characters. While searchPending
        // is true, the button and its spacer are replaced by a searching row, so the list offers
        // no second lookup until the first ends.
        if(searchActive && filterText.length() >= 3) {
            if(!searchPending) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "button"); put("type", "search_god"); put("loc_id", StringIds.searchGod);
                    put("c_type", CellAdapter.BUTTON);
                }}));

                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "dummy"); put("type", "string"); put("c_type", CellAdapter.DUMMY);
                }}));
            } else {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "center_text"); put("type", "string"); put("loc_id", StringIds.searchingGod);
                    put("c_type", CellAdapter.CENTER_TEXT); put("click_disabled", 1);
                }}));
            }
        }

    }

}

/*
 * Shows a hero's statistics as a list of row maps and reacts to taps and long-press menus on those
 * rows. buildCells reads values from App.PlayerState and appends one unmodifiable map per row,
 * which the inherited cellAdapter receives as its items; a "hero_update" local broadcast with a
 * "stats" or "skills" extra rebuilds the list. A tap either opens a dialog or browser page
 * directly, or shows a ProgressDialog and starts a loader that calls ApiClient in the background.
 * onLoadFinished turns each result into a Message for StatsHandler, which opens the matching
 * dialog and then dismisses the shared progressDialog field.
 */
package ru.dalvalio.android4.base.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.friends.ApiClient;
import app.friends.App;
import app.friends.AppConfig;
import app.friends.CellAdapter;
import app.friends.StringIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import util.FriendActions;
import util.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.SettingsActivity;
import ru.dalvalio.android4.base.dialogs.ArkPetsDialog;
import ru.dalvalio.android4.base.dialogs.ChangeArkNameDialog;
import ru.dalvalio.android4.base.dialogs.ChangeMottoDialog;
import ru.dalvalio.android4.base.dialogs.ChangePetNameDialog;
import ru.dalvalio.android4.base.dialogs.ChangeShopNameDialog;
import ru.dalvalio.android4.base.dialogs.DungeonMapDialog;
import ru.dalvalio.android4.base.dialogs.FightsListDialog;
import ru.dalvalio.android4.base.dialogs.HeatDialog;
import ru.dalvalio.android4.base.dialogs.HintsDialog;
import ru.dalvalio.android4.base.dialogs.LabDialog;
import ru.dalvalio.android4.base.dialogs.ProgressDialog;
import ru.dalvalio.android4.base.dialogs.RelicsDialog;
import ru.dalvalio.android4.base.dialogs.TraderOrdersDialog;
import ru.dalvalio.android4.base.dialogs.UpgradesWebDialog;

/**
 * Implements LoaderCallbacks so that each background request reports back through onCreateLoader
 * and onLoadFinished, where the raw HashMap result holds the keys "cmd" and "response".
 */
public class HeroStatsFragment extends DalvalioFragment implements LoaderManager.LoaderCallbacks<HashMap> {
    protected String category = "stats";
    /**
     * Created with the fragment; the no-argument Handler constructor binds it to the Looper of the
     * thread that constructs the fragment, and every message below goes through this one queue in
     * the order it was sent.
     */
    StatsHandler handler = new StatsHandler(this);

    /**
     * Static, and holding the fragment only through a WeakReference, so messages still waiting in
     * the queue do not keep a strong reference to the fragment.
     */
    static class StatsHandler extends Handler {
        WeakReference<HeroStatsFragment> fragmentRef;

        StatsHandler(HeroStatsFragment f) {
            fragmentRef = new WeakReference<HeroStatsFragment>(f);
        }
        /**
         * Reads "cmd" and "response" from the message data and opens one dialog per known command.
         * A command that matches no branch, such as "dismiss_progress", opens nothing and only
         * reaches the progress cleanup at the end.
         */
        @Override public void handleMessage(Message msg) {
            HeroStatsFragment f = fragmentRef.get();
            // A message that arrives after the fragment is collected, or while isAdded() is false, is
            // dropped. It then also leaves any progress dialog untouched.
            if(f == null || !f.isAdded()) { return; }
            Bundle b = msg.getData();
            // Every sender in this class puts a "cmd" string into the bundle, so cmd is not null
            // here; a message without it would throw at the first equals call.
            String cmd = b.getString("cmd");
            String response = b.getString("response");
            // getParentFragmentManager throws IllegalStateException when the fragment has no
            // manager, which is why the isAdded test above must come first.
            FragmentManager fm = f.getParentFragmentManager();
            // The JSON reply travels as its string form in the dialog arguments, because a Bundle
            // holds the text and not the JSONObject itself.
            if (cmd.equals("winloss")) {
                FightsListDialog fightsDialog = new FightsListDialog();
                Bundle args = new Bundle();
                args.putString("response", response);
                fightsDialog.setArguments(args);
                fightsDialog.show(fm, "winloss_dialog");
                FriendActions.attach(fightsDialog, f.getResources());
            } else if (cmd.equals("trader_orders")) {
                // Unlike the fight list and lab dialogs, the orders dialog and the two dialogs
                // after it get no FriendActions.attach call.
                TraderOrdersDialog ordersDialog = new TraderOrdersDialog();
                Bundle args = new Bundle();
                args.putString("response", response);
                ordersDialog.setArguments(args);
                ordersDialog.show(fm, "trader_orders_dialog");
            } else if (cmd.equals("show_lab")) {
                LabDialog labDialog = new LabDialog();
                Bundle args = new Bundle();
                args.putString("response", response);
                labDialog.setArguments(args);
                labDialog.show(fm, "lab_dialog");
                FriendActions.attach(labDialog, f.getResources());
            } else if (cmd.equals("show_wrdn_map")) {
                DungeonMapDialog mapDialog = new DungeonMapDialog();
                Bundle args = new Bundle();
                args.putString("response", response);
                mapDialog.setArguments(args);
                mapDialog.show(fm, "wrdn_map_dialog");
            } else if (cmd.equals("show_upgrades")) {
                UpgradesWebDialog upgradesDialog = new UpgradesWebDialog();
                Bundle args = new Bundle();
                args.putString("response", response);
                upgradesDialog.setArguments(args);
                upgradesDialog.show(fm, "upgrades_dialog");
            }
            // Every command, including "dismiss_progress", closes the pending progress dialog
            if(f.progressDialog != null) {
                // dismissAllowingStateLoss does not throw when the activity state is already
                // saved, whereas dismiss would. Clearing the field lets the next loading tap
                // install a fresh dialog and makes a second message skip this block.
                f.progressDialog.dismissAllowingStateLoss();
                f.progressDialog = null;
            }
        }
    }

    /**
     * Set by onCellClick just before it starts the winloss, trader orders, lab, dungeon map or
     * upgrades loader, and cleared only in StatsHandler. It holds one dialog at a time, so each
     * new loading tap replaces the reference.
     */
    public ProgressDialog progressDialog;

    @Override
    protected void registerReceiver() {
        // An intent that matches the filter but carries neither a "stats" nor a "skills" int extra
        // is ignored, since -1 is the default that getIntExtra returns for a missing extra. For
        // example an extra stats=0 is enough to rebuild.
        updateReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                if(intent.getAction().equals("hero_update") && (intent.getIntExtra("stats", -1) != -1 || intent.getIntExtra("skills", -1) != -1)) {
                    buildCells();
                    // buildCells assigns a brand-new ArrayList to cells, so the adapter must be
                    // handed the new reference before notifyDataSetChanged; otherwise it would
                    // redraw the old list. When the adapter does not exist yet, only cells is
                    // rebuilt.
                    if(cellAdapter != null) { cellAdapter.items = cells; cellAdapter.notifyDataSetChanged(); }
                }
            }
        };
        // requireActivity throws if the fragment is not attached, so this must run while it is.
        LocalBroadcastManager.getInstance(this.requireActivity()).registerReceiver(updateReceiver, new IntentFilter("hero_update"));
    }

    /**
     * Starts a loader with only "cmd" in its bundle. No progress dialog is opened for this
     * request; onLoadFinished reports the reply with a toast.
     */
    public void storePet() {
        Bundle b = new Bundle();
        b.putString("cmd", "store_pet");
        startLoader(storePetLoaderId, b, this);
    }

    /**
     * Same pattern as storePet; onCreateLoader maps "send_to_shop" to the API action
     * "send_trader".
     */
    public void sendToShop() {
        Bundle b = new Bundle();
        b.putString("cmd", "send_to_shop");
        startLoader(sendToShopLoaderId, b, this);
    }

    /**
     * Same pattern as storePet; onCreateLoader maps "leave_shop" to the API action "stop_trader".
     */
    public void leaveShop() {
        Bundle b = new Bundle();
        b.putString("cmd", "leave_shop");
        startLoader(leaveShopLoaderId, b, this);
    }

    /**
     * Called by onCellClick after it shows the progress dialog. The result comes back with cmd
     * "load_lab" and is re-posted to StatsHandler as "show_lab".
     */
    public void loadLab() {
        Bundle b = new Bundle();
        b.putString("cmd", "load_lab");
        startLoader(labLoaderId, b, this);
    }

    /**
     * Its result returns as "load_upg" and is re-posted as "show_upgrades", which opens
     * UpgradesWebDialog.
     */
    public void loadUpgrades() {
        Bundle b = new Bundle();
        b.putString("cmd", "load_upg");
        startLoader(upgradesLoaderId, b, this);
    }

    /**
     * Its result returns as "load_dmap" and is re-posted as "show_wrdn_map", which opens
     * DungeonMapDialog.
     */
    public void loadDungeonMap() {
        Bundle b = new Bundle();
        b.putString("cmd", "load_dmap");
        startLoader(dungeonMapLoaderId, b, this);
    }

    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap result) {
        // loadInBackground always stores the "response" key, but its value is null when ApiClient
        // returned null or no command branch matched.
        JSONObject resp = (JSONObject) result.get("response");
        String cmd = (String) result.get("cmd");
        // The fight list opens only when status is "success". Otherwise only the progress dialog
        // is closed.
        if (cmd != null && cmd.equals("winloss")) {
            if(resp != null) {
                // optString returns "" when "status" is missing, so a reply without it takes the
                // dismiss path below.
                String status = resp.optString("status");
                if(status.equals("success")) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("cmd", "winloss");
                    // toString gives the compact JSON text, which StatsHandler passes on as the
                    // dialog's "response" argument.
                    data.putString("response", resp.toString());
                    msg.setData(data);
                    handler.sendMessage(msg);
                } else { dismissProgress(); }
            } else { dismissProgress(); }
        } else if (resp != null && cmd != null && cmd.equals("trader_orders")) {
            // A non-empty "active" text takes priority over "orders". The progress dialog is
            // closed and the text is shown as a toast through a format instead of opening the
            // orders dialog.
            String active_text = resp.optString("active");
            // optString returns "" for a missing key, so length() > 0 is the test that decides.
            // For example "active": "x" shows a toast and never opens the orders dialog.
            if (active_text != null && active_text.length() > 0) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("cmd", "dismiss_progress");
                data.putString("response", "");
                msg.setData(data);
                // The dismissal is only queued, so the toast below is shown first and the progress
                // dialog closes on a later pass of the message loop.
                handler.sendMessage(msg);
                // The resource string is used as a format with active_text as its only argument,
                // read through the application context rather than the fragment.
                String title = String.format(App.getAppContext().getString(StringIds.hero_order_active), active_text);
                ToastUtils.show(requireActivity(), title, ToastUtils.Duration.Short);
            } else {
                try {
                    // getJSONArray throws JSONException when "orders" is missing or is not an
                    // array; the catch below then just closes the progress dialog.
                    JSONArray orders = resp.getJSONArray("orders");
                    // An empty array, as in "orders": [], opens no dialog and only closes the
                    // progress dialog.
                    if(orders != null && orders.length() > 0) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("cmd", "trader_orders");
                        data.putString("response", resp.toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("cmd", "dismiss_progress");
                        data.putString("response", "");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    dismissProgress();
                }
            }
        } else if (resp != null && cmd != null && cmd.equals("load_lab")) {
            // The lab, dungeon map and upgrades branches forward the reply without looking at any
            // status field.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("cmd", "show_lab");
            data.putString("response", resp.toString());
            msg.setData(data);
            handler.sendMessage(msg);
        } else if (resp != null && cmd != null && cmd.equals("load_dmap")) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("cmd", "show_wrdn_map");
            data.putString("response", resp.toString());
            msg.setData(data);
            handler.sendMessage(msg);
        } else if (resp != null && cmd != null && cmd.equals("load_upg")) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("cmd", "show_upgrades");
            data.putString("response", resp.toString());
            msg.setData(data);
            handler.sendMessage(msg);
        } else if (resp != null && cmd != null && (cmd.equals("store_pet") || cmd.equals("restore_pet") || cmd.equals("send_to_shop") || cmd.equals("leave_shop"))) {
            // These commands open no progress dialog, so there is nothing to close here.
            // "restore_pet" shares this branch with the three commands started by the methods
            // above.
            String display_text = resp.optString("display_string");
            if (display_text != null) {
                ToastUtils.show(requireActivity(), display_text, ToastUtils.Duration.Short);
            }
        } else if (resp == null) {
            // No reply: the progress dialog that the tap opened is closed.
            dismissProgress();
        }
    }

    /** Posts "dismiss_progress", whose only effect is StatsHandler's progress cleanup. */
    private void dismissProgress() {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("cmd", "dismiss_progress");
        data.putString("response", "");
        msg.setData(data);
        // Sent through the queue rather than dismissed directly, so it runs after any dialog
        // message already waiting and under the same isAdded check.
        handler.sendMessage(msg);
    }

    @Override
    public void onLoaderReset(Loader<HashMap> loader) {
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // Group 2 is the group addContextMenuItems uses for every item. Returning false for other
        // groups lets normal menu dispatch continue elsewhere.
        if(item.getGroupId() != 2) {
            return false;
        }
        // Only ids 31, 38, 32, 39 and 40 are handled here. All other ids, and 39 and 40 after
        // acting, go on to super.onContextItemSelected.
        if ( item.getItemId() == 31 ) {
            // The host is "stats." followed by the configured domain. A String.format call with no
            // arguments simply returns its pattern, here "/me".
            GVBrowser.openUrl(requireActivity(), String.format("stats.%s", AppConfig.getDomain()), String.format("/me"));
            return true;
        } else if ( item.getItemId() == 38 ) {
            // The clan name is put straight into the path. For a clan "Alpha" the page is
            // "/guilds/Alpha" on the "stats." host, unlike the tap handler, which uses
            // "/stats/guild/Alpha" on the main domain.
            GVBrowser.openUrl(requireActivity(), String.format("stats.%s", AppConfig.getDomain()), String.format("/guilds/%s", App.PlayerState.getClanName()));
            return true;
        } else if ( item.getItemId() == 32 ) {
            GVBrowser.openUrl(requireActivity(), AppConfig.getDomain(), String.format("/hero/last_fight"));
            return true;
        } else if ( item.getItemId() == 39 ) {
            // selectedCell is the row recorded by the last addContextMenuItems call, so help items
            // 39 and 40 read the help keys of the row that was long-pressed.
            if (selectedCell != null) {
                GVBrowser.openUrl(requireActivity(), AppConfig.getDomain(), String.format("/hero/help_more/%s", selectedCell.get("web_help")));
            }
        } else if ( item.getItemId() == 40 ) {
            if (selectedCell != null) {
                // buildCells stores every "hint_help" value as a string literal, so this cast
                // holds for rows built there.
                String hint_id = (String) selectedCell.get("hint_help");
                Bundle args = new Bundle();
                args.putString("hint_id", hint_id);
                FragmentManager fm = getParentFragmentManager();
                HintsDialog hintsDialog = new HintsDialog();
                hintsDialog.setArguments(args);
                hintsDialog.show(fm, "game_hints_dialog");
            }
        }
        // Reached for ids 39 and 40 and for the ids this method does not name, such as 0, 21, 1
        // and 11 from addContextMenuItems.
        return super.onContextItemSelected(item);
    }

    /**
     * Reached from the header row's listener and from a tap on the "header_hero_stats" row. v is
     * not read. The extra notif_settings=1 goes to SettingsActivity, and CLEAR_TOP with NEW_TASK
     * controls how the activity is placed on the back stack.
     */
    public void openSettings(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("notif_settings", 1);
        Intent intent = new Intent(requireActivity(), SettingsActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void addContextMenuItems(ContextMenu menu, int position) {
        if (position >= cells.size()) {
            return;
        }
        // Every row built by buildCells has a "cell" key, so m_name is not null for those rows.
        Map cell = cells.get(position);
        String m_name = (String) cell.get("cell");
        if (m_name.equals("header") || m_name.equals("button")) { return; }
        // Recorded before the items are added, so onContextItemSelected later sees this row.
        // Example: a long press on the "clan" row adds ids 0, 21, 1 and 38, then 40 because it has
        // "hint_help" but no "web_help".
        selectedCell = cell;
        menu.add(2, 0, 0, getText(StringIds.hero_menu_bug));
        menu.add(2, 21, 0, getText(StringIds.hero_menu_idea));
        menu.add(2, 1, 0, getText(StringIds.hero_menu_other));
        // Only one row-specific item can be added, since these are exclusive branches; the quest
        // item also needs App.PlayerState.isAvailable("quest").
        if (m_name.equals("quest") && App.PlayerState.isAvailable("quest")) {
            menu.add(2, 11, 0, getText(StringIds.hero_menu_quest));
        } else if(m_name.equals("godname")) {
            menu.add(2, 31, 0, getText(StringIds.hero_menu_god_page));
        } else if(m_name.equals("winlost")) {
            menu.add(2, 32, 0, getText(StringIds.hero_menu_last_fight));
        } else if (m_name.equals("clan")) {
            menu.add(2, 38, 0, getText(StringIds.hero_menu_guild_page));
        }
        String web_help = (String) cell.get("web_help");
        String hint_help = (String) cell.get("hint_help");
        // Both help items use the same label. They differ only in id: 39 opens the web help
        // page, 40 opens the in-app hint.
        if (web_help != null) {
            // A row with both help keys gets two items with the same label.
            menu.add(2, 39, 0, getText(StringIds.hero_menu_help));
        }
        if (hint_help != null) {
            menu.add(2, 40, 0, getText(StringIds.hero_menu_help));
        }
    }

    @Override
    public Boolean isClickEnabled() {
        return Boolean.TRUE;
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
        // Dispatch tests the "cell" name first and then "type", in a fixed order. Button rows all
        // share the name "button", so they fall through to the type tests. A row that matches
        // nothing, such as "name", does nothing.
        String m_name = (String) cell.get("cell");
        // Every row in buildCells has a "type" key, so m_type is not null when the type branches
        // are reached.
        String m_type = (String) cell.get("type");
        Context context = v.getContext();
        if (m_name.equals("header_hero_stats")) {
            openSettings(v);
        } else if (m_name.equals("godname")) {
            // The godname is read from PlayerState at tap time, not from the row's stored "value".
            String nickname = App.PlayerState.getString("godname");
            GVBrowser.openGodPage(context, nickname);
        } else if (m_name.equals("clan")) {
            // The clan name is read again from PlayerState at tap time rather than taken from the
            // row, whose value also holds the position text.
            String clan_name = App.PlayerState.getClanName();
            GVBrowser.openUrl(context, AppConfig.getDomain(), String.format("/stats/guild/%s", clan_name));
        } else if (m_name.equals("aura")) {
            // The wiki page name is the resource string hero_aura_page formatted with aura_name,
            // placed after a leading "/". The aura row itself stores no value.
            String aura_name = App.PlayerState.getString("aura_name");
            GVBrowser.openUrl(context, AppConfig.getWikiDomain(), String.format("/%s", context.getString(StringIds.hero_aura_page, aura_name)));
        } else if (m_name.equals("motto")) {
            // The current motto is passed so the dialog can start from it.
            String current_motto = App.PlayerState.getString("motto");
            Bundle bundle = new Bundle();
            bundle.putString("motto", current_motto);
            FragmentManager fm = getParentFragmentManager();
            ChangeMottoDialog mottoDialog = new ChangeMottoDialog();
            mottoDialog.setArguments(bundle);
            mottoDialog.show(fm, "change_motto_dialog");
        } else if (m_name.equals("winlost")) {
            // The progress dialog is shown before the loader starts so that onLoadFinished and
            // StatsHandler have a dialog to close; it stays open until that reply, or the lack of
            // one, is handled.
            FragmentManager fm = getParentFragmentManager();
            progressDialog = new ProgressDialog();
            progressDialog.show(fm, "progress_dialog");
            Bundle b = new Bundle();
            b.putString("cmd", "winloss");
            startLoader(winlossLoaderId, b, this);
        } else if (m_name.equals("pet_rename")) {
            // Shown only for the "pet_rename" row, which buildCells adds when pet_rename is
            // "true"; the plain "pet_name" row has no tap branch.
            String pet_name = App.PlayerState.getString("pet_name");
            Bundle bundle = new Bundle();
            bundle.putString("pet_name", pet_name);
            FragmentManager fm = getParentFragmentManager();
            ChangePetNameDialog renameDialog = new ChangePetNameDialog();
            renameDialog.setArguments(bundle);
            renameDialog.show(fm, "change_pet_name_dialog");
        } else if (m_name.equals("pet_class")) {
            String pet_class = App.PlayerState.getString("pet_class");
            GVBrowser.openUrl(context, AppConfig.getWikiDomain(), String.format("/%s", pet_class));
        } else if (m_type.equals("ark_rename")) {
            Bundle bundle = new Bundle();
            FragmentManager fm = getParentFragmentManager();
            ChangeArkNameDialog renameDialog = new ChangeArkNameDialog();
            renameDialog.setArguments(bundle);
            renameDialog.show(fm, "change_ark_name_dialog");
        } else if (m_name.equals("shop_rename")) {
            FragmentManager fm = getParentFragmentManager();
            ChangeShopNameDialog renameDialog = new ChangeShopNameDialog();
            renameDialog.show(fm, "change_shop_name_dialog");
        } else if (m_type.equals("finish_reg")) {
            // Matched on type; the "finish_reg" row is the optional first row of the list.
            GVBrowser.openUrl(requireActivity(), AppConfig.getDomain(), String.format("/login/register_finish"));
        } else if (m_type.equals("pet_store")) {
            // When hasEnough(50) is false, only a message with a cancel button appears. storePet
            // runs only from the positive button of the confirmation, so the loader never starts
            // without that choice.
            if(!App.PlayerState.hasEnough(50)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage(StringIds.hero_not_enough_godpower)
                        .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) { }
                        }).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage(StringIds.hero_pet_store_confirm)
                        .setPositiveButton(StringIds.hero_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                storePet();
                            }
                        })
                        .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) { }
                        }).show();
            }
        } else if (m_type.equals("show_pets")) {
            // Opened directly with no arguments and no loader.
            FragmentManager fm = getParentFragmentManager();
            ArkPetsDialog arkDialog = new ArkPetsDialog();
            arkDialog.show(fm, "ark_pets_dialog");
        } else if (m_type.equals("send_to_shop")) {
            // Same gate as the pet store: the hasEnough(50) check, then a confirmation whose
            // positive button calls sendToShop.
            if(!App.PlayerState.hasEnough(50)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage(StringIds.hero_not_enough_godpower)
                        .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) { }
                        }).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage(StringIds.hero_send_to_shop_confirm)
                        .setPositiveButton(StringIds.hero_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendToShop();
                            }
                        })
                        .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) { }
                        }).show();
            }
        } else if (m_type.equals("leave_shop")) {
            // Leaving the shop has no hasEnough check, only the confirmation.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(StringIds.hero_leave_shop_confirm)
                    .setPositiveButton(StringIds.hero_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            leaveShop();
                        }
                    })
                    .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) { }
                    }).show();
        } else if (m_type.equals("view_orders")) {
            // The "trader_orders" reply may close this dialog without opening the orders list,
            // when the reply has an "active" text or an empty order list.
            FragmentManager fm = getParentFragmentManager();
            progressDialog = new ProgressDialog();
            progressDialog.show(fm, "progress_dialog");
            Bundle b = new Bundle();
            b.putString("cmd", "trader_orders");
            startLoader(traderOrdersLoaderId, b, this);
        } else if (m_type.equals("open_relics")) {
            // Opened directly with no arguments and no loader.
            FragmentManager fm = getParentFragmentManager();
            RelicsDialog relDialog = new RelicsDialog();
            relDialog.show(fm, "relics_dialog");
        } else if (m_type.equals("show_lab")) {
            // The lab, dungeon map and upgrades buttons share one pattern: show the progress
            // dialog, then call the matching load method.
            FragmentManager fm = getParentFragmentManager();
            progressDialog = new ProgressDialog();
            progressDialog.show(fm, "progress_dialog");
            loadLab();
        } else if (m_type.equals("show_dnmap")) {
            FragmentManager fm = getParentFragmentManager();
            progressDialog = new ProgressDialog();
            progressDialog.show(fm, "progress_dialog");
            loadDungeonMap();
        } else if (m_type.equals("show_upg")) {
            FragmentManager fm = getParentFragmentManager();
            progressDialog = new ProgressDialog();
            progressDialog.show(fm, "progress_dialog");
            loadUpgrades();
        } else if (m_type.equals("sl") || m_name.equals("sl")) {
            FragmentManager fm = getParentFragmentManager();
            HeatDialog heatDialog = new HeatDialog();
            heatDialog.show(fm, "souls_dialog");
        }
    }

    @Override
    public Loader<HashMap> onCreateLoader(int i, final Bundle args) {
        Loader<HashMap> loader = new AsyncTaskLoader<HashMap>(requireActivity()) {
            @Override
            public HashMap loadInBackground() {
                HashMap<String, Object> hash = new HashMap<String, Object>();
                JSONObject response = null;
                String cmd = args.getString("cmd");
                hash.put("cmd", cmd);
                // A cmd that matches no branch leaves response null, which onLoadFinished treats
                // as a failed request and answers by closing the progress dialog.
                if (cmd.equals("winloss")) {
                    response = ApiClient.loadWinLoss();
                } else if (cmd.equals("store_pet")) {
                    response = ApiClient.sendAction("store_pet");
                } else if (cmd.equals("restore_pet")) {
                    // "restore_pet" needs "pet_name" and "pet_class" in the bundle, which the
                    // storePet, sendToShop and leaveShop bundles do not carry.
                    String pet_name = args.getString("pet_name");
                    String pet_class = args.getString("pet_class");
                    HashMap<String, Object> p_args = new HashMap<String, Object>();
                    p_args.put("name", pet_name);
                    p_args.put("class", pet_class);
                    response = ApiClient.sendActionWithArgs("restore_pet", p_args);
                } else if (cmd.equals("send_to_shop")) {
                    response = ApiClient.sendAction("send_trader");
                } else if (cmd.equals("leave_shop")) {
                    response = ApiClient.sendAction("stop_trader");
                } else if (cmd.equals("trader_orders")) {
                    response = ApiClient.loadTraderOrders();
                } else if (cmd.equals("load_lab")) {
                    response = ApiClient.loadLab();
                } else if (cmd.equals("load_dmap")) {
                    response = ApiClient.loadDungeonMap(null, null);
                } else if (cmd.equals("load_upg")) {
                    response = ApiClient.loadUpgrades(null, null);
                }
                // "cmd" is stored first and "response" last, so the result always has both keys,
                // even when response is null.
                hash.put("response", response);
                return hash;
            }
        };
        // AsyncTaskLoader does nothing in its default onStartLoading, so forceLoad is what
        // actually starts loadInBackground.
        loader.forceLoad();
        return loader;
    }

    @Override
    protected void buildCells() {
        // A new list is made on every call rather than cleared, which is why the broadcast
        // receiver has to hand the new reference to the adapter.
        cells = new ArrayList();
        // Rows are appended in a fixed order: the optional registration row, the header, hero
        // rows, feature buttons, then the pet, ark, shop and skills sections, and the footer last.
        // Each row is an unmodifiable map with a "cell" name and a "type".
        if (App.PlayerState.isRegistrationUnfinished()) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_italic");
                put("type", "finish_reg");
                put("loc_id", StringIds.hero_finish_reg);
                put("c_type", CellAdapter.TYPE_CENTER_ITALIC);
            }}));
        }

        // The header row carries this listener under "listener"; it does the same as tapping the
        // header row in onCellClick.
        View.OnClickListener settings_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings(v);
            }
        };

        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "header_hero_stats");
            put("type", "string");
            put("loc_id", StringIds.hero_stats_header);
            put("c_type", CellAdapter.TYPE_HEADER_SETTINGS);
            put("listener", settings_listener);
        }}));

        // "details" is TRUE only on rows that have a matching branch in onCellClick: godname,
        // motto, clan, sl, winlost, pet_rename, pet_class and shop_rename.
        final String godname = App.PlayerState.getString("godname");
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "godname");
            put("type", "string");
            put("details", Boolean.TRUE);
            put("value", godname);
        }}));

        final String name = App.PlayerState.getString("name");
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "name");
            put("type", "string");
            put("value", name);
        }}));

        final String age_str = App.PlayerState.getString("age_str");
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "age_str");
            put("type", "string");
            put("value", age_str);
        }}));

        // level may be null. The motto row here and the arena row further down both need level of
        // 7 or more.
        final Integer level = App.PlayerState.getInt("level");
        if (level != null && level >= 7) {
            final String motto = App.PlayerState.getString("motto");
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "motto");
                put("type", "string");
                put("details", Boolean.TRUE);
                put("value", motto);
            }}));
        }

        // An alignment row appears only for a non-empty alignment, and its hint_help feeds help
        // item 40 in the context menu.
        final String alignment = App.PlayerState.getString("alignment");
        if (alignment != null && alignment.length() > 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "alignment");
                put("type", "string");
                put("value", alignment);
                put("hint_help", "first_alignment20");
            }}));
        }

        // The clan row is skipped for a null or empty clan name.
        String clan = App.PlayerState.getClanName();
        if (clan != null && clan.length() > 0) {
            final String clan_position = App.PlayerState.getString("clan_position");
            // For clan "Alpha" and position "member" the value is "Alpha (member)".
            final String clan_text = String.format("%s (%s)", clan, clan_position);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "clan");
                put("type", "string");
                put("details", Boolean.TRUE);
                put("value", clan_text);
                put("hint_help", "level12");
            }}));
        }

        final Integer bricks = App.PlayerState.getInt("bricks_cnt");
        // bricks_cnt counts tenths of a percent. Only 1 to 999 produce a row; 0 and 1000 or more
        // show nothing.
        if (bricks != null && bricks > 0 && bricks < 1000) {
            // Example: 537 becomes "53.7%". %.1f follows the default locale, so the decimal
            // separator may be a comma.
            final String formatted_bricks = String.format("%.1f%%", bricks / 10.0);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "bricks_cnt");
                put("type", "string");
                put("value", formatted_bricks);
                put("hint_help", "first_stone");
            }}));
        }

        final Integer exp_progress = App.PlayerState.getInt("exp_progress");
        // Example: level 25 and exp_progress 40 give "25 (40%)". A null Integer is formatted by %d
        // as "null".
        final String level_text = String.format("%d (%d%%)", level, exp_progress);
        final String level_title = App.PlayerState.getTitle("level");
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "level_progress");
            put("type", "string");
            put("c_type", CellAdapter.TYPE_PROGRESS);
            put("value", level_text);
            put("progress", exp_progress);
            put("title", level_title);
            put("web_help", "level");
        }}));

        final Integer quest_num = App.PlayerState.getInt("quests_completed");
        final Integer quest_progress = App.PlayerState.getInt("quest_progress");
        final String quest_header = getString(StringIds.hero_quest_header);
        final String quest_text = String.format(getString(StringIds.hero_quests_done), quest_num);
        final String quest_p_text = String.format("%s (%d%%)", App.PlayerState.getString("quest"), quest_progress);
        // The bar gets 0 for a null progress, while the text above would show "null (null%)"-style
        // parts from String.format.
        final Integer bar_quest_progress = (quest_progress != null ? quest_progress : 0);
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "quest");
            put("type", "string");
            put("c_type", CellAdapter.TYPE_QUEST);
            put("title", quest_header);
            put("value", quest_p_text);
            put("quest_num", quest_text);
            put("progress", bar_quest_progress);
            put("t_ref", "q_ref");
            put("web_help", "quest");
        }}));

        // sideQuest is read by index: 0 is the quest text, 1 the progress as an Integer, 2 the
        // header. The casts throw ClassCastException if those slots hold other types.
        if (App.PlayerState.sideQuest != null && App.PlayerState.sideQuest.size() > 0) {
            final String side_header = (String) App.PlayerState.sideQuest.get(2);
            final String side_text_value = App.PlayerState.sideQuestNum;
            final Integer side_quest_progress = (Integer) App.PlayerState.sideQuest.get(1);
            final String side_quest_text = String.format("%s (%d%%)", (String) App.PlayerState.sideQuest.get(0), side_quest_progress);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "side_quest");
                put("type", "string");
                put("c_type", CellAdapter.TYPE_QUEST);
                put("title", side_header);
                put("value", side_quest_text);
                put("quest_num", side_text_value);
                put("progress", side_quest_progress);
            }}));
        }

        final String aura_name = App.PlayerState.getString("aura_name");
        // The literal string "null" counts as no aura, as do null and "". The aura row stores no
        // value.
        if (aura_name != null && aura_name.length() > 0 && !aura_name.equals("null")) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "aura");
                put("type", "string");
            }}));
        }

        // Declared outside the wood block so the lab button further down can test it; it stays
        // null whenever wood_cnt is null or 0, so the lab button also needs wood.
        String mf_at = null;
        final Integer wood_cnt = App.PlayerState.getInt("wood_cnt");
        final String ark_completed_at = App.PlayerState.getString("ark_completed_at");
        if (wood_cnt != null && wood_cnt > 0) {
            final String formatted_wood = String.format("%.1f%%", wood_cnt / 10.0);
            // The wood row appears here only until ark_completed_at is set; after that the ark
            // section shows wood instead, without hint_help. Example: 455 shows "45.5%".
            if (ark_completed_at == null) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "wood");
                    put("type", "string");
                    put("value", formatted_wood);
                    put("hint_help", "first_wood");
                }}));
            }
            mf_at = App.PlayerState.getString("mf_at");
            // The pair count shows only while mf_at is null, empty or the string "null", and only
            // when at least one of ark_m and ark_f is above 0.
            if (mf_at == null || mf_at.length() == 0 || mf_at.equals("null")) {
                final Integer ark_m = App.PlayerState.getInt("ark_m");
                final Integer ark_f = App.PlayerState.getInt("ark_f");
                if (ark_m != null && ark_f != null && (ark_m > 0 || ark_f > 0)) {
                    final String m_f_text = String.format(App.getAppContext().getString(StringIds.hero_ark_pairs), ark_m, ark_f);
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "ark_mf");
                        put("type", "string");
                        put("value", m_f_text);
                        put("hint_help", "ark_pairs");
                    }}));
                }
            }
        }

        // book_at decides two rows: the wrd row needs it null, and the dungeon map button further
        // down needs it non-null and not "null". An empty book_at gives neither the wrd row nor a
        // missing button; the button is added.
        final String book_at = App.PlayerState.getString("book_at");
        final String wrd = App.PlayerState.getString("wrd");
        if (wrd != null && wrd.length() > 0) {
            if (book_at == null) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "wrd");
                    put("type", "string");
                    put("value", wrd);
                    put("hint_help", "wrd");
                }}));
            }
        }

        final String sl = App.PlayerState.getString("sl");
        final String souls_at = App.PlayerState.getString("souls_at");
        if (sl != null && sl.length() > 0) {
            // The sl row needs souls_at empty, yet the heat button below needs only a non-empty
            // sl, and the upgrades button needs souls_at set.
            if (souls_at == null || souls_at.length() == 0) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "sl");
                    put("type", "string");
                    put("details", Boolean.TRUE);
                    put("value", sl);
                    put("hint_help", "first_soul");
                }}));
            }
        }

        // The relic row needs a non-empty rl and an empty rl_at; its details flag is FALSE, and
        // onCellClick has no branch for it.
        final String rl = App.PlayerState.getString("rl");
        final String rl_at = App.PlayerState.getString("rl_at");
        if (rl != null && rl.length() > 0) {
            if (rl_at == null || rl_at.length() == 0) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "rl");
                    put("type", "string");
                    put("details", Boolean.FALSE);
                    put("value", rl);
                    put("hint_help", "relic");
                }}));
            }
        }

        final String retirement = App.PlayerState.getString("retirement");
        if (retirement != null && retirement.length() > 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "retirement");
                put("type", "string");
                put("value", retirement);
            }}));
        }

        // Gold is stored as a String through valueOf, while the monster and death counters below
        // store the Integer with type "integer".
        final int gold = App.PlayerState.getInt("gold");
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("loc_id", StringIds.hero_gold);
            put("cell", "gold");
            put("type", "string");
            put("value", String.valueOf(gold));
        }}));

        final Integer arena_won = App.PlayerState.getInt("arena_won");
        final Integer arena_lost = App.PlayerState.getInt("arena_lost");
        // Example: 12 wins and 3 losses give "12 / 3".
        if (level != null && level >= 7) {
            final String arena_text = String.format("%d / %d", arena_won, arena_lost);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "winlost");
                put("type", "string");
                put("details", Boolean.TRUE);
                put("value", arena_text);
                put("hint_help", "first_fight_start");
            }}));
        }

        final Integer mon_num = App.PlayerState.getInt("monsters_killed");
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "monsters_killed");
            put("type", "integer");
            put("value", mon_num);
        }}));

        final Integer death_num = App.PlayerState.getInt("death_count");
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "death_count");
            put("type", "integer");
            put("value", death_num);
        }}));

        // The lab button's label comes from "value", with a space and the escaped symbol appended
        // when n_l is 1; other buttons use "loc_id".
        if (mf_at != null && !mf_at.equals("null")) {
            String labs_title = getString(StringIds.hero_lab);
            if (App.PlayerState.getInt("n_l") == 1) {
                labs_title = String.format("%s \uD83C\uDD95", labs_title);
            }
            final String lab_button_title = labs_title;
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "show_lab");
                put("value", lab_button_title);
                put("c_type", CellAdapter.TYPE_BUTTON);
            }}));
        }

        if (book_at != null && !book_at.equals("null")) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "show_dnmap");
                put("loc_id", StringIds.hero_dungeon_map);
                put("c_type", CellAdapter.TYPE_BUTTON);
            }}));
        }

        // The heat and upgrades buttons use the same label rule with n_r and n_a.
        if (sl != null && sl.length() > 0) {
            String heat_title = getString(StringIds.hero_heat);
            if (App.PlayerState.getInt("n_r") == 1) {
                heat_title = String.format("%s \uD83C\uDD95", heat_title);
            }
            final String heat_button_title = heat_title;
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "sl");
                put("value", heat_button_title);
                put("c_type", CellAdapter.TYPE_BUTTON);
            }}));
        }

        if (souls_at != null && !souls_at.equals("null")) {
            String up_title = getString(StringIds.hero_upgrades);
            if (App.PlayerState.getInt("n_a") == 1) {
                up_title = String.format("%s \uD83C\uDD95", up_title);
            }
            final String upgrades_button_title = up_title;
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "show_upg");
                put("value", upgrades_button_title);
                put("c_type", CellAdapter.TYPE_BUTTON);
            }}));
        }

        final String pet_name = App.PlayerState.getString("pet_name");
        Boolean has_pet = App.PlayerState.getBoolean("has_pet");
        // wood_cnt is in tenths of a percent, so 1000 is the point shown as "100.0%". From there
        // the pet section appears even without a pet.
        if ((has_pet != null && has_pet) || (wood_cnt != null && wood_cnt >= 1000)) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", StringIds.hero_pet_header);
                put("c_type", CellAdapter.TYPE_HEADER);
            }}));
            // pet_added can become true only when has_pet is true.
            boolean pet_added = false;
            // The pet rows need both has_pet true and a non-empty pet_name.
            if (has_pet != null && has_pet && pet_name != null && pet_name.length() > 0) {
                String pet_rename = App.PlayerState.getString("pet_rename");
                // pet_rename is compared with the string "true". That value gives the tappable
                // rename row; any other value gives a plain name row with web help.
                if (pet_rename != null && pet_rename.equals("true")) {
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "pet_rename");
                        put("type", "string");
                        put("details", Boolean.TRUE);
                        put("value", pet_name);
                    }}));
                } else {
                    cells.add(Collections.unmodifiableMap(new HashMap<String, String>() {{
                        put("cell", "pet_name");
                        put("type", "string");
                        put("value", pet_name);
                        put("web_help", "pet");
                    }}));
                }
                final String pet_class = App.PlayerState.getString("pet_class");
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "pet_class");
                    put("type", "string");
                    put("details", Boolean.TRUE);
                    put("value", pet_class);
                }}));
                final Integer pet_level = App.PlayerState.getInt("pet_level");
                // -1 marks a missing pet level, and then no level row is added.
                if(pet_level != -1) {
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "pet_level");
                        put("type", "integer");
                        put("value", pet_level);
                    }}));
                }
                final String birthday = App.PlayerState.getString("pet_birthday_string");
                cells.add(Collections.unmodifiableMap(new HashMap<String, String>() {{
                    put("cell", "pet_birthday_string");
                    put("type", "string");
                    put("value", birthday);
                    put("web_help", "pet");
                }}));
                final String is_dead = App.PlayerState.getString("pet_is_dead_str");
                // The pet_rc line, with click_disabled set, appears only under a non-empty death
                // text.
                if (is_dead != null && is_dead.length() > 0) {
                    cells.add(Collections.unmodifiableMap(new HashMap<String, String>() {{
                        put("cell", "pet_is_dead_str");
                        put("type", "string");
                        put("value", is_dead);
                    }}));
                    final String pet_rc = App.PlayerState.getString("pet_rc");
                    if (pet_rc != null && pet_rc.length() > 0) {
                        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                            put("cell", "center_text");
                            put("type", "string");
                            put("value", pet_rc);
                            put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                            put("click_disabled", 1);
                        }}));
                    }
                }
                pet_added = true;
            }
            // The store button needs wood of 1000 or more, has_pet true, a_cmd not true, and fewer
            // stored pets than pets_max. For example, 10 pets with pets_max 10 add no button.
            if (wood_cnt != null && wood_cnt >= 1000) {
                if (has_pet != null && has_pet) {
                    final Boolean a_cmd = App.PlayerState.getBoolean("a_cmd");
                    if (a_cmd == null || !a_cmd) {
                        Integer pets_max = App.PlayerState.getInt("pets_max");
                        if (pets_max != null && App.PlayerState.pets.size() < pets_max) {
                            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                                put("cell", "button");
                                put("type", "pet_store");
                                put("loc_id", StringIds.hero_pet_store);
                                put("c_type", CellAdapter.TYPE_BUTTON);
                            }}));
                        }
                    }
                } else {
                    // In this branch has_pet is not true, so pet_added is always false and the
                    // center text is always added.
                    if (!pet_added) {
                        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                            put("cell", "center_text");
                            put("type", "string");
                            put("loc_id", StringIds.hero_no_pet);
                            put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                            put("click_disabled", 1);
                        }}));
                    }
                }
            }
        }

        // The ark section needs a non-empty ark_completed_at.
        if (ark_completed_at != null && ark_completed_at.length() > 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", StringIds.hero_ark_header);
                put("c_type", CellAdapter.TYPE_HEADER);
            }}));

            final String ark_name = App.PlayerState.getString("ark_name");
            // created is true when souls_at is non-empty. When created, exactly one of the ark
            // name row and the rename button is added, depending on whether ark_name is empty.
            boolean created = (souls_at != null && souls_at.length() > 0);
            if (created && ark_name != null && ark_name.length() > 0) {
                final String ark_name_text = String.format(getString(StringIds.hero_ark_name), ark_name);
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "ark_name");
                    put("type", "string");
                    put("value", ark_name_text);
                }}));
            }

            if (wood_cnt != null && wood_cnt > 0) {
                final String formatted_wood = String.format("%.1f%%", wood_cnt / 10.0);
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "wood");
                    put("type", "string");
                    put("value", formatted_wood);
                }}));
            }

            final String rt_cnt = App.PlayerState.getString("rt_cnt");
            if (rt_cnt != null && rt_cnt.length() > 0) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "rt_cnt");
                    put("type", "string");
                    put("value", rt_cnt);
                }}));
            }

            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "show_pets");
                put("loc_id", StringIds.hero_ark_pets);
                put("c_type", CellAdapter.TYPE_BUTTON);
            }}));

            // The same a_cmd flag that hides the pet store button above adds a disabled busy row
            // here, with an empty type so onCellClick does nothing.
            final Boolean a_cmd = App.PlayerState.getBoolean("a_cmd");
            if (a_cmd != null && a_cmd) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "disabled_button");
                    put("type", "");
                    put("loc_id", StringIds.hero_ark_busy);
                    put("c_type", CellAdapter.TYPE_DISABLED_BUTTON);
                }}));
            }

            if (created && (ark_name == null || ark_name.length() == 0)) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "button");
                    put("type", "ark_rename");
                    put("loc_id", StringIds.hero_ark_rename);
                    put("c_type", CellAdapter.TYPE_BUTTON);
                }}));
            }
        }

        // The shop section appears only when trader_av is TRUE; null counts as false.
        final Boolean trader_av = App.PlayerState.getBoolean("trader_av");
        if (trader_av != null && trader_av) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", StringIds.hero_shop_header);
                put("c_type", CellAdapter.TYPE_HEADER);
            }}));

            final String shop_name = App.PlayerState.getString("shop_name");
            final String shop_name_text = String.format(App.getAppContext().getString(StringIds.hero_shop_name), shop_name);
            String shop_rename = App.PlayerState.getString("shop_rename");
            // As with the pet, only the string "true" makes the shop name row tappable.
            if (shop_rename != null && shop_rename.equals("true")) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "shop_rename");
                    put("type", "string");
                    put("details", Boolean.TRUE);
                    put("value", shop_name_text);
                }}));
            } else {
                cells.add(Collections.unmodifiableMap(new HashMap<String, String>() {{
                    put("cell", "shop_name");
                    put("type", "string");
                    put("value", shop_name_text);
                }}));
            }

            final Integer t_level = App.PlayerState.getInt("t_level");
            final Integer t_level_pr = App.PlayerState.getInt("t_level_pr");
            // Example: t_level 3 and t_level_pr 70 give "3 (70%)".
            final String t_level_text = String.format("%d (%d%%)", t_level, t_level_pr);
            final String t_level_title = App.PlayerState.getTitle("t_level");
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "progress");
                put("type", "string");
                put("c_type", CellAdapter.TYPE_PROGRESS);
                put("value", t_level_text);
                put("progress", t_level_pr);
                put("title", t_level_title);
            }}));

            // t_cmd 1 adds the send button and 2 adds the leave button. Any other value shows the
            // busy text, marked click_disabled.
            final int t_cmd = App.PlayerState.getInt("t_cmd");
            if (t_cmd == 1) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "button");
                    put("type", "send_to_shop");
                    put("loc_id", StringIds.hero_send_to_shop);
                    put("c_type", CellAdapter.TYPE_BUTTON);
                }}));
            } else if (t_cmd == 2) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "button");
                    put("type", "leave_shop");
                    put("loc_id", StringIds.hero_leave_shop);
                    put("c_type", CellAdapter.TYPE_BUTTON);
                }}));
            } else {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "center_text");
                    put("type", "string");
                    put("loc_id", StringIds.hero_shop_busy);
                    put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                    put("click_disabled", 1);
                }}));
            }

            // The view orders button is always in the shop section, whatever t_cmd is.
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "view_orders");
                put("loc_id", StringIds.hero_view_orders);
                put("c_type", CellAdapter.TYPE_BUTTON);
            }}));

            // The relics button takes its label from rl_t as the row's value.
            final String rl_t = App.PlayerState.getString("rl_t");
            if (rl_t != null && rl_t.length() > 0) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "button");
                    put("type", "open_relics");
                    put("value", rl_t);
                    put("c_type", CellAdapter.TYPE_BUTTON);
                }}));
            }
        }

        // Each skill row keeps a reference to the skill map from App.PlayerState.skills under
        // "object", not a copy.
        int skill_num = App.PlayerState.skills.size();
        if (skill_num > 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", StringIds.hero_skills_header);
                put("c_type", CellAdapter.TYPE_HEADER);
            }}));

            for(Integer j = 0; j < skill_num; j++) {
                Map skill = App.PlayerState.skills.get(j);
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "skill_cell");
                    put("type", "string");
                    put("object", skill);
                    put("c_type", CellAdapter.TYPE_SKILL);
                }}));
            }
        }

        // The footer row is always added last, whatever the other sections hold.
        final String footer = getContext().getString(StringIds.hero_footer);
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "footer");
            put("type", "string");
            put("value", footer);
            put("c_type", CellAdapter.TYPE_FOOTER);
        }}));
    }
}

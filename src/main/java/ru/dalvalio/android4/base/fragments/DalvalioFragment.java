package ru.dalvalio.android4.base.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Map;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.CellAdapter;
import ru.dalvalio.android4.base.activities.FeedbackActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;

/**
 * The base of the tabs: a list of cells (buildCells) shown through CellAdapter, local broadcast
 * receivers registered once on create and unregistered on destroy, taps to onCellClick, long
 * presses to the context-menu hook, and loaders through restartLoader. Several names of one
 * thing are kept for the tabs that use them: buildCells / reloadCells, adapter / cellAdapter,
 * brec / receiver / updateReceiver, selectedCell / menuCell, startLoader / startCommand, and the
 * context-menu hook onCreateContextMenu / createContextMenu / addContextMenuItems.
 */
public class DalvalioFragment extends Fragment implements CellAdapter.Listener {
    public ArrayList<Map> cells = new ArrayList<Map>();
    public CellAdapter adapter, cellAdapter;
    public RecyclerView listView;
    /** The layout holding the list; 0 gives a bare list. */
    protected int layoutId = 0;
    protected BroadcastReceiver brec, receiver, updateReceiver;
    /** The cell whose context menu is open, under both names. */
    public Map selectedCell, menuCell;
    /** True between onPause and onResume. */
    protected boolean paused = false;

    // Loader ids.
    protected static final int loaderId = 0;
    protected static final int winlossLoaderId = 11, storePetLoaderId = 12, sendToShopLoaderId = 13,
            leaveShopLoaderId = 14, labLoaderId = 15, upgradesLoaderId = 16, dungeonMapLoaderId = 17,
            traderOrdersLoaderId = 18;

    /** The shared context-menu items: each opens the feedback screen with its type. */
    private static final SparseArray<String> FEEDBACK_TYPES = new SparseArray<String>();
    static {
        FEEDBACK_TYPES.put(0, "bug_report");
        FEEDBACK_TYPES.put(21, "idea");
        FEEDBACK_TYPES.put(1, "other");
        FEEDBACK_TYPES.put(6, "diary");
        FEEDBACK_TYPES.put(7, "news_fields");
        FEEDBACK_TYPES.put(8, "monster");
        FEEDBACK_TYPES.put(9, "trophy");
        FEEDBACK_TYPES.put(10, "equip_weapon");
        FEEDBACK_TYPES.put(11, "quest");
        FEEDBACK_TYPES.put(12, "newspaper");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceivers();
        buildCells();
        adapter = cellAdapter = new CellAdapter(requireContext(), cells, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = layoutId != 0 ? inflater.inflate(layoutId, container, false) : null;
        listView = root == null ? null : findList(root);
        if (listView == null) {
            listView = new RecyclerView(requireContext());
            if (root == null) root = listView;
        }
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        listView.setAdapter(adapter);
        return root;
    }

    public static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findList(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.getContext());
        for (BroadcastReceiver r : new BroadcastReceiver[] {brec, receiver, updateReceiver}) {
            if (r != null) lbm.unregisterReceiver(r);
        }
        brec = receiver = updateReceiver = null;
        super.onDestroy();
    }

    /** Registers the tab's receivers (into brec, receiver or updateReceiver); called once. */
    protected void registerReceivers() {
        registerReceiver();
    }

    protected void registerReceiver() {
    }

    /** Builds cells from the state. */
    protected void buildCells() {
        reloadCells();
    }

    protected void reloadCells() {
    }

    /** Rebuilds the cells and shows them, for a tab that is refreshable. */
    public void refresh() {
        if (!isRefreshable()) return;
        buildCells();
        if (adapter != null) adapter.setCells(cells);
    }

    public Boolean isRefreshable() {
        return Boolean.FALSE;
    }

    public Boolean isClickEnabled() {
        return Boolean.TRUE;
    }

    public Boolean allowsSelection() {
        return isClickEnabled();
    }

    public Boolean hasContextMenu() {
        return Boolean.TRUE;
    }

    /** The cell index of a list position. */
    public int cellIndex(int position) {
        return position;
    }

    public Context getFragmentContext() {
        return getActivity();
    }

    public FragmentManager fragmentManager() {
        return getParentFragmentManager();
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
        if (isClickEnabled() && allowsSelection()) onCellClicked(v, position, cell);
    }

    public void onCellClicked(View v, int position, Map cell) {
    }

    @Override
    public void onCellContextMenu(ContextMenu menu, View v, int position) {
        if (!hasContextMenu()) return;
        selectedCell = menuCell = null;
        onCreateContextMenu(menu, position);
        Map cell = selectedCell != null ? selectedCell : menuCell;
        selectedCell = menuCell = cell;
    }

    /** Fills the context menu of the cell at position and remembers the cell. */
    public void onCreateContextMenu(ContextMenu menu, int position) {
        createContextMenu(menu, position);
    }

    public void createContextMenu(ContextMenu menu, int position) {
        addContextMenuItems(menu, position);
    }

    public void addContextMenuItems(ContextMenu menu, int position) {
    }

    /** The shared items: feedback about the cell, of the item's type. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String type = FEEDBACK_TYPES.get(item.getItemId());
        if (type == null) return false;
        Intent intent = new Intent(requireContext(), FeedbackActivity.class);
        intent.putExtra("feedback_type", type);
        startActivity(intent);
        return true;
    }

    protected boolean startLoader(Integer cmd, Bundle params, LoaderManager.LoaderCallbacks cb) {
        LoaderManager.getInstance(this).restartLoader(cmd, params, cb);
        return true;
    }

    protected boolean startCommand(Integer cmd, Bundle params, LoaderManager.LoaderCallbacks cb) {
        return startLoader(cmd, params, cb);
    }

    /** Invites the hero's current monster to the game. */
    public void inviteMonster() {
        App.friends.inviteMonster(App.hero.getString("monster_name"));
    }

    public void onInviteSelected() {
        inviteMonster();
    }

    /** Opens the hero's last fight. */
    public void openFightNotify() {
        GVBrowser.openUrl(getActivity(), AppConfig.getBaseUrl(), "/hero/last_fight");
    }
}

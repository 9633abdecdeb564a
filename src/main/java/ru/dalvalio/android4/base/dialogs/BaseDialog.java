package ru.dalvalio.android4.base.dialogs;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import app.friends.CellAdapter;
import ru.dalvalio.android4.base.fragments.DalvalioFragment;

/**
 * The base of the list dialogs: createListView (also buildListView, createListViewWithLayout)
 * puts a CellAdapter into a list for the dialog's view; a tap reaches onCellClick unless the cell
 * is click_disabled; a long press records the row in selection (also longClickedCell,
 * contextItem) and asks onCreateContextMenu for the row's menu.
 */
public class BaseDialog extends AppCompatDialogFragment implements CellAdapter.Listener {

    /** The long-pressed row. */
    public static class Selection {
        public int position = -1;
    }

    protected final Selection selection = new Selection();
    protected final Selection longClickedCell = selection;
    protected final Selection contextItem = selection;
    /** The list the dialog shows. */
    protected RecyclerView listView;

    public View createListView(CellAdapter adapter) {
        return createListViewWithLayout(adapter, 0);
    }

    public View createListView(CellAdapter adapter, int layoutId) {
        return createListViewWithLayout(adapter, layoutId);
    }

    public View buildListView(CellAdapter adapter) {
        return createListViewWithLayout(adapter, 0);
    }

    /** The layout (0: none) with the adapter in its first RecyclerView, or a bare list. */
    public View createListViewWithLayout(CellAdapter adapter, int layoutId) {
        Context context = requireActivity();
        View root = layoutId != 0 ? LayoutInflater.from(context).inflate(layoutId, null) : null;
        listView = root == null ? null : DalvalioFragment.findList(root);
        if (listView == null) {
            listView = new RecyclerView(context);
            if (root == null) root = listView;
        }
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
    }

    @Override
    public void onCellContextMenu(ContextMenu menu, View v, int position) {
        selection.position = position;
        onCreateContextMenu(menu, v, null);
    }

    /** The row's context menu; none unless the dialog adds items. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }
}

/*
 * Handles local broadcasts for the FriendsFragment it holds. Data updates rebuild every cell and
 * refresh the whole adapter. filter_update copies the broadcast text into the fragment's filter
 * state and rebuilds, animating the change through DiffUtil only when the filter row is shown and
 * a search is active.
 */
package ru.dalvalio.android4.base.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

class FriendsReceiver extends BroadcastReceiver {
    final FriendsFragment fragment;

    FriendsReceiver(FriendsFragment f) {
        fragment = f;
    }

    private void dispatchDiff(ArrayList oldList, ArrayList newList) {
        // calculateDiff runs on the calling thread and then sends item-level notifications to the
        // adapter.
        androidx.recyclerview.widget.DiffUtil.calculateDiff(new FriendsDiffCallback(this, oldList, newList))
                .dispatchUpdatesTo(new FriendsListCallback(this));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("friends_update") ||
                action.equals("gc_update") ||
                action.equals("invites_left")) {
            fragment.buildCells();
            fragment.adapter.items = fragment.cells;
            fragment.adapter.notifyDataSetChanged();
            return;
        }

        if (action.equals("filter_update")) {
            fragment.filterText = intent.getStringExtra("f_string");

            // An empty string ends the search, and any other text starts one.
            if (fragment.filterText.length() == 0) {
                fragment.searchActive = false;
            } else {
                fragment.searchActive = true;
            }
            fragment.searchPending = false;

            // The old rows are copied before buildCells replaces cells, so the diff compares the
            // previous list with the new one.
            ArrayList oldCells;
            if(fragment.adapter  == null || fragment.adapter.items == null) {
                oldCells = new ArrayList<>();
            } else {
                oldCells = new ArrayList<>(fragment.adapter.items);
            }

            fragment.buildCells();
            ArrayList newCells = new ArrayList<>(fragment.cells);
            // adapter.items is switched before the diff is dispatched, so the range notifications
            // describe the list the adapter now holds.
            fragment.adapter.items = fragment.cells;

            if (fragment.filterVisible && fragment.searchActive) {
                // The diff runs later, from the list view's message queue, rather than inside this
                // receiver call.
                fragment.listView.post(() -> {
                    dispatchDiff(oldCells, newCells);
                });
            } else {
                fragment.adapter.notifyDataSetChanged();
            }
        }
    }

}

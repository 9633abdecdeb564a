/*
 * Compares two snapshots of fragment cells for DiffUtil: rows keep their identity when their
 * "type" values match, and their content is unchanged when the whole cell maps are equal.
 */
package ru.dalvalio.android4.base.fragments;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

class FriendsDiffCallback extends androidx.recyclerview.widget.DiffUtil.Callback {
    final ArrayList oldList;
    final ArrayList newList;
    final FriendsReceiver receiver;


    FriendsDiffCallback(FriendsReceiver r, ArrayList o, ArrayList n) {
        receiver = r; oldList = o; newList = n;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldList.get(oldItemPosition), newList.get(newItemPosition));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Many distinct rows share the type "string", so friend rows all match here and are then
        // told apart by comparing their full maps.
        return Objects.equals(
                ((Map)oldList.get(oldItemPosition)).get("type"),
                ((Map)newList.get(newItemPosition)).get("type")
        );
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }
}

package ru.dalvalio.android4.base.fragments;

/**
 * Forwards list updates to the fragment's adapter through the receiver.
 */
class FriendsListCallback implements androidx.recyclerview.widget.ListUpdateCallback {
    final FriendsReceiver receiver;

    FriendsListCallback(FriendsReceiver r) {
        receiver = r;
    }

    @Override
    public void onRemoved(int i, int i2) {
        receiver.fragment.adapter.notifyItemRangeRemoved(i, i2);
    }

    @Override
    public void onMoved(int i, int i2) {
        receiver.fragment.adapter.notifyItemMoved(i, i2);
    }

    @Override
    public void onInserted(int i, int i2) {
        receiver.fragment.adapter.notifyItemRangeInserted(i, i2);
    }

    @Override
    public void onChanged(int i, int i2, Object o) {
        // changes to the first row are not forwarded
        if(i == 0){
            // A change of 3 rows from 0 becomes 2 rows from 1. A change to row 0 alone is dropped.
            if(i2 > 1){
                receiver.fragment.adapter.notifyItemRangeChanged(1, i2 - 1, o);
            }
        } else {
            receiver.fragment.adapter.notifyItemRangeChanged(i, i2, o);
        }
    }
}

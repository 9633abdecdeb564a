/*
 * Forwards DiffUtil update events to the fragment's adapter as item-range notifications, reaching
 * the adapter through the receiver's fragment.
 */
package ru.dalvalio.android4.base.fragments;

class FriendsListCallback implements androidx.recyclerview.widget.ListUpdateCallback {
    final FriendsReceiver receiver;

    FriendsListCallback(FriendsReceiver r) {
        receiver = r;
    }

    @Override
    public void onRemoved(int position, int count) {
        // Positions are the indices DiffUtil reports, so the adapter's items must already hold the
        // new list.
        receiver.fragment.adapter.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        receiver.fragment.adapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onInserted(int position, int count) {
        receiver.fragment.adapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        // changes to the first row are not forwarded
        if(position == 0){
            if(count > 1){
                receiver.fragment.adapter.notifyItemRangeChanged(1, count - 1, payload);
            }
        } else {
            receiver.fragment.adapter.notifyItemRangeChanged(position, count, payload);
        }
    }
}

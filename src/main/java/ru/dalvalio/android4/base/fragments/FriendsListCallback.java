package ru.dalvalio.android4.base.fragments;

/**
 * Forwards list updates to the fragment's adapter through the receiver.
 */
class FriendsListCallback implements androidx.recyclerview.widget.k_2 {
    final FriendsReceiver receiver;

    FriendsListCallback(FriendsReceiver r) {
        receiver = r;
    }

    @Override
    public void a(int i, int i2) {
        receiver.fragment.adapter.s(i, i2);
    }

    @Override
    public void b(int i, int i2) {
        receiver.fragment.adapter.p(i, i2);
    }

    @Override
    public void c(int i, int i2) {
        receiver.fragment.adapter.r(i, i2);
    }

    @Override
    public void d(int i, int i2, Object o) {
        // changes to the first row are not forwarded
        if(i == 0){
            // A change of 3 rows from 0 becomes 2 rows from 1. A change to row 0 alone is dropped.
            if(i2 > 1){
                receiver.fragment.adapter.q(1, i2 - 1, o);
            }
        } else {
            receiver.fragment.adapter.q(i, i2, o);
        }
    }
}

/*
 * Stand-in for overscroll-decor's RecyclerView adapter (me.everything.android.ui.overscroll.adapters).
 * The served overscroll-decor 1.1.1 AAR builds its adapter against AndroidX's RecyclerView; this one takes
 * the support RecyclerView that the app uses and hands on to the served decorator classes, which ask it
 * whether the list stands at its very start or end. tools/android-resources.sh drops the AAR's class of
 * this name so this one is used.
 */
package me.everything.android.ui.overscroll.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {

    protected final RecyclerView mRecyclerView;

    public RecyclerViewOverScrollDecorAdapter(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public View getView() {
        return mRecyclerView;
    }

    @Override
    public boolean isInAbsoluteStart() {
        return !mRecyclerView.canScrollVertically(-1);
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !mRecyclerView.canScrollVertically(1);
    }
}

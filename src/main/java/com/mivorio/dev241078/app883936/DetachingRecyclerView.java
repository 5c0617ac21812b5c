/*
 * A RecyclerView that releases its adapter whenever it leaves its window, passing true to
 * swapAdapter so that the rows already on screen are recycled rather than kept.
 */
package com.mivorio.dev241078.app883936;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass finishes its own detach first, and only then is the adapter cleared.
        super.onDetachedFromWindow();
        //Drop the adapter and recycle its existing views
        swapAdapter(null, true);
    }

}

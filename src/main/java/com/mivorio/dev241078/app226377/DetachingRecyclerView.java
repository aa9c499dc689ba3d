/*
 * A RecyclerView that drops its adapter once it is removed from a window, so a detached list no
 * longer holds onto it.
 */
package com.mivorio.dev241078.app226377;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings({"UnusedDeclaration", "RedundantIfStatement"})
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views that are currently shown.
        swapAdapter(null, true);
    }
}

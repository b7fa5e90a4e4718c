/*
 * Gives each row of a RecyclerView the same click listener as the row attaches to the window. A
 * click is mapped back to the row's adapter position before the single OnItemClickListener is
 * called, so that listener must be set before the first tap.
 */
package net.renbevo.player.music.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Reports taps on the rows of a RecyclerView, with the tapped row's adapter position.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    /**
     * One shared listener serves every row; getChildViewHolder needs v to be a direct child of
     * recyclerView, which the attach listener ensures.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
            // A row tapped while the adapter data is being replaced has no position yet.
            if (position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    // Set again on every attach, so new and recycled rows are both covered; a
                    // detached view keeps the listener.
                    view.setOnClickListener(onClickListener);
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Only rows attached after this call get the click listener.
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Starts watching the rows of recyclerView; call setOnItemClickListener on the result.
     */
    public static ItemClickSupport attach(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}

package com.bradedex.xz_cidao.ui.widget;

import android.view.View;

/**
 * Container for listener interfaces only. It holds no state or methods.
 */
public class ItemListeners {

    /**
     * Called when the item at a position is clicked.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

}

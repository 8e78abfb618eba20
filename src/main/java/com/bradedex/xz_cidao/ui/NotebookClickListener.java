/*
 * A click listener that posts a CoverSelectEvent carrying its stored book position on the default
 * EventBus, the same event ActivityChooseBook's onEvent handler uses to move the selection.
 */
package com.bradedex.xz_cidao.ui;

import android.view.View;

import de.greenrobot.event.EventBus;
import events.AppEvents;

// Notebook click event handling
class NotebookClickListener implements View.OnClickListener {

    final int index;
    final ActivityChooseBook book;

    NotebookClickListener(ActivityChooseBook book, int index) {
        this.book = book;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        EventBus.getDefault().post(new AppEvents.CoverSelectEvent(index));
    }
}

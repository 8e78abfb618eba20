/*
 * Wraps a progress dialog in a Runnable that cancels it when run, so dismissal can be handed off
 * as a task.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;

class DismissDialogRunnable implements Runnable {
    final ProgressDialog dialog;
    final ActivityMainU1 activity;

    DismissDialogRunnable(ActivityMainU1 act, ProgressDialog dlg) {
        activity = act;
        dialog = dlg;
    }

    @Override
    public void run()
    {
        dialog.cancel();
    }
}

/*
 * Dialog button callback whose positive button only dismisses the dialog; the activity argument is
 * not kept.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

public class DealDialogCallback extends MaterialDialog.ButtonCallback {

    public DealDialogCallback(Activity activity) {
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        dialog.dismiss();
    }
}

/*
 * Handles the buttons of the remote-image dialog. Negative closes the dialog. Positive requests
 * storage permission and passes itself and the dialog to SavePermissionCallback, which reads the
 * activity and URI from it.
 */
package com.bradedex.xz_cidao.tool;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;

class SaveDialogCallback extends MaterialDialog.ButtonCallback {

    final FragmentActivity activity;

    final Uri uri;

    SaveDialogCallback(FragmentActivity activity, Uri uri) {
        super();
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onNegative(MaterialDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(final MaterialDialog dialog) {
        PermissionUtils.requestStoragePermission(activity, false, new SavePermissionCallback(this, dialog));
    }

}

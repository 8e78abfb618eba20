/*
 * After storage permission is granted, starts saving the remote image from the outer callback's
 * activity and URI. The dialog is dismissed afterwards, so its cache eviction runs only after the
 * fetch has started.
 */
package com.bradedex.xz_cidao.tool;

import com.afollestad.materialdialogs.MaterialDialog;

class SavePermissionCallback implements PermissionUtils.PermissionCallback {

    final SaveDialogCallback outer;

    final MaterialDialog dialog;

    SavePermissionCallback(SaveDialogCallback saveDialogCallback, MaterialDialog dialog) {
        this.outer = saveDialogCallback;
        this.dialog = dialog;
    }

    @Override
    public void onGranted() {
        QrCodeUtils.saveRemoteImage(outer.activity, outer.uri);
        dialog.dismiss();
    }
}

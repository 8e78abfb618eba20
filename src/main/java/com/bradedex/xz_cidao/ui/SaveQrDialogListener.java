/*
 * Handles the QR dialog buttons: Save requests storage permission and on grant continues in
 * SaveQrConfirmListener, which reads this object's activity and uri fields, while Cancel only
 * dismisses the dialog.
 */
package com.bradedex.xz_cidao.ui;

import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

import com.bradedex.xz_cidao.tool.PermissionUtils;

class SaveQrDialogListener extends MaterialDialog.ButtonCallback {
    SaveQrDialogListener(ActivityClassIntro activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }
    @Override
    public void onPositive(MaterialDialog dialog) {
        PermissionUtils.requestStoragePermission(activity, false, new SaveQrConfirmListener(this, dialog));
    }
    @Override
    public void onNegative(MaterialDialog dialog) {
        dialog.dismiss();
    }
    final ActivityClassIntro activity;
    final Uri uri;
}

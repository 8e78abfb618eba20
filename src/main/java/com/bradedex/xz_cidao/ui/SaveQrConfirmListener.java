/*
 * Runs once storage permission is granted for the QR dialog's Save button: it dismisses the
 * dialog, has the activity fetch and save the QR image at the listener's uri, and logs a save
 * event with the activity's small-card tag.
 */
package com.bradedex.xz_cidao.ui;

import com.afollestad.materialdialogs.MaterialDialog;

import com.bradedex.xz_cidao.tool.PermissionUtils;

import analytics.AnalyticsReporterHolder;

class SaveQrConfirmListener implements PermissionUtils.PermissionCallback {
    SaveQrConfirmListener(SaveQrDialogListener listener, MaterialDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }
    @Override
    public void onGranted() {
        dialog.dismiss();
        listener.activity.downloadAndSaveQr(listener.uri);
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "save_wechat_qrcode-v2-" + listener.activity.smallCardTag);
    }
    final SaveQrDialogListener listener;
    final MaterialDialog dialog;
}

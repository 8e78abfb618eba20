/*
 * Handles the button press on a dialog about one handwritten kana. Without a network connection it
 * only shows a message in the fragment's activity. Otherwise it logs that kana's strokes with the
 * stored correctness flag and uploads the kana under the current user's id.
 */
package com.bradedex.xz_cidao.ui;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;

class HandwritingUploadListener implements MaterialDialog.SingleButtonCallback {

    final com.bradedex.xz_cidao.ui.SpellChallengeFragment fragment;

    final String kana;

    final boolean isCorrect;

    HandwritingUploadListener(com.bradedex.xz_cidao.ui.SpellChallengeFragment fragment, String kana, boolean isCorrect) {
        this.fragment = fragment;
        this.kana = kana;
        this.isCorrect = isCorrect;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage("您需要先联网", "", false, fragment.getActivity());
        } else {
            // The strokes come from the fragment's static field when the button is pressed, so
            // they belong to whichever HandwritingResultEvent arrived last, or are null after
            // clearHandwritingCache.
            com.bradedex.xz_cidao.tool.AnalyticsReporter.logStrokes(kana, com.bradedex.xz_cidao.ui.SpellChallengeFragment.handwritingStrokes, !isCorrect, isCorrect);
            com.bradedex.xz_cidao.tool.AnalyticsReporter.uploadWrongKanaStrokes(String.valueOf(analytics.SyncManagerHolder.getInstance().getUserId()), kana);
        }
    }
}

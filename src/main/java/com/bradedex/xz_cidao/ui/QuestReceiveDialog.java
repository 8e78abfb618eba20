/*
 * Shows a progress bar in a dialog the user cannot cancel; callers build it with an activity, call
 * showDialog, then feed setMax and setProgress. A max given before the dialog is created is kept
 * and applied in onCreateDialog, but progress given before the bar exists is dropped. dismiss
 * fills the bar to the max and closes it half a second later.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.bradedex.xz_cidao.R;

/**
 * Progress dialog that cannot be cancelled. It uses the activity passed in for its fragment
 * manager, and the activity it is attached to for its dialog builder.
 */
@SuppressLint("ValidFragment")
public final class QuestReceiveDialog extends DialogFragment {
    private static final String TAG = "QuestReceiveDialog";

    /**
     * Only showDialog uses this, so it needs an instance built with the activity constructor.
     */
    private AppCompatActivity activity;
    private ProgressBar progressBar;
    /**
     * Kept apart from the bar so setMax works before onCreateDialog and dismiss knows which value
     * means full.
     */
    private int maxProgress;

    public QuestReceiveDialog() {
    }

    public QuestReceiveDialog(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setMax(int max) {
        maxProgress = max;
        if (progressBar != null) {
            this.progressBar.setMax(max);
        }
    }

    public void setProgress(int progress) {
        if (progressBar == null) {
            return;
        }
        // Below the max the bar animates on API 24 and up; the max itself is set at once, e.g.
        // with max 10, 4 animates while 10 fills immediately.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && progress < maxProgress) {
            progressBar.setProgress(progress, true);
        }
        else {
            progressBar.setProgress(progress);
        }
    }

    public void showDialog() {
        show(activity.getSupportFragmentManager(), TAG);
    }

    // Fills the bar first and dismisses after a short delay
    @Override
    public void dismiss() {
        setProgress(maxProgress);
        // The Handler uses the calling thread's looper, so dismiss must run on a looper thread;
        // the 500 ms delay lets the full bar be seen before it closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                QuestReceiveDialog.super.dismiss();
            }
        }, 500);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(getActivity());
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_content_receive_quest_data,null);

        dialogBuilder.setView(layoutView);
        // Both flags are set because DialogFragment applies its own cancelable flag to the dialog
        // it shows.
        dialogBuilder.setCancelable(false);
        setCancelable(false);
        progressBar = (ProgressBar) layoutView.findViewById(R.id.progressBar);

        // Applies any maximum given earlier through setMax.
        progressBar.setMax(maxProgress);

        return dialogBuilder.create();
    }

}

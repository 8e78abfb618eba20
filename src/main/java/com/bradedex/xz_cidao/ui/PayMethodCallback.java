/*
 * Handles a pick in the pay-method list: it dismisses the dialog and starts the hosting
 * ActivityLessonView's PurchaseTask for that lesson's good.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

public class PayMethodCallback implements MaterialSimpleListAdapter.Callback {
    private final Activity activity;

    public PayMethodCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
        dialog.dismiss();
        // The cast throws ClassCastException if the activity is any other type.
        ActivityLessonView lessonView = (ActivityLessonView) activity;
        // PurchaseTask is an inner class, so it is built on the lesson view instance; the chosen
        // row index goes in as the second argument.
        lessonView.new PurchaseTask(lessonView.lesson.goodId).execute(lessonView.lesson.goodId, index);
    }
}

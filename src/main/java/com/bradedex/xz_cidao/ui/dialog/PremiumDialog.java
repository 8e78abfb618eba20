/*
 * Shows an upgrade popup over an activity. The title names the feature passed in. One button opens
 * ActivityLesson and dismisses the popup, and the other opens the contact dialog while the popup
 * stays shown. Each call builds a new dialog, and nothing is kept between calls.
 */
package com.bradedex.xz_cidao.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.ActivityLesson;

public class PremiumDialog {

    private static void startLessonFromDialog(Activity activity, Dialog dialog, View view) {
        activity.startActivity(new Intent(activity, ActivityLesson.class));
        dialog.dismiss();
    }

    private static void openCustomerService(Activity activity, View view) {
        AppUtils.showContactDialog(activity, "Premium");
    }

    public static void showPremiumPopup(Context context, String featureName) {
        // A non-Activity context shows nothing, because both buttons need an Activity to start the
        // lesson screen or the contact dialog.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_DayNight_Dialog);
        dialog.setContentView(R.layout.dialog_premium_popup);
        TextView title_text = (TextView) dialog.findViewById(R.id.title_text);
        if (title_text != null) {
            // The caller's text goes before the fixed message. A null featureName would display as "null".
            title_text.setText(featureName + " 权益未开通！");
        }

        // Unlike title_text, button_plan and button_customer are used without a null check, so the
        // layout must contain both ids.
        Button button_plan = (Button) dialog.findViewById(R.id.button_plan);
        button_plan.setOnClickListener(v -> startLessonFromDialog(activity, dialog, v));

        Button button_customer = (Button) dialog.findViewById(R.id.button_customer);
        button_customer.setOnClickListener(v -> openCustomerService(activity, v));

        Window window = dialog.getWindow();
        if (window != null) {
            // The dialog spans the screen width, and its height follows the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }
}

// Stands in for baoyz's ActionSheet (com.baoyz.actionsheet): a sheet at the bottom of the screen with a row per other
// button and a cancel button; it tells its listener which button was tapped and when it is dismissed.
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

public class ActionSheet {

    private final Dialog dialog;
    private boolean cancelled = true;

    private ActionSheet(final ActionSheetBuilder builder) {
        Context context = builder.context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < builder.otherButtonTitles.length; i++) {
            final int index = i;
            Button button = new Button(context);
            button.setText(builder.otherButtonTitles[i]);
            button.setOnClickListener(v -> {
                cancelled = false;
                dialog.dismiss();
                if (builder.listener != null) builder.listener.onOtherButtonClick(this, index);
            });
            panel.addView(button);
        }
        Button cancel = new Button(context);
        cancel.setText(builder.cancelButtonTitle);
        cancel.setOnClickListener(v -> dialog.dismiss());
        panel.addView(cancel);
        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(builder.cancelableOnTouchOutside);
        dialog.setOnDismissListener(d -> {
            if (builder.listener != null) builder.listener.onDismiss(this, cancelled);
        });
        Window window = dialog.getWindow();
        // Plain buttons at the bottom edge, without the library's slide-in animation or styled
        // panel.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The fragment manager is ignored, and the sheet is a plain Dialog rather than the library's
     * fragment.
     */
    public static ActionSheetBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new ActionSheetBuilder(context);
    }

    public static class ActionSheetBuilder {

        private final Context context;
        private String cancelButtonTitle;
        private String[] otherButtonTitles = new String[0];
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;

        ActionSheetBuilder(Context context) {
            this.context = context;
        }

        public ActionSheetBuilder setCancelButtonTitle(String title) {
            this.cancelButtonTitle = title;
            return this;
        }

        public ActionSheetBuilder setOtherButtonTitles(String... titles) {
            this.otherButtonTitles = titles;
            return this;
        }

        public ActionSheetBuilder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public ActionSheetBuilder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet(this);
            sheet.dialog.show();
            return sheet;
        }
    }

    public interface ActionSheetListener {

        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }
}

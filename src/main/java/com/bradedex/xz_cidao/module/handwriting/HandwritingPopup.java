package com.bradedex.xz_cidao.module.handwriting;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A popup over the kana chart where the tapped kana is practised on a HandWritingView. */
public class HandwritingPopup {
    private final PopupWindow popupWindow;
    private final TextView kanaTextView;
    private final HandWritingView handWritingView;
    private View anchor;

    public HandwritingPopup(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        kanaTextView = new TextView(activity);
        kanaTextView.setTextSize(32);
        kanaTextView.setGravity(Gravity.CENTER);
        content.addView(kanaTextView);
        int size = activity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        handWritingView = new HandWritingView(activity, null);
        content.addView(handWritingView, new LinearLayout.LayoutParams(size, size));
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void attachTo(View anchor) {
        this.anchor = anchor;
    }

    /** Shows the kana with a clean pad; a kana the handwriting table has is judged when written. */
    public void showText(String kana) {
        kanaTextView.setText(kana);
        handWritingView.clearCanvas();
        HandwritingDictionary.HandwritingCharInfo info = HandwritingDictionary.getInstance().lookup(kana);
        if (info != null) {
            handWritingView.setCurrentKana(info);
        }
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    public boolean isPopupShowing() {
        return popupWindow.isShowing();
    }

    public void hidePopup() {
        popupWindow.dismiss();
    }

    public void release() {
        popupWindow.dismiss();
        handWritingView.release();
    }
}

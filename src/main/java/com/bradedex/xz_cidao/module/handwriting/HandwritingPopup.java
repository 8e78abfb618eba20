/*
 * Builds its content in code: the kana in large text, a square HandWritingView four fifths of the
 * screen width wide, and three equal-width buttons that all route to onClick. showText fills the
 * popup and shows it centred over the anchor set by attachTo, so attachTo must be called first.
 * Every button tap first posts a WritingButtonEvent carrying the button id and the shown kana, and
 * only then acts locally. release() dismisses the popup and releases the writing view.
 */
package com.bradedex.xz_cidao.module.handwriting;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.social.Utils.UMAdapt.SHARE_MEDIA;

import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * A popup over the kana chart where the tapped kana is practised on a HandWritingView. Its close,
 * clear and share buttons post WritingButtonEvent, and share also posts the drawing as ShareEvent2.
 */
public class HandwritingPopup implements View.OnClickListener {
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
        // With a screen 1080 pixels wide, the pad is 864 by 864.
        int size = activity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        handWritingView = new HandWritingView(activity, null);
        content.addView(handWritingView, new LinearLayout.LayoutParams(size, size));
        LinearLayout buttons = new LinearLayout(activity);
        addButton(buttons, R.id.closeButton_handwriting, "关闭");
        addButton(buttons, R.id.clearButton_handwriting, "清除");
        addButton(buttons, R.id.shareButton_handwriting, "分享");
        content.addView(buttons);
        // The last argument makes the popup focusable, so it takes input focus while shown.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void addButton(LinearLayout row, int id, String text) {
        Button button = new Button(row.getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(this);
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public void onClick(View v) {
        AppEvents.WritingButtonEvent event = new AppEvents.WritingButtonEvent();
        event.viewId = v.getId();
        event.content = kanaTextView.getText().toString();
        EventBus.getDefault().post(event);
        // Any id other than close and clear is treated as share; only the three buttons built
        // above route here.
        if (v.getId() == R.id.closeButton_handwriting) {
            hidePopup();
        } else if (v.getId() == R.id.clearButton_handwriting) {
            handWritingView.clearCanvas();
        } else {
            AppEvents.ShareEvent2 share = new AppEvents.ShareEvent2();
            share.media = SHARE_MEDIA.WEIXIN;
            // The image is taken at the pad's current size on a white background and posted with
            // SHARE_MEDIA.WEIXIN as the target.
            share.bitmap = handWritingView.exportBitmap(handWritingView.getWidth(), handWritingView.getHeight(), Color.WHITE);
            EventBus.getDefault().post(share);
        }
    }

    public void attachTo(View anchor) {
        this.anchor = anchor;
    }

    /** Shows the kana with a clean pad; a kana the handwriting table has is judged when written. */
    public void showText(String kana) {
        kanaTextView.setText(kana);
        // The pad is cleared before the new kana is set, so strokes made for the previous kana
        // never carry over.
        handWritingView.clearCanvas();
        HandwritingDictionary.HandwritingCharInfo info = HandwritingDictionary.getInstance().lookup(kana);
        // For a kana the table lacks, setCurrentKana is not called.
        if (info != null) {
            handWritingView.setCurrentKana(info);
        }
        // Calling showText while the popup is open only updates the kana and the pad in place.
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

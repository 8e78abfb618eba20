/*
 * Stacks a hidden ImageView and a TextView, both centred, on a white FrameLayout, and lets the
 * keyboard recolour, re-icon or disable the key. setCardOnTouchListener wires every reaction at
 * once from a listener and a tag. Letter keys report a touch-down, a click is routed by the tag,
 * and only the back key gets a long click. The tag must not be null, because it is compared on
 * every touch and click.
 */
package com.bradedex.xz_cidao.module.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One key of KeyBoardView: a letter or an icon on a coloured card. A key with the empty tag types
 * its letter; any other tag is a special key. A long press on the "back" key clears the input.
 */
public class KeyboardButton extends FrameLayout {
    private final TextView letterText;
    private final ImageView imageView;

    public KeyboardButton(Context context) {
        this(context, null);
    }

    public KeyboardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        imageView = new ImageView(context);
        imageView.setVisibility(View.GONE);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The text is added after the image, so the letter draws on top of it.
        letterText = new TextView(context);
        letterText.setTextColor(Color.BLACK);
        addView(letterText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setLetterText(String text) {
        letterText.setText(text);
    }

    public void setCardOnTouchListener(final KeyboardEventListener listener, final String tag) {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw coordinates are positions on the screen, not inside the key.
                if (event.getAction() == MotionEvent.ACTION_DOWN && tag.isEmpty()) {
                    listener.onKeyPressStart(letterText.getText().toString(), (int) event.getRawX(), (int) event.getRawY());
                }
                // Returning false lets the touch go on to the click and long-click handling.
                return false;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tag.isEmpty()) {
                    listener.onLetterInput(letterText.getText().toString());
                } else {
                    // Special keys pass both their shown text and their tag.
                    listener.onSpecialKeyTap(letterText.getText().toString(), tag);
                }
            }
        });
        if (tag.equals("back")) {
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onBackKey(tag);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    public void setCardViewColor(int color) {
        setBackgroundColor(color);
    }

    public void setCardViewImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setImageViewVisibility(boolean visible) {
        imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLetterTextColor(int color) {
        letterText.setTextColor(color);
    }

    public void setLetterTextVisible(boolean visible) {
        // INVISIBLE keeps the letter's space, unlike the GONE used for the image.
        letterText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setButtonEnable(boolean enable, int cardColor, int textColor) {
        // A disabled view runs none of the touch, click or long-click listeners set above.
        setEnabled(enable);
        setBackgroundColor(cardColor);
        letterText.setTextColor(textColor);
    }
}

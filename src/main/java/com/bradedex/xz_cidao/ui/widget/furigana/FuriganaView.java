package com.bradedex.xz_cidao.ui.widget.furigana;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * A word with its reading above: the "{base;reading}" markup of SentenceFuriganaView, one word long.
 */
public class FuriganaView extends SentenceFuriganaView {

    public FuriganaView(Context context) {
        super(context);
    }

    public FuriganaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFuriganaText(TextPaint paint, String text, int start, int end) {
        setTextWithSpan(paint, text, start, end);
    }

    /** text is StringCompareTool's diff, null when nothing was typed: the view is then left empty. */
    public void setWrongAttributedString(TextPaint paint, SpannableStringBuilder text) {
        setTextWithSpan(paint, text == null ? "" : text.toString(), -1, -1);
    }
}

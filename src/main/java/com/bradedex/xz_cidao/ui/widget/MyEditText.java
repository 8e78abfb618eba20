package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An edit text that keeps its text watchers, so a recycled row can drop the ones of its last item.
 */
public class MyEditText extends AppCompatEditText {
    private final List<TextWatcher> watchers = new ArrayList<>();

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        watchers.add(watcher);
    }

    public void resetState() {
        for (TextWatcher watcher : watchers) {
            removeTextChangedListener(watcher);
        }
        watchers.clear();
        setError(null);
    }

    public void prepare() {
        resetState();
    }
}

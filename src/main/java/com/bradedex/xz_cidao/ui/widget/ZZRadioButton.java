/*
 * Overrides toggle, which a click calls, to flip the checked state.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button that a second tap clears again.
 */
public class ZZRadioButton extends RadioButton {

    public ZZRadioButton(Context context) {
        super(context);
    }

    public ZZRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * RadioButton's own toggle only ever checks; flipping here lets a click clear it as well.
     */
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}

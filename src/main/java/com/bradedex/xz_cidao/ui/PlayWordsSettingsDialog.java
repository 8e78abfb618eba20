/*
 * Shows a dialog with two pickers, a wait interval in seconds and a repeat count, each limited to
 * 1 through 5. onCreateDialog only inflates the layout. onResume looks up the views, fills each
 * picker from AppPreferences, tints its divider and wires the buttons, and it does this again on
 * every resume. Confirm first saves both values to AppPreferences, then hands them to the listener
 * if one is set, then dismisses; cancel only dismisses. setShowRepeatGroup and setListener must be
 * called before the dialog resumes to take effect.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PlayWordsSettingsDialog extends AppCompatDialogFragment {
    /**
     * These keys only choose which preference setupPicker reads; any other key leaves the picker
     * at the default of 3.
     */
    public static final String KEY_WAIT_INTERVAL = "WaitInterval";
    public static final String KEY_REPEAT_TIMES = "RepeatTimes";

    public interface OnSettingsConfirmListener {
        void onConfirm(int interval, int repeat);
    }

    // Tints the private selection divider of the picker via reflection
    private void tintDivider(NumberPicker number2Picker) {
        // If no field has that name, the loop ends without change and the picker keeps its own
        // divider; a failing set is printed and ignored, so the dialog still opens.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(number2Picker, new ColorDrawable(getResources().getColor(R.color.play_words_green)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Each shown label is the number followed by the unit, so with "s" the wheel shows 1s to 5s,
     * while getValue still returns the plain integer 1 to 5.
     */
    @SuppressLint("DefaultLocale")
    private void setupPicker(NumberPicker picker, String unitCHN, String key) {
        picker.setMinValue(1);
        picker.setMaxValue(5);

        List<String> values = new ArrayList<String>();
        for (int i = 1; i <= 5; i++) {
            values.add(String.format("%d%s", i, unitCHN));
        }
        // The five labels line up one to one with the values from min to max, so their count must
        // match the range.
        picker.setDisplayedValues(values.toArray(new String[] {}));
        // Without wrapping, scrolling past 5 stops there instead of rolling back to 1.
        picker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // being typed into.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        int value = 3;
        if (KEY_WAIT_INTERVAL.equals(key)) {
            // A stored value below 1, such as 0, is raised to 1 before it is shown.
            value = Math.max(AppPreferences.getPlayWordsSettingsInterval(), 1);
        } else if (KEY_REPEAT_TIMES.equals(key)) {
            value = Math.max(AppPreferences.getPlayWordsSettingsRepeat(), 1);
        }
        picker.setValue(value);
    }

    /**
     * Read only in onResume, so it must be set before the dialog resumes; when false the repeat
     * picker is hidden but still set up, and its value is still saved on confirm.
     */
    private boolean showRepeatGroup = true;
    public void setShowRepeatGroup(boolean show) {
        showRepeatGroup = show;
    }

    private OnSettingsConfirmListener listener;
    public void setListener(OnSettingsConfirmListener listener) {
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(getActivity());
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_playwords_settings,null);

        dialogBuilder.setView(layoutView);

        return dialogBuilder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        final NumberPicker number1Picker = (NumberPicker)getDialog().findViewById(R.id.np_playwords_settings_interval);
        setupPicker(number1Picker, "s", KEY_WAIT_INTERVAL);
        tintDivider(number1Picker);

        final NumberPicker number2Picker = (NumberPicker)getDialog().findViewById(R.id.np_playwords_settings_repeat);
        setupPicker(number2Picker, "次", KEY_REPEAT_TIMES);
        tintDivider(number2Picker);

        Button confirmButton = (Button)getDialog().findViewById(R.id.btn_playwords_settings_start);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving comes before the callback, so the listener already finds the new values
                // in AppPreferences.
                AppPreferences.setPlayWordsSettings(number1Picker.getValue(), number2Picker.getValue());
                if (listener != null) {
                    listener.onConfirm(number1Picker.getValue(), number2Picker.getValue());
                }
                dismiss();
            }
        });

        Button cancelButton = (Button)getDialog().findViewById(R.id.btn_playwords_settings_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (!showRepeatGroup) {
            getDialog().findViewById(R.id.repeatGroup).setVisibility(View.GONE);
            getDialog().findViewById(R.id.space).setVisibility(View.GONE);
            getDialog().findViewById(R.id.tv_hint).setVisibility(View.VISIBLE);
        }
    }
}

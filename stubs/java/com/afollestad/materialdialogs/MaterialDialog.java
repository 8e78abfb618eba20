// Stands in for material-dialogs' MaterialDialog (com.afollestad.material-dialogs:core 0.9): a framework Dialog that
// shows the builder's title, content, list, adapter, custom view, input, check box and buttons, and calls its callbacks.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.internal.MDButton;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builds the dialog's views in code: a vertical LinearLayout holds an optional title row,
 * scrolling content, a ListView of plain items, a RecyclerView adapter, a custom view, an input
 * field and a check box, with a button bar at the bottom. The Builder holds every setting and
 * callback, and onClick routes each button by its DialogAction tag. The library instead inflates
 * themed XML layouts and shows plain items in a RecyclerView.
 */
public class MaterialDialog extends Dialog implements View.OnClickListener {

    protected final Builder builder;
    private final TextView contentView;
    private final MDButton positiveButton;
    private final MDButton neutralButton;
    private final MDButton negativeButton;
    private ListView listView;
    private EditText inputEditText;
    private CheckBox checkBoxPrompt;
    private final List<Integer> selectedIndicesList = new ArrayList<>();

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        int pad = dp(24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, dp(8));

        if (builder.title != null || builder.icon != null) {
            LinearLayout titleRow = new LinearLayout(context);
            titleRow.setGravity(Gravity.CENTER_VERTICAL | builder.titleGravity.getGravityInt());
            if (builder.icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(builder.icon);
                int size = builder.limitIconToDefaultSize ? dp(48) : ViewGroup.LayoutParams.WRAP_CONTENT;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.rightMargin = dp(16);
                titleRow.addView(iconView, lp);
            }
            TextView titleView = new TextView(context);
            titleView.setText(builder.title);
            titleView.setTextSize(20);
            titleView.setGravity(builder.titleGravity.getGravityInt());
            // A colour of 0 counts as unset and leaves the default, whereas the library applies
            // any colour passed to titleColor, including 0.
            if (builder.titleColor != 0) titleView.setTextColor(builder.titleColor);
            titleRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            titleRow.setPadding(0, 0, 0, dp(16));
            root.addView(titleRow);
        }

        contentView = new TextView(context);
        contentView.setTextSize(16);
        contentView.setText(builder.content);
        contentView.setVisibility(builder.content == null ? View.GONE : View.VISIBLE);
        ScrollView contentScroll = new ScrollView(context);
        contentScroll.addView(contentView);
        root.addView(contentScroll);

        if (builder.items != null) {
            addList(root);
        }
        if (builder.adapter != null) {
            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setLayoutManager(builder.layoutManager != null
                    ? builder.layoutManager : new LinearLayoutManager(context));
            if (builder.adapter instanceof MaterialSimpleListAdapter) {
                ((MaterialSimpleListAdapter) builder.adapter).setDialog(this);
            }
            recyclerView.setAdapter(builder.adapter);
            root.addView(recyclerView);
        }
        if (builder.customView != null) {
            if (builder.customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) builder.customView.getParent()).removeView(builder.customView);
            }
            if (builder.wrapCustomViewInScroll) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(builder.customView);
                root.addView(scroll);
            } else {
                root.addView(builder.customView);
            }
        }
        if (builder.inputCallback != null) {
            addInput(root);
        }
        if (builder.checkBoxPrompt != null) {
            checkBoxPrompt = new CheckBox(context);
            checkBoxPrompt.setText(builder.checkBoxPrompt);
            checkBoxPrompt.setChecked(builder.checkBoxPromptInitiallyChecked);
            checkBoxPrompt.setOnCheckedChangeListener(builder.checkBoxPromptListener);
            root.addView(checkBoxPrompt);
        }

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttonBar.setPadding(0, dp(16), 0, 0);
        neutralButton = addButton(buttonBar, DialogAction.NEUTRAL, builder.neutralText, builder.neutralColor);
        View spacer = new View(context);
        buttonBar.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1));
        negativeButton = addButton(buttonBar, DialogAction.NEGATIVE, builder.negativeText, builder.negativeColor);
        positiveButton = addButton(buttonBar, DialogAction.POSITIVE, builder.positiveText, builder.positiveColor);
        root.addView(buttonBar);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(root);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        if (builder.dismissListener != null) {
            setOnDismissListener(builder.dismissListener);
        }
        if (inputEditText != null) {
            invalidateInputButton(inputEditText.getText());
        }
    }

    private int dp(int value) {
        return (int) (value * builder.context.getResources().getDisplayMetrics().density);
    }

    private MDButton addButton(LinearLayout bar, DialogAction action, CharSequence text, int color) {
        MDButton button = new MDButton(builder.context);
        button.setTag(action);
        button.setText(text);
        // As with the title, a button colour of 0 keeps the default text colour instead of being
        // applied as the library does.
        if (color != 0) button.setTextColor(color);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(this);
        bar.addView(button);
        return button;
    }

    private void addList(LinearLayout root) {
        int layout = android.R.layout.simple_list_item_1;
        if (builder.listCallbackSingleChoice != null) {
            layout = android.R.layout.simple_list_item_single_choice;
        } else if (builder.listCallbackMultiChoice != null) {
            layout = android.R.layout.simple_list_item_multiple_choice;
        }
        listView = new ListView(builder.context);
        listView.setAdapter(new ArrayAdapter<>(builder.context, layout, builder.items));
        if (builder.listCallbackSingleChoice != null) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (builder.selectedIndex >= 0) listView.setItemChecked(builder.selectedIndex, true);
        } else if (builder.listCallbackMultiChoice != null) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            if (builder.selectedIndices != null) {
                for (Integer index : builder.selectedIndices) {
                    selectedIndicesList.add(index);
                    listView.setItemChecked(index, true);
                }
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(view, position);
            }
        });
        root.addView(listView);
    }

    private void onListItemClick(View view, int position) {
        if (builder.listCallbackSingleChoice != null) {
            if (builder.autoDismiss && builder.positiveText == null) {
                dismiss();
                builder.selectedIndex = position;
                sendSingleChoiceCallback(view);
            } else {
                builder.selectedIndex = position;
                listView.setItemChecked(position, true);
            }
        } else if (builder.listCallbackMultiChoice != null) {
            boolean checked = !selectedIndicesList.contains(position);
            if (checked) {
                selectedIndicesList.add(position);
            } else {
                selectedIndicesList.remove(Integer.valueOf(position));
            }
            if (builder.alwaysCallMultiChoiceCallback && !sendMultiChoiceCallback()) {
                if (checked) {
                    selectedIndicesList.remove(Integer.valueOf(position));
                } else {
                    selectedIndicesList.add(position);
                }
                checked = !checked;
            }
            listView.setItemChecked(position, checked);
        } else {
            if (builder.autoDismiss) dismiss();
            if (builder.listCallback != null) {
                builder.listCallback.onSelection(this, view, position, builder.items.get(position));
            }
        }
    }

    private boolean sendSingleChoiceCallback(View view) {
        int index = builder.selectedIndex;
        CharSequence text = index >= 0 && index < builder.items.size() ? builder.items.get(index) : null;
        return builder.listCallbackSingleChoice.onSelection(this, view, index, text);
    }

    private boolean sendMultiChoiceCallback() {
        Integer[] indices = getSelectedIndices();
        CharSequence[] texts = new CharSequence[indices.length];
        for (int i = 0; i < indices.length; i++) {
            texts[i] = builder.items.get(indices[i]);
        }
        return builder.listCallbackMultiChoice.onSelection(this, indices, texts);
    }

    private void addInput(LinearLayout root) {
        inputEditText = new EditText(builder.context);
        inputEditText.setHint(builder.inputHint);
        if (builder.inputType != -1) inputEditText.setInputType(builder.inputType);
        inputEditText.setText(builder.inputPrefill);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                invalidateInputButton(s);
                if (builder.alwaysCallInputCallback) {
                    builder.inputCallback.onInput(MaterialDialog.this, s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        root.addView(inputEditText);
    }

    private void invalidateInputButton(CharSequence text) {
        if (!builder.inputAllowEmpty) {
            positiveButton.setEnabled(!TextUtils.isEmpty(text));
        }
    }

    @Override
    public void onClick(View v) {
        DialogAction action = (DialogAction) v.getTag();
        switch (action) {
            case POSITIVE:
                if (builder.callback != null) builder.callback.onPositive(this);
                if (builder.onPositiveCallback != null) builder.onPositiveCallback.onClick(this, action);
                if (builder.listCallbackSingleChoice != null) sendSingleChoiceCallback(v);
                if (builder.listCallbackMultiChoice != null && !builder.alwaysCallMultiChoiceCallback) {
                    sendMultiChoiceCallback();
                }
                if (builder.inputCallback != null && inputEditText != null && !builder.alwaysCallInputCallback) {
                    builder.inputCallback.onInput(this, inputEditText.getText());
                }
                if (builder.autoDismiss) dismiss();
                break;
            case NEUTRAL:
                if (builder.callback != null) builder.callback.onNeutral(this);
                if (builder.onNeutralCallback != null) builder.onNeutralCallback.onClick(this, action);
                if (builder.autoDismiss) dismiss();
                break;
            case NEGATIVE:
                if (builder.callback != null) builder.callback.onNegative(this);
                if (builder.onNegativeCallback != null) builder.onNegativeCallback.onClick(this, action);
                if (builder.autoDismiss) cancel();
                break;
        }
    }

    public final MDButton getActionButton(DialogAction which) {
        switch (which) {
            case NEUTRAL:
                return neutralButton;
            case NEGATIVE:
                return negativeButton;
            default:
                return positiveButton;
        }
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public Integer[] getSelectedIndices() {
        if (builder.listCallbackMultiChoice == null) return null;
        Integer[] indices = selectedIndicesList.toArray(new Integer[0]);
        Arrays.sort(indices);
        return indices;
    }

    public boolean isPromptCheckBoxChecked() {
        return checkBoxPrompt != null && checkBoxPrompt.isChecked();
    }

    public final void setContent(CharSequence content) {
        contentView.setText(content);
        contentView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
    }

    public static class Builder {

        protected final Context context;
        protected CharSequence title;
        protected int titleColor;
        protected GravityEnum titleGravity = GravityEnum.START;
        protected Drawable icon;
        protected boolean limitIconToDefaultSize;
        protected CharSequence content;
        protected CharSequence positiveText;
        protected CharSequence neutralText;
        protected CharSequence negativeText;
        protected int positiveColor;
        protected int neutralColor;
        protected int negativeColor;
        protected ButtonCallback callback;
        protected SingleButtonCallback onPositiveCallback;
        protected SingleButtonCallback onNegativeCallback;
        protected SingleButtonCallback onNeutralCallback;
        protected ArrayList<CharSequence> items;
        protected ListCallback listCallback;
        protected ListCallbackSingleChoice listCallbackSingleChoice;
        protected ListCallbackMultiChoice listCallbackMultiChoice;
        protected int selectedIndex = -1;
        protected Integer[] selectedIndices;
        protected boolean alwaysCallMultiChoiceCallback;
        protected RecyclerView.Adapter<?> adapter;
        protected RecyclerView.LayoutManager layoutManager;
        protected View customView;
        protected boolean wrapCustomViewInScroll;
        protected CharSequence inputHint;
        protected CharSequence inputPrefill;
        protected boolean inputAllowEmpty;
        protected int inputType = -1;
        protected InputCallback inputCallback;
        protected boolean alwaysCallInputCallback;
        protected CharSequence checkBoxPrompt;
        protected boolean checkBoxPromptInitiallyChecked;
        protected CompoundButton.OnCheckedChangeListener checkBoxPromptListener;
        protected boolean cancelable = true;
        protected boolean canceledOnTouchOutside = true;
        protected boolean autoDismiss = true;
        protected DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleColor(int color) {
            this.titleColor = color;
            return this;
        }

        public Builder titleGravity(GravityEnum gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder iconRes(int iconRes) {
            this.icon = context.getResources().getDrawable(iconRes, context.getTheme());
            return this;
        }

        public Builder limitIconToDefaultSize() {
            this.limitIconToDefaultSize = true;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            return positiveText(context.getText(positiveRes));
        }

        public Builder positiveText(CharSequence message) {
            this.positiveText = message;
            return this;
        }

        public Builder neutralText(CharSequence message) {
            this.neutralText = message;
            return this;
        }

        public Builder negativeText(CharSequence message) {
            this.negativeText = message;
            return this;
        }

        public Builder positiveColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder neutralColor(int color) {
            this.neutralColor = color;
            return this;
        }

        public Builder negativeColor(int color) {
            this.negativeColor = color;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositiveCallback = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegativeCallback = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutralCallback = callback;
            return this;
        }

        public Builder items(Collection collection) {
            this.items = new ArrayList<>();
            for (Object item : collection) {
                this.items.add(item.toString());
            }
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = new ArrayList<>(Arrays.asList(items));
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.listCallbackSingleChoice = callback;
            return this;
        }

        public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
            this.selectedIndices = selectedIndices;
            this.listCallbackMultiChoice = callback;
            return this;
        }

        public Builder alwaysCallMultiChoiceCallback() {
            this.alwaysCallMultiChoiceCallback = true;
            return this;
        }

        public Builder adapter(RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager layoutManager) {
            this.adapter = adapter;
            this.layoutManager = layoutManager;
            return this;
        }

        /**
         * This accepts a custom view alongside content, items or input, whereas the library's
         * customView throws IllegalStateException when content or items are already set.
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapCustomViewInScroll = wrapInScrollView;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmptyInput;
            this.inputCallback = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder alwaysCallInputCallback() {
            this.alwaysCallInputCallback = true;
            return this;
        }

        public Builder checkBoxPrompt(CharSequence prompt, boolean initiallyChecked,
                                      CompoundButton.OnCheckedChangeListener checkListener) {
            this.checkBoxPrompt = prompt;
            this.checkBoxPromptInitiallyChecked = initiallyChecked;
            this.checkBoxPromptListener = checkListener;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder autoDismiss(boolean dismiss) {
            this.autoDismiss = dismiss;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

    public abstract static class ButtonCallback {

        public void onPositive(MaterialDialog dialog) {
        }

        public void onNeutral(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface ListCallbackMultiChoice {
        boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }
}

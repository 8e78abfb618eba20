/*
 * Shows a text-entry dialog for live-room chat. Its layout is revealed only once the soft keyboard
 * is up, and the dialog closes itself when the keyboard goes away. The constructor wires a
 * tap-outside area, a preset button, a send button, and Enter and text-change hooks, all
 * forwarding to an InputTextListener set through setListener. Sending goes through sendMessage,
 * which requires 1 to 40 characters before calling onSend and closing. show asks for the keyboard
 * after a short delay, and a global layout listener tracks the keyboard height to dismiss when it
 * hides.
 */
package com.bradedex.xz_cidao.module.liveroom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 描述： 输入消息文字的弹出窗
 */
public class InputTextMsgDialog extends Dialog {
    // 键盘出现或隐藏的大小检测相关
    private int keyboardHeight = 0;

    private View touchDismissView; // 用于触发屏幕点击事件传递，dismiss dialog
    private LinearLayout inputMsgLayout;
    private EditText inputEditText;
    private FrameLayout sendPresetButton;
    private FrameLayout sendButton;
    private Context context;

    /**
     * Receives preset, text-change and send callbacks; every call site checks it for null, so the
     * dialog works without one.
     */
    private InputTextListener listener;
    private InputMethodManager inputMethodManager;


    public interface InputTextListener {
        void onPresetClick();
        void onTextChange(String content);
        void onSend(String inputText);
    }


    public InputTextMsgDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;

        setContentView(R.layout.dialog_live_room_input_text_msg);
        touchDismissView = findViewById(R.id.touchDismissAreaView);
        inputMsgLayout = (LinearLayout) findViewById(R.id.inputMsgView);
        inputEditText = (EditText) findViewById(R.id.inputMsgEditText);
        sendPresetButton = (FrameLayout) findViewById(R.id.sendPresetMsgButton);
        sendButton = (FrameLayout) findViewById(R.id.sendMsgButton);
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        touchDismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSoftInput();
                InputTextMsgDialog.this.dismiss();
            }
        });

        sendPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSoftInput();
                InputTextMsgDialog.this.dismiss();

                if (listener != null) {
                    listener.onPresetClick();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Only the key-up of Enter sends, so one press sends once; key-downs and other keys return
        // false and reach the EditText as usual.
        inputEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //回车键事件
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }

                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }

                sendMessage();
                return true;
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, including the truncation that sendMessage applies with
                // setText.
                if (listener != null) {
                    listener.onTextChange(s.toString());
                }
            }
        });


        // 监听软键盘弹出
        inputMsgLayout.setAlpha(0);
        // The layout stays transparent until the first layout pass where heightDiff is positive.
        // heightDiff is the root-view height minus the bottom of the visible frame, e.g. 1920 −
        // 1200 = 720 while a keyboard covers the screen.
        inputMsgLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int displayHeight = r.bottom;
                int dialogHeight = getWindow().getDecorView().getRootView().getHeight();
                int heightDiff = dialogHeight - displayHeight;

                // A change from a positive height to zero or less means the keyboard was closed,
                // so the dialog closes with it; layouts before the keyboard first appears have
                // keyboardHeight 0 and do not dismiss.
                if (heightDiff <= 0 && keyboardHeight > 0) {
                    toggleSoftInput();
                    InputTextMsgDialog.this.dismiss();
                }

                keyboardHeight = heightDiff;

                if (heightDiff > 0) {
                    inputMsgLayout.setAlpha(1);
                }
            }
        });
    }


    /**
     * Sends only 1 to 40 characters (String.length). A 45-character draft shows a toast and is cut
     * to its first 40 characters without sending or closing, so a second send submits it; an empty
     * draft only shows a toast.
     */
    private void sendMessage() {
        if (null != inputEditText) {
            String content = inputEditText.getText().toString();
            if (content.length() > 0) {
                if (content.length() <= 40) {
                    if (null != listener) {
                        listener.onSend(content);
                    }

                    toggleSoftInput();
                    InputTextMsgDialog.this.dismiss();
                } else {
                    AppUtils.showToast("发言字数不要超过40字哦", Toast.LENGTH_SHORT);
                    content = content.substring(0, 40);
                    inputEditText.setText(content);
                }
            } else {
                // 内容不能为空
                AppUtils.showToast("消息内容不能为空", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Forces the keyboard shown for the EditText, then hides it through the EditText's window
     * token; each path here that dismisses the dialog calls this first.
     */
    private void toggleSoftInput() {
        if (inputMethodManager != null && inputEditText != null) {
            inputMethodManager.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }

        // 隐藏键盘
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    public void setListener(InputTextListener listener) {
        this.listener = listener;
    }

    /**
     * inputText must not be null, because its length places the cursor at the end; setText also
     * triggers onTextChange.
     */
    public void setInputText(String inputText) {
        inputEditText.setText(inputText);
        inputEditText.setSelection(inputText.length());
    }

    @Override
    public void show() {
        super.show();

        // After super.show, a one-shot Timer waits 200 ms before requesting the keyboard, then
        // cancels itself so its thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager)inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(inputEditText, 0);
                timer.cancel();
            }
        }, 200);

    }
}

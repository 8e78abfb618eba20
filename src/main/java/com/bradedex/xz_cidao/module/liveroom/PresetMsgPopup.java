/*
 * Shows a list of preset chat messages in a PopupWindow and reports which one the user taps. The
 * constructor builds the whole view at once, with an inner adapter and view holder reading the
 * shared presetMessages list. showAtLocation and dismiss then act on that single popup. Taps go to
 * onPresetSelected with the position and text, and any dismissal, including an outside touch,
 * reaches onDismiss.
 */
package com.bradedex.xz_cidao.module.liveroom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;

import java.util.List;

/**
 * 描述： 预设消息列表弹出层
 */
public class PresetMsgPopup {

    private Context context;
    private PopupWindow popupWindow;
    private RecyclerView recyclerView;
    private PresetMsgAdapter adapter;
    /**
     * Kept by reference from the constructor; a null list shows no rows.
     */
    private List<String> presetMessages;

    private PresetMsgListener listener;


    public interface PresetMsgListener {
        void onPresetSelected(int position, String msg);
        void onDismiss();
    }

    public PresetMsgPopup(Context context, List<String> preMessages) {
        this.context = context;
        presetMessages = preMessages;
        initView();
    }

    private void initView() {
        // With a null parent the root's layout params are not applied; the popup below sizes the
        // view with WRAP_CONTENT.
        View rootView = LayoutInflater.from(this.context).inflate(R.layout.popup_live_room_preset_msg, null, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.presetMsgRecyclerView);
        adapter = new PresetMsgAdapter();

        LinearLayoutManager chatLayout = new LinearLayoutManager(this.context);
        recyclerView.setLayoutManager(chatLayout);
        recyclerView.setAdapter(adapter);

        // Created non-focusable and then made focusable below; together with the transparent
        // background and outside-touch setting, a touch outside the popup dismisses it.
        popupWindow = new PopupWindow(rootView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        // 必须设置背景属性PopupWindow对象才可响应键盘和触摸事件
        // 设置PopupWindow的背景为透明
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置PopupWindow可获得焦点
        popupWindow.setFocusable(true);
        // 设置PopupWindow是否能响应外部点击事件
        popupWindow.setOutsideTouchable(true);

        // Forwards every dismissal, whether from dismiss() or a touch outside, to the listener if
        // one is set.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (null != listener) {
                    listener.onDismiss();
                }
            }
        });
    }

    public void dismiss() {
        if (null != popupWindow) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        if (null != popupWindow) {
            return popupWindow.isShowing();
        }
        return false;
    }

    public void setListener(PresetMsgListener listener) {
        this.listener = listener;
    }


    /**
     * Does nothing while the popup is already showing.
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (null != popupWindow && !popupWindow.isShowing()) {
            popupWindow.showAtLocation(parent, gravity, x, y);
        }
    }

    /**
     * Reads presetMessages directly, so its rows follow that list's current size and order.
     */
    class PresetMsgAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PresetMsgViewHolder(LayoutInflater.from(PresetMsgPopup.this.context).inflate(R.layout.item_live_room_preset_msg_list, parent, false));
        }

        @Override
        public int getItemCount() {
            return null != presetMessages ? presetMessages.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PresetMsgViewHolder) {
                PresetMsgViewHolder viewHolder = (PresetMsgViewHolder)holder;
                viewHolder.presetTextView.setText(presetMessages.get(position));
            }
        }
    }

    class PresetMsgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView presetTextView;

        public PresetMsgViewHolder(View itemView) {
            super(itemView);
            presetTextView = (TextView) itemView.findViewById(R.id.presetMsgTextView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != listener) {
                // The position is read at click time, and the same index picks the text from
                // presetMessages; with no listener the click does nothing.
                int position = getAdapterPosition();
                listener.onPresetSelected(position, presetMessages.get(position));
            }
        }
    }
}

/*
 * Binds a list of chat messages to single-TextView rows in a RecyclerView, one row per entry. The
 * list is held by reference, so its owner changes it and notifies the adapter; a null list counts
 * as empty.
 */
package com.bradedex.xz_cidao.module.liveroom;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.liveroom.model.LiveChatMessage;

import java.util.List;

/**
 * 描述： 直播室聊天记录的适配器
 */
public class LiveChatMsgAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<LiveChatMessage> messages;

    public LiveChatMsgAdapter(Context context, List<LiveChatMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself.
        return new LiveChatMsgViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_live_chat_msg_list, parent, false));
    }

    @Override
    public int getItemCount() {
        return null != messages ? messages.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (null != holder && holder instanceof LiveChatMsgViewHolder) {
            LiveChatMsgViewHolder msgViewHolder = (LiveChatMsgViewHolder) holder;
            LiveChatMessage item = messages.get(position);

            // A row shows "sender：message" with a full-width colon, or the message alone when the
            // sender is empty, in the item's color; a null item or empty message clears only the
            // text, leaving the color the recycled row last had.
            if (item != null && !TextUtils.isEmpty(item.getMessage())) {
                String chatText;
                if (TextUtils.isEmpty(item.getSenderName())) {
                    chatText = String.format("%s", item.getMessage());
                } else {
                    chatText = String.format("%s：%s", item.getSenderName(), item.getMessage());
                }

                msgViewHolder.messageTextView.setText(chatText);
                msgViewHolder.messageTextView.setTextColor(item.getColor());
            } else {
                msgViewHolder.messageTextView.setText("");
            }
        }
    }

    /**
     * Caches the row's TextView so binding avoids repeated lookups.
     */
    class LiveChatMsgViewHolder extends RecyclerView.ViewHolder {
        public TextView messageTextView;

        public LiveChatMsgViewHolder(View itemView) {
            super(itemView);
            messageTextView = (TextView)itemView.findViewById(R.id.messageTextView);
        }
    }
}

/*
 * Renders a chat between the user and an AI as a RecyclerView, using a received-bubble layout for
 * AI messages and a sent-bubble layout for the others. Each message is drawn one of two ways:
 * plain text, where <word>(info) markup becomes underlined clickable words that open a dialog
 * offering a jump to a course video, or a furigana sentence with highlight ranges and optional
 * text above and below. The adapter edits the list handed to its constructor in place, so the
 * caller and the adapter share one list. Only the first row gets the base top margin, and changing
 * that margin rebinds every row.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.ActivityVideoOverview;
import com.bradedex.xz_cidao.ui.widget.bubble.BubbleLayout;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;
import app.chat.ChatMessage;
import analytics.CourseBookHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslateQuizChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnErrorClickListener listener;

    // 从 dimen.xml 中获得
    private int baseTopMargin = 0;

    private Context context;

    private LayoutInflater inflater;

    private List<ChatMessage> messages;

    public TranslateQuizChatListAdapter(Context context, List<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
        baseTopMargin = (int) this.context.getResources().getDimension(R.dimen.talk_room_dialog_chat_list_base_top_margin);
    }

    /**
     * Any message whose isAi flag is false is treated as sent by the user.
     */
    private boolean isSent(int index) {
        return !messages.get(index).isAi;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // View types are the VIEW_TYPE ordinals returned by getItemViewType; both layouts use the
        // same holder class.
        if (viewType == VIEW_TYPE.TEXT_RECEIVE.ordinal()) {
            View messageView = inflater.inflate(R.layout.item_message_receive_cell, parent, false);
            holder = new TextMessageViewHolder(messageView, this.listener);
        }
        else if (viewType == VIEW_TYPE.TEXT_SEND.ordinal()) {
            View messageView = inflater.inflate(R.layout.item_message_send_cell, parent, false);
            holder = new TextMessageViewHolder(messageView, this.listener);
        }
        return holder;
    }

    public void addMessage(ChatMessage message) {
        // A null message, or an adapter built with a null list, is ignored; otherwise the message
        // is appended and only the new last row is announced.
        if (message == null || messages == null) {
            return;
        }
        else {
            this.messages.add(message);
            notifyItemInserted(this.messages.size() - 1);
        }
    }

    public void clearMessages() {
        if (messages == null) {
            return;
        }
        else {
            this.messages.clear();
            notifyDataSetChanged();
        }
    }

    public String getSegmentText(int position, int index) {
        ChatMessage message = messages.get(position);
        // An index past the message's span list returns an empty string instead of throwing.
        if (index < message.getSpans().size()) {
            return message.getSpans().get(index);
        }

        return "";
    }

    public String getFuriganaSegment(int position, int index) {
        ChatMessage message = messages.get(position);
        // Highlight ranges are offsets into the furigana-stripped text, not the raw exampleText.
        String plainText = FuriganaUtils.toPlainText(message.exampleText);

        if (index < message.getHighlightRanges().size()) {
            // Each range is {start, length}; for example {3, 2} returns plainText.substring(3, 5),
            // the fourth and fifth characters.
            int[] range = message.getHighlightRanges().get(index);
            int start = range[0];
            int end = start + range[1];
            return plainText.substring(start, end);
        }  else {
            return "";
        }
    }

    public ChatMessage getMessage(int position) {
        // Positions at or past the end return null so callers can probe without a bounds check.
        if (messages == null || position >= messages.size()) {
            return null;
        }
        return messages.get(position);
    }

    public int getBaseTopMargin() {
        return baseTopMargin;
    }

    public void setMessages(List<ChatMessage> messages) {
        // A null argument leaves the current messages untouched; otherwise the contents are copied
        // into the existing list so the shared reference is kept.
        if (messages == null) {
            return;
        }
        else {
            this.messages.clear();
            this.messages.addAll(messages);
            notifyDataSetChanged();
        }
    }

    public void setOnErrorClickListener(OnErrorClickListener listener) {
        this.listener = listener;
    }

    public void setBaseTopMargin(int baseTopMargin) {
        // Skips the full rebind when the margin is unchanged.
        if (baseTopMargin == this.baseTopMargin) return;

        this.baseTopMargin = baseTopMargin;
        this.notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        if (messages != null) {
            return messages.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (!isSent(position)) {
            return VIEW_TYPE.TEXT_RECEIVE.ordinal();
        }
        else {
            return VIEW_TYPE.TEXT_SEND.ordinal();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BaseMessageViewHolder) {
            BaseMessageViewHolder messageViewHolder = (BaseMessageViewHolder) holder;
            // The margin is set on every bind because a holder that once showed row 0 can be
            // recycled for a later row, where it must go back to 0.
            messageViewHolder.setTopMargin(position==0?baseTopMargin:0);

            ChatMessage message = this.messages.get(position);

            messageViewHolder.avatarView.setImageResource(message.avatarResId);
            // Hides the plain-text container up front; setMessageText makes it visible again only
            // after it has rendered text.
            messageViewHolder.messageContainer.setVisibility(View.GONE);

            // A non-empty text selects the plain-text layout; otherwise the message is drawn as a
            // furigana sentence from exampleText.
            if (!TextUtils.isEmpty(message.text)) {
                if (messageViewHolder.furiganaContainer != null) {
                    messageViewHolder.furiganaContainer.setVisibility(View.GONE);
                }
                messageViewHolder.setMessageText(message.text);
            } else {
                messageViewHolder.messageContainer.setVisibility(View.GONE);
                messageViewHolder.furiganaContainer.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(message.evalText)) {
                    messageViewHolder.topFuriganaTextView.setVisibility(View.GONE);
                } else {
                    messageViewHolder.topFuriganaTextView.setVisibility(View.VISIBLE);
                    messageViewHolder.topFuriganaTextView.setText(message.evalText);
                }

                // Passes the plain text view's paint so the furigana sentence is measured with the
                // same text style, along with the grouped and highlight ranges and the row
                // position.
                messageViewHolder.furiganaView.setTextWithRanges(
                        messageViewHolder.messageTextView.getPaint(),
                        message.exampleText,
                        message.getGroupedRanges(),
                        message.getHighlightRanges(),
                        position,
                        -1);
                // The hint line below the sentence, like the evaluation line above it, is hidden
                // when empty so no blank gap remains.
                if (TextUtils.isEmpty(message.hintText)) {
                    messageViewHolder.bottomFuriganaTextView.setVisibility(View.GONE);
                } else {
                    messageViewHolder.bottomFuriganaTextView.setVisibility(View.VISIBLE);
                    messageViewHolder.bottomFuriganaTextView.setText(message.hintText);
                }
            }
        }
    }

    public interface OnErrorClickListener {
        void onErrorClick(RecyclerView.ViewHolder holder, int position);
    }

    /**
     * Only the ordinals are used, as the RecyclerView view-type integers.
     */
    public enum VIEW_TYPE {
        TEXT_RECEIVE,
        TEXT_SEND
    }

    public class BaseMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView avatarView;
        public LinearLayout contentGroup;
        public BubbleLayout bubbleLayout;

        public LinearLayout messageContainer;
        public ImageView sendErrorView;
        public TextView messageTextView;
        public LinearLayout furiganaContainer;
        public SentenceFuriganaView furiganaView;
        public TextView topFuriganaTextView;
        public TextView bottomFuriganaTextView;
        private OnErrorClickListener listener;
        private RecyclerView.LayoutParams layoutParams;

        /**
         * Requires the adapter's context to be an Activity, because the screen width is read
         * through a cast to Activity. Text can be at most the screen width minus a reserved-width
         * dimension, and each view is limited to that width.
         */
        public BaseMessageViewHolder(View itemView, OnErrorClickListener listener) {
            super(itemView);

            this.listener = listener;

            avatarView = itemView.findViewById(R.id.tp_user_avatar_view);
            sendErrorView = itemView.findViewById(R.id.msgSendError);
            contentGroup = itemView.findViewById(R.id.msgContentGroup);
            bubbleLayout = itemView.findViewById(R.id.msgContentBubbleLayout);
            messageContainer = itemView.findViewById(R.id.chatMessageContainer);
            messageTextView = itemView.findViewById(R.id.tp_message_textView);
            furiganaContainer = itemView.findViewById(R.id.chatFuriganaMessageContainer);
            furiganaView = itemView.findViewById(R.id.tp_message_furiganaView);
            topFuriganaTextView = itemView.findViewById(R.id.tp_top_furigana_message_textView);
            bottomFuriganaTextView = itemView.findViewById(R.id.tp_bottom_furigana_message_textView);

            // hide fields first

            messageContainer.setVisibility(View.GONE);
            sendErrorView.setVisibility(View.GONE);
            sendErrorView.setOnClickListener(this);

            // Caches the params assigned at inflation time so setTopMargin can change them without
            // reading them again.
            layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            int screenW = AppUtils.getScreenWidth((Activity) context);
            int margin = (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_bubble_text_msg_cannot_use_width);
            int maxWidth = screenW - margin;

            messageTextView.setMaxWidth(maxWidth);
            // The furigana views are limited only when this layout contains the furigana
            // container.
            if (furiganaContainer != null) {
                furiganaView.setMaxWidth(maxWidth);
                topFuriganaTextView.setMaxWidth(maxWidth);
                bottomFuriganaTextView.setMaxWidth(maxWidth);
            }
        }

        public void hideSendError() {
            sendErrorView.setVisibility(View.GONE);
        }

        public void setTopMargin(int value) {
            layoutParams.topMargin = value;
            itemView.setLayoutParams(layoutParams);
        }

        public void showSendError() {
            sendErrorView.setVisibility(View.VISIBLE);
        }

        // Turns <word>(info) markup into clickable links on the word
        public void setMessageText(String msg) {
            // Collects each link as a "start,end" string plus its info, with offsets already
            // shifted into the text that has the markup removed.
            if (TextUtils.isEmpty(msg) || messageTextView == null) return;

            List<List<String>> videoLinks = new ArrayList<>();
            int lastOffset = 0;
            StringBuffer plainText = new StringBuffer();
            Pattern p = Pattern.compile("\\<(.+?)\\>\\((.+?)\\)");
            Matcher matcher = p.matcher(msg);
            while (matcher.find()) {
                // lastOffset is the number of markup characters removed so far. For
                // "ab<cat>(x-1:2)d<dog>(y-2:3)", the first match gives start 3-1-0=2 and end
                // 6-1-0=5, which is "cat" in the plain text, and lastOffset becomes 12-3=9. The
                // second match gives start 16-1-9=6 and end 9, which is "dog" in "abcatddog".
                int start = matcher.start(1) - 1 - lastOffset;
                int end = matcher.end(1) - 1 - lastOffset;
                videoLinks.add(Arrays.asList(
                        String.format("%s,%s", start, end),
                        matcher.group(2)
                ));
                lastOffset += (matcher.group().length() - matcher.group(1).length());
                // Each whole markup match is replaced by the bare word, so only the brackets and
                // the parenthesized info drop out.
                matcher.appendReplacement(plainText, "$1");
            }
            matcher.appendTail(plainText);
            String newMsg = plainText.toString();

            SpannableString ss = new SpannableString(newMsg);
            for (List<String> item : videoLinks) {
                String[] indeces = item.get(0).split(",");
                int start = Integer.parseInt(indeces[0]);
                int end = Integer.parseInt(indeces[1]);
                String word = newMsg.substring(start, end);
                String info = item.get(1);
                ClickableSpan clickSpanInfo = new VideoLinkSpan(word, info);
                ss.setSpan(clickSpanInfo, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            messageTextView.setText(ss);
            // LinkMovementMethod is needed for taps on the ClickableSpans to reach their onClick.
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            messageContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (listener == null) return;
            int position = getAdapterPosition();
            // Only taps on the send-error icon are forwarded; it is the only view registered with
            // this listener.
            if (v.getId() == R.id.msgSendError) {
                listener.onErrorClick(this, position);
            }
        }

        public class VideoLinkSpan extends ClickableSpan {
            private String word;
            private String info;

            public VideoLinkSpan(String word, String info) {
                this.word = word;
                this.info = info;
            }

            @Override
            public void onClick(@NonNull View widget) {
                AppUtils.logDebug(word + info);

                Pattern p = Pattern.compile("(.+)-(\\d+):(\\d+)");
                Matcher matcher = p.matcher(info);
                if (matcher.matches()) {
                    String cid = matcher.group(1);
                    int lsn = Integer.parseInt(matcher.group(2));
                    int vid = Integer.parseInt(matcher.group(3));

                    String courseName = AppUtils.getCourseName(cid);

                    new MaterialDialog.Builder(context)
                            .title(word)
                            .content(String.format("详看此知识点讲解，请跳转到【%s第%s课】观看", courseName, lsn))
                            .negativeText("取消")
                            .positiveText("跳转")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The video screen opens only if the course named by cid is a
                                    // selectable book; otherwise the positive button just closes
                                    // the dialog.
                                    if (CourseBookHolder.getInstance().isSelectableBook(courseName)) {
                                        Intent intent = new Intent(context, ActivityVideoOverview.class);
                                        // The index handed over is the lesson number minus the
                                        // category weight of cid minus 1; for example lesson 12
                                        // with weight 10 gives 1.
                                        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_OVERVIEW_GOOD_INDEX", lsn - AppUtils.getCategoryWeight(cid) - 1);
                                        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_OVERVIEW_DATA_ID", vid);
                                        context.startActivity(intent);
                                    }
                                }
                            })
                            .show();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Linked words are drawn in a fixed colour with an underline in place of the
                // default link style.
                ds.setColor(context.getResources().getColor(R.color.add_mission_card_word_color));
                ds.setUnderlineText(true);
            }
        }
    }

    /**
     * Adds nothing to the base holder; onCreateViewHolder builds only TextMessageViewHolder.
     */
    public class SendMessageViewHolder extends BaseMessageViewHolder {
        public SendMessageViewHolder(View itemView, OnErrorClickListener listener) {
            super(itemView, listener);
        }
    }

    public class TextMessageViewHolder extends BaseMessageViewHolder {
        public TextMessageViewHolder(View itemView, OnErrorClickListener listener) {
            super(itemView, listener);
        }
    }
}

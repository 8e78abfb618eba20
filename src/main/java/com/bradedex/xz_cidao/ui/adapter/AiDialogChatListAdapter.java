/*
 * Feeds a RecyclerView with the lines of an AI chat, choosing one of four cell layouts from
 * whether a line comes from the AI or the user and whether it is a dialog line. Dialog lines are
 * bound into BaseMessageViewHolder cells. These show the text in one of three display modes kept
 * in each line's counter, plus an optional suggested text or hint and a row of action buttons
 * whose taps go to a MessageActionListener. Other lines go into NotPlayViewHolder cells, which can
 * show evaluation results against three targets from the dialog model. The adapter edits its
 * message list in place, so the caller sees the same changes, and it re-binds rows through notify
 * calls when messages, modes, highlight or top margin change. Segment lookups use an index of
 * message position times ten plus a layer digit, the same value handed to the furigana views at
 * bind time.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AiDialog.AiDialogDialogModel;
import com.bradedex.xz_cidao.module.AiDialog.AiDialogFragment;
import com.bradedex.xz_cidao.module.AiDialog.DialogLine;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.StringCompareTool;
import com.bradedex.xz_cidao.ui.widget.GifView;
import com.bradedex.xz_cidao.ui.widget.bubble.BubbleLayout;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiDialogChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The list passed to the constructor is assigned directly, so the caller and the adapter see
     * the same edits; a null list makes the mutating methods below return without doing anything.
     */
    private List<DialogLine> messages;
    private AiDialogFragment fragment;
    /**
     * Copied into each BaseMessageViewHolder when it is created, so it must be set before the
     * RecyclerView creates cells; holders created earlier keep whatever listener they got,
     * possibly null.
     */
    private MessageActionListener listener;
    /**
     * Top margin applied only to the item at position 0; it is read from a dimension at
     * construction and can be changed through setBaseTopMargin.
     */
    private int baseTopMargin = 0;
    /**
     * Chooses which span set getSpanTextAt reads: 0 selects mode 0 and any other value selects
     * mode 1.
     */
    private int displayMode = 0;
    /**
     * Position of the message whose segment is highlighted, with -1 meaning none; highlightPart is
     * the segment index within that message and is passed to the view only when that position is
     * bound.
     */
    private int highlightPosition = -1;
    private int highlightPart = -1;
    /**
     * The ordinals are the integer view types returned by getItemViewType and matched in
     * onCreateViewHolder, so both places depend on this order.
     */
    public enum VIEW_TYPE {
        TEXT_RECEIVE,
        TEXT_SEND,
        NOT_PLAY_TEXT_RECEIVE,
        NOT_PLAY_TEXT_SEND
    }

    /**
     * Each callback receives the holder and its adapter position read at tap time, which is
     * RecyclerView.NO_POSITION (-1) if the item is no longer bound.
     */
    public interface MessageActionListener {
        void onContentClick(RecyclerView.ViewHolder holder, int index);
        void onContentLongClick(RecyclerView.ViewHolder holder, int index);
        void onErrorClick(RecyclerView.ViewHolder holder, int index);
        void onMoreClick(RecyclerView.ViewHolder holder, int index);
        void onCorrectClick(RecyclerView.ViewHolder holder, int index);
        void onImproveClick(RecyclerView.ViewHolder holder, int index);
        void onPlayClick(RecyclerView.ViewHolder holder, int index);
        void onCopyClick(RecyclerView.ViewHolder holder, int index);
        void onTranslateClick(RecyclerView.ViewHolder holder, int index);
    }

    /**
     * The fragment must already be attached, because its context is used right away to build the
     * inflater and read the margin dimension; the cell constructors later cast that same context
     * to Activity.
     */
    public AiDialogChatListAdapter(AiDialogFragment f, List<DialogLine> messages) {
        this.context = f.getContext();
        this.fragment = f;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
        baseTopMargin = (int)context.getResources().
                            getDimension(R.dimen.talk_room_dialog_chat_list_base_top_margin);
    }

    /**
     * A line gets a full dialog cell when its isDialog flag is set.
     */
    private boolean isPlayable(int i) {
        var msg = this.messages.get(i);
        return msg.isDialog;
    }

    /**
     * Any line not marked as from the AI counts as sent by the user.
     */
    private boolean isSendMessage(int i) {
        var msg = this.messages.get(i);
        return !msg.isAi;
    }

    /**
     * Holds every view of a dialog cell, wires all action buttons to itself and routes taps by
     * view id; only the content container also takes long presses. The correct button and the
     * possible-text views can be null in some layouts and are checked before use.
     */
    public class BaseMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Read once in the constructor and reused by setTopMargin.
         */
        private RecyclerView.LayoutParams params;

        public BubbleLayout bubbleLayout;
        public TextView roleText;
        public LinearLayout contentContainer;
        public ImageView errorIcon;
        public ImageView correctButton;
        public LinearLayout messageContainer;
        public SentenceFuriganaView messageText;
        public TextView translationText;
        public ViewGroup separator;
        public ViewGroup possibleContainer;
        public SentenceFuriganaView possibleText;
        public ViewGroup funcContainer;
        public ImageView playButton;
        public ImageView translateButton;
        public ImageView improveButton;
        public ImageView copyButton;
        public ImageView moreButton;
        public GifView waitView;
        private MessageActionListener listener;

        public void showError() {
            this.errorIcon.setVisibility(View.VISIBLE);
        }

        public void hideError() {
            this.errorIcon.setVisibility(View.GONE);
        }

        /**
         * Resets the animation to its first frame before pausing or resuming, so a restarted wait
         * animation always begins from the start.
         */
        public void setWaitPaused(boolean pause) {
            this.waitView.setMovieTime(0);
            this.waitView.setPaused(pause);
        }

        /**
         * Shows a waiting image on the translate button while a translation runs, and the normal
         * icon otherwise.
         */
        public void setTranslating(boolean trans) {
            if (trans) {
                this.translateButton.setImageResource(R.drawable.ai_dialog_translate_wait);
            } else {
                this.translateButton.setImageResource(R.drawable.ai_dialog_func_translate);
            }
        }

        /**
         * Called on every bind because holders are recycled: a cell reused away from position 0
         * must have its margin set back to 0.
         */
        public void setTopMargin(int topMargin) {
            params.topMargin = topMargin;
            this.itemView.setLayoutParams(params);
        }

        public BaseMessageViewHolder(View itemView, MessageActionListener listener) {
            super(itemView);
            this.listener = listener;
            roleText = itemView.findViewById(R.id.ai_dialog_role_textView);
            errorIcon = itemView.findViewById(R.id.msgSendError);
            contentContainer = itemView.findViewById(R.id.ai_dialog_content_container_view);
            bubbleLayout = itemView.findViewById(R.id.msgContentBubbleLayout);
            correctButton = itemView.findViewById(R.id.ai_dialog_send_correct_button);
            messageContainer = itemView.findViewById(R.id.chatMessageContainer);
            messageText = itemView.findViewById(R.id.tp_message_textView);
            translationText = itemView.findViewById(R.id.tp_translation_textView);
            separator = itemView.findViewById(R.id.tp_separator_view);
            possibleContainer = itemView.findViewById(R.id.tp_message_possible_container_view);
            possibleText = itemView.findViewById(R.id.tp_message_possible_textView);
            funcContainer = itemView.findViewById(R.id.ai_dialog_func_container_view);
            playButton = itemView.findViewById(R.id.ai_dialog_func_play_button);
            translateButton = itemView.findViewById(R.id.ai_dialog_func_translate_button);
            improveButton = itemView.findViewById(R.id.ai_dialog_func_improve_button);
            copyButton = itemView.findViewById(R.id.ai_dialog_func_copy_button);
            moreButton = itemView.findViewById(R.id.ai_dialog_func_more_button);
            waitView = itemView.findViewById(R.id.ai_dialog_send_wait_view);
            // The wait animation starts paused and the error icon hidden; onBindViewHolder turns
            // them on for each message as needed.
            waitView.setPaused(true);
            errorIcon.setVisibility(View.GONE);
            errorIcon.setOnClickListener(this);
            // The correct button is wired only when the inflated layout contains it.
            if (correctButton != null) {
                correctButton.setOnClickListener(this);
            }
            contentContainer.setOnClickListener(this);
            contentContainer.setOnLongClickListener(this);
            playButton.setOnClickListener(this);
            translateButton.setOnClickListener(this);
            improveButton.setOnClickListener(this);
            copyButton.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            // This cast works because the item was inflated with the RecyclerView as parent, which
            // gives it RecyclerView.LayoutParams.
            params = (RecyclerView.LayoutParams)itemView.getLayoutParams();

            // Caps text width at the screen width minus the bubble spacing dimension; a 1080 px
            // screen with 200 px spacing caps text at 880 px. The cast requires the adapter's
            // context to be an Activity.
            int screenWidth = AppUtils.getScreenWidth((Activity) context);
            int maxWidth = screenWidth - (int) context.getResources().getDimension(R.dimen.ai_dialog_bubble_space_width);
            messageText.setMaxWidth(maxWidth);
            translationText.setMaxWidth(maxWidth);
            if (possibleText != null) {
                possibleText.setMaxWidth(maxWidth);
            }
        }

        @Override
        public void onClick(View v) {
            // Without a listener every tap is ignored, including the copy button toggle, even
            // though that toggle does not use the listener.
            if (this.listener == null) {
                return;
            }

            // Read at tap time rather than stored at bind, so the index stays correct after rows
            // above this one are inserted or removed.
            var position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.msgSendError:
                    this.listener.onErrorClick(this, position);
                    break;
                case R.id.ai_dialog_send_correct_button:
                    this.listener.onCorrectClick(this, position);
                    break;
                case R.id.ai_dialog_content_container_view:
                    this.listener.onContentClick(this, position);
                    break;
                case R.id.ai_dialog_func_play_button:
                    this.listener.onPlayClick(this, position);
                    break;
                case R.id.ai_dialog_func_translate_button:
                    this.listener.onTranslateClick(this, position);
                    break;
                case R.id.ai_dialog_func_improve_button:
                    this.listener.onImproveClick(this, position);
                    break;
                case R.id.ai_dialog_func_copy_button:
                    // Guards against NO_POSITION and against an index past the end before touching
                    // the shared list.
                    if (messages == null || position < 0 || position >= messages.size()) {
                        break;
                    }

                    // toggles the message between display mode 2 (furigana) and 0
                    DialogLine msg = messages.get(position);
                    msg.counter = (msg.counter == 2) ? 0 : 2;
                    // Re-binding the row makes onBindViewHolder take the branch for the new
                    // counter value.
                    notifyItemChanged(position);
                    break;
                case R.id.ai_dialog_func_more_button:
                    this.listener.onMoreClick(this, position);
                    break;

            }

        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false without a listener so the long press is not consumed; otherwise every
            // long press on a view wired here is consumed, even when no case matches.
            if (this.listener == null) {
                return false;
            }

            var position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.ai_dialog_content_container_view:
                    this.listener.onContentLongClick(this, position);
                    break;

            }

            return true;
        }

        /**
         * Parses markup into bare words and builds a SpannableString with an underlined WordSpan
         * over each word, then makes the message container visible; empty input or a missing
         * message view returns before any change.
         */
        public void setAnnotatedText(String mixedText) {
            if (TextUtils.isEmpty(mixedText) || this.messageText == null) {
                return;
            }

            // markup of the form <word>(meaning); the word stays in the text, the meaning goes to a span
            List<List<String>> userInfos = new ArrayList<>();
            StringBuffer sb = new StringBuffer();
            Pattern pattern = Pattern.compile("\\<(.+?)\\>\\((.+?)\\)");
            Matcher matcher = pattern.matcher(mixedText);
            int offsetCount = 0;
            while (matcher.find()) {
                // Offsets are shifted left by the markup removed so far: the -1 drops the opening
                // bracket, and offsetCount holds the markup length removed by earlier matches. For
                // "a<cat>(neko)b<dog>(inu)", cat gives 2-1-0=1 to 5-1-0=4, offsetCount becomes
                // 11-3=8, and dog gives 14-1-8=5 to 17-1-8=8, matching "acatbdog".
                int start = matcher.start(1) - 1 - offsetCount;
                int end = matcher.end(1) - 1 - offsetCount;
                // Each entry pairs a "start,end" string with the meaning; the loop below parses
                // the pair back into ints.
                userInfos.add(Arrays.asList(String.format("%s,%s", start, end), matcher.group(2)));
                offsetCount += matcher.group().length() - matcher.group(1).length();
                // The $1 replacement writes only the captured word in place of the whole markup.
                matcher.appendReplacement(sb, "$1");
            }

            matcher.appendTail(sb);
            String text = sb.toString();
            // The span offsets were computed against this stripped text, not against mixedText.
            SpannableString ss = new SpannableString(text);
            for (var info : userInfos) {
                String[] posInfos = info.get(0).split(",");
                int spanStart = Integer.parseInt(posInfos[0]);
                int spanEnd = Integer.parseInt(posInfos[1]);
                ss.setSpan(new WordSpan(text.substring(spanStart, spanEnd), info.get(1)), spanStart,
                        spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            messageContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Clickable span that keeps its word and meaning and logs them together when tapped.
         */
        public class WordSpan extends ClickableSpan {
            private  String word;
            private  String meaning;

            public WordSpan(String word, String meaning) {
                this.word = word;
                this.meaning = meaning;
            }

            @Override
            public void onClick(@NonNull View widget) {
                AppUtils.logDebug(word + meaning);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(true);
            }
        }
    }

    /**
     * Cell for lines that are not dialog lines: role and message text, plus an evaluation block
     * with three target cards. evalContainer may be null, in which case onBindViewHolder leaves
     * all the target views untouched.
     */
    public class NotPlayViewHolder extends RecyclerView.ViewHolder {
        public NotPlayViewHolder(View itemView) {
            super(itemView);
            roleText = itemView.findViewById(R.id.not_play_role_textView);
            messageText = itemView.findViewById(R.id.not_play_message_textView);
            evalContainer = itemView.findViewById(R.id.not_play_eval_container_View);
            evalImage = itemView.findViewById(R.id.not_play_eval_image_view);
            evalText = itemView.findViewById(R.id.not_play_eval_text_view);
            card1 = itemView.findViewById(R.id.not_play_eval_1_card_view);
            target1Text = itemView.findViewById(R.id.not_play_eval_1_target_text_view);
            target1Translate = itemView.findViewById(R.id.not_play_eval_1_target_translate_text_view);
            image1 = itemView.findViewById(R.id.not_play_eval_1_image_view);
            card2 = itemView.findViewById(R.id.not_play_eval_2_card_view);
            target2Text = itemView.findViewById(R.id.not_play_eval_2_target_text_view);
            target2Translate = itemView.findViewById(R.id.not_play_eval_2_target_translate_text_view);
            image2 = itemView.findViewById(R.id.not_play_eval_2_image_view);
            card3 = itemView.findViewById(R.id.not_play_eval_3_card_view);
            target3Text = itemView.findViewById(R.id.not_play_eval_3_target_text_view);
            target3Translate = itemView.findViewById(R.id.not_play_eval_3_target_translate_text_view);
            image3 = itemView.findViewById(R.id.not_play_eval_3_image_view);
            // Same layout-param and maximum-width setup as BaseMessageViewHolder, with the same
            // need for an Activity context.
            params = (RecyclerView.LayoutParams)itemView.getLayoutParams();

            int screenWidth = AppUtils.getScreenWidth((Activity) context);
            int maxWidth = screenWidth - (int) context.getResources().getDimension(R.dimen.ai_dialog_bubble_space_width);
            messageText.setMaxWidth(maxWidth);
        }

        public void setTopMargin(int topMargin) {
            params.topMargin = topMargin;
            this.itemView.setLayoutParams(params);
        }

        public TextView roleText;
        public TextView messageText;

        public ViewGroup evalContainer;
        public ImageView evalImage;
        public TextView evalText;

        public CardView card1;
        public TextView target1Text;
        public TextView target1Translate;
        public ImageView image1;

        public CardView card2;
        public TextView target2Text;
        public TextView target2Translate;
        public ImageView image2;

        public CardView card3;
        public TextView target3Text;
        public TextView target3Translate;
        public ImageView image3;

        private RecyclerView.LayoutParams params;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Returns null for a view type other than the four enum ordinals produced by
        // getItemViewType.
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE.TEXT_RECEIVE.ordinal()) {
            var view = inflater.inflate(R.layout.item_ai_dialog_receive_cell, parent, false);
            // Sent and received dialog cells share one holder class and differ only by layout;
            // they get the listener set at the moment of creation.
            vh = new TextMessageViewHolder(view, this.listener);
        } else if (viewType == VIEW_TYPE.TEXT_SEND.ordinal()) {
            var view = inflater.inflate(R.layout.item_ai_dialog_send_cell, parent, false);
            vh = new TextMessageViewHolder(view, this.listener);
        } else if (viewType == VIEW_TYPE.NOT_PLAY_TEXT_RECEIVE.ordinal()) {
            var view = inflater.inflate(R.layout.item_not_play_receive_cell, parent, false);
            vh = new NotPlayViewHolder(view);
        }
        else if (viewType == VIEW_TYPE.NOT_PLAY_TEXT_SEND.ordinal()) {
            var view = inflater.inflate(R.layout.item_not_play_send_cell, parent, false);
            vh = new NotPlayViewHolder(view);
        }
        else {
            vh = null;
        }
        return vh;
    }


    public class TextMessageViewHolder extends BaseMessageViewHolder {

        public TextMessageViewHolder(View itemView, MessageActionListener listener) {
            super(itemView, listener);
        }
    }


    public class PlainMessageViewHolder extends BaseMessageViewHolder {

        public PlainMessageViewHolder(View itemView, MessageActionListener listener) {
            super(itemView, listener);
        }
    }

    /**
     * Appends to the shared list and ignores null. The full refresh after the insert also re-binds
     * earlier rows whose look depends on their distance from the end, such as the correct button
     * shown only on the second-to-last line.
     */
    public void addMessage(DialogLine m) {
        if (m == null || this.messages == null) {
            return;
        }

        this.messages.add(m);
        notifyItemInserted(this.messages.size() - 1);
        notifyDataSetChanged();
    }

    public void clearMessages() {
        if (this.messages == null) {
            return;
        }

        this.messages.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes count messages ending at startIndex and moving backwards. With startIndex 5 and
     * count 3, it removes indices 5, 4 and 3; each removal is below the previous one, so the next
     * target does not shift. It then notifies a range starting at 3 of length 3, which needs
     * startIndex - count + 1 to be at least 0.
     */
    public void removeMessages(int startIndex, int count) {
        if (this.messages == null || startIndex >= this.messages.size()) {
            return;
        }

        for (int i = 0; i < count; i++) {
            this.messages.remove(startIndex - i);
        }

        notifyItemRangeRemoved(startIndex - count + 1, count);
    }

    // index encodes message position * 10 + layer (1 = message text, otherwise possible text)
    public String getTextAt(int index, int layer) {
        // The layer parameter is the segment index inside the chosen list; index 52 selects
        // message 5 and its possible-text segments. An empty string is returned when the segment
        // index is past the end.
        int realIndex = index / 10;
        int realLayer = index % 10;
        var msg = this.messages.get(realIndex);
        String text = "";
        List<String> texts;
        if (realLayer == 1) {
            texts = msg.getBreakSegments();
        } else {
            texts = msg.getPossibleBreakSegments();
        }

        if (layer < texts.size()) {
            text = texts.get(layer);
        }

        return text;
    }

    /**
     * Like getTextAt, but cuts the segment out of the display text using the Japanese spans for
     * the current display mode, with the same index encoding.
     */
    public String getSpanTextAt(int index, int layer) {
        int realIndex = index / 10;
        int realLayer = index % 10;
        var msg = this.messages.get(realIndex);
        String text = "";
        List<int[]> spans;
        // Both the text and the spans below come from the same mode, so the span offsets line up
        // with segText.
        int mode = 1;
        if (this.displayMode == 0) {
            mode = 0;
        }

        String segText;
        if (realLayer == 1) {
            segText = msg.getDisplayText(mode);
        } else {
            segText = msg.getPossibleDisplayText(mode);
        }

        if (realLayer == 1) {
            spans = msg.getJapaneseSpans(this.displayMode == 0 ? 0 : 1);
        } else {
            spans = msg.getPossibleJapaneseSpans(this.displayMode == 0 ? 0 : 1);
        }


        // each span is {start, length}
        if (layer < spans.size()) {
            var span = spans.get(layer);
            // For the span {3, 2} this returns the characters at positions 3 and 4.
            text = segText.substring(span[0], span[0] + span[1]);
        }

        return text;
    }

    public DialogLine getMessage(int index) {
        // Returns null when there is no list or the index is past the end.
        if (this.messages == null || index >= this.messages.size()) {
            return null;
        }

        return this.messages.get(index);
    }

    public int getCounter(int index) {
        // Reads the message's display mode, which onBindViewHolder treats as 0, 1 or 2; returns 0
        // when out of range.
        if (this.messages == null || index >= this.messages.size()) {
            return 0;
        }

        return this.messages.get(index).counter;
    }

    public int getBaseTopMargin() {
        return this.baseTopMargin;
    }

    public void setHighlight(int msgIndex, int segIndex) {
        // Re-binds the previously highlighted row first so its highlight clears, then the new row;
        // choosing the same row again re-binds it only once.
        this.highlightPart = segIndex;
        if (msgIndex != this.highlightPosition && this.highlightPosition != -1) {
            notifyItemChanged(this.highlightPosition);
        }

        this.highlightPosition = msgIndex;
        notifyItemChanged(this.highlightPosition);
    }

    public void setMessageMode(int index, int subIndex) {
        // onBindViewHolder handles counters 0, 1 and 2 only; any other value sets no message text
        // on that bind.
        if (this.messages == null || index >= this.messages.size()) {
            return;
        }

        this.messages.get(index).counter = subIndex;
        notifyItemChanged(index);
    }

    public void setMessages(List<DialogLine> messages) {
        // Refills the existing list instead of replacing it, so the list object shared with the
        // caller stays the same; a null argument changes nothing.
        if (messages == null) {
            return;
        }


        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Supplies the targets for evaluation cards; it must be set before a NotPlayViewHolder is
     * bound with evaluated objectives, because that bind dereferences it.
     */
    private AiDialogDialogModel dialogModel;

    public void setDialogModel(AiDialogDialogModel model) {
        dialogModel = model;
    }

    public void markFeedbackShown(int index) {
        // Setting isError makes the next bind show the error icon, but only for messages sent by
        // the user.
        if (this.messages == null || index >= this.messages.size()) {
            return;
        }

        messages.get(index).isError = true;
        notifyItemChanged(index);
    }

    public void setListener(MessageActionListener listener) {
        this.listener = listener;
    }

    public void setBaseTopMargin(int topMargin) {
        // Skips the full re-bind when the margin is unchanged; otherwise every row is re-bound
        // even though only position 0 uses the new value.
        if (topMargin == this.baseTopMargin) {
            return;
        }

        this.baseTopMargin = topMargin;
        notifyDataSetChanged();
    }

    public void replaceLastMessage(DialogLine msg) {
        // Expects at least one message. No notify call is made here, so the row shows the new
        // message only when it is next bound.
        if (msg == null || this.messages == null) {
            return;
        }

        this.messages.remove(this.messages.size() - 1);
        this.messages.add(msg);
    }

    @Override
    public int getItemCount() {
        if (this.messages != null) {
            return this.messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Two flags give four types: AI lines map to the receive types, user lines to the send
        // types, and isDialog chooses the full cell over the plain one.
        if (!isSendMessage(position)) {
            if (isPlayable(position)) {
                return VIEW_TYPE.TEXT_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.NOT_PLAY_TEXT_RECEIVE.ordinal();
            }
        } else {
            if (isPlayable(position)) {
                return VIEW_TYPE.TEXT_SEND.ordinal();
            } else {
                return VIEW_TYPE.NOT_PLAY_TEXT_SEND.ordinal();
            }
        }

    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dialog cells have every visibility set on each bind, because holders are recycled
        // between messages.
        if (holder instanceof BaseMessageViewHolder) {
            var cell = (BaseMessageViewHolder)holder;
            cell.setTopMargin(position == 0 ? this.baseTopMargin : 0);
            if (cell.correctButton != null) {
                // Hidden by default and shown again below only for the one line that qualifies.
                cell.correctButton.setVisibility(View.GONE);
            }
            DialogLine m = messages.get(position);
            cell.roleText.setText(m.roleName);
            // A flagged line shows only the running wait animation, with its content hidden.
            if (m.flagged) {
                cell.waitView.setVisibility(View.VISIBLE);
                cell.setWaitPaused(false);
                cell.contentContainer.setVisibility(View.GONE);
                // The error icon is updated here because this early return skips the update at
                // the end.
                if (!m.isAi && m.isError) {
                    cell.showError();
                } else {
                    cell.hideError();
                }
                return;
            } else {
                cell.waitView.setVisibility(View.INVISIBLE);
                cell.setWaitPaused(true);
                cell.contentContainer.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(m.text)) {
                    // highlightAt stays -1 unless this row is the highlighted one.
                    int highlightAt = -1;
                    if (position == this.highlightPosition) {
                        highlightAt = this.highlightPart;
                    }

                    // The counter selects the display mode: 0 and 1 render without furigana and 2
                    // with it. Each passes 10 * position + 1 as the index, so position 3 gives 31,
                    // which getTextAt and getSpanTextAt decode back to message 3 and its message
                    // text.
                    switch (m.counter) {
                        case 0:
                            cell.messageText.setFuriganaEnable(false);
                            cell.messageText.setTextWithRanges(cell.translationText.getPaint(),
                                    m.getDisplayText(0), m.buildRubySpans(0), m.getJapaneseSpans(0), 10 * position + 1, highlightAt);
                            break;
                        case 1:
                            cell.messageText.setFuriganaEnable(false);
                            cell.messageText.setTextWithRanges(cell.translationText.getPaint(),
                                    m.getDisplayText(m.counter), m.buildRubySpans(1),
                                    m.getJapaneseSpans(1), 10 * position + 1, highlightAt);
                            break;
                        case 2:
                            cell.messageText.setFuriganaEnable(true);
                            cell.messageText.setTextWithRanges(cell.translationText.getPaint(),
                                    m.getDisplayText(m.counter), m.buildRubySpans(m.counter),
                                    m.getJapaneseSpans(m.counter), 10 * position + 1, highlightAt);
                            break;
                    }

                }

                if (!TextUtils.isEmpty(m.hint)) {
                    cell.separator.setVisibility(View.VISIBLE);
                    // When the hint equals the suggested text, the suggestion block is shown
                    // instead of a translation line.
                    if (m.hint.equals(m.possibleText)) {
                        if (cell.possibleContainer != null) {
                            cell.possibleContainer.setVisibility(View.VISIBLE);
                            String possibleText;
                            List<int[]> ranges = new ArrayList<>();
                            switch (m.counter) {
                                case 0:
                                    possibleText = m.possibleText;
                                    // The ranges mark where the suggestion differs from the
                                    // original text and drive break colouring. Mode 1 passes empty
                                    // ranges and no comparison text. The suggestion uses index 10
                                    // * position + 2 and never a highlight.
                                    ranges = StringCompareTool.getInstance().computeRanges(m.text,
                                            possibleText, 2);
                                    cell.possibleText.setBreakColorEnable(true);
                                    cell.possibleText.setFuriganaEnable(false);
                                    cell.possibleText.setTextWithFurigana(cell.translationText.getPaint(),
                                            m.getPossibleDisplayText(m.counter), m.buildPossibleRubySpans(m.counter, ranges),
                                            m.getPossibleJapaneseSpans(m.counter), 10 * position + 2, -1, possibleText, ranges);
                                    break;
                                case 1:
                                    cell.possibleText.setFuriganaEnable(false);
                                    cell.possibleText.setTextWithFurigana(cell.translationText.getPaint(),
                                            m.getPossibleDisplayText(m.counter), m.buildPossibleRubySpans(m.counter, new ArrayList<int[]>()),
                                            m.getPossibleJapaneseSpans(m.counter), 10 * position + 2, -1, "", ranges);
                                    break;
                                case 2:
                                    possibleText = m.possibleText;
                                    ranges = StringCompareTool.getInstance().computeRanges(m.text,
                                            possibleText, 2);
                                    cell.possibleText.setBreakColorEnable(true);
                                    cell.possibleText.setFuriganaEnable(true);
                                    cell.possibleText.setTextWithFurigana(cell.translationText.getPaint(),
                                            m.getPossibleDisplayText(m.counter), m.buildPossibleRubySpans(m.counter, ranges),
                                            m.getPossibleJapaneseSpans(m.counter), 10 * position + 2, -1, possibleText, ranges);
                                    break;
                            }
                        }

                        // The correct button appears only on the user's dialog line second from
                        // the end, and only while the fragment reports the current audio as not
                        // ready.
                        if (!this.fragment.isCurrentAudioReady() && position == messages.size() - 2
                                && m.isDialog && !m.isAi) {
                            cell.correctButton.setVisibility(View.VISIBLE);
                        }

                        cell.translationText.setVisibility(View.GONE);
                    } else {
                        // Any other hint is shown as a plain translation line, with the suggestion
                        // block hidden.
                        if (cell.possibleContainer != null) {
                            cell.possibleContainer.setVisibility(View.GONE);
                        }

                        cell.translationText.setVisibility(View.VISIBLE);
                        cell.translationText.setText(m.hint);
                    }

                } else {
                    // Without a hint, the separator, translation and suggestion are all hidden.
                    cell.separator.setVisibility(View.GONE);
                    cell.translationText.setVisibility(View.GONE);
                    if (cell.possibleContainer != null) {
                        cell.possibleContainer.setVisibility(View.GONE);
                    }
                }

                if (m.isDialog) {
                    cell.funcContainer.setVisibility(View.VISIBLE);
                    // Play appears when either voiceUrl or voicePath is set.
                    if (!TextUtils.isEmpty(m.voiceUrl) || !TextUtils.isEmpty(m.voicePath)) {
                        cell.playButton.setVisibility(View.VISIBLE);
                    } else {
                        cell.playButton.setVisibility(View.GONE);
                    }

                    // The improve button appears when there is improve text or a suggestion; its
                    // icon depends on isPraised.
                    if (!TextUtils.isEmpty(m.improveText) || !TextUtils.isEmpty(m.possibleText)) {
                        cell.improveButton.setVisibility(View.VISIBLE);
                        if (m.isPraised()) {
                            cell.improveButton.setImageResource(R.drawable.ai_dialog_func_improve_right);
                        } else {
                            cell.improveButton.setImageResource(R.drawable.ai_dialog_func_improve_wrong);
                        }
                    } else {
                        cell.improveButton.setVisibility(View.GONE);
                    }

                } else {
                    cell.funcContainer.setVisibility(View.GONE);
                }

            }

            if (!m.isAi && m.isError) {
                cell.showError();
            } else {
                cell.hideError();
            }
        } else if(holder instanceof NotPlayViewHolder) {
            NotPlayViewHolder cell = (NotPlayViewHolder)holder;
            cell.setTopMargin(position == 0 ? this.baseTopMargin : 0);
            DialogLine m = messages.get(position);
            cell.roleText.setText(m.roleName);

            // The message text is set first and then replaced by the objectives' feedback when
            // objectives exist.
            cell.messageText.setText(m.text);

            if (cell.evalContainer != null) {

                DialogLine.EvalTargets evalTargets = m.objectives;
                if (evalTargets != null) {
                    cell.messageText.setText(evalTargets.getFeedback());

                    // The evaluation block needs an evaluated result and a non-empty target list
                    // from the dialog model; otherwise it is hidden so that a recycled cell does
                    // not keep old results.
                    if (evalTargets.isEvaluated() && !this.dialogModel.getTargets().isEmpty()) {
                        cell.evalContainer.setVisibility(View.VISIBLE);
                        // The header image and text switch between the completed and failed forms
                        // depending on whether all targets were met.
                        boolean isAllCompleted = evalTargets.allTargetsMet();
                        if (isAllCompleted) {
                            cell.evalImage.setImageResource(R.drawable.ai_dialog_eval_finished);
                            cell.evalText.setText("任务完成！");
                        } else {
                            cell.evalImage.setImageResource(R.drawable.ai_dialog_eval_failure);
                            cell.evalText.setText("任务失败！");
                        }

                        // Exactly three target cards are filled, from dialog-model indices 0, 1
                        // and 2, each with its getLocalTarget and getTarget texts and an icon for
                        // met or not met.
                        cell.target1Text.setText(this.dialogModel.getLocalTarget(0));
                        cell.target1Translate.setText(this.dialogModel.getTarget(0));
                        cell.image1.setImageResource(evalTargets.isTarget1Met() ? R.drawable.ai_dialog_eval_target_finished : R.drawable.ai_dialog_eval_target_failure);

                        cell.target2Text.setText(this.dialogModel.getLocalTarget(1));
                        cell.target2Translate.setText(this.dialogModel.getTarget(1));
                        cell.image2.setImageResource(evalTargets.isTarget2Met() ? R.drawable.ai_dialog_eval_target_finished : R.drawable.ai_dialog_eval_target_failure);

                        cell.target3Text.setText(this.dialogModel.getLocalTarget(2));
                        cell.target3Translate.setText(this.dialogModel.getTarget(2));
                        cell.image3.setImageResource(evalTargets.isTarget3Met() ? R.drawable.ai_dialog_eval_target_finished : R.drawable.ai_dialog_eval_target_failure);

                    } else {
                        cell.evalContainer.setVisibility(View.GONE);

                    }

                } else {
                    cell.evalContainer.setVisibility(View.GONE);

                }
            }

        }
    }
}

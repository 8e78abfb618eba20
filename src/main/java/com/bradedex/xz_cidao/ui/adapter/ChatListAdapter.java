/*
 * Shows a chat as a RecyclerView list of text and voice rows, each with an avatar, a name and
 * either a message text or a voice bubble whose width grows with its duration. getItemViewType
 * picks one of four layouts from an entry's count, its sender and the read-only flag,
 * onCreateViewHolder inflates that layout into a VoiceViewHolder or TextViewHolder, and
 * onBindViewHolder fills it from the shared messages list. The add, remove and selection methods
 * change that list or selectedPosition and then send the matching notify call, so the rows that
 * are showing are rebound. Clicks on a row go back to the caller through MessageActionListener
 * along with the row's adapter position.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import analytics.SyncManagerHolder;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.GifView;

import java.util.ArrayList;

public class ChatListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Seconds of voice that it takes to fill the usable bubble width: each second adds one
     * sixtieth of that width, cut down by integer division.
     */
    private final static int BUBBLE_WIDTH_STEP = 60;
    private Context context;
    private int avatarSize;
    private LayoutInflater inflater;
    private ArrayList<SortedEntry> messages;
    private int maxBubbleWidth = 300;
    private MessageActionListener listener;
    /**
     * Read once in the constructor, so entries are judged sent-by-me only against the user id held
     * at that moment.
     */
    private int currentUserId = -1;
    /**
     * When true, addMessage and removeMessage do nothing and every row uses a voice layout;
     * addMessages and setMessages do not check it.
     */
    private boolean readOnly = false;
    /**
     * Applied only to the row at position 0 and reset to 0 on every other bind, because recycled
     * holders keep the margin they were last given.
     */
    private int firstItemTopMargin = 0;

    /**
     * Adapter position of the row whose voice animation plays; -1 means no row is selected.
     */
    private int selectedPosition = -1;

    // 用户头像资源
    private final static int[] femaleAvatars =
            {R.drawable.v1_user_avatar_female_1, R.drawable.v1_user_avatar_female_2, R.drawable.v1_user_avatar_female_3,
                    R.drawable.v1_user_avatar_female_4, R.drawable.v1_user_avatar_female_5, R.drawable.v1_user_avatar_female_6,
                    R.drawable.v1_user_avatar_female_7, R.drawable.v1_user_avatar_female_8, R.drawable.v1_user_avatar_female_9,
                        R.drawable.v1_user_avatar_female_10};

    private final static int[] maleAvatars = 
    		{R.drawable.v1_user_avatar_male_1, R.drawable.v1_user_avatar_male_2,R.drawable.v1_user_avatar_male_3,
    			R.drawable.v1_user_avatar_male_4, R.drawable.v1_user_avatar_male_5, R.drawable.v1_user_avatar_male_6,
    			R.drawable.v1_user_avatar_male_7, R.drawable.v1_user_avatar_male_8, R.drawable.v1_user_avatar_male_9,
    			R.drawable.v1_user_avatar_male_10};
    
    /**
     * Holds a single drawable, so every teacher message gets the same avatar.
     */
    private final static int[] teacherAvatars =
            {R.drawable.v1_teacher_avatar_female_9};

    /**
     * The list passed in is kept as is, not copied, so later calls change the caller's list too.
     */
    public ChatListAdapter(Context context, ArrayList<SortedEntry> data)
    {
        this.context = context;
        this.messages = data;
        this.inflater = LayoutInflater.from(this.context);
        this.currentUserId = SyncManagerHolder.getInstance().getUserId();
    }

    /**
     * Needs context to be an Activity, since it is cast for the screen width. Example: usable
     * width 600 px, minimum 100 px, so each second adds 600/60 = 10 px; a 5 s clip gives 100 +
     * 5*10 = 150, and an 80 s clip gives 900, which is capped at 100 + 600 = 700.
     */
    private int calcBubbleWidth(int voiceDuration)
    {
        int maxUsableWidth  = (int)(AppUtils.getScreenWidth((Activity) context)
                - this.context.getResources().getDimension(R.dimen.chat_bubble_cannot_use_width));
        int minBubbleWidth = (int)this.context.getResources().getDimension(R.dimen.chat_bubble_min_length);
        int bubbleWidth    = minBubbleWidth + voiceDuration * (maxUsableWidth / BUBBLE_WIDTH_STEP);
        bubbleWidth        = Math.min(bubbleWidth, minBubbleWidth + maxUsableWidth);

        return bubbleWidth;
    }

    /**
     * Teacher messages take the single teacher avatar; other senders take one of ten avatars, male
     * when level is 1 and female otherwise, chosen by the sender id modulo 10, so for example
     * total 23 picks the fourth drawable.
     */
    private int getAvatarResId(int position)
    {
        SortedEntry entry = this.messages.get(position);
        if (this.isTeacherMessage(position)) {
            return teacherAvatars[0];
        } else {
            if (entry.level == 1) {
                return maleAvatars[entry.total % maleAvatars.length];
            } else {
                return femaleAvatars[entry.total % femaleAvatars.length];
            }
        }
    }

    /**
     * Returns only TEXT or VOICE: a count of 0 means a text entry, and any other count is read as
     * a voice length in seconds.
     */
    private int getMessageType(int position)
    {
        SortedEntry entry = this.getMessage(position);

        if (entry.count == 0) {
            return MSG_TYPE.TEXT.ordinal();
        } else {
            return MSG_TYPE.VOICE.ordinal();
        }
    }

    private boolean isSentByMe(int position)
    {
        SortedEntry entry = this.messages.get(position);

        return (entry.total == this.currentUserId);
    }

    /**
     * Teacher status comes from the sender id alone, through AppUtils.isLegacyId.
     */
    private boolean isTeacherMessage(int position)
    {
        SortedEntry entry = this.messages.get(position);

        return AppUtils.isLegacyId(entry.total);
    }

    /**
     * Only the four text and voice view types inflate a layout; each one gets the listener that is
     * set at that moment, so setListener should be called before rows are created.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == VIEW_TYPE.TEXT_RECEIVE.ordinal()) {
            View voiceMessageLayout = inflater.inflate(R.layout.item_chat_text_receive, viewGroup, false);

            return new TextViewHolder(voiceMessageLayout, this.listener);
        } else if (viewType == VIEW_TYPE.TEXT_SEND.ordinal()) {
            View voiceMessageLayout = inflater.inflate(R.layout.item_chat_text_send, viewGroup, false);

            return new TextViewHolder(voiceMessageLayout, this.listener);
        } else if (viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal()) {
            View voiceMessageLayout = this.inflater.inflate(R.layout.item_chat_voice_receive, viewGroup, false);

            return new VoiceViewHolder(voiceMessageLayout, this.listener);
        } else if (viewType == VIEW_TYPE.VOICE_SEND.ordinal()) {
            View voiceMessageLayout = this.inflater.inflate(R.layout.item_chat_voice_send, viewGroup, false);

            return new VoiceViewHolder(voiceMessageLayout, this.listener);
        } else {
            return null;
        }
    }

    /**
     * Skips the add in read-only mode and when an entry with the same sortOrder is already in the
     * list; otherwise it appends the entry and reports the single insert at the new last index.
     */
    public void addMessage(SortedEntry entry)
    {
        if (this.readOnly) {
            return;
        }
        
        if (this.isDuplicate(entry)) {
            return;
        }

        if (entry != null && this.messages != null) {
            this.messages.add(entry);

            this.notifyItemInserted(this.messages.size()-1);
        }
    }

    /**
     * Appends the whole batch without a duplicate or read-only check and reports one range insert
     * starting at the old size; for example, 3 entries added to a list of 5 report positions 5 to
     * 7.
     */
    public void addMessages(ArrayList<SortedEntry> entries)
    {
        if (entries == null || entries.isEmpty()) {
            return;
        }

        int start = this.messages.size();
        this.messages.addAll(entries);

        this.notifyItemRangeInserted(start, entries.size());
    }

    /**
     * The old position is saved before deselect clears it, so that row can be rebound and its
     * voice animation stopped by onBindViewHolder.
     */
    public void clearSelection()
    {
        if (this.messages == null) {
            return;
        }

        int position = this.selectedPosition;
        this.deselect();
        if (position >= 0 && position < this.messages.size()) {
            this.notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        if (this.messages != null) {
            return this.messages.size();
        } else {
            return 0;
        }
    }

    /**
     * In read-only mode teacher entries go on the send side and all others on the receive side,
     * always with a voice layout. Otherwise the sender picks the side and getMessageType picks
     * text or voice.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.readOnly) {
            if (this.isTeacherMessage(position)) {
                return VIEW_TYPE.VOICE_SEND.ordinal();
            } else {
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            }
        }

        int messageType = this.getMessageType(position);

        if (messageType == MSG_TYPE.TEXT.ordinal()) {
            if (!this.isSentByMe(position)) {
                return VIEW_TYPE.TEXT_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.TEXT_SEND.ordinal();
            }
        } else if (messageType == MSG_TYPE.VOICE.ordinal()) {
            if (!this.isSentByMe(position)) {
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.VOICE_SEND.ordinal();
            }
        } else if (messageType == MSG_TYPE.IMAGE.ordinal()) {
            if (!this.isSentByMe(position)) {
                return VIEW_TYPE.IMAGE_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.IMAGE_SEND.ordinal();
            }
        } else {
            if (!this.isSentByMe(position)) {
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.VOICE_SEND.ordinal();
            }
        }
    }

    /**
     * The index is taken before the removal so that notifyItemRemoved reports the row's old
     * position; remove(entry) drops the same first equal element that indexOf found.
     */
    public void removeMessage(SortedEntry entry)
    {
        if (this.readOnly) {
            return;
        }
        
        if (entry == null || this.messages == null) {
            return;
        }

        int index = this.messages.indexOf(entry);
        if (index >= 0 && index < this.messages.size()) {
            this.messages.remove(entry);
            this.notifyItemRemoved(index);
        }
    }

    /**
     * Each entry is removed and reported one at a time, so positions shift after each removal;
     * entries that are not in the list are skipped.
     */
    public void removeMessages(ArrayList<SortedEntry> entries)
    {
        if (entries == null || entries.isEmpty()) {
            return;
        }

        for (SortedEntry entry : entries) {
            this.removeMessage(entry);
        }
    }

    /**
     * Rebinds only the selected row, which starts its animation after selectItem; it does nothing
     * when nothing is selected or the position is past the end of the list.
     */
    public void refreshSelectedItem()
    {
        if (this.messages == null) {
            return;
        }

        if (this.selectedPosition < 0 || this.selectedPosition >= this.messages.size()) {
            return;
        }

        this.notifyItemChanged(this.selectedPosition);
    }

    /** Avatar side in dp; 0 keeps the layout's size. */
    public void setAvatarSize(int size) {
        this.avatarSize = size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The avatar is looked up on every bind and resized only when avatarSize is positive,
        // turning dp into pixels through AppUtils.
        View avatar = holder.itemView.findViewById(R.id.userAvatar_ImageView);
        if (avatarSize > 0 && avatar != null) {
            avatar.getLayoutParams().width = avatar.getLayoutParams().height = AppUtils.dpToPx(context, avatarSize);
        }
        if (holder instanceof VoiceViewHolder) {
            VoiceViewHolder voiceViewHolder = (VoiceViewHolder) holder;

            voiceViewHolder.setTopMargin((position == 0 ? this.firstItemTopMargin : 0));

            SortedEntry entry = this.messages.get(position);
            voiceViewHolder.avatarView.setImageResource(this.getAvatarResId(position));
            voiceViewHolder.userNameView.setText(entry.title);
            // Shows the voice length in seconds followed by a double-prime mark, for example a
            // count of 5 shows as 5″.
            voiceViewHolder.durationView.setText( String.format("%d″", entry.count));
            voiceViewHolder.setBubbleWidth(this.calcBubbleWidth(entry.count));

            // Every bind either starts or stops the animation, so a recycled holder that showed
            // the selected row does not keep animating at another position.
            if (position == this.selectedPosition) {
                // 启动动画
                voiceViewHolder.playVoice();
            } else {
                // 停止动画
                voiceViewHolder.stopVoice();
            }
        } else if (holder instanceof TextViewHolder) {
            TextViewHolder textViewHolder = (TextViewHolder)holder;

            textViewHolder.setTopMargin((position == 0) ? this.firstItemTopMargin : 0);

            SortedEntry entry = this.messages.get(position);
            textViewHolder.avatarView.setImageResource(this.getAvatarResId(position));
            textViewHolder.userNameView.setText(entry.title);
            textViewHolder.messageView.setText(entry.extraTag);
        }
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public int getFirstItemTopMargin()
    {
        return this.firstItemTopMargin;
    }

    public int getSelectedPosition()
    {
        return this.selectedPosition;
    }

    /**
     * Returns null for a position at or past the end of the list, or when there is no list.
     */
    public SortedEntry getMessage(int position)
    {
        if (this.messages != null && position < this.messages.size()) {
            return this.messages.get(position);
        } else {
            return null;
        }
    }

    /**
     * Compares sortOrder only, scanning from the newest entry backwards; with n entries it makes
     * up to n comparisons.
     */
    public boolean isDuplicate(SortedEntry entry)
    {
        for (int i = this.messages.size() - 1; i >= 0; --i) {
            if (this.messages.get(i).sortOrder == entry.sortOrder) {
                return true;
            }
        }

        return false;
    }

    public void deselect()
    {
        this.selectedPosition = -1;
    }

    /**
     * Replaces the list reference without copying it and rebinds every row; selectedPosition is
     * kept as it is.
     */
    public void setMessages(ArrayList<SortedEntry> entries)
    {
        this.messages = entries;

        this.notifyDataSetChanged();
    }

    public void setMaxBubbleWidth(int maxWidth)
    {
        if (maxWidth <= 0) {
            return;
        }

        this.maxBubbleWidth = maxWidth;
    }

    public void setListener(MessageActionListener listener)
    {
        this.listener = listener;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * An unchanged margin returns early, which avoids rebinding the whole list.
     */
    public void setFirstItemTopMargin(int margin)
    {
        if (margin == this.firstItemTopMargin) {
            return;
        }

        this.firstItemTopMargin = margin;

        this.notifyDataSetChanged();
    }

    /**
     * Clears and rebinds the previous selection but does not notify the new position, so the
     * caller must call refreshSelectedItem or another notify for the new row to start playing.
     */
    public void selectItem(int position)
    {
        this.clearSelection();
        this.selectedPosition = position;
    }

    /**
     * Holds the views of one voice row and sends avatar, name and bubble clicks, plus long clicks
     * on the bubble, to the listener it got when it was created.
     */
    public static class VoiceViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener
    {
        private MessageActionListener listener;
        public ImageView avatarView;
        public LinearLayout contentGroup;
        public TextView userNameView;
        public GifView voiceGif;
        public TextView durationView;
        public ProgressWheel sendProgress;
        private RelativeLayout.LayoutParams contentParams;
        private RecyclerView.LayoutParams itemParams;

        public void hideSendProgress()
        {
            this.sendProgress.setVisibility(View.GONE);
        }

        public VoiceViewHolder(View mItemView, MessageActionListener listener)
        {
            super(mItemView);

            this.listener  = listener;
            this.avatarView = (ImageView)mItemView.findViewById(R.id.userAvatar_ImageView);
            this.userNameView = (TextView)mItemView.findViewById(R.id.userName_TextView);
            this.durationView = (TextView)mItemView.findViewById(R.id.voiceDuration_TextView);
            this.voiceGif = (GifView)mItemView.findViewById(R.id.voice_symbol_GifView);
            this.sendProgress = (ProgressWheel)mItemView.findViewById(R.id.msgSendProgressWheel);
            this.contentGroup = (LinearLayout)mItemView.findViewById(R.id.msgContentGroup);

            this.voiceGif.setPaused(true);
            this.sendProgress.setVisibility(View.GONE);

            this.avatarView.setOnClickListener(this);
            this.userNameView.setOnClickListener(this);

            this.contentGroup.setOnClickListener(this);
            this.contentGroup.setOnLongClickListener(this);

            this.contentParams = (RelativeLayout.LayoutParams)this.contentGroup.getLayoutParams();
            // The item cast relies on the layout being inflated against the RecyclerView parent,
            // which gives it RecyclerView.LayoutParams; both params objects are cached and changed
            // in place by the setters below.
            this.itemParams    = (RecyclerView.LayoutParams)this.itemView.getLayoutParams();
        }

        /**
         * Changes the cached bubble params and sets them again so the new width takes effect in
         * layout.
         */
        public void setBubbleWidth(int width)
        {
            this.contentParams.width = width;
            this.contentGroup.setLayoutParams(this.contentParams);
        }

        public void setTopMargin(int margin)
        {
            this.itemParams.topMargin = margin;
            this.itemView.setLayoutParams(this.itemParams);
        }

        public void showSendProgress()
        {
            this.sendProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Rewinds the GIF to time 0 as well as pausing it, so the next playVoice starts from the
         * first frame.
         */
        public void stopVoice()
        {
            this.voiceGif.setMovieTime(0);
            this.voiceGif.setPaused(true);
        }

        @Override
        public void onClick(View v) {
            if (this.listener == null) {
                return;
            }

            // While a layout is pending this can be RecyclerView.NO_POSITION (-1), and that value
            // is passed on to the listener unchanged.
            int position = this.getAdapterPosition();
            switch (v.getId()) {
                case R.id.userAvatar_ImageView:
                    this.listener.onAvatarClick(this, position);
                    break;
                case R.id.userName_TextView:
                    this.listener.onNameClick(this, position);
                    break;
                case R.id.msgContentGroup:
                    this.listener.onContentClick(this, position);
                    break;
            }
        }


        @Override
        public boolean onLongClick(View v) {
            if (this.listener == null) {
                return false;
            }

            int position = this.getAdapterPosition();
            switch (v.getId()) {
                case R.id.msgContentGroup:
                    this.listener.onContentLongClick(this, position);
                    break;
            }

            // Returning true uses up the long press, so no click follows it; without a listener,
            // false lets the normal click handling go on.
            return true;
        }

        public void playVoice()
        {
            this.voiceGif.setMovieTime(0);
            this.voiceGif.setPaused(false);
        }
    }

    /**
     * Same click and margin handling as VoiceViewHolder, but it shows message text instead of a
     * voice bubble and has no bubble width or animation.
     */
    public static class TextViewHolder 
    		extends RecyclerView.ViewHolder 
    		implements View.OnClickListener, View.OnLongClickListener
    {
    	private MessageActionListener listener;
    	public ImageView avatarView;
        public LinearLayout contentGroup;
        public TextView userNameView;
        public TextView messageView;
        public ProgressWheel sendProgress;
        private RelativeLayout.LayoutParams contentParams;
        private RecyclerView.LayoutParams itemParams;

        public TextViewHolder(View mItemView, MessageActionListener listener)
        {
            super(mItemView);

            this.listener  = listener;
            this.avatarView = (ImageView)mItemView.findViewById(R.id.userAvatar_ImageView);
            this.userNameView = (TextView)mItemView.findViewById(R.id.userName_TextView);
            this.messageView = (TextView)mItemView.findViewById(R.id.chatMessage_TextView);
            this.sendProgress = (ProgressWheel)mItemView.findViewById(R.id.msgSendProgressWheel);
            this.contentGroup = (LinearLayout)mItemView.findViewById(R.id.msgContentGroup);

            this.sendProgress.setVisibility(View.GONE);

            this.avatarView.setOnClickListener(this);
            this.userNameView.setOnClickListener(this);

            this.contentGroup.setOnClickListener(this);
            this.contentGroup.setOnLongClickListener(this);

            // contentParams is cached as in the voice holder, but only setTopMargin uses a cached
            // params object here.
            this.contentParams = (RelativeLayout.LayoutParams)this.contentGroup.getLayoutParams();
            this.itemParams    = (RecyclerView.LayoutParams)this.itemView.getLayoutParams();
        }

        public void setTopMargin(int margin)
        {
            this.itemParams.topMargin = margin;
            this.itemView.setLayoutParams(this.itemParams);
        }

        @Override
        public void onClick(View v) {
            if (this.listener == null) {
                return;
            }

            int position = this.getAdapterPosition();
            switch (v.getId()) {
                case R.id.userAvatar_ImageView:
                    this.listener.onAvatarClick(this, position);
                    break;
                case R.id.userName_TextView:
                    this.listener.onNameClick(this, position);
                    break;
                case R.id.msgContentGroup:
                    this.listener.onContentClick(this, position);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (this.listener == null) {
                return false;
            }

            int position = this.getAdapterPosition();
            switch (v.getId()) {
                case R.id.msgContentGroup:
                    this.listener.onContentLongClick(this, position);
                    break;
            }

            return true;
        }
    }

    /**
     * Every callback gets the holder and its adapter position; the content callbacks fire from the
     * message bubble only.
     */
    public interface MessageActionListener
    {
        public void onAvatarClick(RecyclerView.ViewHolder holder, int position);
        public void onNameClick(RecyclerView.ViewHolder holder, int position);
        public void onContentClick(RecyclerView.ViewHolder holder, int position);
        public void onContentLongClick(RecyclerView.ViewHolder holder, int position);
    }

    /**
     * Ordinals are compared as plain ints in getItemViewType, so changing the order of these
     * constants changes which branch an entry takes.
     */
    public enum MSG_TYPE
    {
        TEXT,
        VOICE,
        IMAGE,
    }

    /**
     * Ordinals serve as the RecyclerView view type ids, and getItemViewType and onCreateViewHolder
     * have to agree on them.
     */
    public enum VIEW_TYPE
    {
        TEXT_RECEIVE,
        TEXT_SEND,
        VOICE_RECEIVE,
        VOICE_SEND,
        IMAGE_RECEIVE,
        IMAGE_SEND,
    }
}

/*
 * Feeds a RecyclerView with review voice messages from a SortedEntry list, plus an optional
 * trailing footer row with a subscribe button. getItemCount and getItemViewType choose each row's
 * kind: the footer when it is shown and the position equals the list size, a received row for
 * teacher messages, and a sent row for all others. onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder fills it from the message and from the ClassRoom list matched by
 * sortOrder. The realtimeMode flag splits changes: messages are added only while it is true and
 * removed only while it is false. One selected position decides which row's voice animation plays.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassRoom;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.GifView;

import analytics.SyncManagerHolder;

import java.util.ArrayList;


public class TeacherReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Avatar pools for non-teacher messages, indexed by the sender id modulo the pool length, so
     * one sender keeps the same picture on every row.
     */
    private static final int[] MALE_AVATARS = { R.drawable.v1_user_avatar_male_1, R.drawable.v1_user_avatar_male_2, R.drawable.v1_user_avatar_male_3,
            R.drawable.v1_user_avatar_male_4, R.drawable.v1_user_avatar_male_5, R.drawable.v1_user_avatar_male_6, R.drawable.v1_user_avatar_male_7,
            R.drawable.v1_user_avatar_male_8, R.drawable.v1_user_avatar_male_9, R.drawable.v1_user_avatar_male_10 };
    private static final int[] FEMALE_AVATARS = { R.drawable.v1_user_avatar_female_1, R.drawable.v1_user_avatar_female_2,
            R.drawable.v1_user_avatar_female_3, R.drawable.v1_user_avatar_female_4, R.drawable.v1_user_avatar_female_5,
            R.drawable.v1_user_avatar_female_6, R.drawable.v1_user_avatar_female_7, R.drawable.v1_user_avatar_female_8,
            R.drawable.v1_user_avatar_female_9, R.drawable.v1_user_avatar_female_10 };
    /**
     * Teacher messages always use the single entry here.
     */
    private static final int[] TEACHER_AVATARS = { R.drawable.v1_teacher_avatar_female_9 };

    /**
     * Number of seconds of voice that span the full usable bubble width; see calcBubbleWidth.
     */
    private static final int WIDTH_DIVISOR = 60;

    private int maxDuration = 300;
    /**
     * Id of the current user, read once in the constructor and compared against each message's
     * total field by isSelf.
     */
    private int userId = -1;

    private ArrayList<SortedEntry> messages;
    private ArrayList<ClassRoom> voiceRooms;
    private int lastReadPosition;
    private LayoutInflater inflater;
    private Context context;
    private int avatarSize;
    private OnItemActionListener itemListener;
    private OnSubscribeListener subscribeListener;

    /**
     * Decides which of addMessage and removeMessage has any effect; the other returns at once.
     */
    private boolean realtimeMode = true; //true时可添加消息，false时可删除消息
    private int firstItemTopMargin = 0;
    /**
     * -1 means no row is selected; any other value is the row whose voice animation plays on bind.
     */
    private int selectedPosition = -1;
    /**
     * Padding applied only to the bottom of the last row, whether that row is the footer or a
     * message.
     */
    private int bottomPadding;

    /**
     * When false, getItemCount reports one extra row after the messages for the subscribe footer.
     */
    private boolean footerHidden;
    /**
     * Only picks which hint text the footer shows.
     */
    private boolean reachedEnd;
    //为true时不更新消息的红点
    boolean hideBadge = false;

    public TeacherReviewAdapter(Context context, ArrayList<SortedEntry> messages, ArrayList<ClassRoom> rooms, boolean footerHidden, boolean reachedEnd) {
        this.context = context;
        this.messages = messages;
        this.voiceRooms = rooms;
        this.inflater = LayoutInflater.from(context);
        this.userId = SyncManagerHolder.getInstance().getUserId();

        this.footerHidden = footerHidden;
        this.reachedEnd = reachedEnd;
    }

    /**
     * Grows the bubble linearly with the voice length and caps it. Worked example: with 600 px
     * usable, 60 px minimum and WIDTH_DIVISOR 60, each second adds 600 / 60 = 10 px, so 12 s gives
     * 120 + 60 = 180 px and 80 s gives 860 px, capped to 600 + 60 = 660 px. The integer division
     * happens before the multiply, so widths step in whole pixels per second. The context must be
     * an Activity, because it is cast to one to read the screen width.
     */
    private int calcBubbleWidth(int duration) {
        int maxBubbleWidth = (int) (AppUtils.getScreenWidth((Activity) context) - context.getResources().getDimension(R.dimen.chat_bubble_cannot_use_width));
        int minWidth = (int) context.getResources().getDimension(R.dimen.chat_bubble_min_length);
        int width = (maxBubbleWidth / WIDTH_DIVISOR) * duration;
        width += minWidth;
        width = Math.min(width, maxBubbleWidth + minWidth);

        return width;
    }

    /**
     * A level of 1 picks the male pool and any other level the female pool. For example, total 23
     * with level 1 gives index 23 % 10 = 3, the fourth male avatar.
     */
    private int getAvatarRes(int position) {
        SortedEntry message = messages.get(position);
        if (isTeacherMessage(position))
            return TEACHER_AVATARS[0];
        else if (message.level == 1)
            return MALE_AVATARS[message.total % MALE_AVATARS.length];
        else
            return FEMALE_AVATARS[message.total % FEMALE_AVATARS.length];
    }

    /**
     * A count of 0 means text; any other count means voice.
     */
    private int getMessageType(int position) {
        SortedEntry rawMessage = getMessage(position);

        if (rawMessage.count == 0)
            return MSG_TYPE.TEXT.ordinal();
        else
            return MSG_TYPE.VOICE.ordinal();
    }

    private boolean isSelf(int position) {
        SortedEntry message = messages.get(position);
        return (message.total == userId);
    }

    /**
     * Returns false for an empty list before indexing; otherwise the message counts as a teacher
     * message when AppUtils.isLegacyId accepts its total field.
     */
    private boolean isTeacherMessage(int position) {
        if (messages.size() == 0)
            return false;

        SortedEntry message = messages.get(position);
        return AppUtils.isLegacyId(message.total);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only the received voice, sent voice and subscribe footer types get holders here; the
        // other VIEW_TYPE values are never returned by getItemViewType.
        if (viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal()) {
            View view = inflater.inflate(R.layout.item_chat_voice_receive, viewGroup, false);
            return new VoiceViewHolder(view, itemListener, viewType);
        } else if (viewType == VIEW_TYPE.VOICE_SEND.ordinal()) {
            View view = inflater.inflate(R.layout.item_chat_voice_review, viewGroup, false);
            return new VoiceViewHolder(view, itemListener, viewType);
        } else if (viewType == VIEW_TYPE.SUBSCRIBE.ordinal()) {
            View view = inflater.inflate(R.layout.item_subscribe_teacher_review, viewGroup, false);
            return new SubscribeViewHolder(view, subscribeListener);
        }

        return null;
    }

    /**
     * Appends to the list shared with the caller and announces the new last index. Nothing happens
     * outside realtime mode, or when the message or the list is null.
     */
    public void addMessage(SortedEntry message) {
        if (!realtimeMode)
            return;

        if (message == null)
            return;

        if (messages == null)
            return;

        messages.add(message);

        if (footerHidden)
            notifyItemInserted(messages.size() - 1);
        else
            notifyItemInserted(messages.size() - 1);
    }

    /**
     * Resets the selection first and then rebinds the old row, so its bind sees no selection and
     * stops its animation. An out-of-range old position is left without a notify.
     */
    public void clearSelection() {
        if (messages == null)
            return;

        int oldPosition = selectedPosition;
        resetSelectedPosition();
        if (oldPosition >= 0 && oldPosition < messages.size()) {
            notifyItemChanged(oldPosition);
        }
    }

    /**
     * Works only outside realtime mode. The position comes from indexOf, which relies on equals,
     * and a message not in the list is ignored.
     */
    public void removeMessage(SortedEntry message) {
        if (realtimeMode)
            return;

        if (message == null)
            return;

        if (messages == null)
            return;

        int position = messages.indexOf(message);
        if (position < 0 || position >= messages.size())
            return;
        messages.remove(message);
        notifyItemRemoved(position);
    }

    /**
     * Each item goes through removeMessage, so in realtime mode the whole call removes nothing.
     */
    public void removeMessages(final ArrayList<SortedEntry> messagesToRemove) {
        if (messagesToRemove == null || messagesToRemove.isEmpty())
            return;

        for (SortedEntry msg : messagesToRemove) {
            removeMessage(msg);
        }
    }

    /**
     * Rebinds the currently selected row, which starts its animation in onBindViewHolder;
     * setSelectedPosition does not do this by itself.
     */
    public void refreshSelection() {
        if (messages == null)
            return;

        if (selectedPosition >= 0 && selectedPosition < messages.size())
            notifyItemChanged(selectedPosition);
    }

    public int getLastReadPosition() {
        return lastReadPosition;
    }

    /**
     * Returns null when there is no list or the position is past its end; negative positions are
     * passed straight to the list.
     */
    public SortedEntry getMessage(int position) {
        if (messages == null || position >= messages.size())
            return null;
        return messages.get(position);
    }

    public boolean isFooterHidden() {
        return footerHidden;
    }

    public boolean isRealtimeMode() {
        return realtimeMode;
    }

    public int getFirstItemTopMargin() {
        return firstItemTopMargin;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /*
        判断收到的评点消息是否已经存在了（按sortOrder比较）。
     */
    public boolean containsMessage(SortedEntry msg) {
        // Matches on sortOrder alone, so two distinct entries with equal sortOrder count as
        // duplicates. The list must not be null here, unlike in the mutators.
        for (int i = messages.size() - 1; i >= 0; i--) {
            SortedEntry item = messages.get(i);
            if (item.sortOrder == msg.sortOrder)
                return true;
        }

        return false;
    }

    public void resetSelectedPosition() {
        this.selectedPosition = -1;
    }

    public void setLastReadPosition(int lastReadPosition) {
        this.lastReadPosition = lastReadPosition;
    }

    /**
     * Keeps the given lists themselves rather than copies, then rebinds every row.
     */
    public void setData(ArrayList<SortedEntry> messages, ArrayList<ClassRoom> rooms) {
        this.messages = messages;
        this.voiceRooms = rooms;

        notifyDataSetChanged();
    }

    /**
     * Zero and negative durations are ignored, leaving the previous value.
     */
    public void setMaxDuration(int duration) {
        if (duration > 0)
            this.maxDuration = duration;
    }

    /** Space below the last item of the list. */
    public void setBottomPadding(int padding) {
        // A full rebind is needed because the padding is applied to whichever row is last during
        // binding.
        this.bottomPadding = padding;
        notifyDataSetChanged();
    }

    public void setItemListener(OnItemActionListener listener) {
        this.itemListener = listener;
    }

    @Override
    public int getItemCount() {
        // The extra row is the subscribe footer; a null list shows nothing, not even the footer.
        if (messages != null) {
            if (!footerHidden)
                return messages.size() + 1;
            else
                return messages.size();
        } else
            return 0;
    }

    public void setSubscribeListener(OnSubscribeListener listener) {
        this.subscribeListener = listener;
    }

    /**
     * Changes the row count without notifying the RecyclerView; the caller must trigger a refresh.
     */
    public void setFooterHidden(boolean hidden) {
        this.footerHidden = hidden;
    }

    public void setRealtimeMode(boolean realtimeMode) {
        this.realtimeMode = realtimeMode;
    }

    /**
     * Skips the full rebind when the margin is unchanged.
     */
    public void setFirstItemTopMargin(int margin) {
        if (margin == firstItemTopMargin)
            return;

        this.firstItemTopMargin = margin;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index messages.size(), one past the last message.
        boolean isFooter = !footerHidden && messages != null && (position == messages.size());

        if (isFooter)
            return VIEW_TYPE.SUBSCRIBE.ordinal();

        if (isTeacherMessage(position))
            return VIEW_TYPE.VOICE_RECEIVE.ordinal();
        else
            return VIEW_TYPE.VOICE_SEND.ordinal();
    }

    /**
     * The old row is rebound to stop its animation; the new row changes only after
     * refreshSelection or another rebind.
     */
    public void setSelectedPosition(int position) {
        clearSelection();
        this.selectedPosition = position;
    }

    /** Avatar side in dp; 0 keeps the layout's size. */
    public void setAvatarSize(int size) {
        this.avatarSize = size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The avatar view is looked up on every bind, and a size of 0 or less leaves the layout's
        // own size.
        View avatar = viewHolder.itemView.findViewById(R.id.userAvatar_ImageView);
        if (avatarSize > 0 && avatar != null) {
            avatar.getLayoutParams().width = avatar.getLayoutParams().height = AppUtils.dpToPx(context, avatarSize);
        }
        // Padding is reset to 0 on every other row because holders are recycled, and a holder that
        // was last before would otherwise keep its padding.
        viewHolder.itemView.setPadding(0, 0, 0, position == getItemCount() - 1 ? bottomPadding : 0);
        if (viewHolder instanceof VoiceViewHolder) {
            int type = getItemViewType(position);
            VoiceViewHolder holder = (VoiceViewHolder) viewHolder;
            // Same recycling reason: only position 0 gets the extra top margin, every other row is
            // set back to 0.
            holder.setTopMargin(position == 0 ? firstItemTopMargin : 0);

            final VoiceViewHolder voiceHolder = holder;
            SortedEntry message = messages.get(position);
            holder.avatarView.setImageResource(getAvatarRes(position));
            holder.nameView.setText(message.title);
            // The count field doubles as the duration in seconds and drives both the label and the
            // bubble width.
            holder.durationView.setText(String.format("%d″", message.count));
            holder.setBubbleWidth(calcBubbleWidth(message.count));
            // Sent rows show the room image and title; received rows only show the unread badge.
            if (type == VIEW_TYPE.VOICE_SEND.ordinal()) {
                if (holder.imageView != null) {
                    int sortOrder = message.sortOrder;
                    final ClassRoom room;

                    // Rooms are matched to the message by sortOrder, and the first match wins. If
                    // none matches, the image stays cleared.
                    holder.imageView.setImageDrawable(null);
                    for (ClassRoom r : voiceRooms) {
                        if (r.id == sortOrder) {
                            room = r;

                            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                    .build();
                            holder.imageView.setHierarchy(hierarchy);
                            // Runs when the image has loaded and sets the view's aspect ratio from
                            // its real size.
                            BaseControllerListener controlListener = new BaseControllerListener<ImageInfo>() {
                                @Override
                                public void onFinalImageSet(final String id, final @Nullable ImageInfo imageInfo, final @Nullable Animatable anim) {
                                    if (imageInfo == null) {
                                        return;
                                    }

                                    float imageWidth = (float) imageInfo.getWidth();
                                    float imageHeight = (float) imageInfo.getHeight();
                                    float ratio = imageWidth / imageHeight;

                                    // Width to height ratio is never below 1.4. For example,
                                    // 800x1000 gives 0.8 and is raised to 1.4, while 1600x900
                                    // keeps 1.78.
                                    ratio = Math.max(1.4f, ratio);

                                    if (voiceHolder.imageView != null && ratio > 0.0f) {
                                        AppUtils.getScreenWidth((Activity) context);
                                        voiceHolder.imageView.setAspectRatio(ratio);
                                    }
                                }
                            };

                            // The image URL is the host prefix from AppPreferences followed by the
                            // room's imagePath.
                            String imagePrefix = AppPreferences.toHostUrl("http://download.example/quest/");
                            String url = String.format("%s%s", imagePrefix, room.imagePath);
                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setControllerListener(controlListener)
                                    .setUri(url)
                                    .build();
                            // Replacing the controller also replaces any image request left from
                            // an earlier bind of this recycled holder.
                            holder.imageView.setController(controller);
                            break;
                        }
                    }
                }
                if (holder.titleView != null) {
                    int sortOrder = message.sortOrder;
                    // Cleared first so a recycled holder doesn't keep an earlier room's title when
                    // no room matches.
                    holder.titleView.setText("");

                    // Uses the same sortOrder to room id match as the image above, with the first
                    // match winning.
                    for (ClassRoom r : voiceRooms) {
                        if (r.id == sortOrder) {
                            String titleString = "语音室" + r.group + "：" + r.name;
                            holder.titleView.setText(titleString);
                            break;
                        }
                    }
                }
            } else if(type == VIEW_TYPE.VOICE_RECEIVE.ordinal()&&!hideBadge){
                //根据该消息的记录是否存在决定是否显示红点
                if(AppPreferences.hasReviewHistory(String.format("%d", messages.get(position).sortOrder)))
                    holder.unreadBadge.setVisibility(View.VISIBLE);
                else holder.unreadBadge.setVisibility(View.GONE);
            }

            // Every bound row is set one way or the other, so a recycled holder never keeps
            // animating for a row that isn't selected.
            if (position == selectedPosition)
                holder.playVoice();
            else
                holder.stopVoice();
        } else if (viewHolder instanceof SubscribeViewHolder) {
            SubscribeViewHolder holder = (SubscribeViewHolder) viewHolder;
            holder.setTopMargin(position == 0 ? firstItemTopMargin : 0);

            // Only the hint text changes; the subscribe button stays wired either way.
            if (reachedEnd) {
                holder.remindView.setText("后面没有了噢~");
            } else
                holder.remindView.setText("还没有收到老师点评噢~");
        }
    }

    /**
     * Fired only by the footer's subscribe button.
     */
    public interface OnSubscribeListener {
        void onSubscribeClick();
    }

    /**
     * Each callback gets the holder and its adapter position at click time.
     */
    public interface OnItemActionListener {
        void onAvatarClick(RecyclerView.ViewHolder holder, int position);

        void onNameClick(RecyclerView.ViewHolder holder, int position);

        void onContentClick(RecyclerView.ViewHolder holder, int position);

        void onContentLongClick(RecyclerView.ViewHolder holder, int position);

        void onReadContentClick(RecyclerView.ViewHolder holder, int position);
    }

    /**
     * Ordinals are used as the RecyclerView view types, so the order of constants sets those
     * numbers.
     */
    public enum VIEW_TYPE {
        TEXT_RECEIVE, TEXT_SEND, VOICE_RECEIVE, VOICE_SEND, IMAGE_RECEIVE, IMAGE_SEND, SUBSCRIBE
    }

    public enum MSG_TYPE {
        TEXT, VOICE, IMAGE
    }

    /**
     * Holds one voice row. Views that are missing from the layout stay null, and the sent-only
     * views are fetched only for sent rows.
     */
    public static class VoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView avatarView;
        public TextView nameView;
        public TextView durationView;
        public GifView voiceGif;
        public ProgressWheel sendProgress;
        public LinearLayout contentGroup;
        public View unreadBadge;

        public TextView titleView;
        public DraweeView imageView;

        private OnItemActionListener listener;
        private RecyclerView.LayoutParams itemParams;
        private RelativeLayout.LayoutParams contentParams;

        /**
         * The type decides whether the title and image views exist. The layout params are captured
         * here, once, and later reused by setBubbleWidth and setTopMargin.
         */
        public VoiceViewHolder(View v, OnItemActionListener listener, int type) {
            super(v);
            this.listener = listener;
            avatarView = v.findViewById(R.id.userAvatar_ImageView);
            nameView = v.findViewById(R.id.userName_TextView);
            durationView = v.findViewById(R.id.voiceDuration_TextView);
            voiceGif = v.findViewById(R.id.voice_symbol_GifView);
            sendProgress = v.findViewById(R.id.msgSendProgressWheel);
            contentGroup = v.findViewById(R.id.msgContentGroup);
            unreadBadge = v.findViewById(R.id.circle_red);

            if (type == VIEW_TYPE.VOICE_SEND.ordinal()) {
                titleView = v.findViewById(R.id.title_textView_review);
                imageView = v.findViewById(R.id.read_content_imageView);
            } else if (type == VIEW_TYPE.VOICE_RECEIVE.ordinal()) {
                titleView = null;
                imageView = null;
            }

            // Starts paused with the spinner hidden, so nothing animates until playVoice is
            // called.
            voiceGif.setPaused(true);
            sendProgress.setVisibility(View.GONE);

            avatarView.setOnClickListener(this);
            nameView.setOnClickListener(this);
            contentGroup.setOnClickListener(this);
            contentGroup.setOnLongClickListener(this);

            // Only sent rows have the image view, so only they report read-content clicks.
            if (imageView != null) {
                imageView.setOnClickListener(this);
            }

            contentParams = (RelativeLayout.LayoutParams) contentGroup.getLayoutParams();
            itemParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        }

        public void hideProgress() {
            sendProgress.setVisibility(View.GONE);
        }

        /**
         * Writes into the params captured at construction and reassigns them so the new width
         * takes effect.
         */
        public void setBubbleWidth(int width) {
            contentParams.width = width;
            contentGroup.setLayoutParams(contentParams);
        }

        public void setTopMargin(int top) {
            itemParams.topMargin = top;
            itemView.setLayoutParams(itemParams);
        }

        public void showProgress() {
            sendProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Rewinds to the first frame before pausing, so the next play starts from the beginning.
         */
        public void stopVoice() {
            voiceGif.setMovieTime(0);
            voiceGif.setPaused(true);
        }

        @Override
        public void onClick(View v) {
            if (listener == null)
                return;

            // RecyclerView gives NO_POSITION (-1) while an update is pending, and that value is
            // passed to the listener unchanged.
            int position = getAdapterPosition();
            // Dispatch is by view id; a view with an id not listed here is ignored.
            switch (v.getId()) {
                case R.id.userAvatar_ImageView:
                    listener.onAvatarClick(this, position);
                    break;
                case R.id.userName_TextView:
                    listener.onNameClick(this, position);
                    break;
                case R.id.msgContentGroup:
                    listener.onContentClick(this, position);
                    break;
                case R.id.read_content_imageView:
                    listener.onReadContentClick(this, position);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener == null)
                return false;

            int position = getAdapterPosition();
            if (v.getId() == R.id.msgContentGroup)
                listener.onContentLongClick(this, position);
            return true;
        }

        public void playVoice() {
            voiceGif.setMovieTime(0);
            voiceGif.setPaused(false);
        }
    }

    /**
     * Holds the footer row; only the subscribe button reports clicks.
     */
    public static class SubscribeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView subscribeButton;
        TextView remindView;
        OnSubscribeListener listener;
        private RecyclerView.LayoutParams itemParams;

        public SubscribeViewHolder(View v, OnSubscribeListener listener) {
            super(v);
            subscribeButton = v.findViewById(R.id.subscribe_button);
            remindView = v.findViewById(R.id.remind_TextView);
            itemParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            subscribeButton.setOnClickListener(this);
            this.listener = listener;
        }

        /**
         * Like the voice holder, reuses the params captured in the constructor.
         */
        public void setTopMargin(int top) {
            itemParams.topMargin = top;
            itemView.setLayoutParams(itemParams);
        }

        @Override
        public void onClick(View v) {
            if (listener == null)
                return;

            int itemId = v.getId();
            if (itemId == R.id.subscribe_button) {
                listener.onSubscribeClick();
            }
        }
    }
}

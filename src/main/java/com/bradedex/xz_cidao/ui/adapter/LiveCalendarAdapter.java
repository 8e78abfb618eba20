/*
 * Displays live-class events as cards in a RecyclerView from a list of LiveEventContentModel
 * passed in through setEvents. onBindViewHolder fills each card with a type label tinted by a
 * colour derived from the type name, plus the date, the weekday or a today marker, the time range,
 * title, content and a teacher portrait picked by teacher name. Clicks on a card go to an optional
 * OnItemClickListener together with the holder's current adapter position.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiveCalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context context;
    private OnItemClickListener listener;

    private boolean compact = false;

    public LiveCalendarAdapter(Context context, boolean compact) {
        this.context = context;
        this.compact = compact;
    }
    public LiveCalendarAdapter(Context context) {
        this.context = context;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * Maps a name to one of six fixed colours by summing its char values and taking the sum modulo
     * six, so equal names always get the same colour. For example, "AB" sums to 65 + 66 = 131, and
     * 131 % 6 = 5 picks the last colour. A null or empty name returns 0, a fully transparent
     * colour.
     */
    @ColorInt
    private int colorForName(String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        } else {
            // Use the charCode sum to distribute for 6 colors
            final List<Integer> colors = Arrays.asList(0xFF6CD1AF, 0xFF95C5E6, 0xFFBC95E6,
                    0xFFE6D095, 0xFFE6AC95, 0xFF95A0E6);

            long sum = 0;
            for (int i = 0; i < name.length(); ++i) {
                sum += name.charAt(i);
            }
            return colors.get((int) sum % colors.size());
        }
    }

    /**
     * Each known teacher display name maps to its own portrait drawable, and any other name falls
     * back to the default portrait.
     */
    @DrawableRes
    private int teacherImageRes(String name) {
        switch (name) {
            case "Anna老师":
                return R.drawable.ic_teacher_maki;
            case "Bella老师":
                return R.drawable.ic_teacher_xiaoxia;
            case "Cora老师":
                return R.drawable.ic_teacher_xiaocai;
            case "Dana老师":
                return R.drawable.ic_teacher_xiaomeng;
            case "Ella老师":
                return R.drawable.ic_teacher_taozi;
            case "Fay老师":
                return R.drawable.ic_teacher_mengzi;
            default:
                return R.drawable.ic_teacher_default;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_card_live_calendar, parent, false);
        RecyclerView.ViewHolder holder = new LiveCalendarViewHolder(view);
        return holder;
    }

    /**
     * The list is held by reference, not copied, so later changes to the caller's list appear on
     * the next bind.
     */
    private List<LiveEventContentModel> events = new ArrayList<>();

    public void setEvents(List<LiveEventContentModel> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list without notifying the RecyclerView. The caller must call a notify method
     * itself before the next layout pass, or the item count and the bound views can disagree with
     * the data.
     */
    public void setEventsSilently(List<LiveEventContentModel> events) {
        this.events = events;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (events != null) {
            return events.size();
        } else {
            return 0;
        }
    }


    /**
     * Looks up the card's child views once per holder so that binding only sets values. Only the
     * card itself listens for clicks.
     */
    public class LiveCalendarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CardView card;
        private TextView teacherName;
        private TextView titleView;
        private TextView contentView;
        private TextView dateView;
        private TextView weekView;
        private TextView timeView;
        private TextView typeNameView;
        private ImageView teacherImage;
        private LinearLayout dateTimeGroup;

        LiveCalendarViewHolder(View itemView) {
            super(itemView);
            this.card = itemView.findViewById(R.id.item_live_calendar_card);
            this.card.setOnClickListener(this);
            this.teacherName = itemView.findViewById(R.id.item_live_calendar_teacher_name);
            this.titleView = itemView.findViewById(R.id.item_live_calendar_title);
            this.contentView = itemView.findViewById(R.id.item_live_calendar_content);
            this.dateView = itemView.findViewById(R.id.item_live_calendar_date);
            this.weekView = itemView.findViewById(R.id.item_live_calendar_week);
            this.timeView = itemView.findViewById(R.id.item_live_calendar_time);
            this.typeNameView = itemView.findViewById(R.id.item_live_calendar_type_name);
            this.teacherImage = itemView.findViewById(R.id.item_live_calendar_teacher_image);
            this.dateTimeGroup = itemView.findViewById(R.id.item_datetimeGroup);
        }

        @Override
        public void onClick(View view) {
            if (LiveCalendarAdapter.this.listener != null) {
                // Reads the position at click time rather than at bind time, so it follows moves
                // and inserts made since binding. During removal it can be
                // RecyclerView.NO_POSITION.
                LiveCalendarAdapter.this.listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final LiveCalendarViewHolder viewHolder = (LiveCalendarViewHolder) holder;
        final LiveEventContentModel model = events.get(position);

        // A replay marker is added to the type label when the event has at least one video URL or
        // its type is VIDEO_PLAY.
        if ((model.videoUrls != null && !model.videoUrls.isEmpty()) || model.type == LiveEventContentModel.LiveEventKey.VIDEO_PLAY) {
            viewHolder.typeNameView.setText(model.typeName + "/有回放");
        } else {
            viewHolder.typeNameView.setText(model.typeName);
        }

        // mutate gives this view its own drawable state, so tinting one label does not recolour
        // others inflated from the same background resource. The cast requires the layout's
        // background to be a GradientDrawable.
        final GradientDrawable drawable = (GradientDrawable) viewHolder.typeNameView.getBackground().mutate();
        drawable.setColor(colorForName(model.typeName));


        viewHolder.dateView.setText(model.dateText);
        // Events on the current day show a fixed today label instead of the weekday.
        viewHolder.weekView.setText(model.isToday ? "今天" : model.weekday);
        viewHolder.timeView.setText(String.format("%s-%s", model.startTimeText, model.endTimeText));
        viewHolder.titleView.setText(model.title);
        viewHolder.contentView.setText(model.content);
        viewHolder.teacherName.setText(model.teacherName);
        viewHolder.teacherImage.setImageResource(teacherImageRes(model.teacherName));
    }
}

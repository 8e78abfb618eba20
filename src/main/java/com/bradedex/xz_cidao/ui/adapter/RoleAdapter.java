/*
 * Lists talk-room roles in a RecyclerView, one avatar and role name per TalkRoomItem. Each bind
 * styles the cell from two flags on the item: finished switches the name colour and the avatar
 * background between green and gray, with the thickness chosen by avatarStyle, and checked shows
 * or hides a check mark. Avatar images are loaded by the hosting ActivityTalkRoomDialog, which the
 * context must be, and taps go to an optional ItemListeners.OnItemClickListener.
 * SpacingItemDecoration supplies the gaps between cells.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.ActivityTalkRoomDialog;
import com.bradedex.xz_cidao.ui.widget.CircleView;
import com.bradedex.xz_cidao.ui.widget.ItemListeners;

import java.util.ArrayList;

/**
 * Adapter for roles
 *
 */
public class RoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only 0 selects the thin drawables, and every other value selects the thick ones.
     */
    private int avatarStyle;//0 for thin avator, 1 for thick avator

    private ItemListeners.OnItemClickListener listener;//Item的点击监听
    /**
     * Package-private and held by reference, so other code can change it. The adapter must be
     * notified after such changes.
     */
    ArrayList<ActivityTalkRoomDialog.TalkRoomItem> items;
    private LayoutInflater inflater;
    private Context context;



    /**
     * 构造器，用于初始化
     *
     * @param context 上下文
     * @param items 数据集合
     */
    public RoleAdapter(Context context, ArrayList<ActivityTalkRoomDialog.TalkRoomItem> items, int avatarStyle) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.avatarStyle = avatarStyle;
    }

    /**
     * 创建ViewHolder
     *
     * @param parent
     *            the view.
     * @return ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoleViewHolder(inflater.inflate(R.layout.item_role_complete,
                null));
    }

    /**
     * 设置Item的监听事件
     *
     * @param listener 监听器
     */
    public void setOnItemClickListener(ItemListeners.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 返回需要显示的数据数量
     */
    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * 返回此Item的no.
     */
    @Override
    public long getItemId(int position) {
        // Out-of-range positions report id 0, which is the same id as position 0.
        if ((items != null) && (position < items.size()))
            return position;
        else
            return 0;
    }

    /**
     * Item 的绑定
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final RoleViewHolder roleHolder = (RoleViewHolder) holder;
        if (this.items.size() > position) {//避免判断不及时引起的越界
            final ActivityTalkRoomDialog.TalkRoomItem item = this.items.get(position);
            ((ActivityTalkRoomDialog)this.context).loadRoleAvatar(roleHolder.avatarView, item);
            roleHolder.nameView.setText(item.roleName);

            // Both branches set the text colour and the background, so a recycled holder never
            // keeps the previous item's finished styling.
            if (this.items.get(position).finished) {
                roleHolder.nameView.setTextColor(this.context.getResources().getColor(R.color.talk_room_green_color));
                if (avatarStyle == 0) {
                    roleHolder.avatarView.setBackgroundDrawable(this.context.getResources().
                            getDrawable(R.drawable.shape_evaluate_avator_green_thin));
                } else {
                    roleHolder.avatarView.setBackgroundDrawable(this.context.getResources().
                            getDrawable(R.drawable.shape_evaluate_avator_green_thick));
                }
            } else {
                roleHolder.nameView.setTextColor(this.context.getResources().getColor(R.color.myPrimaryDarkColor));
                if (avatarStyle == 0) {
                    roleHolder.avatarView.setBackgroundDrawable(this.context.getResources().
                            getDrawable(R.drawable.shape_evaluate_avator_gray_thin));
                } else {
                    roleHolder.avatarView.setBackgroundDrawable(this.context.getResources().
                            getDrawable(R.drawable.shape_evaluate_avator_gray_thick));
                }
            }
            // The check mark is also explicitly shown or hidden on every bind for the same reason.
            if (this.items.get(position).checked) {
                roleHolder.checkMark.setVisibility(View.VISIBLE);
            } else {
                roleHolder.checkMark.setVisibility(View.GONE);
            }
        }
        // A new listener is attached on each bind and captures the bound position. If items move
        // without a rebind, the reported position is the one from the last bind.
        roleHolder.itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onItemClick(holder.itemView, position);
                }
            }
        });
    }


    /**
     * ViewHolder
     *
     */
    public static class RoleViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        public ImageView checkMark;
        public CircleView circleView;

        /**
         * 构造器，用于初始化
         *
         * @param view
         *            the view
         */
        public RoleViewHolder(View view) {
            super(view);
            this.avatarView = (ImageView) view.findViewById(R.id.roleAvatarImageView);
            this.nameView = (TextView) view.findViewById(R.id.roleNameTextView);
            this.checkMark = (ImageView) view.findViewById(R.id.roleCheckMarkImageView);
            this.circleView = (CircleView) view.findViewById(R.id.circleView);
        }

    }

    /**
     * 设置Item之间的间隙
     *
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        /**
         * Every cell gets spacing on its right and on its left, so neighbours sit 2 × spacing
         * apart, and the first cell's left inset is doubled to match. With spacing 8, the first
         * cell gets left 16 and right 8, and the next cell gets left 8. That gives a 16-pixel gap
         * between them and a 16-pixel margin before the first cell.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = spacing;
            //第一个格子的左边距加倍
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = spacing * 2;
            } else {
                outRect.left = spacing;
            }
        }
    }
}

/*
 * Feeds a grid with one cell per entry in users, pairing each user's title with the role item at
 * the same index. The role item's avatar is loaded by the hosting ActivityTalkRoomDialog, which
 * the context must be. measureItems runs the same binding through one spare GridViewItemLayout to
 * measure every item at a fixed width, while getView inflates and binds a new cell for each
 * position. Both lists are held by reference and read by index, so they must stay in the same
 * order.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.ActivityTalkRoomDialog;
import com.bradedex.xz_cidao.ui.widget.GridViewItemLayout;

import java.util.ArrayList;

/**
 * Grid adapter showing each user with the role they play
 * */
public class EvaluateGridAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<com.bradedex.xz_cidao.module.SortedEntry> users;
    private ArrayList<ActivityTalkRoomDialog.TalkRoomItem> items;

    public EvaluateGridAdapter(Context context, ArrayList<com.bradedex.xz_cidao.module.SortedEntry> users, ArrayList<ActivityTalkRoomDialog.TalkRoomItem> items) {
        this.context = context;
        this.users = users;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Reuses one inflated layout for every position. setPosition runs before bindData so the
     * layout knows which cell it holds, and requestLayout drops the previous item's measurement
     * before measure runs again. users must hold at least as many entries as items, since both are
     * read with the same index.
     */
    public void measureItems(int width) {

        GridViewItemLayout layout = (GridViewItemLayout) inflater.inflate(R.layout
                .item_evaluate, null);

        // Width is forced to exactly the given pixels while height is left unbounded, so the
        // measured height depends only on the bound content.
        final int widthMS = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        final int heightMS = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        for(int i = 0; i<items.size() ; i++){
            final ActivityTalkRoomDialog.TalkRoomItem item = this.items.get(i);
            final com.bradedex.xz_cidao.module.SortedEntry user = this.users.get(i);

            layout.setPosition(i);
            layout.bindData(item, user);
            layout.requestLayout();

            /**
             * Measure each cell with the given fixed width */
            layout.measure(widthMS, heightMS);
        }
    }
    @Override
    public int getCount() {
        if (this.users != null)
            return this.users.size();
        else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        if ((this.users != null) && (position < this.users.size()))
            return this.users.get(position);
        else
            return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GridViewItemLayout layout = (GridViewItemLayout) inflater.inflate(R.layout.item_evaluate, null);

        ImageView avatarView = (ImageView)layout.findViewById(R.id.userAvatarImageView);
        TextView nameView = (TextView) layout.findViewById(R.id.userNameTextView);
        TextView roleView = (TextView) layout.findViewById(R.id.roleNameTextView);

        layout.setPosition(position);

        // Positions past the end of items can exist when users is longer; they get an inflated
        // cell with no avatar or text set.
        if (this.items.size() > position) {
            final ActivityTalkRoomDialog.TalkRoomItem item = this.items.get(position);

            // Load image into avatar view
            ((ActivityTalkRoomDialog) this.context).loadRoleAvatar(avatarView, item);

            nameView.setText(users.get(position).title + " 饰");
            roleView.setText(item.roleName);
        }

        return layout;
    }
}

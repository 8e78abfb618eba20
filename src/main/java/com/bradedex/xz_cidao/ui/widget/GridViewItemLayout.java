/*
 * Fills the name and role labels of an evaluate-grid cell from a room item and a sorted user
 * entry.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.ui.ActivityTalkRoomDialog;

/**
 * A cell of the evaluate grid: a member's avatar, name and role.
 */
public class GridViewItemLayout extends LinearLayout {
    private int position;

    public GridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Looks the labels up by id on each call, so the layout must contain userNameTextView and
     * roleNameTextView; the user's title gets the " 饰" suffix.
     */
    public void bindData(ActivityTalkRoomDialog.TalkRoomItem item, SortedEntry user) {
        ((TextView) findViewById(R.id.userNameTextView)).setText(user.title + " 饰");
        ((TextView) findViewById(R.id.roleNameTextView)).setText(item.roleName);
    }
}

/*
 * Lists the course videos through VideoOverviewAdapter, which gets the video id from the intent,
 * and scrolls to the good index.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.widget.VideoOverviewAdapter;

/**
 * The course video overview: the lessons of the course book with the linked video highlighted.
 */
public class ActivityVideoOverview extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_overview);
        // -1 when the extra is missing; the adapter decides what that id means.
        int videoId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_OVERVIEW_DATA_ID", -1);
        ListView list = (ListView) findViewById(R.id.video_overview_list);
        list.setAdapter(new VideoOverviewAdapter(this, videoId));
        // Scrolls the list to that row; the default 0 keeps it at the top.
        list.setSelection(getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_OVERVIEW_GOOD_INDEX", 0));
    }
}

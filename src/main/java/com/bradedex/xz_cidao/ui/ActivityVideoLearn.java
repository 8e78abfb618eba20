package com.bradedex.xz_cidao.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;

/**
 * The video lessons of a good group: the lesson list and the detail of the chosen lesson, and the
 * lesson's words when the caller asks for them.
 */
public class ActivityVideoLearn extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_learn);
        int groupIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", 0);
        int itemIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .add(R.id.videoLearnListContainer, VideoLearnListFragment.newInstance(groupIndex, itemIndex))
                .add(R.id.videoLearnDetailContainer, VideoLearnDetailFragment.newInstance(groupIndex, itemIndex));
        if (getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS", false)) {
            transaction.add(R.id.videoWordsContainer, VideoWordsFragment.newInstance());
        }
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
    }
}

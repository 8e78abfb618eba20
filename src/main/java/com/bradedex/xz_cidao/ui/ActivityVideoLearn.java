package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.Chapter;
import com.bradedex.xz_cidao.module.LessonItem;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;

import analytics.CacheHolder;
import analytics.CourseBookHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * The video lessons of a good group: the lesson list and the detail of the chosen lesson, and the
 * lesson's words when the caller asks for them. It answers the events that its two fragments post.
 */
public class ActivityVideoLearn extends AppCompatActivity {
    private int groupIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_learn);
        groupIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", 0);
        int itemIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0);
        if (getSupportFragmentManager().findFragmentById(R.id.videoLearnListContainer) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .add(R.id.videoLearnListContainer, VideoLearnListFragment.newInstance(groupIndex, itemIndex))
                    .add(R.id.videoLearnDetailContainer, VideoLearnDetailFragment.newInstance(groupIndex, itemIndex));
            if (getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS", false)) {
                transaction.add(R.id.videoWordsContainer, VideoWordsFragment.newInstance());
            }
            transaction.commit();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** An open lesson: the list marks it, and the good's lessons play full screen from it on (by their sd480 video id). */
    public void onEvent(AppEvents.LessonSelectedEvent event) {
        EventBus.getDefault().post(new AppEvents.ListPositionEvent(event.index));
        Chapter good = CourseBookHolder.getInstance().getVideoGood(groupIndex);
        ArrayList<VideoItem> items = new ArrayList<>();
        for (LessonItem lesson : good.items) {
            items.add(new VideoItem(lesson.name, lesson.resolutionMap.get("sd480")));
        }
        Intent intent = new Intent(this, ActivityDirectVideoFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", new VideoPlayList(good.goodTitle, event.index, items));
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0);
        startActivity(intent);
    }

    /** A locked lesson: the course's good page, as ActivityMissionBack opens it. */
    public void onEvent(AppEvents.LessonLockedEvent event) {
        AppUtils.openPackageActivity(this, CourseBookHolder.getInstance().getGoodId(), 0);
    }

    /** The teacher row: the teacher's introduction from the course book. */
    public void onEvent(AppEvents.TeacherClickEvent event) {
        DialogUtils.showMessage(CourseBookHolder.getInstance().getTeacherName(), CourseBookHolder.getInstance().getTeacherIntro(), false, this);
    }

    /** The slides full screen, through the video cache as the detail list shows them. */
    public void onEvent(AppEvents.PptPreviewEvent event) {
        ArrayList<String> slides = new ArrayList<>();
        for (String path : CourseBookHolder.getInstance().getVideoGood(groupIndex).itemImageNotes) {
            slides.add(CacheHolder.getCache().getCachedUrl(path));
        }
        ActivityQuestionImageFullscreen.imagePaths = slides;
        Intent intent = new Intent(this, ActivityQuestionImageFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", true);
        startActivity(intent);
    }
}

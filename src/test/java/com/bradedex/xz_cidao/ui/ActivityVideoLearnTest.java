package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.VideoPlayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import analytics.SyncManagerHolder;

/** Video learning as the stage's 跟老师学 label opens it, from the home list's first scene. */
@RunWith(RobolectricTestRunner.class)
public class ActivityVideoLearnTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    private static ActivityVideoLearn openVideoLearn() throws Exception {
        return openVideoLearn(AppStart.BOOK);
    }

    private static ActivityVideoLearn openVideoLearn(String book) throws Exception {
        ActivityStage stage = AppStart.openStage(AppStart.loginToMain(book), 0);
        AppStart.tap(stage.findViewById(R.id.lessonTextView));
        return AppStart.next(stage, ActivityVideoLearn.class);
    }

    private static ListView lessons(ActivityVideoLearn learn) {
        return (ListView) ((ViewGroup) learn.findViewById(R.id.headerList)).getChildAt(0);
    }

    @Test
    public void anOpenLessonPlaysTheScenesVideosFromIt() throws Exception {
        ActivityVideoLearn learn = openVideoLearn();
        ListView lessons = lessons(learn);
        assertEquals(2, lessons.getAdapter().getCount());
        // the list with its header, the good's title (setupList collapses the group's lesson rows)
        AppStart.assertShown(lessons);
        AppStart.assertShown(lessons.getChildAt(0));
        assertTrue(((ListView) learn.findViewById(R.id.wordListView)).getAdapter().getCount() > 0);

        lessons.performItemClick(null, 0, 0);
        ActivityDirectVideoFullscreen player = AppStart.next(learn, ActivityDirectVideoFullscreen.class);
        VideoPlayList list = player.getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST");
        assertEquals(2, list.getItems().size());
        assertEquals(0, list.getPlayIndex());
        assertEquals(69001, list.getItems().get(0).getDuration());
        // UserSyncManager.fetchVideoUrl formats the vdata id with a blank pattern, so the server finds no video
        assertNull(shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void aLockedLessonOpensTheCoursesGoodAndTheTeacherRowIntroducesTheTeacher() throws Exception {
        ActivityVideoLearn learn = openVideoLearn();
        lessons(learn).performItemClick(null, 1, 1);
        assertEquals(ActivityPackageDetail.class.getName(), shadowOf(learn).getNextStartedActivity().getComponent().getClassName());

        ((ListView) learn.findViewById(R.id.detailListView)).performItemClick(null, 0, 0);
        assertEquals("最最老师", AccountScreens.dialogTitle());
        assertEquals("日语教师，讲解清楚易懂。", AccountScreens.dialogMessage());
    }

    /**
     * A course without a package file of its own (N2's, good 180) opens its good from the single-lesson file; pay stays unpaid.
     * The other goods added there (181, 198, 199, 226, 227, 230, 231, 232, 241) have no shipped word book that opens their course.
     */
    @Test
    public void aLockedLessonOfAnotherBookOpensItsCoursesGoodUnpaid() throws Exception {
        ActivityVideoLearn learn = openVideoLearn("N2考试基础词汇");
        lessons(learn).performItemClick(null, 1, 1);
        ActivityPackageDetail detail = AppStart.next(learn, ActivityPackageDetail.class);
        assertEquals("N2考级辅导视频课", ((TextView) detail.findViewById(R.id.packageName_TextView)).getText().toString());
        AppStart.tap(detail.findViewById(R.id.buy_Button));
        idle();
        AppStart.tap(ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton));
        idle();
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(180));
        assertEquals("购买", ((TextView) detail.findViewById(R.id.buy_Button)).getText().toString());
    }

    @Test
    public void theFirstLessonShowsItsSlidesAndTheirPreviewOpensFullScreen() throws Exception {
        ActivityVideoLearn learn = openVideoLearn();
        ListView detail = learn.findViewById(R.id.detailListView);
        // the teacher row, the preview row, then one row per slide
        assertEquals(4, detail.getAdapter().getCount());
        detail.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        detail.layout(0, 0, 1080, 4000);
        View slide = detail.getChildAt(3);
        assertEquals(View.VISIBLE, slide.findViewById(R.id.wideImageItemGroup).getVisibility());

        // the user scrolls the list to the preview row
        detail.setSelection(1);
        AppStart.assertShown(detail);
        AppStart.tap(detail.getChildAt(1 - detail.getFirstVisiblePosition()).findViewById(R.id.ppt_fullscreen_preview));
        ActivityQuestionImageFullscreen preview = AppStart.next(learn, ActivityQuestionImageFullscreen.class);
        assertEquals(2, ActivityQuestionImageFullscreen.imagePaths.size());
        // the slides ship with the app
        for (String path : ActivityQuestionImageFullscreen.imagePaths) {
            learn.getAssets().open(Uri.parse(path).getPath().substring(1)).close();
        }
        assertFalse(preview.isFinishing());
    }
}

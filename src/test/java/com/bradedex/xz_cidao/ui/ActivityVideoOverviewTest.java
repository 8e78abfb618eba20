/*
 * Checks that the video overview screen lists four videos for a course, reached two ways: through
 * the drawer's video entry and the shop for a user owning good 69, or directly from an intent that
 * carries a good index and a video data id. The direct route also checks that the row matching the
 * data id is coloured with the main colour while other rows keep the list text colour.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import analytics.CourseBookHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityVideoOverviewTest {
    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    @Test
    public void anOwnedCourseInTheShopOpensItsVideoOverview() throws Exception {
        // The logged-in user owns good 69, the course the first shop item leads to, so tapping it
        // opens the overview.
        ActivityMainU1 main = AppStart.loginToMainOwning(69);
        // the drawer, opened by the toolbar's menu button, and its 视频课程 entry
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.videoGroup));
        ActivityLesson shop = AppStart.next(main, ActivityLesson.class);
        // Taps the shop's first group and first item, which opens the owned course's overview.
        ActivityLessonTest.tapShopItem(shop, 0, 0);

        ActivityVideoOverview overview = AppStart.next(shop, ActivityVideoOverview.class);
        ListView list = overview.findViewById(R.id.video_overview_list);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void theLinkedLessonIsHighlightedInTheCourseVideoList() {
        // Empties the held course books and names the notebook, so the screen loads this book's
        // courses and not any book left by an earlier test.
        CourseBookHolder.clear();
        AppPreferences.setLastNotebookName("新版标准日本语初级上");
        // the intent TranslateQuizChatListAdapter sends for a linked lesson
        Intent intent = new Intent().setClassName("com.bradedex.xz_cidao", ActivityVideoOverview.class.getName())
                .putExtra("com.bradedex.xz_cidao.VAL_VIDEO_OVERVIEW_GOOD_INDEX", 2)
                .putExtra("com.bradedex.xz_cidao.VAL_VIDEO_OVERVIEW_DATA_ID", 69002);
        // setup() runs the create, start and resume steps, so the list and its adapter exist
        // before the asserts read them.
        ActivityVideoOverview screen = Robolectric.buildActivity(ActivityVideoOverview.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.video_overview_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
        // Builds row 2 fresh from the adapter, so the check does not depend on which rows the
        // ListView has laid out; row 2 is the video with data id 69002.
        TextView linked = adapter.getView(2, null, list).findViewById(R.id.videoNameTextView);
        assertEquals("第2课 单词讲解", linked.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.zz_main_color), linked.getCurrentTextColor());
        TextView other = adapter.getView(0, null, list).findViewById(R.id.videoNameTextView);
        assertEquals(screen.getResources().getColor(R.color.video_list_text_color), other.getCurrentTextColor());
    }
}

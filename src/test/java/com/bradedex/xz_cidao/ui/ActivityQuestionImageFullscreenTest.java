/*
 * Robolectric test of the fullscreen image viewer, built directly from its static imagePaths list
 * and from extras for the position and for whether the images can be changed. It checks the
 * one-based position indicator as the pager turns and after the shown image is deleted.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityQuestionImageFullscreenTest {

    @Test
    public void pagesThroughTheImagesAndDeletesTheShownOne() {
        // as QuestionPageAdapter.openImagePreview opens it
        ActivityQuestionImageFullscreen.imagePaths = new ArrayList<>(Arrays.asList("/a.png", "/b.png", "/c.png"));
        // imagePaths is static, so it is set before the activity is built and read back after the
        // delete; position 1 of three paths shows 2/3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityQuestionImageFullscreen.class)
                .putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", 1)
                .putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", true);
        ActivityQuestionImageFullscreen screen = Robolectric.buildActivity(ActivityQuestionImageFullscreen.class, intent).setup().get();
        TextView indicator = (TextView) screen.findViewById(R.id.ppt_indicator);
        assertEquals("2/3", indicator.getText().toString());

        ((ViewPager) screen.findViewById(R.id.ppt_preview_ViewPager)).setCurrentItem(2);
        // Turning to item 2 shows 3/3.
        assertEquals("3/3", indicator.getText().toString());

        ((ViewPager) screen.findViewById(R.id.ppt_preview_ViewPager)).setCurrentItem(0);
        // Item 0 is shown when delete is tapped, so /a.png is removed from the static list.
        AppStart.tap(screen.findViewById(R.id.delete_btn));
        assertEquals(Arrays.asList("/b.png", "/c.png"), ActivityQuestionImageFullscreen.imagePaths);
        // Two images remain and item 0 is shown, so the indicator reads 1/2.
        assertEquals("1/2", indicator.getText().toString());
    }
}

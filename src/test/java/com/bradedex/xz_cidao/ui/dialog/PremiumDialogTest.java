/*
 * Checks the premium-locked popup that the drawer's Q&A entry opens for a user without premium.
 * After login the entry shows a dialog with the not-opened title. Its customer button leaves the
 * dialog showing, while its plan button dismisses it and starts ActivityLesson.
 */
package com.bradedex.xz_cidao.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.AccountScreens;
import com.bradedex.xz_cidao.ui.ActivityLesson;
import com.bradedex.xz_cidao.ui.ActivityMainU1;
import com.bradedex.xz_cidao.ui.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumDialogTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    @Test
    public void openButtonStartsTheShopAndServiceButtonKeepsThePopup() throws Exception {
        // the drawer's Q&A entry, without premium
        ActivityMainU1 activity = AppStart.loginToMain();
        AppStart.openDrawer(activity);
        AppStart.tap(activity.findViewById(R.id.answerQuestioNGroup));
        AccountScreens.idle();
        // The latest dialog is taken to be the popup, so no other dialog may appear between the
        // tap and this line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("一对一答疑 权益未开通！", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

        AppStart.tap(dialog.findViewById(R.id.button_customer));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        AppStart.tap(dialog.findViewById(R.id.button_plan));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // getNextStartedActivity gives null when nothing was started, and that fails here with
        // NullPointerException rather than an assertion message.
        assertEquals(ActivityLesson.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

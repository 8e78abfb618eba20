package com.bradedex.xz_cidao.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.ActivityLesson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumDialogTest {

    @Test
    public void openButtonStartsTheShopAndServiceButtonKeepsThePopup() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PremiumDialog.showPremiumPopup(activity, "任务回顾");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("任务回顾 权益未开通！", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

        dialog.findViewById(R.id.button_customer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.button_plan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityLesson.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.module.social.Utils.UMAdapt.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;
import events.AppEvents;

@RunWith(RobolectricTestRunner.class)
public class ActivityFiftyYinTest {

    @Test
    public void filtersPractisesAKanaAndSharesOnlyWhenWeChatIsThere() {
        ActivityFiftyYin screen = Robolectric.buildActivity(ActivityFiftyYin.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.show_hiragana_only);
        shadowOf(screen).clickMenuItem(R.id.show_all);

        // a tapped kana opens the writing pad; back closes the pad first, then the screen
        EventBus.getDefault().post(new AppEvents.HandwritingTextEvent("あ", "a"));
        shadowOf(Looper.getMainLooper()).idle();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // the WeChat stand-in is not installed: no share, no daily reward
        AppEvents.ShareEvent2 share = new AppEvents.ShareEvent2();
        share.media = SHARE_MEDIA.WEIXIN;
        share.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        EventBus.getDefault().post(share);
        assertEquals("", AppPreferences.getWritingShare());
    }
}

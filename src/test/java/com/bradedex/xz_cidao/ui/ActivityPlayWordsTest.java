package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.player.Player;
import com.bradedex.xz_cidao.module.player.PlayerService;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import analytics.PracticeHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlayWordsTest {
    private ServiceController<PlayerService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void playsTheBookWithTheChosenIntervalAndRepeatCount() {
        WordBooks.open(WordBooks.BOOK);
        service = ActivityCollectBookTest.bindPlayerService();
        ActivityController<ActivityPlayWords> c = Robolectric.buildActivity(ActivityPlayWords.class).setup();
        ActivityPlayWords screen = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.playWordsListView);
        assertEquals(PracticeHolder.getNoteBook().ShowSize(), list.getAdapter().getCount());

        screen.findViewById(R.id.playSettingGroup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        ((NumberPicker) settings.findViewById(R.id.np_playwords_settings_interval)).setValue(4);
        ((NumberPicker) settings.findViewById(R.id.np_playwords_settings_repeat)).setValue(2);
        settings.findViewById(R.id.btn_playwords_settings_start).performClick();

        Player player = Player.peekInstance();
        assertEquals(Player.PlayMode.LIST, player.getPlayMode());
        assertEquals(4f, player.getSpeed(), 0f);
        assertEquals(2, player.getRepeatCount());
        assertEquals(4, AppPreferences.getPlayWordsSettingsInterval());
        assertEquals(2, AppPreferences.getPlayWordsSettingsRepeat());
        assertTrue(player.isStatePlaying());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(PracticeHolder.getNoteBook().ReadWord(0), player.getCurrentItem());
        c.pause().stop().destroy();
    }
}

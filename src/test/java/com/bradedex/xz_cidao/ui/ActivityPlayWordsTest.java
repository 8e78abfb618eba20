/*
 * Robolectric test of the word player opened from a stage. It picks the first entry of the learn
 * button's menu and sets the interval and repeat count in the settings dialog. It then checks the
 * shared Player and the saved preferences. The PlayerService bound through ActivityCollectBookTest
 * is kept in a field so that stopService can destroy it after AppStart.finishAll.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import analytics.PracticeHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlayWordsTest {
    /**
     * Null until the test binds it, which is why stopService checks it before destroying.
     */
    private ServiceController<PlayerService> service;

    @After
    public void stopService() {
        AppStart.finishAll();
        if (service != null) {
            service.destroy();
        }
    }

    /** The stage's 训练 → 本关单词 plays the lesson's words, each with its shipped tone. */
    @Test
    public void theStagesLessonWordsPlayWithTheChosenIntervalAndRepeatCount() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        // The service is bound before the stage is opened and kept for stopService to destroy.
        service = ActivityCollectBookTest.bindPlayerService();
        ActivityStage stage = AppStart.openStage(main, 0);
        AppStart.tap(stage.findViewById(R.id.stage_learn_btn));
        ListView menu = ActivityCollectBookTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The first entry of the learn menu's list opens ActivityPlayWords.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        idle();
        ActivityPlayWords screen = AppStart.next(stage, ActivityPlayWords.class);
        ListView list = screen.findViewById(R.id.playWordsListView);
        // lesson 1 of the book: its seven words
        assertEquals(7, list.getAdapter().getCount());
        AppStart.assertShown(list.getChildAt(0));

        AppStart.tap(screen.findViewById(R.id.playSettingGroup));
        idle();
        // The pickers are set to interval 4 and repeat 2 before start; interval 4 is then read
        // back as the player's speed 4f, and both values also as saved preferences.
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        ((NumberPicker) settings.findViewById(R.id.np_playwords_settings_interval)).setValue(4);
        ((NumberPicker) settings.findViewById(R.id.np_playwords_settings_repeat)).setValue(2);
        AppStart.tap(settings.findViewById(R.id.btn_playwords_settings_start));

        Player player = Player.peekInstance();
        assertEquals(Player.PlayMode.LIST, player.getPlayMode());
        assertEquals(4f, player.getSpeed(), 0f);
        assertEquals(2, player.getRepeatCount());
        assertEquals(4, AppPreferences.getPlayWordsSettingsInterval());
        assertEquals(2, AppPreferences.getPlayWordsSettingsRepeat());
        assertTrue(player.isStatePlaying());
        // Idling after the playing check lets the player settle on its current item, which must be
        // the notebook's word 0 and play its shipped tone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PracticeHolder.getNoteBook().ReadWord(0), player.getCurrentItem());
        ActivityCollectBookTest.assertPlaysTheShippedTone(player.getCurrentItem());
    }
}

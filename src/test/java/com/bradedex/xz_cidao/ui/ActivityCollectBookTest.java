/*
 * Robolectric test of the notebook word-list screen: it seeds three words into the shared
 * NoteBook, binds a real PlayerService through Robolectric's bind shadow, opens the screen from
 * the main drawer, then checks expanding a row, playing and pausing, the annotation style setting
 * and multi-select deletion. findList finds dialog lists by a depth-first search, and
 * assertPlaysTheShippedTone compares a word's voc bytes with the file the player wrote to the
 * cache. The service controller is kept in a field so the @After method can destroy it after
 * finishing the activities.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.player.Player;
import com.bradedex.xz_cidao.module.player.PlayerService;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.WordListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import analytics.NoteBookHolder;
import analytics.PracticeHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityCollectBookTest {
    /**
     * Null until a test binds the service; stopService destroys it only when set.
     */
    private ServiceController<PlayerService> service;

    static ListView findList(View v) {
        return findList(v, ListView.class);
    }

    /** The first list of that kind (a ListView, a RecyclerView) in v's tree. */
    static <T extends View> T findList(View v, Class<T> kind) {
        // Pre-order, depth-first: the view itself is checked before its children, and children in
        // index order; null means no view of that kind exists. For a dialog's decor view, it
        // returns the first ListView inside it.
        if (kind.isInstance(v)) {
            return kind.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = findList(((ViewGroup) v).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Connects the screen's bindService to a real PlayerService. */
    static ServiceController<PlayerService> bindPlayerService() {
        // create() runs the service's onCreate, and the binder from its onBind is registered for
        // the PlayerService component, so the app's bindService call receives that binder.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(new Intent()));
        return service;
    }

    @After
    public void stopService() {
        AppStart.finishAll();
        if (service != null) {
            service.destroy();
        }
    }

    /** The word's tone from basic_voc, as the player wrote it out to play. */
    static void assertPlaysTheShippedTone(String word) throws IOException {
        byte[] tone = PracticeHolder.getNoteBook().GetVocData(word);
        // Checked first so that an empty tone and an empty file cannot pass the byte comparison
        // below.
        assertTrue(tone.length > 0);
        assertArrayEquals(tone, Files.readAllBytes(Paths.get(AppUtils.getCacheDir() + "/voice.mp3")));
    }

    @Test
    public void theDrawersNotebookPlaysItsWordsWithTheirTonesAndDeletesSelectedWords() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        NoteBook notebook = NoteBookHolder.getNoteBook();
        // Entries are stored as "reading|word" with a meaning, and jBookSave persists them before
        // the screen opens and reads the notebook.
        notebook.Add("ほん|本", "书");
        notebook.Add("がくせい|学生", "学生");
        notebook.Add("ねこ|猫", "猫");
        notebook.jBookSave();
        // Bound before the screen opens, so the screen's bindService call connects to this
        // service.
        service = bindPlayerService();

        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.collectBookGroup));
        ActivityCollectBook screen = AppStart.next(main, ActivityCollectBook.class);
        ListView list = screen.findViewById(R.id.collectListView);
        WordListAdapter adapter = (WordListAdapter) list.getAdapter();
        assertEquals(3, adapter.getCount());
        AppStart.assertShown(list);
        AppStart.assertShown(list.getChildAt(0), list.getChildAt(2));

        // expand a word
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(1, adapter.expandedPosition);

        // sequential / shuffled order, then play and pause
        Player player = Player.peekInstance();
        // The player starts paused, and tapping playModeGroup must leave it unpaused.
        assertTrue(player.isPaused());
        AppStart.tap(screen.findViewById(R.id.playModeGroup));
        assertFalse(player.isPaused());
        AppStart.tap(screen.findViewById(R.id.playOrPauseActionButton));
        // Idling the main looper runs the posted playback work before its state and current word
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isStatePlaying());
        // The word playing must be the notebook word at the player's current index.
        assertEquals(notebook.ReadWord(player.getIndex()), player.getCurrentItem());
        assertPlaysTheShippedTone(player.getCurrentItem());
        assertEquals(Player.PlayMode.LOOP, player.getPlayMode());
        AppStart.tap(screen.findViewById(R.id.playOrPauseActionButton));
        assertTrue(player.isStatePaused());
        // playSettingGroup stops the player, not just pauses it.
        AppStart.tap(screen.findViewById(R.id.playSettingGroup));
        assertTrue(player.isStateStopped());

        // display settings: large annotation
        shadowOf(screen).clickMenuItem(R.id.play_words_annotation_style);
        ListView styles = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The second entry (index 1) of the style dialog's list turns on big annotation, and the
        // adapter switches to textOnly.
        styles.performItemClick(styles.getChildAt(1), 1, 1);
        assertTrue(AppPreferences.isPlayWordsBigAnnotation());
        assertTrue(adapter.textOnly);

        // multi-select delete
        AppStart.tap(screen.findViewById(R.id.playModeGroup));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // Long-clicks on rows 0 and 2 select two words; confirming deletion through the dialog's
        // positive button leaves 3 − 2 = 1 word.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        assertEquals(2, adapter.getSelectedCount());
        screen.confirmDeleteWords();
        AccountScreens.idle();
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notebook.Size());
    }
}

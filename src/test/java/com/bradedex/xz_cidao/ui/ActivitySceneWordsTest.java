/*
 * Opens the scene-words screen for scene index 0 after preparing the practice notebook, then
 * checks that the list matches that notebook's shown entries: more than one, with the first row
 * shown, ordered by lesson. It then long-clicks two rows and confirms the add-words dialog, which
 * must grow the other holder's notebook by exactly two.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import analytics.NoteBookHolder;
import analytics.PracticeHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivitySceneWordsTest {

    @Test
    public void schedulesASceneAndAddsSelectedWordsToTheNotebook() {
        WordBooks.open(WordBooks.BOOK);
        // nothing in the app opens this screen; its book is prepared as the other word screens' callers do
        PracticeHolder.getNoteBook().RestartShowEnd();
        PracticeHolder.getNoteBook().SelectString(10, "C", false);
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        ActivitySceneWords screen = Robolectric.buildActivity(ActivitySceneWords.class, intent).setup().get();
        // Runs the posts queued during setup, so the adapter is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        NoteBook book = PracticeHolder.getNoteBook();
        ListView list = screen.findViewById(R.id.contentListView);
        assertTrue(book.ShowSize() > 1);
        assertEquals(book.ShowSize(), list.getAdapter().getCount());
        AppStart.assertShown(list.getChildAt(0));
        for (int i = 1; i < book.ShowSize(); i++) {
            // Lessons may repeat but never drop: 1, 1, 2 passes; 2 then 1 fails.
            assertTrue(book.ReadLesson(i - 1) <= book.ReadLesson(i));
        }

        // Counted before the selection, so the final check measures only the two rows added here.
        int before = NoteBookHolder.getNoteBook().Size();
        // The listener is called directly with a null view; positions 0 and 1 are distinct rows,
        // hence the expected gain of two.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        screen.showAddWordsDialog();
        AccountScreens.idle();
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        assertEquals(before + 2, NoteBookHolder.getNoteBook().Size());
    }
}

/*
 * Test helpers that reproduce how a book gets chosen. installData empties the three book holders,
 * marks storage as mounted, fakes media info and runs the app's two copy steps. open then builds
 * ActivityChooseBook with the choose-book extra set to 1. It finds the cell whose name label
 * matches, taps that cell's darker overlay and then the choose button, and lets the main looper
 * run before returning the screen.
 */
package com.bradedex.xz_cidao.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.robolectric.Robolectric;

import analytics.DictionaryHolder;
import analytics.NoteBookHolder;
import analytics.PracticeHolder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Opens a shipped word book the way the app does: its data copied, then chosen in ActivityChooseBook. */
final class WordBooks {
    static final String BOOK = "新版标准日本语初级上";

    private WordBooks() {
    }

    /**
     * Depth-first search for the first name label whose text equals name. It returns the label's
     * parent, the whole cell, or null when no label matches. A null makes the findViewById call in
     * open throw NullPointerException.
     */
    static View findBookCell(View v, String name) {
        if (v instanceof TextView && v.getId() == R.id.notebookNameTextView && name.equals(((TextView) v).getText().toString())) {
            return (View) v.getParent();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findBookCell(((ViewGroup) v).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The app's first-run copy of its bundled data (on a device with storage mounted). */
    static void installData() {
        // the holders keep the books of an earlier test, whose files are gone
        PracticeHolder.release();
        NoteBookHolder.release();
        DictionaryHolder.release();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source now reports a 500 ms duration and no preparation delay, so players on
        // the copied audio can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AppUtils.copyBundledResources();
        AppUtils.copyDefaultFiles();
    }

    static ActivityChooseBook open(String name) {
        installData();
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 1);
        ActivityChooseBook screen = Robolectric.buildActivity(ActivityChooseBook.class, intent).setup().get();
        AppStart.tap(findBookCell(screen.findViewById(R.id.notebookCollectionView), name).findViewById(R.id.darkerView));
        AppStart.tap(screen.findViewById(R.id.chooseButton));
        // Runs whatever the choose tap posted to the main looper before the screen is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}

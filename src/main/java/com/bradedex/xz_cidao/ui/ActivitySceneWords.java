/*
 * Lists the words of one scene, or one lesson of it, from the practice notebook; tapping a word
 * expands it, and a long press starts multi-select with a contextual action bar. onCreate reads
 * the scene and lesson indices from the intent, schedules and sorts the notebook's shown words for
 * those lessons, and then builds the list over that same notebook. The selection action bar offers
 * add and delete. onPlaySelection copies the given positions from the practice notebook into the
 * separate NoteBookHolder notebook and saves it. selectionMode, actionMode and the adapter's
 * selectMode are kept in step by the enter and exit helpers and by the action-mode destroy
 * callback.
 */
package com.bradedex.xz_cidao.ui;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.ui.widget.SelectableAdapter;
import com.bradedex.xz_cidao.ui.widget.WordListAdapter2;
import analytics.AnalyticsReporterHolder;
import analytics.NoteBookHolder;
import analytics.PracticeHolder;
import analytics.ProfileHolder;

import java.util.ArrayList;
import java.util.Collections;

public class ActivitySceneWords extends AppCompatActivity implements AdapterView.OnItemClickListener, SelectableAdapter.SelectionListener {

    protected WordListAdapter2 wordAdapter;
    protected ListView listView;

    /**
     * Index of the scene whose lessons are listed; it defaults to 0.
     */
    private int sceneIndex = 0;

    /**
     * A value of 0 or less lists the whole scene; a positive value lists just that lesson.
     */
    private int lessonIndex = 0;

    private boolean selectionMode;

    private ActionMode actionMode = null;

    /**
     * actionMode keeps the handle so exitSelectionMode can close the bar later.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        wordAdapter.selectMode = true;
        actionMode = startSupportActionMode(new SelectionActionCallback());
    }

    /**
     * actionMode.finish also triggers onDestroyActionMode, which repeats these resets; actionMode
     * is cleared here as well.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        wordAdapter.selectMode = false;
        wordAdapter.clearSelection();
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Toggles first, then enters or leaves selection mode from the new count. For example, the
     * first long press selects 1 word, starts the action mode and sets the title with 1; toggling
     * that word off again makes the count 0 and ends the mode.
     */
    private void toggleWordSelection(int position) {
        wordAdapter.toggleSelection(position);
        boolean hasCheckedItems = wordAdapter.getSelectedCount() > 0;
        if (hasCheckedItems && actionMode == null) {
            enterSelectionMode();
        } else if (!hasCheckedItems && actionMode != null) {
            exitSelectionMode();
        }
        if (actionMode != null) {
            actionMode.setTitle(String.format("选中%d词", wordAdapter.getSelectedCount()));
        }
    }

    /**
     * Applies a stored order list when a file exists for the normalized book name.
     * RetreatShowLevel runs only when that selection call reports success.
     */
    private void loadBook(){
        String orderFile = AppUtils.getOrderListPath(DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()));
        if(DialogUtils.fileExists(orderFile)) {
            if(PracticeHolder.getNoteBook().SelectWithHashOrderList(orderFile)) {
                PracticeHolder.getNoteBook().RetreatShowLevel();
            }
        }
    }

    /**
     * Builds the lesson-id array: the whole scene copies the first getLessonCount ids from
     * getLessons, and lesson 3 alone gives {3}. The notebook is then scheduled, sorted over its
     * whole shown range, reordered by loadBook and finally filtered, in that order.
     */
    private void scheduleWords() {
        int[] lessons;
        if (lessonIndex <= 0) { // 显示整个场景
            int noLessons = PracticeHolder.session.getLessonCount(sceneIndex);
            ArrayList<Integer> lessonIds = PracticeHolder.session.getLessons(sceneIndex);
            lessons = new int[noLessons];
            for (int i = 0; i < noLessons; i += 1) {
                lessons[i] = lessonIds.get(i);
            }
        } else { // 显示指定课
            lessons = new int[]{lessonIndex};
        }
        int seed = AppPreferences.getZeroInt();
        NoteBook book  = PracticeHolder.getNoteBook();
        book.ScheduleAct(lessons, seed);
        book.Sort(0, book.ShowSize(), 1);
        loadBook();
        book.AdvanceFilter("sort_lesson_in_number");
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.contentListView);

        // The adapter reads the notebook that scheduleWords just filled, so initViews must run
        // after scheduleWords.
        wordAdapter = new WordListAdapter2(this, listView);
        wordAdapter.setNotebook(PracticeHolder.getNoteBook());
        wordAdapter.selectionListener = this;
        listView.setAdapter(wordAdapter);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press so the item click handler does not also
                // fire.
                toggleWordSelection(position);
                return true;
            }
        });

        Toolbar toolbarActionBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbarActionBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("单词一览");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE); // 不要黑色toolbar阴影
        shadow.setVisibility(View.GONE);
    }

    private void resetState() {
        sceneIndex = 0;
        lessonIndex = 0;
        selectionMode = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_words);
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Without practice data there is nothing to schedule, so the screen closes before reading
        // the intent.
        if (PracticeHolder.isEmpty()) {
            finish();
            return;
        }

        resetState();
        // Missing extras give scene 0, lesson 0, which lists the whole of scene 0.
        sceneIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        lessonIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);

        scheduleWords();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        if (!selectionMode) {
            // Only one row is expanded at a time; tapping the expanded row collapses it. The list
            // position is used directly as the notebook index to pick the word passed to
            // selectWord.
            if (wordAdapter.expandedPosition == position) {
                wordAdapter.expandedPosition = -1;
            } else {
                wordAdapter.expandedPosition = position;
            }
            wordAdapter.notifyDataSetChanged();
            // Forces visible rows to redraw so the expanded state shows at once.
            listView.invalidateViews();
            ProfileHolder.getInstance().selectWord(PracticeHolder.getNoteBook().ReadWord(position));
        } else { // 多次选择模式
            toggleWordSelection(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) {
            exitSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPickSelection(ArrayList<Integer> picks) {}

    /**
     * Positions are sorted in descending order. Each position below the practice notebook's
     * ShowSize is added to the NoteBookHolder notebook together with its decrypted explanation.
     */
    @Override
    public void onPlaySelection(ArrayList<Integer> playSelection) {
        Collections.sort(playSelection);
        Collections.reverse(playSelection);
        int[] positionList = new int[playSelection.size()];
        for (int i = 0; i < playSelection.size(); i += 1) {
            positionList[i] = playSelection.get(i);
        }

        NoteBook notebook = NoteBookHolder.getNoteBook();
        NoteBook lessonBook = PracticeHolder.getNoteBook();
        int oldSize = notebook.Size();
        for (int i = 0; i < playSelection.size(); i += 1) {
            int index = playSelection.get(i);
            if (index < lessonBook.ShowSize()) {
                notebook.Add(lessonBook.ReadWord(index), lessonBook.ReadDecryptExplain(index));
            }
        }

        // The notebook is saved only when it grew.
        if (notebook.Size() > oldSize) {
            notebook.RestartShowEnd();
            notebook.jBookSave();
        }

        // The toast count is the number of selected positions passed in.
        AppUtils.showLongToast(String.format("已加入%d词到生词本", playSelection.size()));
    }


    /**
     * Confirming submits the adapter's selection for adding and then leaves selection mode.
     */
    public void showAddWordsDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        wordAdapter.getSelectedCount();
        builder.content("添加单词到生词本");
        builder.negativeText("取消").positiveText("添加").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                wordAdapter.submitSelectionToPlay();
                ActivitySceneWords.this.exitSelectionMode();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        builder.build().show();
    }

    /**
     * Confirming submits the selection to the adapter's pick step, leaves selection mode, and
     * refreshes the list.
     */
    public void showDeleteWordsDialog(){
        MaterialDialog.Builder  builder = new MaterialDialog.Builder(this);
        builder.content("删除单词").positiveText("删除");
        builder.negativeText("取消").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                wordAdapter.submitSelectionToPick();
                exitSelectionMode();
                wordAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        builder.build().show();
    }

    private class SelectionActionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.pick_word_selection_menu, menu);
            // The menu item at index 1 is hidden, so only the remaining items appear on the bar.
            for(int i = 0;i < menu.size();i++){
                if(i == 1){
                    menu.getItem(i).setVisible(false);
                }
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add:
                    showAddWordsDialog();
                    return true;
                case R.id.menu_delete:
                    showDeleteWordsDialog();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectionMode = false;
            wordAdapter.selectMode = false;
            wordAdapter.clearSelection();
            actionMode = null;
        }
    }

}

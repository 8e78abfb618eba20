/*
 * Lets the user build the list of words to practise from the notebook held by PracticeHolder, then
 * stores that list in PracticeHolder.session.pickedWords and finishes with RESULT_OK. onCreate
 * runs loadState, initViews and setMode in that order. setMode and the drop-down callback
 * onStateChanged rebuild the shown rows of the shared NoteBook `book` in place, and
 * applyCurrentSort then orders those rows and refreshes the list. The options-menu dialogs, the
 * drop-down filter and long-press selection (through an ActionMode) all act on the same `book`,
 * `mode` and `useCardAdapter` state. Every adapter call branches on `useCardAdapter`. The action
 * button ends the flow through confirmPick and pickWords.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.expandtabview.ExpandCallback;
import com.bradedex.xz_cidao.module.expandtabview.ExpandStateListener;
import com.bradedex.xz_cidao.module.expandtabview.ExpandTabSettings;
import com.bradedex.xz_cidao.module.expandtabview.filter.DropDownMenu;
import com.bradedex.xz_cidao.module.expandtabview.filter.PickWordsFilter;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.SelectableAdapter;
import com.bradedex.xz_cidao.ui.widget.WordListAdapter;
import com.bradedex.xz_cidao.ui.widget.WordListAdapter2;

import analytics.AnalyticsReporterHolder;
import analytics.NoteBookHolder;
import analytics.PracticeHolder;
import analytics.ProfileHolder;
import com.bradedex.xz_cidao.ui.PickListListener;
import pickwords.WordQueryParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity is its own listener for list taps, button clicks, adapter selection callbacks and
 * the drop-down filter menu's expand and state events, so all user input arrives through methods
 * of this class.
 */
public class ActivityPickWords extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        SelectableAdapter.SelectionListener,
        PickListListener,
    ExpandCallback, ExpandStateListener {

  /**
   * Mode codes drive setMode's switch, the ordering chosen in applyCurrentSort, the dialog wording
   * in showDeleteDialog and the branches of onPlaySelection and onPickSelection. The trailing
   * comments name the list each mode shows.
   */
  private static final int MODE_UNSET = 0;
  private static final int MODE_TEXTBOOK = 1;       // 生词本
  private static final int MODE_IMPORTANT = 2;      // 重点单词
  private final static int MODE_DELETED = 3;        // 已删单词
  private static final int MODE_APPEARED = 4;       // 出现单词
  private final static int MODE_RECENT_WRONG = 5;   // 最近错词
  private final static int MODE_ALL = 6;            // 所有单词
  private final static int MODE_LESSON = 7;         // 课程单词
  private final static int MODE_SELECTED = 8;       // 已选单词列表
  private final static int MODE_REVIEW = 9;         // 推荐复习
  private final static int MODE_CURRENT_VIEW = 10;  // 当前选择
  private final static int MODE_HISTORY = 11;       // 单词历史
  private final static int MODE_CURRENT_WORDS = 12; // 当前单词

  /**
   * Readable names for the boolean flag passed to NoteBook calls such as ToggleDeletedWords and
   * SoftDelete.
   */
  private static final boolean FLAG_ON = true;
  private static final boolean FLAG_OFF = false;

  private final static int NO_POSITION = 0;

  /**
   * lessonIndex is the session group shown in MODE_LESSON and must be set before
   * setMode(MODE_LESSON). lessonIndices holds only the unlocked group indices and maps dialog rows
   * back to groups: with groups 0 to 4 and only 0, 1 and 3 unlocked it is [0, 1, 3], so row 2
   * selects group 3.
   */
  private int lessonIndex;
  private ArrayList<Integer> lessonIndices = null;

  private boolean hasPending;

  /**
   * Chooses the label of the first row in showFilterMenu; it is set by checkJapaneseBook.
   */
  boolean isJapaneseBook;

  private DropDownMenu dropDownMenu;
  private PickWordsFilter filterMenuAdapter;
  private View dropDownBg;
  private View toolbarShadow;
  private Animation fadeInAnim;
  private Animation fadeOutAnim;

  /**
   * Message 0 re-enables the filter menu adapter. onExpand posts that message with a 300 ms delay
   * after disabling the adapter.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          filterMenuAdapter.setEnabled(true);
          break;
        default:
          break;
      }
    }
  };

  protected ListView listView;

  protected WordListAdapter wordAdapter;
  protected WordListAdapter2 cardAdapter;

  /**
   * Current list source, one of the MODE_ constants. setMode assigns it only after its switch, so
   * applyCurrentSort and later dialogs see the new value.
   */
  private int mode;

  private NoteBook book;

  /**
   * useCardAdapter selects WordListAdapter2 (true) or WordListAdapter (false). inSelection is true
   * between startSelection and endSelection and turns taps into selection toggles. isRootList is
   * false once a sub-list is chosen, which makes Back reload the starting state instead of
   * leaving.
   */
  private boolean useCardAdapter;
  private boolean inSelection;
  private boolean isRootList;

  /**
   * Returns early when the requested adapter is already bound, so the ListView is not re-bound for
   * nothing. No data change is signalled here; callers refresh later through applyCurrentSort and
   * refreshList.
   */
  private void switchAdapter(boolean useCard) {
    if (isCardMode() && useCard) return;
    if (!isCardMode() && !useCard) return;

    useCardAdapter = useCard;

    if (useCard) {
      listView.setAdapter(cardAdapter);
    } else {
      listView.setAdapter(wordAdapter);
    }
  }

  private void resetAdapter() {
    if (isCardMode()) {
      listView.setAdapter(cardAdapter);
      cardAdapter.notifyDataSetChanged();
    } else {
      listView.setAdapter(wordAdapter);
      wordAdapter.notifyDataSetChanged();
    }
  }

  protected TextView centerText;
  protected ActionButton actionButton;
  protected ViewGroup emptyGroup;

  /**
   * Resets all per-screen state from PracticeHolder; it is called from onCreate and again from
   * onBackPressed. The start mode is MODE_LESSON, or MODE_SELECTED when the session already holds
   * picked words, so an earlier pick is shown again.
   */
  private void loadState() {
    book = PracticeHolder.getNoteBook();
    isJapaneseBook = false;
    hasPending = false;

    mode = MODE_LESSON;
    if (PracticeHolder.session.pickedWords.size() != 0) {
      mode = MODE_SELECTED;
    }

    isRootList = true;
    useCardAdapter = true;
    inSelection = false;
    lessonIndex = 0;

    // 初始化 lesson indices
    int groupCount = PracticeHolder.session.getCount();
    // Only unlocked groups are kept, in ascending order; showRecentLessonDialog lists just these.
    lessonIndices = new ArrayList<Integer>();
    for (int i = 0; i < groupCount; ++i) {
      if (PracticeHolder.session.isUnlocked(i)) {
        lessonIndices.add(i);
      }
    }

    checkJapaneseBook();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pick_words);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // With no practice data the activity finishes, and the return skips every setup step that
    // reads the notebook.
    if (PracticeHolder.isEmpty()) {
      finish();
      return;
    }
    // Order matters: loadState sets `book` and `mode`, initViews builds adapters that take `book`,
    // and setMode needs the list views to refresh.
    loadState();
    clearPickHistory();
    initViews();
    setMode(mode);
    // 没有这个命令，长时间不操作，就会自动进入睡眠。
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * The menu resource is shared. The user guide item is forced visible, annotation style keeps its
   * resource visibility, and every other item is hidden.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.play_words_setting_menu, menu);

    for (int i = 0; i < menu.size(); ++i) {
      MenuItem mItem = menu.getItem(i);
      if (mItem.getItemId() == R.id.play_words_user_guide) {
        mItem.setVisible(true);
      } else if (mItem.getItemId() != R.id.play_words_annotation_style) {
        mItem.setVisible(false);
      }
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // dropDownMenu is still null when onCreate finished early, before initViews ran.
    if (dropDownMenu != null) {
      dropDownMenu.removeListener(this);
    }
    // WordQueryParams is a shared singleton, so clearing it here keeps this screen's filter text
    // out of later use.
    WordQueryParams.getInstance().clear();
  }

  /**
   * Both adapters are created up front on the same ListView and notebook, so switching kinds only
   * needs setAdapter. The saved annotation preference is applied to both adapters.
   */
  private void initViews() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle("选词强化");
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_to_zero);
    fadeOutAnim.setDuration(300);
    fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_to_one);
    fadeInAnim.setDuration(300);
    dropDownBg = findViewById(R.id.dropDownMenu_bg);
    dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
    dropDownMenu.setDropDownMenuShownListener(this);
    dropDownMenu.setDropDownEnable(true);
    emptyGroup = (ViewGroup) findViewById(R.id.emptyGroup);
    centerText = (TextView) findViewById(R.id.centerTextView);
    actionButton = (ActionButton) findViewById(R.id.pickWordsActionButton);
    actionButton.setOnClickListener(this);
    dropDownBg.setOnClickListener(this);

    listView = (ListView) findViewById(R.id.contentListView);
    cardAdapter = new WordListAdapter2(this, listView);
    cardAdapter.setNotebook(book);
    cardAdapter.selectionListener = this;
    cardAdapter.simpleMode = AppPreferences.isPlayWordsBigAnnotation();

    wordAdapter = new WordListAdapter(this, listView);
    wordAdapter.setNoteBook(book);
    wordAdapter.setDateMode(0);
    wordAdapter.selectionListener = this;
    wordAdapter.textOnly = AppPreferences.isPlayWordsBigAnnotation();

    if (isCardMode()) {
      listView.setAdapter(cardAdapter);
    } else {
      listView.setAdapter(wordAdapter);
    }

    setupFilterMenu();

    listView.setOnItemClickListener(this);

    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The filter menu is disabled while selecting, so the list cannot be rebuilt under the
        // selected positions. endSelection turns it back on.
        dropDownMenu.setDropDownEnable(false);
        toggleItemSelection(position);
        return true;
      }
    });

    toolbarShadow = findViewById(R.id.toolbar_shadow);
    toolbarShadow.setVisibility(View.VISIBLE);
    updateActionButtonIcon(isRootList);
  }

  /**
   * Builds a dash-separated trail of choices: starting from "" and appending "手选" gives "-手选".
   */
  private void appendHistory(String title) {
    pickHistory = pickHistory + "-" + title;
  }

  private ActionMode actionMode = null;

  private void invalidateMenu() {
    invalidateOptionsMenu();
  }

  /**
   * A non-null actionMode marks an active selection; updateSelectionCount relies on this to start
   * or end selection only once.
   */
  private void startSelection() {
    inSelection = true;
    updateActionButtonIcon(false);
    if (isCardMode()) {
      cardAdapter.selectMode = true;
    } else {
      wordAdapter.selectionMode = true;
    }

    actionMode = startSupportActionMode(new ActionModeCallback());
  }

  /**
   * Clears the adapter's selection flag and its selected rows before finishing the ActionMode.
   * Closing the bar from its own button reaches here through onDestroyActionMode.
   */
  private void endSelection() {
    inSelection = false;
    updateActionButtonIcon(isRootList);

    if (isCardMode()) {
      cardAdapter.selectMode = false;
      cardAdapter.clearSelection();
    } else {
      wordAdapter.selectionMode = false;
      wordAdapter.clearSelection();
    }

    dropDownMenu.setDropDownEnable(true);

    if (actionMode != null) {
      actionMode.finish();
      actionMode = null;
    }
  }

  // 根据勾选数量进入或退出选择模式，并更新标题
  public void updateSelectionCount() {
    boolean isAnySelected;
    if (isCardMode()) {
      isAnySelected = cardAdapter.getSelectedCount() > 0;
    } else {
      isAnySelected = wordAdapter.getSelectedCount() > 0;
    }

    // Acts only on transitions: a first selected row with no ActionMode starts one, and zero
    // selected rows with an open ActionMode ends it. Otherwise only the title changes, for example
    // to "选中3词" for three rows.
    if (isAnySelected && actionMode == null) {
      startSelection();
    } else if (!isAnySelected && actionMode != null) {
      endSelection();
    }

    if (actionMode != null) {
      if (isCardMode()) {
        actionMode.setTitle(String.format("选中%d词", cardAdapter.getSelectedCount()));
      } else {
        actionMode.setTitle(String.format("选中%d词", wordAdapter.getSelectedCount()));
      }
    }
  }

  /**
   * Words go to book.ListPicker and to session.pickedWords, and the activity returns RESULT_OK.
   * More than 300 words opens a dialog instead. Choosing "不用" picks nothing and keeps the screen
   * open.
   */
  private void pickWords(final ArrayList<String> selectedWords) {
    if (selectedWords.size() > 300) {
      new MaterialDialog.Builder(this)
          .title("超过300单词")
          .content("单词太多了。我们可以帮你选些24小时内，未学过的单词。（提示：长按选择再点击标签区，也能快速选大量单词。）")
          .positiveText("帮我选")
          .negativeText("不用")
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
              // Cutoff is now minus 24 hours in seconds: at 100000 s the cutoff is 13600, and only
              // shown rows with ReadAnyTimeT below it are kept. The scan stops at 300 words or at
              // the end of the shown rows.
              long curTime = System.currentTimeMillis() / 1000;
              int dayDukt = (int) curTime - 24 * 3600;

              ArrayList<String> theSomeWords = new ArrayList<String>();
              for (int i = 0; theSomeWords.size() < 300 && i < book.ShowSize(); ++i) {
                if (book.ReadAnyTimeT(i) < dayDukt) {
                  theSomeWords.add(book.ReadWord(i));
                }
              }

              // The recursive call has at most 300 words, so it takes the direct path. If no row
              // qualified it picks an empty list and still finishes.
              pickWords(theSomeWords);
              dialog.dismiss();
            }
          })
          .show();

      return;
    }

    String[] pickedWords = selectedWords.toArray(new String[selectedWords.size()]);
    book.ListPicker(pickedWords, true);

    PracticeHolder.session.pickedWords = selectedWords;
    setResult(RESULT_OK, new Intent());
    finish();
  }

  private boolean isCardMode() {
    return useCardAdapter;
  }

  /**
   * Trail of user choices sent as an analytics event value by savePickHistory.
   */
  private String pickHistory = "";

  private void savePickHistory() {
    AnalyticsReporterHolder.getInstance().trackCustomEvent("ztk_pick_word_choice", pickHistory);
  }

  private void clearPickHistory() {
    pickHistory = "";
  }

  /**
   * On confirm, the card adapter submits its selection, or the word adapter signals removal of its
   * selected rows. Selection then ends.
   */
  public void showAddToTextbookDialog() {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    if (isCardMode()) {
      cardAdapter.getSelectedCount();
    } else {
      wordAdapter.getSelectedCount();
    }
    builder.content("添加单词到生词本");
    builder.negativeText("取消");
    builder.positiveText("添加");
    builder.callback(new MaterialDialog.ButtonCallback() {
      @Override
      public void onNegative(MaterialDialog dialog) {
        dialog.dismiss();
      }

      @Override
      public void onPositive(MaterialDialog dialog) {
        dialog.dismiss();
        if (isCardMode()) {
          cardAdapter.submitSelectionToPlay();
        } else {
          wordAdapter.notifySelectedRemoved();
        }

        endSelection();
      }
    });
    builder.cancelable(true);
    builder.build().show();
  }

  /**
   * Reinitialises the filter lists, then sizes the drop-down to full width and 321 dp tall on a
   * transparent background. It fades in the dim background, which closes the menu when tapped (see
   * onClick), and hides the toolbar shadow.
   */
  @Override
  public void onCollapse() {
    filterMenuAdapter.initLists();

    FrameLayout.LayoutParams lp =
        (FrameLayout.LayoutParams) dropDownMenu.getLayoutParams();
    lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
    lp.height = dpToPx(321);
    dropDownMenu.setLayoutParams(lp);
    dropDownMenu.setBackgroundColor(getResources().getColor(R.color.transparent));
    dropDownBg.setAnimation(fadeInAnim);
    dropDownBg.setVisibility(View.VISIBLE);
    toolbarShadow.setVisibility(View.GONE);
  }

  /**
   * Fades out the dim background and shows the toolbar shadow. The filter adapter is disabled
   * until the handler's message 0 arrives 300 ms later, the same length as both fade animations.
   */
  @Override
  public void onExpand() {
    FrameLayout.LayoutParams lp =
        (FrameLayout.LayoutParams) dropDownMenu.getLayoutParams();
    lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
    dropDownMenu.setLayoutParams(lp);
    dropDownBg.setAnimation(fadeOutAnim);
    dropDownBg.setVisibility(View.GONE);
    filterMenuAdapter.setEnabled(false);
    toolbarShadow.setVisibility(View.VISIBLE);
    // 300ms 后重新启用筛选菜单
    Message m = handler.obtainMessage(0);
    handler.sendMessageDelayed(m, 300);
  }

  /**
   * The filter adapter is created once with a single tab label; later calls only re-register the
   * listener and re-attach the adapter.
   */
  public void setupFilterMenu() {
    final String[] itemArrays = new String[] {"选择单词", };
    if (filterMenuAdapter == null) {
      filterMenuAdapter = new PickWordsFilter(this, itemArrays, this);
    }
    filterMenuAdapter.setListener(this);
    dropDownMenu.setMenuAdapter(filterMenuAdapter);
  }

  // dp 转 px
  private int dpToPx(float dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        dp, getResources().getDisplayMetrics());
  }

  // 图标始终为完成图标，参数不影响显示
  public void updateActionButtonIcon(boolean isListRoot) {
    actionButton.setImageDrawable(
        ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp_pure_v5));
  }

  /**
   * The empty placeholder follows the notebook's shown count, not the adapter count.
   */
  private void updateEmptyView() {
    if (book.ShowSize() == 0) {
      emptyGroup.setVisibility(View.VISIBLE);
    } else {
      emptyGroup.setVisibility(View.GONE);
    }

    if (getSupportActionBar() != null) {
      centerText.setText("没有符合的单词");
    }
  }

  private static final int SCROLL_TO_TOP = 0;

  private void scrollToTop() {
    if (listView != null && listView.getAdapter().getCount() > 0) {
      listView.setSelection(SCROLL_TO_TOP);
    }
  }

  /**
   * A list must have more than this many rows before showRandomPickDialog offers a partial pick.
   */
  private final static int DIGEST_WORDS_COUNT = 15;

  /**
   * Shuffles the rows first, so the limit in selectUpTo keeps a random subset.
   */
  private void shuffleAndLoad(int loadSize) {
    book.BookShuffle();

    selectUpTo(loadSize);
  }

  private void noop() { }

  /**
   * The limit is passed as a condition string, so loadSize 15 gives "<= 15". applyCurrentSort then
   * orders the remaining rows by the current mode and refreshes the list.
   */
  private void selectUpTo(int loadSize) {
    book.SelectItem(0, String.format("<= %d", loadSize), true);

    ArrayList<String> selectedWords = new ArrayList<String>();
    for (int i = 0; i < loadSize && i < book.ShowSize(); ++i) {
      selectedWords.add(book.ReadWord(i));
    }

    applyCurrentSort();
  }

  /**
   * Collapses any expanded row (-1) before notifying the active adapter. The visibility checks
   * call hide or show only when the button's state must change.
   */
  private void refreshList() {
    if (isCardMode()) {
      cardAdapter.expandedPosition = -1;
      cardAdapter.notifyDataSetChanged();
    } else {
      wordAdapter.expandedPosition = -1;
      wordAdapter.notifyDataSetChanged();
    }
    updateEmptyView();

    if (book.ShowSize() == 0 && actionButton.getVisibility() == View.VISIBLE) {
      actionButton.hide();
    } else if (book.ShowSize() > 0 && actionButton.getVisibility() != View.VISIBLE) {
      actionButton.show();
    }
  }

  private void showHelpDialog() {
    new MaterialDialog.Builder(this)
        .title("一些功能说明")
        .content("1，闯关或者学习过程中，答错或者答对的单词，都会记录。在「单词历史」，可以看到。" +
            "其中，疑难单词，按答错次数排序。\n" +
            "2，如果某些单词不想再学了，可以选择删除单词。（不会影响自由闯关）\n" +
            "3，恢复删除的单词，只需要在「被删除单词」中，选中，并再「删除」一次。（即恢复）\n" +
            "4，长按单词列表可以选择单词。点左上点分区标签，能选中整个区域的单词。\n" +
            "")
        .positiveText("知道了")
        .show();
  }

  /**
   * Shared first step of the mode methods. scheduleWords, scheduleLesson and selectLessonWords
   * open with the same two calls.
   */
  private void resetShowList() {
    book.RestartShowEnd();
    book.SelectString(10, "C", FLAG_OFF);
  }

  private void showNormalWords() {
    resetShowList();
    book.ToggleDeletedWords(FLAG_OFF);
  }

  /**
   * The order-list file path comes from the notebook's base name. Only when that file exists and
   * SelectWithHashOrderList returns true is RetreatShowLevel called; otherwise the shown rows stay
   * as they were.
   */
  private void selectCurrentBookOrder() {
    String pathName = AppUtils
        .getOrderListPath(
            DialogUtils.getBaseName(
                PracticeHolder.getNoteBook().GetBookName()));

    if (DialogUtils.fileExists(pathName)) {
      if (book.SelectWithHashOrderList(pathName)) {
        book.RetreatShowLevel();
      }
    }
  }

  private void showAllWords() {
    resetShowList();
    selectCurrentBookOrder();
  }

  private void showImportantWords() {
    resetShowList();
    noop();
  }

  /**
   * Applies a named filter and then reports a quest code to ClassQuestManager.
   */
  private void showRecentWrong() {
    resetShowList();
    book.AdvanceFilter("blank_wrong_time_exclude");
    ClassQuestManager.reportCode(2006);
  }

  private void showNeverAppeared() {
    resetShowList();
    book.AdvanceFilter("blank_appear_time_exclude");
  }

  private void showDeletedWords() {
    resetShowList();
    book.ToggleDeletedWords(FLAG_ON);
  }

  /**
   * Loads the collected-words file through NoteBookPathPicker and then reports a quest code.
   */
  private void openTextbookPicker() {
    resetShowList();
    String textbookPath = AppUtils.getCollectFilePath();
    book.NoteBookPathPicker(textbookPath, true);
    ClassQuestManager.reportCode(2008);
  }

  /**
   * An empty list returns before touching `book`, so the previous rows stay shown. The chosen
   * indices are passed with 0 as the second ScheduleAct argument, where scheduleLesson passes the
   * random-seed preference.
   */
  private void scheduleWords(ArrayList<Integer> selected) {
    if (selected.size() == 0) {
      return;
    }
    int[] selectedIndices = new int[selected.size()];

    for (int i = 0; i < selected.size(); ++i) {
      selectedIndices[i] = selected.get(i);
    }

    book.RestartShowEnd();
    book.SelectString(10, "C", FLAG_OFF);
    book.ScheduleAct(selectedIndices, 0);
  }

  /**
   * Narrows the shown rows to the words already stored in the session through ListPicker.
   */
  private void pickSelectedWords() {
    resetShowList();

    if (PracticeHolder.session.pickedWords.size() >= 0) {
      String[] items = new String[PracticeHolder.session.pickedWords.size()];
      items = PracticeHolder.session.pickedWords.toArray(items);
      book.ListPicker(items, true);
    }
  }

  private void showRecommendedReview() {
    resetShowList();
    book.ToggleDeletedWords(false);
    book.AdvanceFilter("simple_review_select");
  }

  /**
   * Merges the shown words with the already picked ones and stores the result in the session. An
   * empty list returns and leaves the picked words as they are.
   */
  private void mergeSelectedWords() {
    if (book.ShowSize() <= 0) {
      return;
    }

    ArrayList<String> selectedWords = new ArrayList<String>();
    for (int i = 0; i < book.ShowSize(); ++i) {
      selectedWords.add(book.ReadWord(i));
    }
    for (int i = 0; i < PracticeHolder.session.pickedWords.size(); ++i) {
      selectedWords.add(PracticeHolder.session.pickedWords.get(i));
    }
    // 去重并保持顺序
    Set s = new LinkedHashSet(selectedWords);
    String[] selectedWordsInArray = new String[s.size()];
    selectedWordsInArray = (String[]) s.toArray(selectedWordsInArray);

    selectedWords = new ArrayList<String>();
    for (int i = 0; i < selectedWordsInArray.length; ++i) {
      selectedWords.add(selectedWordsInArray[i]);
    }

    PracticeHolder.session.pickedWords = selectedWords;
  }

  /**
   * The index is stored before setMode, because MODE_LESSON reads it for both the title and
   * scheduleLesson.
   */
  private void selectLesson(int lessonIndex) {
    this.lessonIndex = lessonIndex;
    setMode(MODE_LESSON);
  }

  /**
   * An index at or past the group count returns and leaves the list unchanged. Otherwise the first
   * getLessonCount entries of the group's lesson list are copied into an int array for
   * ScheduleAct.
   */
  private void scheduleLesson() {
    if (lessonIndex >= PracticeHolder.session.getCount()) {
      return;
    }

    int size = PracticeHolder.session.getLessonCount(lessonIndex);
    ArrayList<Integer> indices = PracticeHolder.session.getLessons(lessonIndex);
    int[] selectedIndices = new int[size];

    for (int i = 0; i < size; ++i) {
      selectedIndices[i] = indices.get(i);
    }

    int packSize = AppPreferences.getRandomSeed();
    book.RestartShowEnd();
    book.SelectString(10, "C", FLAG_OFF);
    book.ScheduleAct(selectedIndices, packSize);
  }

  private void showLessonWords() {
    scheduleLesson();
    selectCurrentBookOrder();
  }

  private void refreshCurrentWords() {
    ArrayList<String> currentWords = new ArrayList<String>();
    for (int i = 0; i < book.ShowSize(); ++i) {
      currentWords.add(book.ReadWord(i));
    }
    applyCurrentSort();
  }

  private void refreshImportantWords() {
    noop();
    applyCurrentSort();
  }

  /**
   * Each case binds an adapter, rebuilds `book` through its show method and picks a title.
   * MODE_HISTORY, MODE_CURRENT_VIEW and MODE_CURRENT_WORDS leave `book` alone, so their callers
   * must build the rows first. MODE_REVIEW and MODE_CURRENT_VIEW keep the default title.
   * applyCurrentSort runs last and sorts by the new mode.
   */
  private void setMode(int m) {
    String title = "推荐复习";
    switch (m) {
      case MODE_UNSET:
        book.SelectString(10, "C", FLAG_OFF);
        // 继续执行已选单词的处理
      case MODE_SELECTED:
        switchAdapter(true);
        pickSelectedWords();
        title = "已选单词";
        break;
      case MODE_TEXTBOOK:
        switchAdapter(true);
        openTextbookPicker();
        title = "生词本";
        break;
      case MODE_IMPORTANT:
        showImportantWords();

        title = "重点单词";
        break;
      case MODE_DELETED:
        switchAdapter(true);
        showDeletedWords();

        title = "被删除单词";
        break;
      case MODE_RECENT_WRONG:
        switchAdapter(false);
        showRecentWrong();
        book.ToggleDeletedWords(false);

        title = "最近错词";
        break;
      case MODE_ALL:
        switchAdapter(true);
        showAllWords();
        book.ToggleDeletedWords(false);

        title = "所有单词";
        break;
      case MODE_APPEARED:
        switchAdapter(false);
        showNeverAppeared();
        book.ToggleDeletedWords(false);

        title = "出现单词";
        break;
      // Title is the group's display name plus a fixed suffix, so lessonIndex must already point
      // at a valid group.
      case MODE_LESSON:
        title = PracticeHolder.session.getDisplayName(lessonIndex)  +
            ": " + "所有单词";

        switchAdapter(true);
        showLessonWords();
        book.ToggleDeletedWords(false);
        break;
      case MODE_REVIEW:
        switchAdapter(true);
        showRecommendedReview();
        break;
      case MODE_HISTORY:
        title = "单词历史";
        break;
      case MODE_CURRENT_VIEW:
        break;
      case MODE_CURRENT_WORDS:
        title = "当前单词";
        break;
      default:
        title = "";
        break;
    }

    setTitleText(title);
    mode = m;
    applyCurrentSort();
  }

  private void setTitleText(String title) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(title);
    }
  }

  /**
   * indexPos is one lesson code, and -1 skips scheduling, which leaves only the reset rows.
   * Deleted words are then hidden and the rows are ordered by lesson number and by the book's
   * order file. The card adapter is used, and applyCurrentSort sorts by whatever mode the caller
   * set.
   */
  private void selectLessonWords(int indexPos) {
    int[] lessons = new int[1];

    book.RestartShowEnd();
    book.SelectString(10, "C", FLAG_OFF);
    if (indexPos != -1) {
      lessons[0] = indexPos;
      int prettySize = AppPreferences.getRandomSeed();
      book.ScheduleAct(lessons, prettySize);
    }

    book.ToggleDeletedWords(FLAG_OFF);

    ArrayList<String> selectedWords = new ArrayList<String>();
    for (int i = 0; i < book.ShowSize(); ++i) {
      selectedWords.add(book.ReadWord(i));
    }
    book.AdvanceFilter("sort_lesson_in_number");

    selectCurrentBookOrder();
    switchAdapter(true);

    applyCurrentSort();
  }

  /**
   * The two adapters name their toggle methods differently. The count update that follows may
   * start or end selection mode.
   */
  private void toggleItemSelection(int itemPosition) {
    if (isCardMode()) {
      cardAdapter.toggleSelection(itemPosition);
    } else {
      wordAdapter.toggleSelected(itemPosition);
    }

    updateSelectionCount();
  }

  /**
   * In selection, selected positions are turned into words through book.ReadWord, skipping any
   * position not below book.Size(), and the pick is tagged "手选" in the trail. Without a selection,
   * every shown word is picked. Both paths go through pickWords and its 300-word limit.
   */
  private void confirmPick() {
    if (inSelection) {
      ArrayList<Integer> selectedPositions;
      if (isCardMode()) {
        selectedPositions = cardAdapter.getSelectedPositions();
      } else {
        selectedPositions = wordAdapter.getSelectedIds();
      }

      ArrayList<String> selectedWords = new ArrayList<String>(selectedPositions.size());
      for (int i = 0; i < selectedPositions.size(); ++i) {
        int position = selectedPositions.get(i);
        if (position < book.Size()) {
          selectedWords.add(book.ReadWord(position));
        }
      }
      appendHistory("手选");
      pickWords(selectedWords);
      ClassQuestManager.reportCode(2007);
    } else {

      ArrayList<String> selectedWords = new ArrayList<String>();
      for (int i = 0; i < book.ShowSize(); ++i) {
        selectedWords.add(book.ReadWord(i));
      }
      pickWords(selectedWords);
    }
  }

  /**
   * Needs more than 15 rows: 15 shown opens nothing, 16 opens the dialog. Option 0 keeps 15 words,
   * shuffled in most modes but the first 15 in the current order for recent-wrong. Option 1 leaves
   * the list whole. Both record their label in the trail.
   */
  private void showRandomPickDialog() {
    if (book.ShowSize() <= DIGEST_WORDS_COUNT) {
      return;
    }

    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    if (mode == MODE_RECENT_WRONG) {
      builder.items(
          new String[]{"最近出错的" + DIGEST_WORDS_COUNT + "个单词", "全部选择"});
    } else {
      builder.items(new String[]{"随机选择" + DIGEST_WORDS_COUNT + "个单词", "全部选择"});
    }
    builder.itemsCallback(new MaterialDialog.ListCallback() {
      @Override
      public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        if (which == 0) {
          if (mode != MODE_RECENT_WRONG) {
            shuffleAndLoad(DIGEST_WORDS_COUNT);
          } else {
            selectUpTo(DIGEST_WORDS_COUNT);
          }
          showLongPressHint();
        }
        appendHistory(text.toString());
      }
    });

    builder.show();
  }

  /**
   * Runs only in MODE_LESSON with a valid group. The dialog has one row per lesson code of the
   * group, named by ScheduleLessonName, plus a final select-all row. With 3 lessons, rows 0 to 2
   * open single lessons and row 3 keeps the whole group.
   */
  private void showLessonPickDialog() {
    if (mode != MODE_LESSON) {
      return;
    }

    if (lessonIndex >= PracticeHolder.session.getCount()) {
      return;
    }

    final List<String> items = new ArrayList<String>();
    int lessonSize = PracticeHolder.session.getLessonCount(lessonIndex);
    final ArrayList<Integer> lessonList = PracticeHolder.session.getLessons(lessonIndex);
    for (int i = 0; i < lessonSize; ++i) {
      int lessonCodeIndex = lessonList.get(i);
      String lessonName = book.ScheduleLessonName(lessonCodeIndex);
      items.add(lessonName);
    }

    items.add("全部选择");

    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.items(items.toArray(new String[items.size()]));
    builder.itemsCallback(new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            if (which < lessonList.size()) {
              int lessonIndex = lessonList.get(which);
              selectLessonWords(lessonIndex);
            }
            showLongPressHint();
            appendHistory(text.toString());
          }
        }
    );

    builder.show();
  }

  /**
   * Multi-choice over every session group, with nothing preselected, and the dialog cannot be
   * cancelled. Confirming with no group chosen returns without changing the list.
   */
  private void showBookGroupDialog() {
    List<String> items = new ArrayList<String>();
    for (int i = 0; i < PracticeHolder.session.getCount(); ++i) {
      items.add(PracticeHolder.session.getDisplayName(i));
    }

    Integer[] indices = {};
    String[] strItems = items.toArray(new String[items.size()]);
    new MaterialDialog.Builder(this)
        .items(strItems)
        .itemsCallbackMultiChoice(indices, new MaterialDialog.ListCallbackMultiChoice() {
          @Override
          public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
            return true;
          }
        })
        .alwaysCallMultiChoiceCallback()
        .positiveText("确定")
        .cancelable(false)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            Integer[] indices = dialog.getSelectedIndices();
            if (indices.length == 0) {
              return;
            }

            // Lesson lists of all chosen groups are joined in selection order. The mode is set
            // before scheduling, so the later applyCurrentSort uses MODE_CURRENT_WORDS, and the
            // title shows the resulting total.
            ArrayList<Integer> allPoints = new ArrayList<Integer>();
            for (int i = 0; i < indices.length; ++i) {
              allPoints.addAll(PracticeHolder.session.getLessons(indices[i]));
            }
            setMode(MODE_CURRENT_WORDS);
            scheduleWords(allPoints);
            book.ToggleDeletedWords(false);
            selectCurrentBookOrder();
            switchAdapter(true);
            applyCurrentSort();

            setTitleText(String.format("共计%s词", book.ShowSize()));
            dialog.dismiss();
          }
        })
        .show();
  }

  /**
   * Lists the unlocked groups by display name, skipping any index not below the current group
   * count. Choosing one opens that group's lessons and marks the screen as a sub-list for Back.
   */
  private void showRecentLessonDialog() {
    if (lessonIndices == null || lessonIndices.size() <= 0) {
      return;
    }

    List<String> timelyLessons = new ArrayList<String>();
    for (int i = 0; i < lessonIndices.size(); ++i) {
      int lessonIndex = lessonIndices.get(i);
      if (lessonIndex < PracticeHolder.session.getCount()) {
        timelyLessons.add(PracticeHolder.session.getDisplayName(lessonIndex));
      }
    }

    String[] strItems = timelyLessons.toArray(new String[timelyLessons.size()]);
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.items(strItems);
    builder.itemsCallback(new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            selectLesson(lessonIndices.get(which));
            isRootList = false;
            updateActionButtonIcon(isRootList);
            showLessonPickDialog();
            appendHistory(text.toString());
          }
        }
    );
    builder.show();
  }

  /**
   * Compares the notebook's base name with a fixed title to set isJapaneseBook.
   */
  private void checkJapaneseBook() {
    String bookName = DialogUtils.getBaseName(
        PracticeHolder.getNoteBook().GetBookName());
    if (!bookName.equals("日语五十音")) {
      isJapaneseBook = false;
    } else {
      isJapaneseBook = true;
    }
  }

  /**
   * Rows are matched by position in the switch, and only the first row's label depends on
   * isJapaneseBook. Rows 1, 3 and 4 show the long-press hint here, and row 0 reaches it through
   * showLessonPickDialog. Every row records its label in the trail.
   */
  private void showFilterMenu() {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    if (!isJapaneseBook) {
      builder.items(
          new String[]{"按课选择", "生词本", "最近错词", "被删除单词", "推荐复习"});
    } else {
      builder.items(
          new String[]{"按区选择", "生词本", "最近错词", "被删除单词", "推荐复习"});
    }
    builder.itemsCallback(new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            switch (which) {
              case 0:
                showRecentLessonDialog();
                break;
              case 1:
                setMode(ActivityPickWords.MODE_TEXTBOOK);
                showRandomPickDialog();

                isRootList = false;
                updateActionButtonIcon(isRootList);
                break;
              case 2:
                setMode(ActivityPickWords.MODE_RECENT_WRONG);
                showRandomPickDialog();
                isRootList = false;
                updateActionButtonIcon(isRootList);
                break;
              case 3:
                setMode(ActivityPickWords.MODE_DELETED);
                isRootList = false;
                updateActionButtonIcon(isRootList);
                showRandomPickDialog();
                break;
              case 4:
                setMode(ActivityPickWords.MODE_REVIEW);
                isRootList = false;
                updateActionButtonIcon(isRootList);
                break;
            }

            if (which != 0 && which != 2) {
              showLongPressHint();
            }
            appendHistory(text.toString());
          }
        }
    );

    builder.show();
  }

  private void showWithoutDeleted() {
    resetShowList();
    book.ToggleDeletedWords(false);
  }

  // 首次有单词时提示一次长按手选
  private void showLongPressHint() {
    if (!AppPreferences.hasHint("hint_list_long_click")) {
      if (book.ShowSize() > 0) {
        AppPreferences.setHint(true, "hint_list_long_click");
        AppUtils.showLongToast("长按单词，可以手选哦");
      }
    }
  }

  /**
   * Preselects the saved style (index 1 is large). Both adapters are updated so a later adapter
   * switch keeps the style, and only the bound adapter is notified.
   */
  private void showAnnotationStyleDialog() {
    CharSequence[] items = new CharSequence[] {"小字标注", "大字标注"};

    int selectedIndex = 0;
    if (AppPreferences.isPlayWordsBigAnnotation()) {
      selectedIndex = 1;
    }
    new MaterialDialog.Builder(this)
        .title(R.string.annotation_style)
        .items(items)
        .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
          @Override
          public boolean onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
            boolean largeAnnotation = which == 1;
            AppPreferences.setPlayWordsBigAnnotation(largeAnnotation);
            cardAdapter.simpleMode = largeAnnotation;
            wordAdapter.textOnly = largeAnnotation;
            if (isCardMode()) {
              cardAdapter.notifyDataSetChanged();
            } else {
              wordAdapter.notifyDataSetChanged();
            }

            return true;
          }
        })
        .show();
  }

  /**
   * Orders the current rows by mode, then always calls refreshList. Recent-wrong and appeared
   * modes also set the word adapter's date mode to 0 and 2. MODE_UNSET, MODE_HISTORY and
   * MODE_CURRENT_VIEW keep the order their caller built.
   */
  private void applyCurrentSort() {
    switch (mode) {
      case MODE_RECENT_WRONG: {
        book.SortReverse(0, book.ShowSize(), 8);
        wordAdapter.setDateMode(0);
        break;
      }
      case MODE_APPEARED:
        book.AdvanceFilter("desc_sort_appear_time");
        wordAdapter.setDateMode(2);
        break;
      case MODE_DELETED:
      case MODE_SELECTED:
      case MODE_LESSON:
      case MODE_TEXTBOOK:
      case MODE_ALL:
      case MODE_IMPORTANT:
      case MODE_REVIEW:
        book.AdvanceFilter("sort_lesson_in_number");
        break;
      case MODE_CURRENT_WORDS: {
        book.AdvanceFilter("sort_lesson_in_number");
        break;
      }

      case MODE_UNSET:
      case MODE_HISTORY:
      case MODE_CURRENT_VIEW:
        break;
    }

    refreshList();
  }

  @Override
  protected void onResume() {
    super.onResume();
    CiDaoApplication.setCurrentActivity(this);
    AnalyticsReporterHolder.getInstance().onActivityResumed(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AnalyticsReporterHolder.getInstance().onActivityPaused(this);
  }

  /**
   * Home finishes the activity. The pick-list item resets to the root state and opens the filter
   * dialog. Style and guide open their dialogs and then fall through to the superclass result.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        finish();
        return true;
      case R.id.action_pick_list:
        isRootList = true;
        updateActionButtonIcon(true);
        showFilterMenu();
        return true;
      case R.id.play_words_annotation_style:
        showAnnotationStyleDialog();
        break;
      case R.id.play_words_user_guide:
        showHelpDialog();
        break;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Back unwinds one level: first it ends a selection, then it leaves a sub-list, and only at the
   * root does it leave the activity.
   */
  @Override
  public void onBackPressed() {
    if (inSelection) {
      endSelection();
    } else if (!isRootList) {
      // switchAdapter runs before loadState because loadState sets useCardAdapter to true without
      // re-binding. Called afterwards it would return early and leave the word adapter bound.
      switchAdapter(true);
      loadState();
      setMode(mode);
      updateActionButtonIcon(isRootList);
      clearPickHistory();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Owns the selection bar. Its add and delete items open the matching confirm dialogs, and
   * destroying the bar ends selection and clears actionMode so the next selection starts a new
   * bar.
   */
  private class ActionModeCallback implements ActionMode.Callback {
    @Override
    public void onDestroyActionMode(ActionMode mode) {
      endSelection();
      if (isCardMode()) {
        cardAdapter.clearSelection();
      } else {
        wordAdapter.clearSelection();
      }

      actionMode = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getMenuInflater().inflate(R.menu.pick_word_selection_menu, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        case R.id.menu_add:
          showAddToTextbookDialog();
          return true;
        case R.id.menu_delete:
          showDeleteDialog();
          return true;
      }
      return false;
    }
  }

  /**
   * Wording follows the mode: the textbook mode removes from the textbook, the deleted mode
   * restores words, and every other mode deletes. On confirm the active adapter submits its
   * selection; the list and the count title are then refreshed.
   */
  public void showDeleteDialog() {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    if (mode == MODE_TEXTBOOK) {
      builder.content("从生词本删除");
      builder.positiveText("删除");
    } else if (mode == MODE_DELETED) {
      builder.content("恢复单词");
      builder.positiveText("恢复");
    } else {
      builder.content("删除单词");
      builder.positiveText("删除");
    }

    builder.negativeText("取消");
    builder.callback(new MaterialDialog.ButtonCallback() {
      @Override
      public void onNegative(MaterialDialog dialog) {
        dialog.dismiss();
      }

      @Override
      public void onPositive(MaterialDialog dialog) {
        dialog.dismiss();
        if (isCardMode()) {
          cardAdapter.submitSelectionToPick();
        } else {
          wordAdapter.notifySelectedChosen();
        }
        endSelection();
        refreshList();
        setTitleText(String.format("共计%s词", book.ShowSize()));
      }
    });

    builder.cancelable(true);
    builder.build().show();
  }

  /**
   * The dim background closes the drop-down, and the action button confirms the pick.
   */
  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id != R.id.dropDownMenu_bg) {
      if (id == R.id.pickWordsActionButton) {
        confirmPick();
      }
    } else {
      dropDownMenu.close();
    }
  }

  /**
   * Outside selection a tap expands a row, and tapping the expanded row again collapses it to -1.
   * The tapped word is also passed to ProfileHolder. In selection a tap toggles the row instead.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (!inSelection) {
      if (isCardMode()) {
        if (cardAdapter.expandedPosition == position) {
          cardAdapter.expandedPosition = -1;
        } else {
          cardAdapter.expandedPosition = position;
        }

        cardAdapter.notifyDataSetChanged();
      } else {
        if (wordAdapter.expandedPosition == position) {
          wordAdapter.expandedPosition = -1;
        } else {
          wordAdapter.expandedPosition = position;
        }

        wordAdapter.notifyDataSetChanged();
      }
      listView.invalidateViews();
      ProfileHolder.getInstance().selectWord(book.ReadWord(position));
    } else {
      toggleItemSelection(position);
    }
  }

  // 把选中的单词加入生词本；生词本模式下不处理
  @Override
  public void onPlaySelection(ArrayList<Integer> selections) {
    // Positions are sorted in descending order before use.
    Collections.sort(selections);
    Collections.reverse(selections);
    int[] positions = new int[selections.size()];
    for (int i = 0; i < selections.size(); ++i) {
      positions[i] = selections.get(i);
    }

    int bookSize, copyCount;

    switch (mode) {
      case MODE_UNSET:
      case MODE_IMPORTANT:
      case MODE_ALL:
      case MODE_LESSON:
      case MODE_SELECTED:
      case MODE_DELETED:
      case MODE_APPEARED:
      case MODE_REVIEW:
      case MODE_RECENT_WRONG:
      case MODE_HISTORY:
      case MODE_CURRENT_VIEW:
      case MODE_CURRENT_WORDS: {
        // Each position within the shown count is added to the textbook with its word and
        // decrypted explanation. The textbook is saved only when its size grew: 50 before and 52
        // after gives copyCount 2.
        NoteBook textbook = NoteBookHolder.getNoteBook();

        bookSize = textbook.Size();
        for (int i = 0; i < selections.size(); ++i) {
          int selection = selections.get(i);
          if (selection < book.ShowSize()) {
            textbook.Add(book.ReadWord(selection), book.ReadDecryptExplain(selection));
          }
        }

        copyCount = textbook.Size() - bookSize;
        if (copyCount > 0) {
          textbook.RestartShowEnd();
          textbook.jBookSave();
        }

        AppUtils.showLongToast(String.format("已加入%d词到生词本", selections.size()));
        break;
      }
    }
  }

  // 删除（或在被删除单词中恢复）选中的单词
  @Override
  public void onPickSelection(ArrayList<Integer> selections) {
    // Positions are sorted in descending order before SoftDelete.
    Collections.sort(selections);
    Collections.reverse(selections);
    int[] positions = new int[selections.size()];
    for (int i = 0; i < selections.size(); ++i) {
      positions[i] = selections.get(i);
    }

    switch (mode) {
      case MODE_UNSET:
      case MODE_IMPORTANT:
      case MODE_APPEARED:
      case MODE_RECENT_WRONG:
      case MODE_ALL:
      case MODE_LESSON:
      case MODE_SELECTED:
      case MODE_REVIEW:
      case MODE_CURRENT_VIEW:
      case MODE_HISTORY:
      case MODE_CURRENT_WORDS: {
        book.SoftDelete(positions, FLAG_OFF);
        book.ToggleDeletedWords(FLAG_OFF);
        book.jBookSave();

        break;
      }

      // Textbook entries are erased by word, not position, and setMode then rebuilds the textbook
      // view from the saved file.
      case MODE_TEXTBOOK: {
        Collections.sort(selections);
        NoteBook textbook = NoteBookHolder.getNoteBook();

        textbook.RestartShowEnd();
        for (Integer position: selections) {
          textbook.EraseWord(book.ReadWord(position));
        }
        textbook.jBookSave();

        setMode(MODE_TEXTBOOK);
        break;
      }

      // In the deleted view the flag-on SoftDelete is used and the deleted rows stay shown.
      case MODE_DELETED: {
        book.SoftDelete(positions, FLAG_ON);
        book.ToggleDeletedWords(FLAG_ON);
        book.jBookSave();
        break;
      }
    }

  }

  /**
   * Dispatches on the left tab text and then the right text. Each branch builds the rows and then
   * calls setMode, and the list always scrolls back to row 0 at the end.
   */
  @Override
  public void onStateChanged(ExpandTabSettings settings) {
    switch (settings.getLeftText()) {
      case "被删除单词":
        setMode(ActivityPickWords.MODE_DELETED);
        break;
      case "生词本收录":
        setMode(ActivityPickWords.MODE_TEXTBOOK);
        break;
      // Every history sub-list starts from the normal rows. setMode(MODE_HISTORY) afterwards only
      // sets the title and refreshes, so the sort chosen here stays.
      case "单词历史": {
        showNormalWords();

        String title = settings.getRightText();
        if (title.equals("学过的单词")) {
          book.AdvanceFilter("blank_right_time_exclude");

          selectCurrentBookOrder();
          book.SortReverse(0, book.ShowSize(), 9);

          wordAdapter.setDateMode(1);
          switchAdapter(false);
        } else if (title.equals("答错的单词")) {
          book.AdvanceFilter("blank_wrong_time_exclude");
          selectCurrentBookOrder();
          book.SortReverse(0, book.ShowSize(), 8);

          wordAdapter.setDateMode(0);
          switchAdapter(false);
        } else if (title.equals("疑难单词")) {
          book.SelectItem(4, "> 0", true);
          selectCurrentBookOrder();
          // 按答错次数排序
          book.SortReverse(0, book.ShowSize(), 4);
          wordAdapter.setDateMode(3);
          switchAdapter(false);
        } else if (title.equals("未学单词")) {
          // Counts rows before and after the filter, undoes the filter, then selects by that
          // range. With 200 rows before and 120 after, the condition is "> 120 <= 200".
          int sizeBeforeFilter = book.ShowSize();

          book.AdvanceFilter("blank_right_time_exclude");
          int sizeAfterFilter = book.ShowSize();

          // 这步操作颇有撤销的意思
          book.RetreatShowLevel();

          String filterParameter = String.format("> %s <= %s", sizeAfterFilter, sizeBeforeFilter);
          book.SelectItem(0, filterParameter, true);

          book.AdvanceFilter("sort_lesson_in_number");
          selectCurrentBookOrder();
          switchAdapter(true);
        }

        setMode(MODE_HISTORY);

        break;
      }
      case "已选单词": {
        String title = settings.getRightText();
        if (title.equals("查看已选单词")) {
          setMode(ActivityPickWords.MODE_SELECTED);
        } else if (title.equals("加入已选单词")) {
          // More than 100 shown rows shows a toast and breaks before merging, leaving the picked
          // words unchanged.
          if (book.ShowSize() > 100) {
            AppUtils.showLongToast("一次添加过多单词");
            break;
          }
          mergeSelectedWords();
          setMode(ActivityPickWords.MODE_SELECTED);
        }
        break;
      }
      // "选择多个" opens the multi-group dialog. A right position of 0 shows the whole group at the
      // left position; any other right position is passed to selectLessonWords as a single lesson.
      case "按课选择":
        if (settings.getRightText().equals("选择多个")) {
          showBookGroupDialog();
        } else {
          if (settings.getRightPosition() == 0) {
            selectLesson(settings.getLeftPosition());
          } else {
            setMode(MODE_CURRENT_WORDS);
            selectLessonWords(settings.getRightPosition());
          }
        }
        break;
      case "推荐复习": {
        showWithoutDeleted();
        String title = settings.getRightText();
        if (title.equals("推荐复习")) {
          String[] selectedWordsInArray = new String[PracticeHolder.session.reviewWords.size()];
          selectedWordsInArray = PracticeHolder.session.reviewWords.toArray(selectedWordsInArray);
          book.ListPicker(selectedWordsInArray, true);

          wordAdapter.setDateMode(1);
          switchAdapter(false);
        } else if (title.startsWith("已复习") && title.length() == 5) {
          Integer round = Integer.valueOf(title.substring(3, 4));
          book.SelectItem(5, String.format("== %s", round), true);
          book.SortReverse(0, book.ShowSize(), 9);

          wordAdapter.setDateMode(1);
          switchAdapter(false);
        } else if (title.equals("已复习10轮以上")) {
          book.SelectItem(5, "> 9", true);
          book.SortReverse(0, book.ShowSize(), 9);

          wordAdapter.setDateMode(1);
          switchAdapter(false);
        }
        setMode(MODE_CURRENT_VIEW);
        break;
      }
      default:
        break;
    }

    listView.setSelection(0);
  }

  /**
   * backToTop closes the drop-down. The title counts the bound adapter's rows, and the indicator
   * text comes from the shared WordQueryParams.
   */
  @Override
  public void onPickListChanged(
      int listType, String listName, String listDescription, boolean backToTop) {
    if (backToTop) {
      dropDownMenu.close();
    }

    String title;
    if (isCardMode()) {
      title = String.format("共计%d词", cardAdapter.getCount());
    } else {
      title = String.format("共计%d词", wordAdapter.getCount());
    }

    setTitleText(title);
    dropDownMenu.setPositionIndicatorText(
        WordQueryParams.getInstance().displayText, WordQueryParams.getInstance().rightName);
  }

}

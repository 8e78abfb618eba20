/*
 * Shows the word books that CbkNotebookList finds as a grid and opens the one the user picks.
 * onCreate scans the list and builds a single section holding a hint cell and one grid cell per
 * book. It hands that section to a CollectionView, which calls back into the adapter methods here
 * to inflate and bind cells. Taps on a cover travel as CoverSelectEvent over the default EventBus
 * to onEvent, which moves the check mark and updates selectedIndex. The choose button then either
 * loads the book into PracticeHolder and broadcasts ready events, or stores it as the last
 * notebook and opens the main screen, depending on the intent's mode.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.voltmemomobile.tool.CbkNotebookList;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.CollectionAdapter;
import com.bradedex.xz_cidao.ui.widget.CollectionView;

import java.util.Locale;

import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

public class ActivityChooseBook extends Activity implements CollectionAdapter {
    /**
     * This is the viewType of the hint cell. Book cells use 101, and newItemView and bindItemView
     * branch on this value to pick a layout and decide whether to bind book data.
     */
    private static final int VIEW_TYPE_HINT = 100;

    /**
     * Position in bookList of the highlighted book. It is saved in onSaveInstanceState under
     * KEY_CHOOSE_BOOK_INDEX; in mode 1, onCreate overwrites it with the current notebook's
     * position.
     */
    private int selectedIndex;
    protected static final String KEY_CHOOSE_BOOK_INDEX = "ActivityChooseBook.CHOOSE_BOOK_INDEX";
    /**
     * Read from the intent extra. Mode 1 loads the chosen book here, mode 2 records it and opens
     * the main screen, and any other value makes the choose button do nothing after its checks.
     */
    protected int chooseMode;

    protected CbkNotebookList bookList;
    protected Button chooseButton;
    protected CollectionView notebookCollectionView;

    /**
     * Cover drawables indexed by book position. Books at positions past the end of the array get
     * no image set in bindItemView.
     */
    private int[] coverImageIds;

    /**
     * Stored names have the form "name|description". The pipe is escaped because split takes a
     * regex. "Basic|Intro" gives "Basic", while "Basic" or "a|b|c" gives defName. Since split
     * drops trailing empty strings, "Basic|" also falls back to defName.
     */
    public static String parseBookName(String src, String defName){
        String[] splitted = src.split("\\|");
        if(splitted.length==2)
            return splitted[0];
        return defName;
    }

    /**
     * Uses the same "name|description" split, returning the second part or an empty string when
     * there are not exactly two parts; "Basic|Intro" gives "Intro".
     */
    public static String parseBookDescription(String src){
        String[] splitted = src.split("\\|");
        if(splitted.length==2)
            return splitted[1];
        return "";
    }

    /**
     * The dialog is not cancelable, and its dismiss listener finishes the activity whichever
     * button closes it. The repair button also sets the data-repair flag before asking AppUtils to
     * restart the app.
     */
    private void showErrorDialog(String errorMsg) {

        MaterialDialog.Builder md = new MaterialDialog.Builder(this);
        md.content(errorMsg);
        md.negativeText("退出").positiveText("尝试修复").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                AppUtils.showLongToast("重启软件，尝试修复中");
                AppPreferences.setNeedDataRepair(true);
                finishAndExitApp();
            }
        });
        md.cancelable(false);
        MaterialDialog alert = md.build();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alert.show();
    }

    // Region for CollectionAdapter

    private CollectionView.CollectionSection buildCollectionSections() {
        CollectionView.CollectionSection section;
        // The column count comes from an integer resource, so it can differ between device
        // configurations.
        int cols = this.getResources().getInteger(R.integer.explore_2nd_level_grid_columns);

        AppUtils.logDebug(String.format("cols %d",cols));

        section = new CollectionView.CollectionSection();
        CollectionView.CollectionItem item = null;

        // First Cell header
        item = new CollectionView.CollectionItem(VIEW_TYPE_HINT);
        item = item.setColumnCount(1).setShowHeader(false).setHeaderLabel("");
        // The hint cell carries index -1. That index is never looked up in bookList because
        // bindItemView returns early for VIEW_TYPE_HINT.
        item.addIndex(-1);
        section.addItem(item);

        // Book grid
        item = new CollectionView.CollectionItem(101);
        item = item.setColumnCount(cols).setShowHeader(false).setHeaderLabel("");
        // Indexes 0 to count-1 match bookList positions, so the idx that bindItemView receives is
        // a book position; for example, 5 books in 2 columns fill 3 rows.
        for (int j = 0; j < bookList.getCount(); j++) {
            item.addIndex(j);
        }
        section.addItem(item);
        return section;
    }

    /**
     * onCreate calls this once, before any count or position is read from bookList.
     */
    private void loadBookData() {
        bookList.clearAll();
        bookList.scanFiles();
        bookList.refresh();
        bookList.markRecent();
        bookList.applyFilter("Book");
    }

    /**
     * Closes this activity first, then has AppUtils restart the app.
     */
    private void finishAndExitApp() {
        finish();
        AppUtils.restartApp();
    }

    private void onChooseClicked() {
        // Guards against a restored or stale index. For example, selectedIndex 4 saved earlier
        // while the list now holds only 3 books shows an error instead of reading out of range.
        if (bookList.getCount() == 0 || selectedIndex >= bookList.getCount()) {
            DialogUtils.showMessage("出错啦！", "词库数据错误", false, this);
            return;
        }
        int fIdx = selectedIndex;
        if (chooseMode == 1) // Choose Mode
        {
            // Passing true lets selectBook prompt for the offline voice download before the screen
            // closes.
            selectBook(fIdx, true);
        }
        else if (chooseMode == 2) // Goto Practice
        {
            // 设置上次使用的词库为这个book
            AppPreferences.setLastNotebookName(bookList.getPath(fIdx));
            Intent intent = new Intent(this, ActivityMainU1.class);
            // CLEAR_TOP closes any activities that sit above an existing instance of the main
            // activity in the task, instead of stacking another one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void bindHeaderView(Context context, View convertView, int viewType, String title) {
        TextView txtViewTitle = (TextView) convertView.findViewById(android.R.id.text1);
        // Skips the title when the header layout has no android.R.id.text1 view.
        if (txtViewTitle != null) {
            txtViewTitle.setText(title);
        }
    }

    @Override
    public View newHeaderView(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.list_item_explore_header, parent,
                false);
        return convertView;
    }

    @Override
    public void bindItemView(Context context, View convertView, int viewType, int parentIndex, int idx, Object item) {
        // The hint cell only needs its title's text locale applied and shows no book data.
        if (viewType == VIEW_TYPE_HINT) {
            TextView txtViewTitle = (TextView) convertView.findViewById(R.id.choose_notebook_title);
            AppUtils.applyTextLocale(txtViewTitle, Locale.JAPANESE);
            return;
        }
        if (idx >= bookList.getCount())
            return;

        RelativeLayout notebookGroup = (RelativeLayout) convertView.findViewById(R.id.itemGroup);
        View selectCoverView = convertView.findViewById(R.id.selectCoverView);
        TextView notebookNameTextView = (TextView) convertView.findViewById(R.id.notebookNameTextView);
        TextView notebookDescTextView = (TextView) convertView.findViewById(R.id.notebookDescriptionTextView);
        SimpleDraweeView notebookBackgroundImageView = (SimpleDraweeView) convertView.findViewById(R.id.notebookBackgroundImageView);
        ImageView checkMakeImageView = (ImageView) convertView.findViewById(R.id.checkMakeImageView);
        View darkerView = convertView.findViewById(R.id.darkerView);
        // Tags embed the book position so that onEvent(CoverSelectEvent) can find these exact
        // views later with findViewWithTag; book 3, for example, gets "n3-checkMakeImageView".
        // Recycled cells are re-tagged on every bind, so a tag always points at the view currently
        // showing that book.
        String checkMakeViewTag = String.format("n%d-checkMakeImageView", idx);
        String selectCoverViewTag = String.format("n%d-selectCoverView", idx);
        checkMakeImageView.setTag(checkMakeViewTag);
        selectCoverView.setTag(selectCoverViewTag);

        darkerView.setClickable(true);
        // The tap only posts the position; the selection change itself happens in the onEvent
        // handler.
        darkerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AppEvents.CoverSelectEvent(idx));
            }
        });

        if (idx < coverImageIds.length) {
            notebookBackgroundImageView.setImageURI(AppUtils.resIdToUri(coverImageIds[idx]));
        }
        // The book's path serves as the title whenever its stored name lacks the
        // "name|description" form.
        String defName = bookList.getPath(idx);
        String info = bookList.getName(idx);
        String title = parseBookName(info, defName);
        String desc = parseBookDescription(info);

        notebookNameTextView.setText(title);
        notebookDescTextView.setText(desc);


        // Visibility is set in both branches on every bind, because convertView may be recycled
        // from a cell that showed the check mark.
        if (selectedIndex != idx) {
            checkMakeImageView.setVisibility(View.INVISIBLE);
            selectCoverView.setVisibility(View.INVISIBLE);
        }
        else {
            checkMakeImageView.setVisibility(View.VISIBLE);
            selectCoverView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View newItemView(Context context, int viewType, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = null;
        if (viewType == VIEW_TYPE_HINT) {
            convertView = inflater.inflate(R.layout.item_choose_notebook_hint,
                    parent, false);
        } else {
            convertView = inflater.inflate(R.layout.item_choose_notebook, parent, false);
        }
        return convertView;
    }

    /**
     * Loads the book at index into PracticeHolder's shared notebook, session and tone library,
     * then tells other screens through EventBus. The activity finishes right after a successful
     * load only when the download prompt was skipped.
     */
    public void selectBook(final int index, boolean needFinish) {
        boolean finishAfterLoad = false;
        // The prompt is skipped when needFinish is false, when the sync manager skips the offline
        // check, when section 1's dictionary is already ready, or when there is no network.
        if(!needFinish ||
                SyncManagerHolder.getInstance().skipOfflineDictCheck() ||
                bookList.isDictReady(index, 1)||
                !DialogUtils.isNetworkAvailable(this)) { //不检测离线dict
            finishAfterLoad = true;
        }
        else{
            // Otherwise a download prompt is shown, and the loading code below runs at once
            // without waiting for it. Closing the activity is then left to the prompt's buttons or
            // its cancel.
            MaterialDialog.Builder md = new MaterialDialog.Builder(this);
            String title = bookList.getTitle(index);
            String internalDictName = bookList.getSectionKey(index, 1);
            String fileSize = bookList.getSectionValue(index, 1);

            String content = "下载离线语音可离线使用，需下载" + internalDictName;
            // The file size is added in parentheses only when it is non-empty.
            if (!TextUtils.isEmpty(fileSize))
                content = String.format("下载离线语音可离线使用，需下载%s（%s）", internalDictName, fileSize);

            md.content(content);
            // The negative button starts downloadBook; the positive button, and cancelling with
            // back or an outside tap, finish the activity.
            md.negativeText("立即下载").positiveText("回头再说").callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();
                    downloadBook(index);
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            md.cancelable(true);
            MaterialDialog alert = md.build();
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            alert.show();
        }

        // This event is posted before the load is attempted, so it goes out even when the load
        // then fails.
        EventBus.getDefault().post(new AppEvents.DownloadStartEvent());
        String bookName = bookList.getPath(index);

        // The notebook file path is the notebook directory plus the book's path plus ".cbk". An
        // empty dictionary path shows an error dialog and returns before any book state changes.
        String bookFileName = AppUtils.getNotebookDir()+ bookName + ".cbk";
        String dictFileName = AppUtils.getDictionaryPath(bookFileName);
        boolean ret = false;
        if (dictFileName.length() > 0) {
            ret = AppUtils.openBookWithUpgrade(PracticeHolder.getNoteBook(), bookFileName, dictFileName);
            if (ret) {
                // The session must hold the notebook before the tone library opens.
                PracticeHolder.session.loadFromBook(PracticeHolder.getNoteBook());
                PracticeHolder.getToneLib().openToneLib(PracticeHolder.getNoteBook());
            }
        }
        else {
            showErrorDialog("加密库读取失败，请重装软件或联系客服");
            return;
        }

        if (ret) {
            // The name is stored after the same normalizeBookName step that onCreate applies to
            // the current notebook's name before comparing list paths.
            AppPreferences.setLastNotebookName(DialogUtils.normalizeBookName(bookName));
            // The book id is derived from the session's book name, which the session read from
            // this notebook above.
            SyncManagerHolder.getInstance().setCurrentBookId(AppUtils.getCourseId(PracticeHolder.session.getBookName()));

            // 通知其他页面更新数据
            EventBus.getDefault().post(new AppEvents.BookReadyEvent());
            EventBus.getDefault().post(new AppEvents.ToneLibReadyEvent());
            EventBus.getDefault().post(new AppEvents.WordbookChangedEvent());
            // When the prompt is showing, finishAfterLoad is false and the activity stays open for
            // it.
            if (finishAfterLoad) {
                finish();
            }
        }
        else {
            showErrorDialog("词库读取错误，请重装软件或联系客服");
        }
    }

    /**
     * No file is touched here. After 200 ms the Handler posts DownloadFinishedEvent carrying
     * section 1's dictionary path, and the EventBus subscribers to that event act on it.
     */
    public void downloadBook(final int index) {
        final String dictPath = bookList.getDictPath(index, 1);
        // A Handler built with no arguments uses the calling thread's looper; here that is the
        // dialog callback on the main thread.
        Handler mHandler = new Handler();
        Runnable runnablePlayVoice = new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new AppEvents.DownloadFinishedEvent(dictPath));
            }
        };
        mHandler.postDelayed(runnablePlayVoice, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_book_u2);

        Intent intent = getIntent();
        // If the extra is missing, the mode is 0.
        chooseMode = intent.getIntExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 0);

        coverImageIds = new int[]{
                R.drawable.ic_book_image1, R.drawable.ic_book_image4, R.drawable.ic_book_image5,
                R.drawable.ic_book_image6, R.drawable.ic_book_image7, R.drawable.ic_book_image_gkry,
                R.drawable.ic_book_image_v2dj1, R.drawable.ic_book_image_v2dj2, R.drawable.ic_book_image_ddcj1,
                R.drawable.ic_book_image_ddcj2, R.drawable.ic_book_image_ddzj1, R.drawable.ic_book_image_ddzj2,
                R.drawable.ic_book_image_zhry1, R.drawable.ic_book_image_zhry2, R.drawable.ic_book_image_zhry3,
                R.drawable.ic_book_image_zhry4, R.drawable.ic_book_image_n1, R.drawable.ic_book_image_n2,
                R.drawable.ic_book_image_n3, R.drawable.ic_book_image_n4, R.drawable.ic_book_image_n5, R.drawable.ic_book_image_xb1,
                R.drawable.ic_book_image_xb2, R.drawable.ic_book_image_xb3, R.drawable.ic_book_image_xb4,
                R.drawable.ic_book_image2, R.drawable.ic_book_image3,R.drawable.ic_book_image_n3e,
                R.drawable.ic_book_image_n2e, R.drawable.ic_book_image_n1e
        };

        // Precedence is: a mode-1 match beats the restored index, which beats the default of 0
        // (the first book).
        selectedIndex = 0;
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(KEY_CHOOSE_BOOK_INDEX);
        }

        chooseButton = (Button) findViewById(R.id.chooseButton);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChooseClicked();
            }
        });

        bookList = new CbkNotebookList();
        loadBookData();

        // Returning here skips building the grid and registering with EventBus, so this instance
        // then receives no CoverSelectEvent or FinishActivityEvent.
        if (bookList.getCount() == 0) {
            DialogUtils.showMessage("出错啦！", "找不到词库列表", false, this);
            return;
        }

        if (chooseMode == 1) {
            // The current notebook name is normalized and matched against list paths; if nothing
            // matches, the earlier selectedIndex is kept.
            String noteBookName = DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName());
            for (int i = 0; i < bookList.getCount(); ++i) {
                String bookName = bookList.getPath(i);
                if (bookName.equals(noteBookName)) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        CollectionView.CollectionSection section;
        if (bookList.getCount() == 0) {
            section = new CollectionView.CollectionSection();
        }
        else {
            section = buildCollectionSections();
        }

        notebookCollectionView = (CollectionView) findViewById(R.id.notebookCollectionView);
        notebookCollectionView.setCollectionAdapter(this);
        notebookCollectionView.updateSections(section, true);

        // greenrobot EventBus delivers events to the public methods named onEvent according to
        // their parameter type; onDestroy undoes this registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any FinishActivityEvent posted anywhere in the app closes this screen.
     */
    public void onEvent(AppEvents.FinishActivityEvent event) {
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        // Records this activity as the application's current activity on every resume.
        CiDaoApplication.setCurrentActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The selection is written to the bundle so that onCreate can restore it after the
        // activity is recreated.
        outState.putInt(KEY_CHOOSE_BOOK_INDEX, selectedIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Moves the highlight from the old cell to the tapped one. Out-of-range positions and taps on
     * the already selected book are ignored. For example, with book 0 selected, a tap on book 3
     * shows the "n3-" views, hides the "n0-" views and sets selectedIndex to 3.
     */
    public void onEvent(AppEvents.CoverSelectEvent event) {
        int newIdx = event.index;
        if (newIdx >= bookList.getCount())
            return;
        if (newIdx == selectedIndex)
            return;

        String selectMakeViewTag = String.format("n%d-checkMakeImageView", selectedIndex);
        String selectCoverViewTag = String.format("n%d-selectCoverView", selectedIndex);

        String newSelectMakeViewTag = String.format("n%d-checkMakeImageView", newIdx);
        String newSelectCoverViewTag = String.format("n%d-selectCoverView", newIdx);

        // findViewWithTag returns null for cells that are not attached, such as ones scrolled out
        // of view, hence the null checks. bindItemView sets the right state when such a cell is
        // bound again.
        ImageView selectViewOld = (ImageView) notebookCollectionView.findViewWithTag(selectMakeViewTag);
        View coverViewOld = notebookCollectionView.findViewWithTag(selectCoverViewTag);
        ImageView selectViewNew = (ImageView) notebookCollectionView.findViewWithTag(newSelectMakeViewTag);
        View coverViewNew = notebookCollectionView.findViewWithTag(newSelectCoverViewTag);

        if (selectViewNew != null) {
            selectViewNew.setVisibility(View.VISIBLE);
        }
        if (coverViewNew != null) {
            coverViewNew.setVisibility(View.VISIBLE);
        }

        if (selectViewOld != null) {
            selectViewOld.setVisibility(View.INVISIBLE);
        }
        if (coverViewOld != null) {
            coverViewOld.setVisibility(View.INVISIBLE);
        }
        // Updated even if no views were found, so later binds and onChooseClicked use the new
        // position.
        selectedIndex = newIdx;
    }


    // EndRegion
}

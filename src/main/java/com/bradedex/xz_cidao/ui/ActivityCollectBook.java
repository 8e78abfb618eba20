/*
 * Shows the saved word book as a list and drives word playback through a bound player service.
 * onCreate loads the book, builds the list and controls, then starts and binds the service; once
 * it connects, the activity registers itself as the player's listener and rebuilds the screen from
 * the player's current state. Player callbacks then update the play buttons, the action-bar title
 * and the expanded, scrolled list row, while clicks and dialogs send commands back to the player.
 * Long-pressing a row enters an action mode for multi-select deletion, during which the play
 * controls are disabled. onDestroy detaches the listener, stops playback, unbinds and stops the
 * service.
 */
package com.bradedex.xz_cidao.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.player.Player;
import com.bradedex.xz_cidao.module.player.PlayerService;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.WordListAdapter;

import analytics.AnalyticsReporterHolder;
import analytics.NoteBookHolder;
import analytics.ProfileHolder;

public class ActivityCollectBook
        extends AppCompatActivity
        implements AdapterView.OnItemClickListener
        , View.OnClickListener
        , Player.PlayerListener  {
    /**
     * The adapter and list share noteBook, so row positions index the book directly, and the
     * player's word index uses the same positions.
     */
    private ListView listView;
    private WordListAdapter adapter;
    private NoteBook noteBook;
    private FrameLayout playModeLayout;
    private FrameLayout playSettingLayout;
    private ActionButton playOrPauseButton;
    private ImageView playModeIcon;
    private ImageView playSettingIcon;
    /**
     * Stays null until the service connects and becomes null again on disconnect, which is why
     * most handlers check it first.
     */
    private Player player;
    /**
     * Set from the return value of bindService and cleared only in unbindPlayerService, so it says
     * whether unbinding is still owed.
     */
    private boolean serviceBound;
    /**
     * Updated only by the adapter observer; onCreateOptionsMenu reads it to leave out the settings
     * menu while the list is empty.
     */
    private boolean isEmpty = false;
    /**
     * True while the deletion action mode is open; it switches row clicks from expanding a word to
     * toggling its selection.
     */
    protected boolean selectMode;

    /**
     * Player callbacks can only start after this connection registers the activity as a listener,
     * so the screen never reflects playback before the service is bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            serviceBound = true;
            PlayerService.PlayerBinder playBinder = (PlayerService.PlayerBinder) binder;
            player = playBinder.getPlayer();
            player.addListener(ActivityCollectBook.this);  // 添加播放监听

            // The service may already be playing or paused when the activity is recreated, so the
            // UI is rebuilt from the player rather than assumed idle.
            resumeOrStartPlayback();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            player = null;
            // The binding stays registered until unbindService, so serviceBound is kept.
        }
    };

    /**
     * Non-null exactly while the deletion action mode is shown; DeleteWordsActionCallback clears
     * it when the mode ends.
     */
    private ActionMode actionMode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collect_book_u2);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The book must be loaded before initViews, which hands it to the adapter and checks its
        // size; the service starts last because its connection callback touches views built in
        // initViews.
        loadNoteBook();
        initViews();

        // 启动播放器服务
        startPlayerService();
    }

    /**
     * 根据播放器当前状态恢复界面，停止状态时重置播放器
     */
    private void resumeOrStartPlayback() {
        // Calls the listener methods directly with state 3 (playing) or 2 (paused) so the buttons
        // and title match the player; when playing, onWordChanged also expands and scrolls to the
        // current word.
        if (player.isStatePlaying()) {
            // 播放状态恢复
            onPlayStateChanged(3);
            onWordChanged(player.getIndex(), player.getCurrentItem());
        } else if (player.isStatePaused()) {
            // 播放暂停状态恢复
            onPlayStateChanged(2);
        } else {  // 停止状态恢复初始状态
            // With the player stopped, it receives this book and is put into the paused, looping
            // setup, whose title suffix in onPausedChanged is the sequential one.
            player.setBookAndReset(noteBook);
            // 播放器进入列表循环队列
            player.setPaused(true);
            player.setPlayMode(Player.PlayMode.LOOP);
        }
    }

    private void initViews() {
        ViewGroup emptyGroup = (ViewGroup) findViewById(R.id.emptyGroup);
        listView = (ListView) findViewById(R.id.collectListView);
        adapter = new WordListAdapter(this, listView);
        adapter.setNoteBook(noteBook);
        adapter.setDateMode(1);
        // Must agree with the annotation style saved by showAnnotationStyleDialog, which updates
        // this same flag at runtime.
        adapter.textOnly = AppPreferences.isPlayWordsBigAnnotation();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning true consumes the long press, so no ordinary item click follows it.
                toggleSelection(i);
                return true;
            }
        });

        // Sets only the initial visibility; later changes in list size go through the
        // DataSetObserver below.
        if (noteBook.Size() == 0)
            emptyGroup.setVisibility(View.VISIBLE);
        else
            emptyGroup.setVisibility(View.GONE);

        // 设置ActionBar控件
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // An empty suffix gives a title of just the strategy label from withStrategyPrefix.
            actionBar.setTitle(withStrategyPrefix(""));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // 去除ActionBar的阴影
        findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);

        // 初始化播放相关的控件
        playModeLayout = (FrameLayout) findViewById(R.id.playModeGroup);
        playOrPauseButton = (ActionButton) findViewById(R.id.playOrPauseActionButton);
        playSettingLayout = (FrameLayout) findViewById(R.id.playSettingGroup);
        playModeIcon = (ImageView) findViewById(R.id.playModeIcon);
        playSettingIcon = (ImageView) findViewById(R.id.playSettingIcon);
        // 设置监听事件
        playModeLayout.setOnClickListener(this);
        playOrPauseButton.setOnClickListener(this);
        playSettingLayout.setOnClickListener(this);
        final View playControlGroupLine = findViewById(R.id.playControlGroupLine);
        final View playControlGroup = findViewById(R.id.playControlGroup);
        // ListView添加监听器
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // 根据列表数据量，隐藏播放控件
                if (adapter.getCount() > 0) {
                    playControlGroupLine.setVisibility(View.VISIBLE);
                    playOrPauseButton.setVisibility(View.VISIBLE);
                    playControlGroup.setVisibility(View.VISIBLE);
                    // 背景为透明的，需要设置为隐藏否则会遮挡控件(View)
                    emptyGroup.setVisibility(View.GONE);
                    isEmpty = false;
                } else {
                    // 数据量为0 -> 编辑模式退出
                    finishActionMode();

                    playControlGroupLine.setVisibility(View.GONE);
                    playOrPauseButton.setVisibility(View.GONE);
                    playControlGroup.setVisibility(View.GONE);
                    // 背景为透明的，需要设置为隐藏否则会遮挡控件(View)
                    emptyGroup.setVisibility(View.VISIBLE);
                    isEmpty = true;
                }

                // reload menu of ActionBar，设置高级设置菜单的显示与隐藏
                ActivityCollectBook.this.invalidateOptionsMenu();
            }
        });
    }

    private void loadNoteBook() {
        // The book is shared through NoteBookHolder, so the reordering below also affects other
        // code that reads it.
        noteBook = NoteBookHolder.getNoteBook();
        // 生词本列表反序显示
        noteBook.RestartShowEnd();
        noteBook.SortReverse(0, noteBook.Size(), 9);
        selectMode = false;
    }

    private void startPlayerService() {
        Intent intent = new Intent(this, PlayerService.class);
        // Starting the service before binding keeps it alive independently of the binding, which
        // is why onDestroy also calls stopService.
        startService(intent);
        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void unbindPlayerService() {
        try {
            // The flag prevents a second unbind, and the catch keeps a failing unbind from
            // crashing the activity while it is being destroyed.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //################################## 播放设置 / 状态更新 ################################
    private static boolean applyFontSize(MaterialDialog dialog, View view, int which,
                                         CharSequence text) {
        // The size is saved as soon as an item is picked; it takes effect only when the positive
        // button restarts the activity. Returning true lets the dialog accept the choice.
        AppPreferences.setFontSizeMode(which);
        return true;
    }

    private void showPlaySettingsDialog() {
        PlayWordsSettingsDialog settingsDialog = new PlayWordsSettingsDialog();
        // The repeat-count option is shown only when the current group strategy reports itself as
        // simple.
        settingsDialog.setShowRepeatGroup(player.getGroupStrategy().isSimpleStrategy());
        settingsDialog.setListener(new PlayWordsSettingsDialog.OnSettingsConfirmListener() {
            @Override
            public void onConfirm(int speed, int repeatCount) {
                // The service may disconnect while the dialog is open, so the confirm path checks
                // the player again.
                if (player == null)
                    return;
                player.setSpeed(speed);
                player.setRepeatCount(repeatCount);

                // Confirming these settings always switches to list mode and starts it, which
                // onPlayStateChanged shows as dictation.
                player.setPlayMode(Player.PlayMode.LIST);  // 切换播放方式为【列表模式】
                player.scheduleNextPlay();  // 开始播放

            }
        });
        settingsDialog.show(getSupportFragmentManager(), PlayWordsSettingsDialog.class.getName());
    }

    private void showFontSizeDialog() {
        // The item index is what gets stored, so the order of these labels must match the font
        // size modes read back elsewhere.
        String[] fontSizeArray = new String[]{"默认", "中号", "大号", "超大号"};
        int fontStyleMode = AppPreferences.getFontSizeMode();
        new MaterialDialog.Builder(this)
                .title("设置文字大小")
                .content("（仅更改单词与例句的文字大小）")
                .items(fontSizeArray)
                .itemsCallbackSingleChoice(fontStyleMode, (dialog, view, which, text) -> applyFontSize(dialog, view, which, text))
                .onPositive((dialog, action) -> restartActivity(dialog, action))
                .positiveText("确定")
                .negativeText("取消")
                .show();
    }

    private void restartActivity(MaterialDialog dialog, DialogAction dialogAction) {
        // The same intent is relaunched so the new font size is applied when the views are
        // inflated again; the zero transitions hide the swap. The old instance's onDestroy still
        // stops the player and the service.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void showPlanDialog() {
        if (player == null)
            return;
        // The plan cannot be changed in list mode; only the loop setup allows choosing a group
        // strategy.
        if (player.getPlayMode() == Player.PlayMode.LIST) {
            AppUtils.showLongToast("听写模式不可修改" + getString(R.string.play_plan));
            return;
        }
        CharSequence[] scheduleItemArray = Player.GroupStrategy.getAllTitleList();
        // The enum ordinal is used as the preselected row, and the chosen row is mapped straight
        // back through values(), so the title list must follow the enum order.
        int currentStrategy = player.getGroupStrategy().ordinal();
        new MaterialDialog.Builder(this)
                .title(R.string.play_plan)
                .items(scheduleItemArray)
                .itemsCallbackSingleChoice(currentStrategy, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        player.setGroupStrategy(Player.GroupStrategy.values()[which]);
                        return true;
                    }
                })
                .show();
    }

    private void showIntervalDialog() {
        if (player == null)
            return;
        CharSequence[] scheduleItemArray = new CharSequence[]{"1s", "2s", "3s", "4s", "5s"};
        // Maps the player speed to an item of 1s to 5s by rounding up and clamping; for example
        // speed 2.3 gives ceil 3 minus 1, index 2, shown as "3s", and choosing that row later sets
        // speed 3.
        int currentInterval = (int) Math.ceil(player.getSpeed()) - 1;
        if (currentInterval < 0)
            currentInterval = 0;
        else if (currentInterval > 4)
            currentInterval = 4;

        new MaterialDialog.Builder(this)
                .title(R.string.play_interval)
                .items(scheduleItemArray)
                .itemsCallbackSingleChoice(currentInterval, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        player.setSpeed(which + 1);
                        return true;
                    }
                })
                .show();
    }

    private void showAnnotationStyleDialog() {
        CharSequence[] annotationStyleArray = new CharSequence[]{"小字标注", "大字标注"};
        new MaterialDialog.Builder(this)
                .title(R.string.annotation_style)
                .items(annotationStyleArray)
                .itemsCallbackSingleChoice(AppPreferences.isPlayWordsBigAnnotation() ? 1 : 0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        // Item 1 means big annotation; the preference and the adapter's textOnly
                        // flag are changed together, and the refresh redraws rows in the new
                        // style.
                        AppPreferences.setPlayWordsBigAnnotation(which == 1);
                        adapter.textOnly = (which == 1);
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                })
                .show();
    }

    private void showUserGuide() {
        new MaterialDialog.Builder(this)
                .title(R.string.instructions)
                .content("长按单词进入编辑模式，可批量从生词本中删除单词。")
                .positiveText(R.string.got_it)
                .show();
    }

    private void updateTitleForPlayMode() {
        if (player == null)
            return;
        String planTitle = "";
        // A paused player gets the sequential suffix and a running one the shuffled suffix, the
        // same pairing used in onPausedChanged.
        if (player.isPaused())
            planTitle = "（顺序）";
        else
            planTitle = "（乱序）";

        setSubtitle(withStrategyPrefix(planTitle));
    }

    private String withStrategyPrefix(String str) {
        // The strategy is read from preferences, not from the player, so the title can be built
        // before the service connects.
        if (str == null)
            return "";
        int prefStrategy = AppPreferences.getPlayGroupStrategy();
        Player.GroupStrategy strategy;
        // An out-of-range stored value falls back to the first strategy, and a negative one is
        // clamped to index 0.
        if (prefStrategy >= Player.GroupStrategy.values().length)
            strategy = Player.GroupStrategy.values()[0];
        else
            strategy = Player.GroupStrategy.values()[Math.max(prefStrategy, 0)];
        StringBuilder builder = new StringBuilder();
        // Strategies other than these two add no label, leaving only the passed suffix.
        switch (strategy) {
            case WORD_1_SENTENCE_1:
                builder.append(getString(R.string.play_word_sentence));
                break;
            case WORD_1:
                builder.append(getString(R.string.play_word));
                break;
        }
        builder.append(str);
        return builder.toString();
    }

    private void setSubtitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Despite its name, this writes the action bar title, so every caller replaces the
            // main title.
            actionBar.setTitle(title);
        }
    }

    private void resetListPosition() {
        // 取消展开的单词
        if (adapter.expandedPosition != -1) {
            adapter.expandedPosition = -1;
            adapter.notifyDataSetChanged();
        }
        // 恢复列表位置
        if (listView.getCount() > 0) {
            listView.clearFocus();
            // Posting the scroll lets it run after the list has processed the data change, so it
            // is not cancelled by the relayout.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(0);
                }
            });
        }
    }
    //########################### 播放设置 / 状态更新 -- END ###############################


    //#################################### 回调 ##########################################
    @Override
    public void onPlayStateChanged(int playState) {
        // 响应列表点击事件
        boolean listEnabled = (playState != 3);
        // State 3 (playing) locks the list so taps cannot move the player while it is reading
        // words; states 2 and 1 unlock it.
        listView.setEnabled(listEnabled);
        listView.setClickable(listEnabled);
        // 是否显示列表的滚动条
        listView.setVerticalScrollBarEnabled(listEnabled);

        // While playing, the mode toggle is hidden and the settings button becomes a stop button,
        // matching onClick where that button calls stop in the playing or paused state.
        if (playState == 3) {
            playOrPauseButton.setImageSize(25);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_pause);
            playModeLayout.setVisibility(View.GONE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_stop);

            if (player.getPlayMode() == Player.PlayMode.LIST)
                setSubtitle("生词听写");
            else
                setSubtitle("生词循环播放");

            // 关闭列表点击事件，并且隐藏滚动条
            listView.setEnabled(false);
            // 是否显示列表的滚动条
            listView.setVerticalScrollBarEnabled(false);

            // Starting playback closes an open deletion mode, since selection is not allowed while
            // the list is locked.
            if (selectMode)
                finishActionMode();

        } else if (playState == 2) {
            playOrPauseButton.setImageSize(25);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_play);
            playModeLayout.setVisibility(View.GONE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_stop);

            if (player.getPlayMode() == Player.PlayMode.LIST)
                setSubtitle("生词听写（暂停）");
            else
                setSubtitle("生词循环播放（暂停）");

        } else if (playState == 1) {
            // 恢复初始状态
            playOrPauseButton.setImageSize(33);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_listen);
            playModeLayout.setVisibility(View.VISIBLE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_listen_to_write);
            // 点击停止播放按钮后，恢复列表循环播放
            if (player.getPlayMode() == Player.PlayMode.LIST) {
                player.setPlayMode(Player.PlayMode.LOOP);
            } else {
                updateTitleForPlayMode();
                resetListPosition();
            }
        }
    }

    @Override
    public void onWordChanged(final int position, String word) {
        // Only a real change of word collapses the old row, expands the new one and schedules a
        // scroll, so repeated reports for the same position do nothing.
        if (adapter.expandedPosition != position) {
            adapter.expandedPosition = position;
            adapter.notifyDataSetChanged();

            final int delayMills = 500;
            // The delay lets the expanded row be laid out before the list scrolls to it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 显示在竖直中心
                    int pixelY = listView.getHeight() / 2;
                    // 向上偏移
                    pixelY = pixelY - 250;
                    if (pixelY <= 0)
                        pixelY = listView.getHeight() / 2;
                    listView.smoothScrollToPositionFromTop(position, pixelY);
                }
            }, delayMills);
        }
    }

    @Override
    public void onPausedChanged(boolean isPaused) {
        if (isPaused) {
            // The rows are refreshed because a change of order moves which word sits at each
            // position.
            adapter.notifyDataSetChanged();
            setSubtitle(withStrategyPrefix("（顺序）"));
            playModeIcon.setImageResource(R.drawable.ic_play_mode_loop);
        } else {
            adapter.notifyDataSetChanged();
            setSubtitle(withStrategyPrefix("（乱序）"));
            playModeIcon.setImageResource(R.drawable.ic_play_mode_shuffle);
        }
        resetListPosition();
    }

    @Override
    public void onGroupStrategyChanged(final Player.GroupStrategy strategy) {
        // Only a stopped player shows the strategy in the title; while playing or paused,
        // onPlayStateChanged owns the title.
        if (player != null && player.isStateStopped())
            updateTitleForPlayMode();
    }

    @Override
    public void onPlayModeChanged(Player.PlayMode playMode) {
        // Loop mode shows the strategy and order suffix, while list mode is shown as dictation.
        if (playMode == Player.PlayMode.LOOP)
            updateTitleForPlayMode();
        else if (playMode == Player.PlayMode.LIST)
            setSubtitle("生词听写");
        resetListPosition();
    }
    //################################ 回调 -- END ##########################################


    //################################### 点击事件 ###########################################
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (!selectMode) {
            // 展开或收起点击的单词
            if (adapter.expandedPosition == position) {
                adapter.expandedPosition = -1;
            } else {
                adapter.expandedPosition = position;
            }
            adapter.notifyDataSetChanged();
            // Every row is rebuilt so the previously expanded row also redraws collapsed.
            listView.invalidateViews();  // 强制整体重绘
            // The tapped word is passed to ProfileHolder on every tap, whether the row was
            // expanded or collapsed.
            ProfileHolder.getInstance().selectWord(noteBook.ReadWord(position));

            // 播放时，切换单词
            if (player != null && !player.isStateStopped())
                player.setIndex(position);

            // The last row expands below the screen edge, so the list scrolls to keep it in view.
            if (position == (adapter.getCount() - 1))
                if (listView != null)
                    listView.smoothScrollToPosition(adapter.getCount() - 1);

        } else {
            toggleSelection(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItem = item.getItemId();
        switch (menuItem) {
            case android.R.id.home:
                // Returns at once, while every other item falls through to the superclass handler
                // after its dialog opens.
                finish();
                return true;
            case R.id.play_words_font_size:
                showFontSizeDialog();
                break;
            case R.id.play_words_more_settings:
                showPlanDialog();
                break;
            case R.id.play_words_interval:
                showIntervalDialog();
                break;
            case R.id.play_words_user_guide:
                showUserGuide();
                break;
            case R.id.play_words_annotation_style:
                showAnnotationStyleDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.playModeGroup:
                // Flips the player's paused flag, which onPausedChanged shows as switching between
                // sequential and shuffled order with a matching icon.
                if (player != null)
                    player.togglePaused();
                break;
            case R.id.playSettingGroup:
                if (player != null) {
                    // The same button stops playback when it is active and opens the play settings
                    // when the player is stopped.
                    if (player.isStatePlaying() || player.isStatePaused()) {
                        // 停止
                        player.stop();
                    } else {
                        // 播放设置
                        showPlaySettingsDialog();
                    }
                }
                break;
            case R.id.playOrPauseActionButton:
                if (player != null) {
                    // A playing player is paused; paused or stopped players are started with
                    // scheduleNextPlay.
                    if (player.isStatePlaying()){
                        player.pause();
                    } else {  // 暂停或停止时开始播放
                        player.scheduleNextPlay();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The settings menu is left out when the book is empty, because there is nothing to play.
        if (!isEmpty)
            getMenuInflater().inflate(R.menu.play_words_setting_menu, menu);
        return true;
    }

    /**
     * Disabling these controls during the deletion mode keeps playback from changing the list
     * while rows are selected.
     */
    private void setControlsEnabled(boolean enabled) {
        playModeLayout.setEnabled(enabled);
        playOrPauseButton.setEnabled(enabled);
        playSettingLayout.setEnabled(enabled);
    }
    //########################## 选中单词，多选后删除关联的笔记 ###############################
    private void toggleSelection(int position) {
        adapter.toggleSelected(position);
        updateActionMode();
    }

    public void updateActionMode() {
        // For example, the first long press gives a count of 1 with no action mode open, so the
        // mode starts and is titled "选中1词"; deselecting that word gives 0 and the mode is
        // finished.
        boolean hasSelection = (adapter.getSelectedCount() > 0);
        if (hasSelection && actionMode == null) {  // 已选中,未开启编辑模式->开启编辑模式
            startActionMode();
        } else if (!hasSelection && actionMode != null) {  // 无选中,已开启编辑模式->退出编辑模式
            finishActionMode();
        }

        if (actionMode != null) {
            String deleteWordCount = String.format("选中%d词", adapter.getSelectedCount());
            actionMode.setTitle(deleteWordCount);
        }
    }

    private void startActionMode() {
        // Controls are disabled and the selection flags set before the mode starts, so row clicks
        // already toggle selection when the action bar appears.
        setControlsEnabled(false); // 禁用播放相关的功能
        selectMode = true;
        adapter.selectionMode = true;
        ActionMode.Callback actionModeCallback = new DeleteWordsActionCallback();
        actionMode = startSupportActionMode(actionModeCallback);
    }

    private void finishActionMode() {
        if (actionMode != null) {
            // Finishing makes the support action mode call onDestroyActionMode, which resets the
            // selection state; when no mode is open this does nothing.
            actionMode.finish();  // 关闭编辑模式
        }
    }

    // 编辑模式下,删除单词----dialog
    public void confirmDeleteWords() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("删除生词");
        builder.negativeText("取消")
                .positiveText("删除")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        // The selected notes are deleted before the mode closes, because closing
                        // clears the adapter's selection.
                        adapter.deleteSelectedNotes();
                        finishActionMode();
                    }
                });

        // Cancelling the dialog leaves the selection and the action mode in place.
        builder.cancelable(true);
        builder.build().show();
    }

    private class DeleteWordsActionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_word_deletion, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_delete) {
                confirmDeleteWords();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets everything set in startActionMode, so closing the mode by back, the close
            // button or the delete path always re-enables the controls.
            selectMode = false;
            adapter.selectionMode = false;
            adapter.clearSelection();
            actionMode = null;

            setControlsEnabled(true);
        }
    }
    //############################ 选中单词，多选后删除关联的笔记 -- END ############################

    @Override
    public void onBackPressed() {
        // In selection mode, back only leaves the mode and keeps the activity open.
        if (selectMode) {
            finishActionMode();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The current activity is reported on every resume, including returns from other
        // activities.
        CiDaoApplication.setCurrentActivity(this);

        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is only set while connected; removing the listener stops callbacks into the
        // destroyed views before playback is halted.
        if (player != null) {
            // 监听器回收
            player.removeListener(this);
            player.stop();  // 停止播放
        }
        unbindPlayerService();

        // The service was also started explicitly, so unbinding alone does not end it; stopService
        // does.
        Intent intent = new Intent(this, PlayerService.class);
        stopService(intent);
    }
}

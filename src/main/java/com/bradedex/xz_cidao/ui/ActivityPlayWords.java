/*
 * Shows the words of a notebook as a list and controls a word-reading Player that lives in a bound
 * PlayerService. onCreate picks the notebook, restores its saved order, builds the list and
 * controls, then starts and binds the service. Once the service connects, the activity registers
 * as the player's listener and aligns the screen with whatever state the player is already in.
 * From then on, the player's callbacks redraw the title, buttons and list position, and the three
 * bottom controls send commands back to the player. A separate selection mode, entered by
 * long-pressing a word, adds chosen words to the notebook held by NoteBookHolder. The player field
 * is null until the connection arrives and again after a disconnect, so every control path checks
 * it first.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.player.Player;
import com.bradedex.xz_cidao.module.player.PlayerService;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.SelectableAdapter;
import com.bradedex.xz_cidao.ui.widget.WordListAdapter2;

import analytics.NoteBookHolder;
import analytics.NoteBookVoiceHolder;
import analytics.PracticeHolder;
import analytics.ProfileHolder;

import java.util.ArrayList;
import java.util.Collections;
import androidx.annotation.NonNull;

public class ActivityPlayWords
        extends AppCompatActivity
        implements
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        Player.PlayerListener,
        SelectableAdapter.SelectionListener
{
    /**
     * Word source for the list and the player. It comes from PracticeHolder or NoteBookVoiceHolder
     * depending on useDefaultNotebook, and stays fixed for the life of the activity.
     */
    private NoteBook notebook;

    private ListView wordListView;
    private FrameLayout playModeGroup;
    private FrameLayout playSettingGroup;

    /**
     * Besides showing rows, the adapter holds the expanded row index (-1 means none), the
     * selection-mode flag and the chosen positions, which several methods here read and write
     * directly.
     */
    private WordListAdapter2 wordAdapter;

    private ActionButton playOrPauseButton;

    private ImageView playModeIcon;
    private ImageView playSettingIcon;

    private Player player;

    /**
     * Read from the intent extra in onCreate, with true as the default. It picks the notebook
     * source and also decides whether long-press selection is wired up in initViews.
     */
    private boolean useDefaultNotebook = true;

    /**
     * Finishing the action mode runs SelectionActionCallback.onDestroyActionMode, which resets the
     * selection state and re-enables the controls.
     */
    private void closeActionMode()
    {
        if (actionMode != null)
            actionMode.finish();
    }

    /**
     * The player's paused flag is used here as the order switch: true shows the sequential suffix
     * and false the shuffled suffix, the same pairing that onPausedChanged uses.
     */
    private void updatePlayModeTitle()
    {
        if (player == null)
            return;

        if(player.isPaused())
            setTitleText(buildTitle("（顺序）"));
        else
            setTitleText(buildTitle("（乱序）"));
    }

    /**
     * Prefixes the caption with a label for the stored group strategy. Only WORD_1 and
     * WORD_1_SENTENCE_1 get a prefix; every other strategy returns the caption unchanged, and a
     * null caption gives "".
     */
    private String buildTitle(String title)
    {
        if (title == null)
            return "";

        // Out-of-range preferences are clamped before indexing values(). A value at or past the
        // enum size becomes 0, and a negative value such as -1 becomes 0 through Math.max.
        int index = AppPreferences.getPlayGroupStrategy();
        if (index >= Player.GroupStrategy.values().length)
            index = 0;
        Player.GroupStrategy groupStrategy = Player.GroupStrategy.values()[Math.max(index, 0)];

        StringBuilder sb = new StringBuilder();
        switch (groupStrategy)
        {
            case WORD_1:
                sb.append(getString(R.string.play_word));
                break;
            case WORD_1_SENTENCE_1:
                sb.append(getString(R.string.play_word_sentence));
                break;
            default:
                break;
        }
        sb.append(title);
        return sb.toString();
    }

    /**
     * Called once the player connects, because the service may still be playing from an earlier
     * bind. Playing and paused states redraw the matching UI directly, while a stopped player is
     * loaded with this notebook and set up for sequential loop playback.
     */
    private void syncPlayerState()
    {
        if (player.isStatePlaying())
        {
            // The numbers 3, 2 and 1 stand for playing, paused and stopped, as onPlayStateChanged
            // reads them. After redrawing for playing, the list is also moved to the word
            // currently being played.
            onPlayStateChanged(3);
            onWordChanged(player.getIndex(), player.getCurrentWord());

        }
        else if (player.isStatePaused())
        {
            onPlayStateChanged(2);
        }
        else
        {
            player.setBookAndReset(notebook);
            player.setPaused(true);
            player.setPlayMode(Player.PlayMode.LOOP);
        }
    }

    private boolean playerBound = false;

    /**
     * The connection is the only place where player gets set. Both callbacks run on the main
     * thread, like the click handlers that read player.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The flag was already set from bindService's result. Setting it again here keeps
            // unbindPlayerService correct once a connection has actually happened.
            playerBound = true;
            player = ((PlayerService.PlayerBinder) service).getPlayer();
            player.addListener(ActivityPlayWords.this);
            syncPlayerState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // After a disconnect, player is null, and every click handler checks for null before
            // using it.
            // The binding itself stays in place, so playerBound is kept for unbinding later.
            player = null;
        }
    };

    /**
     * The title is refreshed only while stopped. While playing or paused, onPlayStateChanged owns
     * the title (dictation or loop text), and a strategy label written here would overwrite it.
     */
    @Override
    public void onGroupStrategyChanged(Player.GroupStrategy groupStrategy)
    {
        if (player != null)
        {
            if (player.isStateStopped())
                updatePlayModeTitle();
        }
    }

    /**
     * Non-null only while selection mode is showing. updateSelectionUi uses this null check to
     * decide whether to start or close the mode.
     */
    private ActionMode actionMode = null;
    private boolean inSelectionMode = false;

    @Override
    public void onPickSelection(ArrayList<Integer> indies)
    {
    }

    // 添加动作条
    private class SelectionActionCallback implements ActionMode.Callback
    {
        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
            // Everything that startSelectionMode set is undone here. Clearing the actionMode field
            // lets the next long-press open a fresh bar.
            inSelectionMode = false;
            wordAdapter.selectMode = false;
            wordAdapter.clearSelection();
            ActivityPlayWords.this.actionMode = null;
            setControlsEnabled(true);
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            actionMode.getMenuInflater().inflate(R.menu.pick_word_selection_menu, menu);

            // hide the second menu item
            for (int i = 0; i < menu.size(); i++)
            {
                switch (i)
                {
                    case 1:
                        menu.getItem(i)
                                .setVisible(false);
                        break;
                }
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            // Returning false tells the framework that the menu was not changed, so nothing is
            // refreshed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            switch (menuItem.getItemId())
            {
                case R.id.menu_add:
                    // Adding only opens a confirmation dialog. The words are copied, and the mode
                    // closed, from that dialog's positive button.
                    showAddToNotebookDialog();
                    return true;

                default:
                    return false;
            }
        }
    }

    /**
     * Keeps the action mode in step with the selection count. The first selected word opens it and
     * deselecting the last one closes it. Otherwise only the title changes; for example, three
     * picked words give the title "选中3词".
     */
    public void updateSelectionUi()
    {
        boolean enable = wordAdapter.getSelectedCount() > 0;
        if (enable && actionMode == null)
            startSelectionMode();
        else if (!enable && actionMode != null)
            closeActionMode();

        if (actionMode != null)
        {
            String
                    newTitle =
                    String.format("选中%d词", wordAdapter.getSelectedCount());
            actionMode.setTitle(newTitle);
        }
    }

    /**
     * 切换单词的选中状态
     */
    private void toggleWordSelection(int pos)
    {
        // Used for the long-press that enters selection and for ordinary taps once in selection
        // mode, so both routes share the open-and-close logic.
        wordAdapter.toggleSelection(pos);
        updateSelectionUi();
    }

    /**
     * The three bottom controls are disabled while words are being selected, so playback commands
     * cannot interleave with selection.
     */
    private void setControlsEnabled(boolean enable)
    {
        playModeGroup.setEnabled(enable);
        playOrPauseButton.setEnabled(enable);
        playSettingGroup.setEnabled(enable);
    }

    private void setTitleText(String caption)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(caption);
    }

    // 列表点击
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Outside selection mode a tap toggles the row's expanded detail. Tapping the already
        // expanded row sets -1 and collapses it.
        if (!inSelectionMode)
        {
            if (wordAdapter.expandedPosition == position)
                wordAdapter.expandedPosition = -1;
            else
                wordAdapter.expandedPosition = position;
            wordAdapter.notifyDataSetChanged();

            if (useDefaultNotebook)
                ProfileHolder.getInstance()
                             .selectWord(notebook.ReadWord(position));
            else
                ProfileHolder.getInstance()
                             .selectWord(notebook.ReadWord(position));

            // While playing or paused, the tap also moves the player to that word; a stopped
            // player keeps its position.
            if(player != null)
            {
                if(!player.isStateStopped())
                    player.setIndex(position);
            }

            // 选中最后一个
            if (position == wordAdapter.getCount() - 1)
                if (wordListView != null)
                    wordListView.smoothScrollToPosition(wordAdapter.getCount() - 1);
        } else
            toggleWordSelection(position);
    }

    /**
     * The four labels map to font size modes 0 to 3, and the current mode is preselected.
     * Confirming rebuilds the activity, because the new size is applied only when rows are
     * recreated.
     */
    private void showFontSizeDialog()
    {
        final String
                strItems[] =
                new String[] { "默认", "中号", "大号", "超大号" };

        int index = AppPreferences.getFontSizeMode();

        new MaterialDialog.Builder(this).title("设置文字大小")
                                                           .content("（仅更改单词与例句的文字大小）")
                                                           .items(strItems)
                                                           .itemsCallbackSingleChoice(index,
                                                                               (dialog, view, i, text)
                                                                               -> {
                                                                   AppPreferences.setFontSizeMode(i);
                                                                   return true;
                                                                   // allow selection
                                                               })
                                                           .onPositive((dialog, which)
                                                                   -> restartActivity(dialog, which))
                                                           .positiveText("确定")
                                                           .negativeText("取消")
                .show();
    }

    /**
     * Reuses the current intent so the notebook-choice extra carries over. finish() runs
     * onDestroy, which stops the player and its service, and the new instance starts and binds
     * them again. Passing 0 and 0 to overridePendingTransition suppresses the switch animation.
     */
    private void restartActivity(MaterialDialog dialog, DialogAction which)
    {
        Intent intent = getIntent();
        finish();//结束老的Activity
        startActivity(intent);//启动新的Activity
        overridePendingTransition(0, 0);//去除Activity切换时候的动画
    }

    private void restoreCurrentWordPosition()
    {
        // The saved order file is located by the normalized book name. Nothing changes if the file
        // is missing or if SelectWithHashOrderList reports failure.
        String jTemp = AppUtils.getOrderListPath(DialogUtils.normalizeBookName(notebook.GetBookName()));
        if (DialogUtils.fileExists(jTemp))
        {
            if (notebook.SelectWithHashOrderList(jTemp))
                notebook.RetreatShowLevel();
        }
    }

    /**
     * 进入选单词模式
     */
    private void startSelectionMode()
    {
        // The flags are set before the action mode starts, so taps arriving while the bar appears
        // already take the selection branch in onItemClick.
        setControlsEnabled(false);
        inSelectionMode = true;
        wordAdapter.selectMode = true;
        actionMode = startSupportActionMode(new SelectionActionCallback());
    }

    private void initNotebook()
    {
        if (useDefaultNotebook)
            notebook = PracticeHolder.getNoteBook();
        else
            notebook = NoteBookVoiceHolder.getNoteBook();

        // The saved order is restored first and the lesson-number filter applied after it, on the
        // notebook that is then handed to the adapter.
        restoreCurrentWordPosition();
        notebook.AdvanceFilter("sort_lesson_in_number");
    }

    private void initViews()
    {
        Toolbar myToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // With an empty caption the title shows only the group-strategy prefix, until the
            // player connects and redraws it.
            actionBar.setTitle(buildTitle(""));
        }

        findViewById(R.id.toolbar_shadow)
                .setVisibility(View.GONE);

        wordListView = findViewById(R.id.playWordsListView);
        playModeGroup = findViewById(R.id.playModeGroup);
        playOrPauseButton = findViewById(R.id.playOrPauseActionButton);
        playSettingGroup = findViewById(R.id.playSettingGroup);
        playModeIcon = findViewById(R.id.playModeIcon);
        playSettingIcon = findViewById(R.id.playSettingIcon);

        playModeGroup.setOnClickListener(this);
        playOrPauseButton.setOnClickListener(this);
        playSettingGroup.setOnClickListener(this);

        wordAdapter = new WordListAdapter2(this, wordListView);
        wordAdapter.setNotebook(notebook);
        wordAdapter.selectionListener = this;
        // simpleMode mirrors the big-annotation preference; showAnnotationStyleDialog changes both
        // together.
        wordAdapter.simpleMode = AppPreferences.isPlayWordsBigAnnotation();
        wordListView.setAdapter(wordAdapter);

        wordListView.setOnItemClickListener(this);

        // Long-press is attached only for the default notebook, and it is the only way into
        // selection mode, so the voice notebook never enters selection.
        if (useDefaultNotebook)
            wordListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {
          @Override
          public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
          {
              toggleWordSelection(position);
              return true;
          }
      });
    }

    /**
     * Unbinds only when a bind is recorded, then clears the flag so a second call does nothing.
     * Any exception from unbinding is printed and ignored.
     */
    private void unbindPlayerService()
    {
        try
        {
            if (playerBound)
                unbindService(playerConnection);
            playerBound = false;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void prepareNotebook()
    {
        initNotebook();
    }

    private void showAddToNotebookDialog()
    {
        // Confirming copies the selection and then closes the action mode. This order matters
        // because closing the mode clears the adapter's selection.
        MaterialDialog.Builder addToWordBook = new MaterialDialog.Builder(this);
        addToWordBook.content("添加单词到生词本");
        addToWordBook.negativeText("取消")
                     .positiveText("添加")
                     .onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog,
                                          @NonNull DialogAction which)
            {
                wordAdapter.submitSelectionToPlay();
                closeActionMode();
            }
        });
        addToWordBook.cancelable(true);
        MaterialDialog toWordBookDialog = addToWordBook.build();
        toWordBookDialog.show();
    }

    /**
     * 启动 并 绑定服务
     */
    private void startAndBindPlayerService()
    {
        // startService keeps the service running apart from this binding, which is why onDestroy
        // also calls stopService. Storing bindService's result lets unbinding work even if the
        // connection never arrives.
        Intent intent = new Intent(this, PlayerService.class);
        startService(intent);
        playerBound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    /**
     * 播放状态变化时更新界面
     */
    @Override
    public void onPlayStateChanged(int playState)
    {
        // Playing (3) locks the list, and the other states unlock it. In the playing branch the
        // list is disabled again together with its scrollbar.
        boolean enable = playState != 3;     // 非播放状态
        wordListView.setEnabled(enable);
        wordListView.setClickable(enable);
        wordListView.setVerticalScrollBarEnabled(enable);

        if (playState == 3)      // 播放状态
        {
            playOrPauseButton.setImageSize(25);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_pause);
            playModeGroup.setVisibility(View.GONE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_stop);

            // LIST mode is dictation started from the settings dialog; any other mode shows the
            // loop-playback title.
            if(player.getPlayMode() == Player.PlayMode.LIST)
                setTitleText("单词听写");
            else
                setTitleText("单词循环播放");

            wordListView.setEnabled(false);
            wordListView.setVerticalScrollBarEnabled(false);
        }
        else if (playState == 2)            // 暂停状态
        {
            playOrPauseButton.setImageSize(25);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_play);
            playModeGroup.setVisibility(View.GONE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_stop);

            if(player.getPlayMode() == Player.PlayMode.LIST)
                setTitleText("单词听写（暂停）");
            else
                setTitleText("单词循环播放（暂停）");
        }
        else if (playState == 1)                // 停止，回到起播状态
        {
            // The stopped state restores the larger listen icon and the mode control. A stopped
            // dictation is switched back to LOOP, and a stopped loop gets its strategy title back
            // and the list reset to the top.
            playOrPauseButton.setImageSize(33);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_listen);
            playModeGroup.setVisibility(View.VISIBLE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_listen_to_write);

            if(player.getPlayMode() == Player.PlayMode.LIST)
                player.setPlayMode(Player.PlayMode.LOOP);
            else
            {
                updatePlayModeTitle();
                resetSelectionAndScrollTop();
            }
        }
    }

    /**
     * 当单词改变时 定位 移动
     */
    @Override
    public void onWordChanged(int wordIndex, String wordSpell)
    {
        // Acts only when the played word actually changes. The row is expanded first, then the
        // list is scrolled after 500 ms so the refreshed rows are laid out.
        if (wordAdapter.expandedPosition != wordIndex)
        {
            wordAdapter.expandedPosition = wordIndex;
            wordAdapter.notifyDataSetChanged();

            final int position = wordIndex;
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    // Places the row about 250 px above the list's middle. For example, a 1000 px
                    // list gives 500 − 250 = 250 from the top. A 400 px list gives 200 − 250 =
                    // −50, so the offset falls back to 200, the middle.
                    int height = wordListView.getHeight() / 2;
                    int offset = height - 250;
                    if (offset <= 0)
                        offset = height;
                    wordListView.smoothScrollToPositionFromTop(position, offset);
                }
            }, 500);
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onPlaySelection(ArrayList<Integer> indies)
    {
        // Indices are sorted in descending order, so [2, 7, 5] is processed as 7, 5, 2.
        Collections.sort(indies);
        Collections.reverse(indies);

        NoteBook destNoteBook = NoteBookHolder.getNoteBook();
        NoteBook selectedNoteBook = notebook;

        final int oldSize = destNoteBook.Size();

        for (int i = 0; i < indies.size(); i++)
        {
            int pos = indies.get(i);
            // Positions at or beyond the notebook's shown size are skipped instead of being read.
            if (pos < selectedNoteBook.ShowSize())
            {
                destNoteBook.Add(selectedNoteBook.ReadWord(pos),
                        selectedNoteBook.ReadDecryptExplain(pos));
            }
        }

        // 如果生词集合发生变化，就保存生词集合
        if (destNoteBook.Size() > oldSize)
        {
            destNoteBook.RestartShowEnd();
            destNoteBook.jBookSave();
        }

        // The count in the message is the number of indices passed in, whatever number were
        // actually added.
        AppUtils.showLongToast(String.format("已加入%d词到生词本", indies.size()));
    }

    @Override
    public void onBackPressed()
    {
        // In selection mode, back only leaves selection and keeps the activity open.
        if (inSelectionMode)
        {
            closeActionMode();
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // This control flips the player's paused flag, which onPausedChanged shows as
            // sequential versus shuffled order.
            case R.id.playModeGroup:

                if (player != null)
                    player.togglePaused();
                break;

            case R.id.playOrPauseActionButton:
                if (player != null)
                {
                    // When the player is not playing, scheduleNextPlay serves both to start from
                    // stopped and to resume from paused.
                    if (player.isStatePlaying())
                        player.pause();
                    else
                        player.scheduleNextPlay();
                }
                break;

            case R.id.playSettingGroup:
                if (player != null)
                {
                    // This control has two roles: it stops an active or paused session, and only
                    // when already stopped does it open the dictation settings.
                    if (player.isStatePlaying() || player.isStatePaused())
                        player.stop();
                    else
                        showPlaySettingsDialog();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_words);

        // The hardware volume keys control the media stream while this screen is shown, matching
        // the player's audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = getIntent();
        // A missing extra means the default practice notebook is used.
        useDefaultNotebook = intent.getBooleanExtra("com.bradedex.xz_cidao.VAL_USE_DEFAULT_NOTEBOOK", true);

        // The activity finishes before views, notebook or service are set up. onDestroy's null
        // check on player and the playerBound check cover this early exit.
        if (PracticeHolder.isEmpty())
        {
            finish();
            return;
        }

        prepareNotebook();
        initViews();
        // The notebook must be ready before the views are built, because initViews hands it to the
        // adapter. The service bind comes last, and its connection later uses both.
        startAndBindPlayerService();

        // Keeps the screen on for the whole lifetime of the activity, so long playback is not cut
        // short by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.play_words_setting_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The player is stopped only when it was connected. The listener is removed before
        // stopping, so the stop does not call back into this destroyed activity. The service is
        // then unbound and stopped.
        if(player != null)
        {
            player.removeListener(this);
            player.stop();
        }
        unbindPlayerService();
        stopService(new Intent(this, PlayerService.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            case R.id.play_words_font_size:
                showFontSizeDialog();
                break;

            case R.id.play_words_user_guide:
                showInstructionsDialog();
                break;

            case R.id.play_words_more_settings:
                showPlayPlanDialog();
                break;

            case R.id.play_words_interval:
                showIntervalDialog();
                break;

            case R.id.play_words_annotation_style:
                showAnnotationStyleDialog();
                break;
        }
        // Every branch falls through to the superclass, so the handled items return whatever the
        // superclass returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers this screen as the application's current activity each time it returns to the
        // foreground.
        CiDaoApplication.setCurrentActivity(this);
    }

    private void showAnnotationStyleDialog()
    {
        CharSequence strItems[] = new CharSequence[] { "小字标注", "大字标注" };

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.title(R.string.annotation_style);

        // Index 0 is small annotation and 1 is big annotation, matching the two labels.
        int index = 0;
        if (AppPreferences.isPlayWordsBigAnnotation())
            index = 1;

        dialog.items(strItems);
        dialog.itemsCallbackSingleChoice(index,
                              new MaterialDialog.ListCallbackSingleChoice()
                                                      {
                                                          @Override
                                                          public boolean onSelection(MaterialDialog dialog, View itemView, int position,
                                                                           CharSequence text)
                                                          {
                                                              // Unlike the font size, this change applies at once
                                                              // by refreshing the adapter, with no restart.
                                                              boolean bigAnnotation = position == 1;
                                                              AppPreferences.setPlayWordsBigAnnotation(bigAnnotation);
                                                              wordAdapter.simpleMode = bigAnnotation;
                                                              wordAdapter.notifyDataSetChanged();
                                                              return true;
                                                              // allow selection
                                                          }
                                                      })
                  .show();
    }

    private void showPlaySettingsDialog()
    {
        PlayWordsSettingsDialog settingsDialog = new PlayWordsSettingsDialog();
        // The repeat-count group is offered only for strategies the player reports as simple. This
        // method is reached only from onClick after its null check, so player is set here.
        settingsDialog.setShowRepeatGroup(player.getGroupStrategy().isSimpleStrategy());
        settingsDialog.setListener(new PlayWordsSettingsDialog.OnSettingsConfirmListener()
        {
            @Override
            public void onConfirm(int interval, int repeatCount)
            {
                // The confirm callback runs later, when the connection may have dropped, so player
                // is checked again before use.
                if (player != null)
                {
                    player.setSpeed(interval);
                    player.setRepeatCount(repeatCount);
                    // Confirming switches to LIST (dictation) mode before starting, which
                    // onPlayStateChanged and onPlayModeChanged show as the dictation title.
                    player.setPlayMode(Player.PlayMode.LIST);
                    player.scheduleNextPlay();
                }
            }
        });
        settingsDialog.show(getSupportFragmentManager(), PlayWordsSettingsDialog.class.getName());
    }

    private void showPlayPlanDialog()
    {
        if (player == null)
            return;

        // The plan cannot be changed during dictation; a toast explains this instead of opening
        // the dialog.
        if(player.getPlayMode() == Player.PlayMode.LIST)
        {
            AppUtils.showLongToast("听写模式不可修改" + getString(R.string.play_plan));
            return;
        }

        CharSequence strItems[] = Player.GroupStrategy.getAllTitleList();
        int index = player.getGroupStrategy().ordinal();

        new MaterialDialog.Builder(this).title(getString(R.string.play_plan))
                                          .items(strItems)
                                          .itemsCallbackSingleChoice(index,
                                                          new MaterialDialog.ListCallbackSingleChoice()
                                                      {
                                                          @Override
                                                          public boolean onSelection(MaterialDialog dialog, View itemView, int position,
                                                                           CharSequence text)
                                                          {
                                                              // The chosen position indexes GroupStrategy.values()
                                                              // directly, so getAllTitleList must list the titles
                                                              // in enum order.
                                                              player.setGroupStrategy(Player.GroupStrategy.values()[position]);
                                                              return true;
                                                              // allow selection
                                                          }
                                                      })
                .show();
    }

    private void showIntervalDialog()
    {
        if (player == null)
            return;

        CharSequence strItems[] = new CharSequence[] {
                "1s",
                "2s",
                "3s",
                "4s",
                "5s",
        };

        // Speed is treated as seconds and mapped onto the five labels. For example, 2.5 gives ceil
        // 3, index 2, "3s"; 0 gives −1, clamped to "1s"; 7 gives 6, clamped to "5s".
        int index = (int) Math.ceil(player.getSpeed()) - 1;
        if (index < 0)
            index = 0;
        if (index > 4)
            index = 4;

        new MaterialDialog.Builder(this).title(R.string.play_interval)
                                                  .items(strItems)
                                                  .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice()
                                                {
                                                    @Override
                                                    public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                                                    {
                                                        // Position 0 to 4 is stored as 1 to 5 seconds.
                                                        player.setSpeed(position + 1);
                                                        return true;
                                                        // allow selection
                                                    }
                                                })
                                                  .show();
    }

    private void showInstructionsDialog()
    {
        // The text tells users that a long-press enters edit mode for adding words to the
        // vocabulary notebook in bulk.
        new MaterialDialog.Builder(this).title(R.string.instructions)
                                                  .content("长按单词进入编辑模式，可批量添加单词到生词本。")
                                                  .positiveText(R.string.got_it)
                                                  .show();
    }

    private void resetSelectionAndScrollTop()
    {
        // The adapter is refreshed only when a row was actually expanded, avoiding a needless
        // redraw.
        if (wordAdapter.expandedPosition != -1)
        {
            wordAdapter.expandedPosition = -1;
            wordAdapter.notifyDataSetChanged();
        }

        if (wordListView.getCount() > 0)
        {
            wordListView.clearFocus();
            // The scroll is posted so it runs after pending layout from the refresh above; an
            // empty list is not scrolled.
            wordListView.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            wordListView.smoothScrollToPosition(0);
                        }
                    });
        }
    }

    @Override
    public void onPlayModeChanged(Player.PlayMode playMode)
    {
        // LOOP restores the strategy title with its order suffix, and LIST shows the dictation
        // title. Either way the expanded row is collapsed and the list returns to the top.
        if (playMode == Player.PlayMode.LOOP)
            updatePlayModeTitle();
        else if (playMode == Player.PlayMode.LIST)
            setTitleText("单词听写");

        resetSelectionAndScrollTop();
    }

    @Override
    public void onPausedChanged(boolean paused)
    {
        // Both branches refresh the rows because the order changed. Paused (sequential) shows the
        // loop icon, and unpaused (shuffled) shows the shuffle icon.
        if (paused)
        {
            wordAdapter.notifyDataSetChanged();
            setTitleText(buildTitle("（顺序）"));
            playModeIcon.setImageResource(R.drawable.ic_play_mode_loop);
        }
        else
        {
            wordAdapter.notifyDataSetChanged();
            setTitleText(buildTitle("（乱序）"));
            playModeIcon.setImageResource(R.drawable.ic_play_mode_shuffle);
        }

        resetSelectionAndScrollTop();
    }
}

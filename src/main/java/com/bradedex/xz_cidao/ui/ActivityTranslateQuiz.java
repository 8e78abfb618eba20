/*
 * Runs a chat-style Japanese practice screen that offers a translation game, a dictionary lookup
 * and an embedded AI dialog, and keeps a list of saved conversations. Option buttons and the text
 * box feed a phase machine: each step appends a chat message through showPhaseWithMessage, which
 * rebuilds the option chips and the input state from the current QuizPhase and a choice key.
 * Server calls run through requestService on RetryTask workers, and their callbacks move the
 * dialog to its next phase. currentDialog holds the open conversation, chatItems holds the summary
 * records stored in AppPreferences, and each conversation body is written to a cache file whose
 * salted hash is kept in its record. When launched with quest, book/scene or AI-scene extras, the
 * screen runs a single bound conversation from a bundled script instead of the free list.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetHashUtil;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AiDialog.AiDialogFragment;
import com.bradedex.xz_cidao.module.TranslateQuiz.TranslateQuizDialogModel;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.RetryTask;
import com.bradedex.xz_cidao.ui.adapter.TranslateQuizChatListAdapter;
import com.bradedex.xz_cidao.ui.widget.bubble.BubbleLayout;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;
import com.wefika.flowlayout.FlowLayout;

import app.chat.ChatMessage;
import app.chat.Choice;
import app.chat.DialogRecord;
import app.chat.PlayConfig;
import app.chat.ServiceConfig;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;

import audio.AudioPlayer;

import events.AppEvents;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTranslateQuiz extends AppCompatActivity implements View.OnClickListener {
    /**
     * Steps of a conversation. refreshOptions and updateInputState switch on these values to
     * choose the option list and whether typing is allowed. PhaseWaite is a transient state shown
     * while a reply is pending and is never stored into the dialog model.
     */
    public enum QuizPhase {
        PhaseService,
        PhaseOpeningLevel,
        PhaseOpeningLevelQuiz,
        PhaseLoop,
        PhaseEnd,
        PhaseWaite,
        PhaseDictionary
    }

    /**
     * Server-side service description, fetched lazily by ensureService and kept for the life of
     * the activity. Until it is set, paths that read it go through ensureService first.
     */
    private ServiceConfig translateService;
    /**
     * Parsed play script that supplies option lists, prompt texts and point rules. It is replaced
     * each time a script is downloaded (loadTranslateData) or read from the bundled resource
     * (applyLocalQuiz).
     */
    private PlayConfig quizScript;

    /**
     * Identifier of the last requested translate-game script. setupDialogModel copies it into the
     * dialog model in non-quest mode so that reopening the dialog can download the same script
     * again.
     */
    private String translateGameData;
    /**
     * In-memory cache of dialog models already loaded from disk, searched by time before the cache
     * file is read.
     */
    private ArrayList<TranslateQuizDialogModel> dialogModels;
    /**
     * Summary records of every saved conversation in display order. At most one is expected to
     * carry isSelected, and persistDialogList writes the whole list back to preferences.
     */
    private ArrayList<DialogRecord> chatItems;
    private TranslateQuizDialogModel currentDialog;
    /**
     * Sentences handed over by the launching intent. In quest mode they become the question list
     * of a fresh dialog.
     */
    private List<String> translateQuizData;
    private String bookTag;

    private String aiSceneTag;

    /**
     * Quest and scene extras default to -1 when the intent lacks them. -1 is the "not provided"
     * marker tested by isQuestMode, currentDialogKey and showFinalResult.
     */
    private int questIndex;
    private int questId;
    private int questDayCount;
    private int questStepIndex;
    private int sceneIndex;

    /**
     * Non-null only while the AI dialog fragment is attached. Many methods (save, delete, menu,
     * span taps) delegate to it or step aside while it is set.
     */
    AiDialogFragment aiDialogFragment;

    // UI
    private Toolbar toolbar;
    private LinearLayout titleLayout;
    private TextView titleText;
    private ImageView titleImage;

    private RecyclerView chatList;
    private LinearLayoutManager layoutManager;

    private FlowLayout optionContainer;

    private EditText inputEditText;
    private Button sendButton;

    /**
     * Non-null while a server reply is pending. The toolbar home button refuses to leave during
     * that time, and cancelCountdown resets it to null.
     */
    private CountDownTimer countdownTimer;
    /**
     * Pause in milliseconds between the "quiz begins" message and the first question.
     */
    private final long delayMillis = 500;

    /**
     * Set to true by showPhaseWithMessage so the next chat layout change scrolls to the newest
     * message; onChatLayoutChange also sets it when the soft keyboard appears, then clears it
     * after scrolling.
     */
    private boolean keyboardShown = false;
    private boolean isQuestMode = false;
    /**
     * Salt passed to the MD5 helper when hashing a dialog file. It must stay the same, or every
     * stored record's fileHash stops matching and findDialogModel deletes the saved files.
     */
    private static final String HASH_TAIL_KEY = "translate_game_hash_tail";
    private RelativeLayout dictOverlay;
    private BubbleLayout dictBubble;
    private SentenceFuriganaView dictHanziView;
    private TextView dictExplainView;
    private ImageView dictPlayButton;
    private ImageView dictPhraseButton;

    private TranslateQuizChatListAdapter chatAdapter;


    /**
     * Send button handler. It validates the typed text for the current service type, then either
     * requests an AI evaluation of a translation or a dictionary lookup. Both paths first echo the
     * text as a user bubble and enter the waiting phase.
     */
    public void sendMessage(View view) {
        // Hide Keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation, so it also closes when the input is rejected.
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);

        String userTranslate = inputEditText.getText().toString().trim();

        // 输入判定
        if (currentDialog.serviceType.equals(TranslateQuizDialogModel.TranslateQuizServiceType.TranslateQuizServiceTypeTranslateGame)) {
            // The translation game accepts only text containing at least one hiragana or katakana
            // character, up to 100 characters. Rejected text is cleared from the box.
            if (AppUtils.isBlank(userTranslate) || !containsJapanese(userTranslate)) {
                inputEditText.setText("");
                AppUtils.showLongToast("请输入日文");
                return;
            } else if (userTranslate.length() > 100) {
                inputEditText.setText("");
                AppUtils.showLongToast("翻译过长，请简洁一些");
                return;
            }
            
        } else {
            // Dictionary queries need non-blank text of at most 256 characters. The over-length
            // case keeps the text so it can be shortened.
            if (AppUtils.isBlank(userTranslate)) {
                inputEditText.setText("");
                AppUtils.showLongToast("请输入查询内容");
                return;
            } else if (userTranslate.length() > 256) {
                AppUtils.showLongToast("查询内容过长");
                return;
            }
        }

        // request sever
        if (currentDialog.serviceType.equals(TranslateQuizDialogModel.TranslateQuizServiceType.TranslateQuizServiceTypeTranslateGame)) {
            // An evaluation needs a balance of at least 10 points. The check happens before any
            // placeholder is shown, so a refusal leaves the chat unchanged.
            if (SyncManagerHolder.getInstance().getCurrentPoint() < 10) {
                showToast("您当前金币不足，无法解析");
                return;
            }

            applyPlaceholder(userTranslate);
            requestEvaluation(userTranslate);
        } else {
            applyPlaceholder(userTranslate);

            requestDictionary(userTranslate);
        }
    }

    public void aiDialogSendMessage(View view) {
        aiDialogFragment.aiDialogSendMessage(view);
    }

    /**
     * Shared listener for every option chip. The chip's tag carries the Choice, and its logic
     * string selects the action. Most branches first echo the option text as a user bubble through
     * applyPlaceholder, which also locks input until the next phase is shown. Logic values not
     * listed fall through to an "unsupported version" message.
     */
    private final View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null && v.getTag() instanceof Choice) {
                Choice option = (Choice)v.getTag();
                switch (option.logic){
                    case "level":
                        // Choosing a level creates the conversation record right away through
                        // setupDialogModel, before checking whether the level has any quizzes. If
                        // it has none, the confirmation dialog's only button deletes that new
                        // conversation again.
                        currentDialog.level = option.text;

                        setupDialogModel(TranslateQuizDialogModel.TranslateQuizServiceType.TranslateQuizServiceTypeTranslateGame);

                        applyPlaceholder(option.text);

                        if (quizScript.getQuizChoices(option.text).size() == 0) {
                            new MaterialDialog.Builder(ActivityTranslateQuiz.this)
                                    .title("提示")
                                    .content(quizScript.getEmptyQuizHint())
                                    .cancelable(false)
                                    .positiveText("OK")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            deleteCurrentDialog();
                                        }
                                    })
                                    .show();
                         } else {
                            showPhase(QuizPhase.PhaseOpeningLevelQuiz, quizScript.getQuizChooseIntro());
                        }
                        break;

                    case "translate_game":
                        // Starting the game checks the translate-specific flags of the service
                        // config. Only when both pass is the game script downloaded; load mode
                        // translate_game_load_1 makes loadTranslateData open the level phase.
                        if (translateService.isTranslateUnsupported()) {
                            showToast(translateService.getUnsupportedVersionText());
                        } else if (!translateService.isTranslateServiceStat()) {
                            showToast(translateService.getTranslateFailText());
                        } else {
                            applyPlaceholder(option.text);
                            loadTranslateData(translateService.getTranslateScript(), translate_game_load_1);
                        }
                        break;

                    case "level_quiz":
                        // The chosen quiz name is stored on the model so later loop options and
                        // the guide request can depend on it. Its question list is downloaded from
                        // a URL built from the name.
                        String selcQuiz = option.text;
                        currentDialog.levelQuiz = selcQuiz;
                        applyPlaceholder(selcQuiz);

                        loadLevelQuizData(quizScript.buildUrl(option.text));
                        break;

                    case "restart_quiz":
                        deleteCurrentDialog();
                        break;

                    case "skip":
                        // Skipping advances the question index without an evaluation and without
                        // any point change.
                        currentDialog.currentIndex++;
                        askNextQuestion();
                        break;

                    case "dictionary":
                        // Dictionary mode has its own support and status flags on the service
                        // config. On success, startDictionaryPhase also creates the conversation
                        // record.
                        if (translateService.isDictionaryUnsupported()) {
                            showToast(translateService.getUnsupportedVersionText());
                        } else if (!translateService.isDictionaryServiceStat()) {
                            showToast(translateService.getDictionaryFailText());
                        } else {
                            applyPlaceholder(option.text);
                            startDictionaryPhase();
                        }
                        break;

                    case "guide":
                        applyPlaceholder(option.text);
                        requestGuide();
                        break;

                    case "hint":
                        applyPlaceholder(option.text);
                        requestHint();
                        break;

                    case "change_quiz":
                        applyPlaceholder(option.text);
                        showPhase(QuizPhase.PhaseOpeningLevelQuiz, quizScript.getQuizChooseIntro());
                        break;
                    case "ai_dialog":
                        // 点击【ai对话】选项
                        showAiDialog(-1, "");
                        break;
                    case "comment":
                        // Opens the comment screen in mode 4 and passes a summary of the current
                        // question built from the last choice key.
                        Intent intent = new Intent(ActivityTranslateQuiz.this, ActivityComment.class);
                        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", buildCommentExtra());
                        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MODE", 4);
                        startActivity(intent);
                        break;
                    default:
                        showToast("当前版本不支持，请升级到最新版本最最日语");
                        break;
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The application keeps a reference to the foreground activity. It is refreshed on resume
        // as well as in onCreate so that returning from another screen points it back here.
        CiDaoApplication.setCurrentActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate_quiz);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        CiDaoApplication.setCurrentActivity(this);
        // Registration lets onEvent receive word taps from the chat list. onDestroy unregisters
        // it.
        EventBus.getDefault().register(this);

        questIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
        questId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", -1);
        questDayCount = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", -1);
        questStepIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);

        translateQuizData = getIntent().getStringArrayListExtra("com.bradedex.xz_cidao.VAL_TRANSLATE_QUIZ_DATA");

        sceneIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", -1);
        bookTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TRANSLATE_BOOK_TAG");
        aiSceneTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_AI_DIALOG_SCENE_TAG");

        // Quest mode is entered in any of three cases: all three quest extras are present, a book
        // tag comes with a scene index, or an AI scene tag is given. Any one of them binds the
        // screen to a single conversation instead of the free list.
        isQuestMode = (questId != -1 && questDayCount != -1 && questStepIndex != -1) || (!AppUtils.isBlank(bookTag) && sceneIndex !=-1 ) || !AppUtils.isBlank(aiSceneTag);

        loadChatHistory();
        initViews();

        if (isQuestMode) {
            if (!AppUtils.isBlank(aiSceneTag)) {
                // 只有场景化ai对话启动才会进来
                showAiDialog(-1, aiSceneTag);
            } else {
                restoreFromQuest();
            }
        } else {
            restoreState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.translate_quiz_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteDialog = menu.findItem(R.id.action_delete_dialog);
        MenuItem addDialog = menu.findItem(R.id.action_add_dialog);
        MenuItem finishDialog = menu.findItem(R.id.action_finish_dialog);

        if (aiDialogFragment != null && aiDialogFragment.isInHistory() && !aiDialogFragment.isFinished()) {
            deleteDialog.setVisible(false);
            addDialog.setVisible(false);
            finishDialog.setVisible(true);
        } else {
            if (isQuestMode) {
                deleteDialog.setVisible(false);
                addDialog.setVisible(false);
            } else {
                deleteDialog.setVisible(true);
                addDialog.setVisible(true);
            }

            finishDialog.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stopping the countdown keeps its tick callbacks from writing to the input box after the
        // activity is gone.
        cancelCountdown();
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // While a reply is pending (the countdown is non-null), the up button only shows a
                // "please wait" toast and returns true without leaving.
                if (countdownTimer != null) {
                    AppUtils.showLongToast("正在等待回复，请耐心等待。");
                    return true;
                }

                onBackPressed();
                return true;

            case R.id.action_add_dialog: {
                    new MaterialDialog.Builder(this)
                            .title("新建一个对话")
                            .negativeText("取消")
                            .positiveText("新建")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // A new conversation is started only when the current one
                                    // already has a record or an AI history; otherwise the
                                    // confirmation does nothing. The current one is saved before
                                    // the model is replaced.
                                    if (hasDialog()) {
                                        saveCurrentDialog();
                                        startNewDialog();
                                    }
                                }
                            })
                            .show();
                }
                break;
            case R.id.action_delete_dialog:{
                new MaterialDialog.Builder(this)
                        .title("删除当前对话")
                        .negativeText("取消")
                        .positiveText("删除")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                deleteCurrentDialog();
                            }
                        })
                        .show();
            }
            break;

            case R.id.action_finish_dialog:
                // The finish item is visible only while the AI fragment exists, and the fragment
                // shows its own end dialog.
                if (aiDialogFragment != null) {
                    aiDialogFragment.showEndDialog();
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds chatItems from the JSON array stored in preferences. An empty or missing value
     * leaves both lists empty. A malformed array stops parsing at the error and keeps the records
     * read so far.
     */
    private void loadChatHistory() {
        dialogModels = new ArrayList<>();
        chatItems = new ArrayList<>();

        String json = AppPreferences.getTranslateQuizDialogSummaryList();
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                DialogRecord record = new DialogRecord();
                record.fromJson(array.optJSONObject(i));
                chatItems.add(record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        // 工具栏
        setupToolbar();
        chatList = (RecyclerView) findViewById(R.id.tp_chatListView);
        optionContainer = (FlowLayout) findViewById(R.id.optionListGroup);
        inputEditText = (EditText) findViewById(R.id.tq_edit_text);
        sendButton = (Button) findViewById(R.id.send_button);
        dictOverlay = (RelativeLayout) findViewById(R.id.tq_dict_container_view);
        dictOverlay.setVisibility(View.INVISIBLE);
        dictBubble = (BubbleLayout) findViewById(R.id.tq_dict_bubble_layout);
        dictHanziView = (SentenceFuriganaView) findViewById(R.id.tq_dict_hanzi_text_view);
        dictExplainView = (TextView) findViewById(R.id.tq_dict_explain_text_view);
        dictPlayButton = (ImageView) findViewById(R.id.tq_dict_play_image_view);
        dictPhraseButton = (ImageView) findViewById(R.id.tq_dict_phrase_image_view);

        // Layout changes of the chat list are the signal used both to detect the soft keyboard and
        // to apply pending scroll-to-bottom requests.
        chatList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onChatLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        setupChatList();
    }

    private void setupChatList() {
        layoutManager = new LinearLayoutManager(this);
        // Orientation value 1 is LinearLayoutManager.VERTICAL.
        layoutManager.setOrientation(1);
        chatList.setLayoutManager(layoutManager);
        chatAdapter = new TranslateQuizChatListAdapter(this, new ArrayList<>());
        chatList.setAdapter(chatAdapter);
    }
    /**
     * Detects the soft keyboard by comparing the visible window frame with the root view height.
     * Example: with a 2000 px root and a visible bottom of 1200 px, the hidden part is 800 px,
     * above 15% (300 px), so the list scrolls smoothly to the last message. keyboardShown is
     * cleared after each scroll, so a request raised elsewhere is served once.
     */
    private void onChatLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Rect r = new Rect();
        View rootView = getWindow().getDecorView();
        rootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = rootView.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;

        if (keypadHeight > screenHeight * 0.15) { // Keyboard shown
            keyboardShown = true;
        }

        if (keyboardShown) {
            scrollToBottom(true);
            keyboardShown = false;
        }
    }

    /**
     * Installs the toolbar as the action bar with an empty built-in title. The custom title view
     * opens the conversation switcher only outside quest mode, where the dropdown arrow image is
     * also shown.
     */
    private void setupToolbar() {
        // 工具栏
        toolbar = (Toolbar) findViewById(R.id.tp_toolbar_actionbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        titleLayout = (LinearLayout) findViewById(R.id.toolbar_title_View);
        titleText = (TextView) findViewById(R.id.toolbar_title_text_View);
        titleImage = (ImageView) findViewById(R.id.toolbar_title_image_View);
        if (isQuestMode) {
            titleLayout.setOnClickListener(null);
            titleImage.setVisibility(View.GONE);
        } else {
            titleLayout.setOnClickListener(this);
            titleImage.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // Leaving the screen always saves first. When the AI fragment is attached, saving also
        // removes it.
        saveCurrentDialog();

        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.toolbar_title_View) {
            final int activeIndex = findActiveIndex();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < chatItems.size(); i++) {
                DialogRecord record = chatItems.get(i);
                if (AppUtils.isBlank(record.questTag)) {
                    titles.add((i == activeIndex ? "▶ " : "") + record.title + (record.isFinished ? " ✔" : ""));
                }
            }

            if (titles.size() > 0) {
                new MaterialDialog.Builder(this)
                        .title("切换到")
                        .items(titles)
                        .cancelable(true)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                if (position != activeIndex) {
                                    saveCurrentDialog();
                                    switchToDialog(position);
                                }
                            }
                        })
                        .show();
            }
        }
    }

    // 流程设计
    private void ensureService(ServiceCheckCallback callback) {
        if (translateService != null) {
            checkServiceAvailable(callback);
        } else {
            requestService("", "", "service", new ResponseCallback() {
                @Override
                public void onResponse(Map<String, Object> resultMap) {
                    if (resultMap != null) {
                        JSONObject serviceJson = (JSONObject) resultMap.get("service");

                        // The response map is expected to hold a JSONObject under "service". The
                        // failure path of requestService passes null instead, which the branch
                        // below handles.
                        translateService = new ServiceConfig(serviceJson);
                        checkServiceAvailable(callback);
                    } else {
                        callback.onResult(false);
                    }
                }
            });
        }
    }

    private void checkServiceAvailable(ServiceCheckCallback callback) {
        if (translateService.isVersionUnsupported() ) {
            showToast(translateService.getUnsupportedVersionText());
            callback.onResult(false);
        } else if (!translateService.isServiceStat()) {
            showToast(translateService.getFailText());
            callback.onResult(false);
        } else {
            callback.onResult(true);
        }
    }

    /**
     * Each start*Phase helper takes the intro message for its phase from the service config or
     * script and shows it as an AI bubble.
     */
    private void startServicePhase() {
        ChatMessage message = translateService.getIntroPage();

        showPhase(QuizPhase.PhaseService, message);
    }

    private void startOpeningPhase() {
        ChatMessage message = quizScript.getLevelIntro();

        showPhase(QuizPhase.PhaseOpeningLevel, message);
    }

    private void startDictionaryPhase() {
        ChatMessage message = translateService.getDictionaryIntro();

        showPhase(QuizPhase.PhaseDictionary, message);
        // The dictionary phase is shown before the model is given its service type and record, so
        // setupDialogModel saves a dialog that already holds the intro message.
        setupDialogModel(TranslateQuizDialogModel.TranslateQuizServiceType.TranslateQuizServiceTypeDictionary);
    }

    /**
     * Moves to the question at currentDialog.currentIndex. When the model yields a blank current
     * text, the run ends with the summary. Otherwise the script formats the question with a
     * one-based number and the total; for example, index 2 of 10 texts is presented as question 3
     * of 10.
     */
    private void askNextQuestion() {
        String lastTranslate = currentInputText();

        if (AppUtils.isBlank(lastTranslate)) {
            showFinalResult();
        } else {
            ChatMessage message = new ChatMessage();

            message.setAiText(quizScript.buildQuizText(lastTranslate, currentDialog.currentIndex + 1, currentDialog.texts.size()));
            showPhaseWithMessage(QuizPhase.PhaseLoop,  message, "after_quiz_choice");

        }
    }

    /**
     * Shows the run summary from the gained and lost points, the question count and the right
     * count. In quest mode, when the script judges the run passed, it posts progress events on the
     * EventBus.
     */
    private void showFinalResult() {
        ChatMessage message = new ChatMessage();

        message.setAiText(quizScript.buildEndText(currentDialog.gainPoint, currentDialog.lossPoint, currentDialog.texts.size(), currentDialog.rightCount));
        showPhase(QuizPhase.PhaseEnd, message);

        if (isQuestMode && quizScript.isQuestPassed(currentDialog.texts.size(), currentDialog.rightCount)) {
            if (questId != -1) {
                // A quest launch posts lesson progress for its index and step. A book launch posts
                // a lesson-passed event and the net point change; for example, 30 gained and 10
                // lost posts 20.
                EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIndex, questStepIndex));
            }
            if (!AppUtils.isBlank(bookTag)) {
                EventBus.getDefault().post(new AppEvents.LessonPassedEvent(sceneIndex, 0));
                EventBus.getDefault().post(new AppEvents.PointsChangedEvent((currentDialog.gainPoint - currentDialog.lossPoint),  "", 0));
            }

        }
    }

    /**
     * 向AI发送用户的翻译，取得评价
     * @param text 用户的翻译
     */
    private void requestEvaluation(String text) {
        // The answer is kept on the model because buildCommentExtra later needs it for the comment
        // screen.
        currentDialog.currentEvalAnswer = text;

        // Evaluation sends the current question text together with the user's answer. On success
        // the structured reply is read from the "j_resp" entry. requestService calls non-service
        // callbacks only on success, so the map is present here.
        requestService(currentInputText(), currentDialog.currentEvalAnswer, "v2_eval", new ResponseCallback() {
            @Override
            public void onResponse(Map<String, Object> resultMap) {
                JSONObject resultJson = (JSONObject) resultMap.get("j_resp");

                handleEvalResponse(resultJson);
            }
        });
    }

    /**
     * Returns the position in chatItems of the first record flagged isSelected, or -1 when none
     * is.
     */
    private int findActiveIndex() {
        for (int i = 0; i < chatItems.size(); i++) {
            if (chatItems.get(i).isSelected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With the AI fragment attached, the answer comes from its history state. Otherwise the
     * current model counts as saved only if a summary record shares its time value, which
     * setupDialogModel creates.
     */
    private boolean hasDialog() {
        if (aiDialogFragment != null) {
            return aiDialogFragment.isInHistory();
        }

        long dialogId = currentDialog.time;
        for (DialogRecord record : chatItems) {
            if (record.time == dialogId) {
                return true;
            }
        }
        return false;
    }
    /**
     * Clears the chat and starts a blank conversation at the service intro once the service check
     * passes. If the check fails and no record is active, it falls back to switchToDialog(0). With
     * an empty list, that shows a blank locked conversation.
     */
    private void startNewDialog() {
        ensureService(new ServiceCheckCallback() {
            @Override
            public void onResult(boolean isAvailable) {
                if (isAvailable) {
                    chatAdapter.clearMessages();
                    clearActiveFlags();

                    currentDialog = new TranslateQuizDialogModel();
                    setTitleText("新的对话");

                    startServicePhase();
                } else if (findActiveIndex() == -1) {
                    switchToDialog(0);
                }
            }
        });
    }
    /**
     * Deletion goes ahead only when the conversation has a record and its file deletion succeeds
     * (hasCachedDialog deletes the file). It then drops the matching summary, detaches any AI
     * fragment, saves the list and starts over: a quest conversation is re-created from its launch
     * data, and a free one gets a new dialog.
     */
    private void deleteCurrentDialog() {
        if (!hasDialog()) return;

        if (!hasCachedDialog()) return;

        long dialogId;
        if (aiDialogFragment != null) {
            dialogId = aiDialogFragment.getModelId();
        } else {
            dialogId = currentDialog.time;
        }
        // Only the first record with a matching time is removed. The loop breaks right after the
        // removal, which keeps the for-each iterator from being used on the changed list.
        for (DialogRecord record : chatItems) {
            if (record.time == dialogId) {
                chatItems.remove(record);
                break;
            }
        }

        dismissAiDialog();

        persistDialogList();

        if (isQuestMode) {
            if (!AppUtils.isBlank(aiSceneTag)) {
                showAiDialog(-1, aiSceneTag);
            } else{
                restoreFromQuest();
            }
        } else {
            startNewDialog();
        }
    }

    private void clearActiveFlags() {
        for (DialogRecord record : chatItems) {
            record.isSelected = false;
        }
    }

    public void onDeleteDialogRequested() {
        // 当用户点击删除按钮时的处理逻辑
        deleteCurrentDialog();
    }

    public void onAddDialogRequested() {
        // 当用户点击新建按钮时的处理逻辑
        startNewDialog();
    }

    /**
     * Shows the evaluation reply in the loop phase with the "after_eval_choice" option set. The
     * script maps the reply's eval_point to a point change; zero changes nothing.
     */
    private void handleEvalResponse(JSONObject o) {
        ChatMessage message = new ChatMessage();

        message.applyMode(o);

        showPhaseWithMessage(QuizPhase.PhaseLoop, message, "after_eval_choice");

        int score = o.optInt("eval_point");
        applyCoinChange(quizScript.getEvalScoreBonus(score), QuizPhase.PhaseLoop, "after_eval_choice");
    }

    /**
     * In free mode this reopens the record flagged as selected or, when none is, starts a new
     * conversation.
     */
    private void restoreState() {
        int index = findActiveIndex();
        if (index >= 0) {
            switchToDialog(index);
        } else {
            startNewDialog();
        }
    }

    private String currentInputText() {
        return currentDialog.getCurrentText();
    }

    /**
     * Returns the model for a record from the in-memory cache or its cache file, or null. A file
     * whose salted hash differs from the record's fileHash is deleted instead of read. A JSON
     * parse error also gives null, and the caller then drops the record.
     */
    private TranslateQuizDialogModel findDialogModel(DialogRecord record) {
        for (TranslateQuizDialogModel existing : dialogModels) {
            if (existing.time == record.time) {
                return existing;
            }
        }

        String path = dialogFilePath(record.time);
        File f = new File(path);
        if (f.exists()) {
            if (record.fileHash.equals(computeHashTail(path))) {
                try {
                    JSONObject o = new JSONObject(AppUtils.readTextFile(path));
                    TranslateQuizDialogModel model = new TranslateQuizDialogModel(o);
                    dialogModels.add(model);
                    return model;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                AppUtils.deleteFileIfExists(f);
            }
        }

        return null;
    }

    private String computeHashTail(String path) {
        return NetHashUtil.getSaltedFileMd5(path, HASH_TAIL_KEY);
    }


    /**
     * Applies a point change to the open dialog and the account. A positive delta is skipped
     * entirely once a stored counter reaches the script's gold limit (a limit of 0 or less
     * disables the check); otherwise it adds to gainPoint and the counter and counts one right
     * answer. A negative delta adds its size to lossPoint; for example, -10 raises lossPoint by
     * 10. The account update runs on a RetryTask and reports the new balance as an AI bubble.
     */
    private void applyCoinChange(int delta, final QuizPhase phase, final String feedbackKey) {
        if (delta == 0) return;

        if (delta > 0) {
            int limit = quizScript.getGoldLimit();
            if (limit > 0 && AppPreferences.getIntByName("") >= limit) {
                AppUtils.logDebug("获取金币已达上限");
                return;
            }

            currentDialog.gainPoint += delta;

            AppPreferences.addIntByName(delta, "");
            currentDialog.rightCount += 1;
        } else {
            currentDialog.lossPoint -= delta;
        }

        RetryTask task = new RetryTask(new RetryTask.RetryListener() {
            boolean[] ok = new boolean[1];

            @Override
            public void onStart() {
            }

            @Override
            public boolean runAttempt() {
                // directCostPoint takes a cost, so a gain is sent negated; for example, a bonus of
                // 5 is sent as -5. A failure with network error code 2 is retried once.
                boolean success = SyncManagerHolder.getInstance().directCostPoint(-delta, ok);

                if (!success && NetworkUtils.getLastErrorCode() == 2)
                    return SyncManagerHolder.getInstance().directCostPoint(-delta, ok);
                else
                    return success;

            }

            @Override
            public void onFinished(boolean success) {

                // Results that arrive after the activity started finishing are dropped, so no
                // bubble or dialog is shown on a closing screen.
                if (isFinishing() ) {
                    return;
                }

                if (success) {
                    // Builds "gained" or "deducted" text with the absolute amount and the balance
                    // after the sync.
                    String s_state = String.format("%s%s金币，剩余%s金币。", (delta > 0 ? "得" : "扣"), Math.abs(delta), SyncManagerHolder.getInstance().getCurrentPoint());

                    ChatMessage message = new ChatMessage();
                    message.setAiText(s_state);

                    showPhaseWithMessage(phase, message, feedbackKey);
                } else {
                    String errorInfo = NetworkUtils.getLastErrorMessage();
                    int error_code = NetworkUtils.getLastErrorCode();

                    showNetworkError(error_code, errorInfo, false);
                }
            }
        });

        task.execute();
    }

    /**
     * Rebuilds the option chips from scratch. An empty list just leaves the container empty.
     * Choices with empty text are skipped. Each chip carries its Choice as a tag for
     * optionClickListener, and all chips share one layout params object with a top and left
     * margin.
     */
    private void renderOptions(List<Choice> choices) {
        optionContainer.removeAllViews();

        if (choices.isEmpty()) {
            return;
        }

        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(R.dimen.dialog_vp_kana_textview_height) );
        params.topMargin = params.leftMargin = (int)getResources().getDimension(R.dimen.translate_quiz_option_item_view_margin);
        params.rightMargin = params.bottomMargin = 0;

        for (Choice choice : choices) {
            if (!TextUtils.isEmpty(choice.text) ) {
                View view = LayoutInflater.from(this).inflate(R.layout.include_option_item_view, optionContainer, false);

                TextView optionTextView = (TextView) view.findViewById(R.id.optionTextView);
                optionTextView.setText(choice.text);

                // Set the tag for the button
                view.setTag(choice);
                view.setOnClickListener(optionClickListener);
                optionContainer.addView(optionTextView, params );
            }
        }
    }

    /// 封装【选项构建和监听】
    private void showPhase(QuizPhase eachPhase, ChatMessage message) {
        showPhaseWithMessage(eachPhase, message, "");
    }
    /**
     * The single path that advances a conversation: append the bubble, rebuild options and input
     * for the phase, and record the phase and choice key on the model. PhaseWaite is not recorded,
     * so resumeCurrentPhase can return to the last real step after a failed request. keyboardShown
     * is set so the next layout pass scrolls to the new bubble.
     */
    private void showPhaseWithMessage(QuizPhase eachPhase, ChatMessage message, String selResult) {
        keyboardShown = true;

        appendMessage(message);

        refreshOptions(eachPhase, selResult);
        updateInputState(eachPhase, selResult);

        if (!eachPhase.equals(QuizPhase.PhaseWaite)) {
            currentDialog.phase = eachPhase;
            currentDialog.choice = selResult;
        }
    }
    /**
     * Maps a phase to its option list. The loop phase also depends on the choice key (for example
     * "after_eval_choice") and the chosen quiz. PhaseWaite, PhaseDictionary and
     * PhaseOpeningLevelQuiz without quizzes show no chips.
     */
    private void refreshOptions(QuizPhase eachPhase, String userTranslate) {
        List<Choice> options = new ArrayList<>();

        switch (eachPhase) {
            case PhaseService:
                options = translateService.getServiceChoices();
                break;
            case PhaseOpeningLevel:
                options = quizScript.getLevelChoices();
                break;
            case PhaseOpeningLevelQuiz:
                options = quizScript.getQuizChoices(currentDialog.level);
                break;
            case PhaseLoop:
                options = quizScript.getLoopChoices(userTranslate, currentDialog.levelQuiz);
                break;
            case PhaseEnd:
                options = quizScript.getSummarizeChoices();
                break;
            default:
                break;
        }

        renderOptions(options);
    }

    /**
     * Looks up the tapped word and opens the definition bubble only when the lookup returns a
     * non-empty map, using its "content" entry as the meaning.
     */
    private void showDictOverlay(String word, String reading, float x, float y, float top, float bottom,
                                 int sentenceIndex, int wordIndex) {
        queryAi(word, reading, new AiDialogFragment.ResultCallback() {
            @Override
            public void onResult(Map<String, Object> map) {
                if (map != null && !map.isEmpty()) {
                    String convertedText = (String)map.get("content");

                    showDictBubble(word, reading, convertedText, x, y, top, bottom, sentenceIndex, wordIndex);
                }
            }
        });
    }
    /**
     * Fills and places the word bubble. Tapping the dim overlay hides it. The play button is shown
     * only when the notebook has vocabulary data for the word.
     */
    private void showDictBubble(final String word, String reading, final String meaning,
                                final float x, final float y, final float top, final float bottom,
                                                     int sentenceIndex, int wordIndex) {
        dictOverlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.setVisibility(View.INVISIBLE);
            }
        });

        dictPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AudioPlayer.getInstance().play(word);
            }
        });

        dictPlayButton.setVisibility(PracticeHolder.getNoteBook().GetVocData(word).length != 0 ? View.VISIBLE : View.GONE);

        String hanziText;
        StringBuilder sb = new StringBuilder();
        // The reading is split on ':'. When the second part starts with 'H', that letter is
        // dropped, the rest is cut at the first ',' and underscores become spaces; for example
        // "x:Ha_b,c" yields "a b". Alphabetic readings use the {word;reading} markup, and others
        // go through FuriganaUtils. Without such a reading, the bare word is shown.
        String[] split = reading.split(":");
        if (split.length > 1) {
            String readingText = split[1];
            if (readingText.startsWith("H")) {
                String kanaTakWithComma = readingText.substring(1);  // 先去掉"H"
                String[] readingToEdit = kanaTakWithComma.split(",");

                String readingToShow = readingToEdit[0].replace("_", " ");

                sb.append(AppUtils.isAlphabetic(readingToShow)
                        ? String.format("{%s;%s}", word, readingToShow)
                        : FuriganaUtils.buildFurigana(200, readingToShow, word));
            }
        }

        if (sb.toString().isEmpty()) {
            sb.append(word);
        }
        hanziText = sb.toString();

        dictHanziView.setTextWithSpan(dictExplainView.getPaint(), hanziText, -1, -1);
        dictExplainView.setText(meaning);

        // 确保泡泡大小已提交渲染后再做位置计算
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int h = dictBubble.getHeight();
                int[] toolbar = getToolbarLocation();
                int screenHeight = AppUtils.getScreenHeight(ActivityTranslateQuiz.this);
                // All positions are measured from the toolbar's top on screen. HM is the room
                // below that point, and BT and BH are the word's top and bottom in the same frame.
                int HM = screenHeight - toolbar[1];

                int BH = (int)bottom - toolbar[1];
                int BT = (int)top - toolbar[1];

                RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)dictBubble.getLayoutParams();
                int arrowMode;
                // If the bubble would run past the bottom, it goes above the word with arrow mode
                // 3, and its top is clamped at 0. For example, with h = 300 and BT = 200, the top
                // margin is 0. Otherwise it sits right under the word with arrow mode 2. The arrow
                // is shifted left by 24 dp from the tap x.
                if (BH + h > HM) {
                    // 下方放不下，放在上方
                    para.topMargin = BT - (h > BT ? BT : h);
                    arrowMode = 3;
                } else {
                    // 放在下方
                    para.topMargin = BH;
                    arrowMode = 2;
                }

                dictBubble.setLayoutParams(para);
                dictBubble.setArrowOffset(x - AppUtils.dpToPx(ActivityTranslateQuiz.this, 24.0F), arrowMode, 0);

                dictOverlay.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Screen coordinates of the toolbar: index 0 is x and index 1 is y.
     */
    public int[] getToolbarLocation() {
        int[] loc = new int[2];
        toolbar.getLocationOnScreen(loc);
        return loc;
    }

    /**
     * Dictionary lookup used by the word bubble, run on a RetryTask and retried once on error code
     * 2. Without network, the callback gets null right away. After a request, the callback always
     * receives the map, which is empty on failure, and an error is shown as well.
     */
    private void queryAi(String text, String playKey, AiDialogFragment.ResultCallback callback) {
        if (!DialogUtils.isNetworkAvailable(this)) {
            AppUtils.showLongToast("检测到无网络，请检查网络设置");
            if (callback != null) {
                callback.onResult(null);
            }

            return;
        }

        // 在后台线程中进行网络请求
        RetryTask task = new RetryTask(new RetryTask.RetryListener() {
            final Map<String, Object> map = new HashMap<>();

            @Override
            public void onStart() {
            }

            @Override
            public boolean runAttempt() {
                boolean success = SyncManagerHolder.getInstance().queryDictionary("", text, playKey, map);

                // 如果不成功而且网络状态类型，则可以再次尝试
                if (!success && NetworkUtils.getLastErrorCode() == 2) {
                    return SyncManagerHolder.getInstance().queryDictionary("", text, playKey, map);
                }

                return success;
            }

            @Override
            public void onFinished(boolean success) {
                if (isFinishing()) {
                    return;
                }

                if (callback != null) {
                    callback.onResult(map);
                }
                if (!success) {
                    String errorInfo = NetworkUtils.getLastErrorMessage();
                    int error_code = NetworkUtils.getLastErrorCode();

                    showNetworkError(error_code, errorInfo, false);
                }
            }
        });

        task.execute();
    }

    /**
     * Error codes 126 and 127 mean the AI declined to answer and give a toast asking the user to
     * change the text. Every other code opens a dialog with the formatted code and message.
     */
    public void showNetworkError(int errorCode, String errorInfo, boolean isFinishing) {
        if (errorCode == 126 || errorCode == 127) {
            AppUtils.showLongToast("AI拒绝回应，请更改文本。（AI会犯傻。没有问题，也要改。）");
        } else {
            DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(errorCode, errorInfo), isFinishing, this);
        }
    }

    /**
     * Sets the text box and send button for a phase. Waiting and choice-only phases put a status
     * text in the box and disable both controls. Dictionary mode clears the box for typing. In the
     * loop, the script's eval text for the choice key decides: blank locks input, otherwise it
     * becomes the hint and typing is allowed.
     */
    private void updateInputState(QuizPhase phase, String text) {
        switch (phase){
            case PhaseWaite:
                inputEditText.setText("等待回复中...");
                inputEditText.setEnabled(false);
                sendButton.setBackground(this.getResources().getDrawable(R.drawable.translation_quiz_send_button_disable_bg));
                sendButton.setEnabled(false);
                break;
            case PhaseDictionary:
                inputEditText.setText("");
                inputEditText.setHint("请用日文输入法输入");
                inputEditText.setEnabled(true);
                sendButton.setBackground(this.getResources().getDrawable(R.drawable.translation_quiz_send_button_normal_bg));
                sendButton.setEnabled(true);
                break;

            case PhaseService:
            case PhaseOpeningLevel:
            case PhaseOpeningLevelQuiz:
            case PhaseEnd:
                inputEditText.setText("请从以上内容中选择");
                inputEditText.setEnabled(false);
                sendButton.setBackground(this.getResources().getDrawable(R.drawable.translation_quiz_send_button_normal_bg));
                sendButton.setEnabled(false);
                break;

            case PhaseLoop:

                String eval_text = quizScript.getLoopEvalText(text);
                if (AppUtils.isBlank(eval_text)) {
                    inputEditText.setText("请从以上内容中选择");
                    inputEditText.setEnabled(false);
                    sendButton.setBackground(this.getResources().getDrawable(R.drawable.translation_quiz_send_button_normal_bg));
                    sendButton.setEnabled(false);
                } else {
                    inputEditText.setText("");
                    inputEditText.setHint(eval_text);
                    inputEditText.setEnabled(true);
                    sendButton.setBackground(this.getResources().getDrawable(R.drawable.translation_quiz_send_button_normal_bg));
                    sendButton.setEnabled(true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows a countdown in the text box while a reply is pending. The 200 ms over 20 s lets the
     * first tick, which fires at once, read 20 after integer division, and later ticks read 19, 18
     * and so on. The timer only updates the text and never cancels the request.
     */
    private void startReplyCountdown() {
        inputEditText.setText("等待回复中(20s)...");

        countdownTimer = new CountDownTimer(20000 + 200, 1000) {
            public void onTick(long millisUntilFinished) {
                inputEditText.setText(String.format("等待回复中(%ss)...", millisUntilFinished / 1000));
            }

            public void onFinish() {
                inputEditText.setText("等待回复中(0s)...");

                cancelCountdown();
            }
        };

        countdownTimer.start();
    }
    private void cancelCountdown() {
        if (null != countdownTimer) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
    /**
     * Opens the conversation bound to this quest or scene, found by its questTag. If none exists
     * or it cannot be loaded, a fresh one is built from the bundled script (flow 1). Otherwise its
     * messages are restored and the saved phase is resumed (flow 2).
     */
    private void restoreFromQuest() {
        TranslateQuizDialogModel model = null;
        for (int i = 0; i < chatItems.size(); i++) {
            DialogRecord each = chatItems.get(i);
            if (each.questTag.equals(currentDialogKey())) {
                model = findDialogModel(each);
                break;
            }
        }

        if (model == null) {
            chatAdapter.clearMessages();
            currentDialog = new TranslateQuizDialogModel();

            applyLocalQuiz(1);
        } else {
            currentDialog = model;
            setTitleText(model.title);
            chatAdapter.setMessages(currentDialog.messages);

            applyLocalQuiz(2);
        }
    }

    /**
     * The message goes into the model so it is saved and restored later, and into the adapter so
     * it shows at once.
     */
    private void appendMessage(ChatMessage message) {
        currentDialog.messages.add(message);

        if (chatAdapter != null) {
            chatAdapter.addMessage(message);
        }
    }
    /**
     * Echoes the user's text or option as a user bubble and enters PhaseWaite. This locks input
     * until the next real phase is shown.
     */
    private void applyPlaceholder(String text) {
        ChatMessage message = new ChatMessage();
        message.setUserText(text);

        showPhase(QuizPhase.PhaseWaite, message);
    }
    /**
     * Makes the record at index the open conversation. AI records hand over to the fragment. An
     * unloadable record is removed with a toast and a new conversation starts. A loaded
     * translation game downloads its script again before resuming, while a dictionary conversation
     * resumes at once. An index past the end leaves a blank locked conversation, and the list is
     * saved in every case.
     */
    private void switchToDialog(int index) {
        clearActiveFlags();

        if (index < chatItems.size()) {
            DialogRecord selected = chatItems.get(index);
            if (selected.isAiDialog) {
                // ai对话模块的处理
                showAiDialog(index, "");

            } else {
                TranslateQuizDialogModel fromFile = findDialogModel(selected);

                if (fromFile == null) {
                    AppUtils.showShortCenteredToast(String.format("《%s》已不存在", selected.title));

                    chatItems.remove(selected);
                    startNewDialog();
                } else {
                    selected.isSelected = true;
                    currentDialog = fromFile;
                    setTitleText(fromFile.title);
                    chatAdapter.setMessages(currentDialog.messages);

                    switch (currentDialog.serviceType) {
                        case TranslateQuizServiceTypeTranslateGame:
                            loadTranslateData(currentDialog.script, translate_game_load_2);

                            break;

                        case TranslateQuizServiceTypeDictionary:
                            resumeCurrentPhase();

                            break;

                        default:
                            break;
                    }
                }

                invalidateOptionsMenu();
            }

        } else {
            currentDialog = new TranslateQuizDialogModel();

            setTitleText("新的对话");
            updateInputState(QuizPhase.PhaseWaite, "");

            chatAdapter.clearMessages();
        }

        persistDialogList();
    }
    /**
     * Restores options and input for the stored phase without adding a message, then jumps to the
     * end of the chat. It is used after loading a saved dialog and after failed requests.
     */
    private void resumeCurrentPhase() {
        QuizPhase phase = currentDialog.phase;
        String selResult = currentDialog.choice;

        refreshOptions(phase, selResult);
        updateInputState(phase, selResult);
        scrollToBottom(false);
    }

    /**
     * Saves the AI fragment's model and detaches the fragment, or else writes the current model as
     * JSON to its cache file. After a successful write, the matching record's fileHash is
     * refreshed and the list is saved. When the write fails, the record keeps its old hash.
     */
    private void saveCurrentDialog() {
        if (aiDialogFragment != null) {
            aiDialogFragment.saveModel();
            dismissAiDialog();
        } else {
            if (currentDialog == null) return;

            long dialogId = currentDialog.time;
            String path = dialogFilePath(dialogId);
            if (AppUtils.writeToFile(currentDialog.toJson(), path)) {
                for (DialogRecord item : chatItems) {
                    if (item.time == dialogId) {
                        item.fileHash = computeHashTail(path);
                        break;
                    }
                }

                persistDialogList();
            }
        }
    }

    /**
     * Serializes every summary record in order and replaces the stored list.
     */
    public void persistDialogList() {
        JSONArray array = new JSONArray();
        for (DialogRecord record : chatItems) {
            array.put(record.toJson());
        }
        AppPreferences.setTranslateQuizDialogSummaryList(array);
    }

    /**
     * Deletes the current conversation's file, through the fragment for AI dialogs, and returns
     * whether deletion succeeded. It returns false when no file exists, which stops
     * deleteCurrentDialog.
     */
    private boolean hasCachedDialog() {
        if (aiDialogFragment != null) {
            return aiDialogFragment.deleteModelFile();
        }

        String path = dialogFilePath(currentDialog.time);
        File f = new File(path);
        if (f.exists()) {
            return AppUtils.deleteFileIfExists(f);
        }

        return false;
    }
    private void dismissAiDialog() {
        if (aiDialogFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(aiDialogFragment);
            transaction.commit();
            aiDialogFragment = null;
        }
    }

    /**
     * One file per user and dialog: the MD5 of "translate_game_<userId>_<time>" plus ".dat" in the
     * app cache directory.
     */
    private String dialogFilePath(long dialogId) {
        String s = String.format("translate_game_%s_%s", SyncManagerHolder.getInstance().getUserId(), dialogId);

        return AppUtils.getCacheDir() + String.format("%s.dat", AppUtils.md5(s));
    }
    /**
     * Key that ties a stored record to a quest or scene. Example: questId 12, day count 3 and step
     * 5 give the user tag followed by "120305". For a book launch, the book tag and the two-digit
     * scene index follow the user tag.
     */
    private String currentDialogKey() {
        if (questId != -1) {
            return String.format(Locale.ENGLISH, "%s%s%02d%02d",
                    AppPreferences.getUserTag(), 
                    questId, 
                    questDayCount, 
                    questStepIndex);
        } else {
            return String.format(Locale.ENGLISH, "%s%s%02d",
                    AppPreferences.getUserTag(), 
                    bookTag, 
                    sceneIndex
                    );
        }
    }
    /**
     * Nothing scrolls when the list has fewer than two items, because last must be above 0.
     */
    private void scrollToBottom(boolean smooth) {
        if (chatList != null && layoutManager != null && chatAdapter != null) {
            int last = chatAdapter.getItemCount() - 1;
            if (last > 0) {
                if (smooth) {
                    layoutManager.smoothScrollToPosition(chatList, null, last);
                } else {
                    layoutManager.scrollToPosition(last);
                }
            }
        }
    }
    /**
     * Describes the current question for the comment screen from the last choice key, adding the
     * user's answer after an evaluation. For example, after a question it yields
     * "quiz;text:<question>;". Other keys fall back to a generic tag.
     */
    private String buildCommentExtra() {
        String userTranslate = currentInputText();

        switch (currentDialog.choice) {
            case "after_eval_choice":
                return String.format("eval;text:%s;trans:%s;", userTranslate, currentDialog.currentEvalAnswer);
            case "after_quiz_choice":
                return String.format("quiz;text:%s;", userTranslate);
            case "after_guide_choice":
                return String.format("guide;text:%s;", userTranslate);
            case "after_hint_choice":
                return String.format("hint;text:%s;", userTranslate);
            default:
                return "translate:quiz;";
        }
    }

    /**
     * Replaces the fragment container with a new AI dialog fragment. It is given the record index,
     * -1 for a new dialog, the scene tag, and the scene index as its lesson id.
     */
    private void showAiDialog(int index, String sceneTag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        aiDialogFragment = AiDialogFragment.newInstance();

        aiDialogFragment.pendingIndex = index;
        aiDialogFragment.sceneId = sceneTag;
        aiDialogFragment.lessonId = sceneIndex;

        transaction.replace(R.id.fragment_container, aiDialogFragment);
        transaction.commit();
    }

    private void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setTitleFromFragment(String formattedDate) {
        setTitleText(formattedDate);
    }
    /**
     * Exposes the live record list so the AI fragment can read and change the same summaries the
     * activity saves.
     */
    public ArrayList<DialogRecord> getChatItems() {
        return chatItems;
    }

    /**
     * Names the conversation and creates its summary record. Translation titles use the first two
     * characters of the level outside quest mode, and dictionary titles add the month and day. The
     * model is saved before the record is added, so this first save finds no record to hash; a
     * later save fills in fileHash.
     */
    private void setupDialogModel(TranslateQuizDialogModel.TranslateQuizServiceType model_type) {
        String title = "";

        switch (model_type) {
            case TranslateQuizServiceTypeTranslateGame: {
                if (isQuestMode) {
                    title = "翻译挑战";
                } else {
                    // Only free-mode games store the script identifier on the model; quest games
                    // reload the bundled script instead.
                    title = String.format("翻译游戏-%s", currentDialog.level.substring(0, 2));

                    currentDialog.script = translateGameData;
                }
                break;
            }
            case TranslateQuizServiceTypeDictionary: {
                DateFormat dateFormat = new DateFormat();

                String date = dateFormat.format("MMdd", new Date()).toString();
                title = String.format("查字典%s", date);
            
                break;
            }
        }

        setTitleText(title);

        currentDialog.serviceType = model_type;
        currentDialog.title = title;

        saveCurrentDialog();
        if (!isQuestMode) {
            clearActiveFlags();
        }

        // add a record
        DialogRecord activeRecord = new DialogRecord();

        activeRecord.time = currentDialog.time;
        activeRecord.title = title;
        // Quest records go to the end of the list, unselected, with the quest key as questTag, so
        // the title switcher never lists them. Free records go to the top and become the only
        // selected one.
        if (isQuestMode) {
            activeRecord.isSelected = false;
            activeRecord.questTag = currentDialogKey();
            chatItems.add(activeRecord);
        } else {
            activeRecord.isSelected = true;
            activeRecord.questTag = "";
            chatItems.add(0, activeRecord);
        }
    }


    /**
     * 和服务器进行通信
     *
     * @param text      发送的文字
     * @param answer    用户的翻译
     * @param playKey   通信的类型标识
     * @param callback  处理返回结果
     */
    private void requestService(String text, String answer, String playKey, ResponseCallback callback) {
        // Sends one AI request on a RetryTask. The "service" key marks the service-config fetch,
        // which gets no countdown and has its callback called with null on failure. Every other
        // key calls its callback only on success and, on failure, restores the last stored phase
        // so input is not left locked.
        final boolean isService = "service".equals(playKey);

        if (!DialogUtils.isNetworkAvailable(this)) {
            AppUtils.showLongToast("检测到无网络，请检查网络设置");

            if (!isService) {
                // 恢复当前流程：确保当前对话的选项和输入状态是正确的
                resumeCurrentPhase();
            }
            if (isService && callback != null) {
                callback.onResponse(null);
            }
            return;
        }
        // 在后台线程中进行网络请求
        RetryTask task = new RetryTask(new RetryTask.RetryListener() {
            // Filled by the sync call on the worker thread and read in onFinished after the task
            // completes.
            Map<String, Object> map = new HashMap<>();

            @Override
            public void onStart() {
                if (!isService) {
                    startReplyCountdown();
                }
            }

            @Override
            public boolean runAttempt() {
                boolean success = SyncManagerHolder.getInstance().aiTranslateQuiz(text, answer, playKey, map);

                // 如果不成功而且网络状态类型，则可以再次尝试
                if (!success && NetworkUtils.getLastErrorCode() == 2) {
                    return SyncManagerHolder.getInstance().aiTranslateQuiz(text, answer, playKey, map);
                }

                return success;
            }

            @Override
            public void onFinished(boolean success) {
                // The countdown is stopped before the finishing check, so it is cleared even when
                // the result is dropped.
                cancelCountdown();

                if (isFinishing()) {
                    return;
                }

                if (success) {
                    if (callback != null) {
                        callback.onResponse(map);
                    }
                } else {
                    int error_code = NetworkUtils.getLastErrorCode();
                    // Error code 125 means the service is down for maintenance and gets its own
                    // message instead of the generic error dialog.
                    if (error_code == 125) {
                        showToast("此服务暂时下线维护");
                    } else {
                        String errorInfo = NetworkUtils.getLastErrorMessage();

                        showNetworkError(error_code, errorInfo, false);
                    }

                    if (!isService) {
                        // 恢复当前流程：确保当前对话的选项和输入状态是正确的
                        resumeCurrentPhase();
                    }

                    if (isService && callback != null) {
                        callback.onResponse(null);
                    }
                }
            }
        });

        task.execute();
    }
    public interface ResponseCallback {
        void onResponse(Map<String, Object> resultMap);
    }
    /**
     * True when the text contains at least one hiragana or katakana character (U+3040 to U+30FF).
     * Kanji-only text such as "日本" returns false, while "にほん" returns true.
     */
    private static boolean containsJapanese(String text) {
        // Regular expression to match Hiragana or Katakana
        String regex = "[\\u3040-\\u30FF]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        return matcher.find();
    }
    /**
     * 加载翻译源数据
     */
    private void loadTranslateData(String dataHash, int phase) {
        translateGameData = dataHash;

        if (TextUtils.isEmpty(translateGameData)) {
            AppUtils.showLongToast("暂无数据");
        } else {
            new FileDownloadTask(translateGameData, new FileReadyCallback() {
                @Override
                public void onFileReady(String path) {
                    String jsonText = AppUtils.readTextFile(path);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonText);

                        quizScript = new PlayConfig(jsonObject);
                        
                        if (quizScript.needsUpdate()) {
                            showToast("当前版本不支持，请升级到最新版本最最日语");
                        } else {
                            if (phase == translate_game_load_2) {
                                resumeCurrentPhase();
                            } else {
                                startOpeningPhase();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.deleteFileIfExists(new File(path));
                        AppUtils.showLongToast("数据获取失败");
                    }
                }
            }).execute();
        }
    }
    /**
     * Runs a quest conversation from the bundled quiz script. Flow 2 resumes a saved dialog. Flow
     * 1 creates the record, fills the questions from the intent, and after delayMillis starts at
     * question 0. Without any sentences it only shows a message, and the new record stays.
     */
    private void applyLocalQuiz(int flow) {
        String quizJsonString = AppUtils.readRawResource(R.raw.local_ai_quiz_logic);
        try {
            JSONObject jsonObject = new JSONObject(quizJsonString);

            quizScript = new PlayConfig(jsonObject);

            if (quizScript.needsUpdateForQuest()) {
                showToast("当前版本不支持，请升级到最新版本最最日语");
            } else if (flow == 2) {
                resumeCurrentPhase();
            } else {
                setupDialogModel(TranslateQuizDialogModel.TranslateQuizServiceType.TranslateQuizServiceTypeTranslateGame);
                if (translateQuizData != null) {
                    currentDialog.texts.addAll(translateQuizData);
                }

                if (!currentDialog.texts.isEmpty()) {
                    ChatMessage message = quizScript.getLoopBeginText();
                    showPhase(QuizPhase.PhaseWaite, message);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currentDialog.currentIndex = 0;
                            askNextQuestion();
                        }
                    }, delayMillis);
                } else {
                    showToast("未获取到当前任务中的翻译数据");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            
            AppUtils.showLongToast("数据获取失败");
        }
    }
    /**
     * 加载当前级别下的翻译数据列表
     */
    private void loadLevelQuizData(String levelQuizDataName) {
        // Reads the downloaded quiz list, one question per line, into the model, replacing any
        // earlier questions. When at least one line was read, it shows the start message and,
        // after delayMillis, asks question 0. Read errors are only logged, leaving the chat in its
        // waiting state.
        new FileDownloadTask(levelQuizDataName, new FileReadyCallback() {
            @Override
            public void onFileReady(String path) {
                try {
                    InputStream is = new FileInputStream(path);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                    currentDialog.texts.clear();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        currentDialog.texts.add(line);
                    }
                    is.close();

                    // 确认翻译数据的有效性
                    if (currentDialog.texts.size() > 0) {
                        // 提示翻译开始
                        ChatMessage message = quizScript.getLoopBeginText();

                        showPhase(QuizPhase.PhaseWaite, message);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                currentDialog.currentIndex = 0;
                                askNextQuestion();
                            }
                        }, delayMillis);
                    } else {
                        showToast("未获取到当前水平下的翻译数据");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    /**
     * 向AI发送文字，取得相关信息
     * @param text 发送的文字
     */
    private void requestDictionary(String text) {
        // On success, shows the "content" entry of the reply as an AI bubble and stays in the
        // dictionary phase, which re-enables typing for the next query.
        requestService(text, "", "dict", new ResponseCallback() {
            @Override
            public void onResponse(Map<String, Object> resultMap) {
                ChatMessage message = new ChatMessage();
                message.setAiText((String)resultMap.get("content"));

                showPhase(QuizPhase.PhaseDictionary, message);
            }
        });
    }

    /**
     * Quizzes the script marks with isTranslateKey use the "guide" request, whose reply is plain
     * content plus a source. Other quizzes use "v2_guide" with a structured "j_resp" reply.
     */
    private void requestGuide() {
        String lastTranslate = currentInputText();
        if (quizScript.isTranslateKey(currentDialog.levelQuiz)) {
            requestService(lastTranslate, "", "guide", new ResponseCallback() {
                @Override
                public void onResponse(Map<String, Object> resultMap) {
                    handleGuideMap(resultMap);
                }
            });
        } else {
            requestService(lastTranslate, "", "v2_guide", new ResponseCallback() {
                @Override
                public void onResponse(Map<String, Object> resultMap) {
                    JSONObject resultJson = (JSONObject) resultMap.get("j_resp");

                    handleGuideResponse(resultJson);
                }
            });
        }
    }

    /**
     * Hints use the "v2_hint" request and are shown with the "after_hint_choice" option set.
     */
    private void requestHint() {
        String lastTranslate = currentInputText();

        requestService(lastTranslate, "", "v2_hint", new ResponseCallback() {
            @Override
            public void onResponse(Map<String, Object> resultMap) {
                JSONObject resultJson = (JSONObject) resultMap.get("j_resp");

                handleHintResponse(resultJson);
            }
        });
    }
    /**
     * Guide and hint replies go through applyCoinChange with the script's guide amount: a positive
     * value counts as a gain and a right answer, and a negative one as a loss.
     */
    private void handleGuideMap(Map<String, Object> map) {
        ChatMessage message = new ChatMessage();

        message.setAiMessage((String)map.get("content"), (String)map.get("src"));

        showPhaseWithMessage(QuizPhase.PhaseLoop, message, "after_guide_choice");
        applyCoinChange(quizScript.getGuideBonus(), QuizPhase.PhaseLoop, "after_guide_choice");
    }

    private void handleGuideResponse(JSONObject resultJson) {
        ChatMessage message = new ChatMessage();

        message.applyMode(resultJson);

        showPhaseWithMessage(QuizPhase.PhaseLoop, message, "after_guide_choice");
        applyCoinChange(quizScript.getGuideBonus(), QuizPhase.PhaseLoop, "after_guide_choice");
    }

    private void handleHintResponse(JSONObject resultJson) {
        ChatMessage message = new ChatMessage();

        message.applyMode(resultJson);

        showPhaseWithMessage(QuizPhase.PhaseLoop, message, "after_hint_choice");
        applyCoinChange(quizScript.getGuideBonus(), QuizPhase.PhaseLoop, "after_hint_choice");
    }
    /**
     * Shows a modal message with a fixed title rather than a transient toast.
     */
    public void showToast(String text) {
        DialogUtils.showMessage("提示", text, false, this);
    }

    /**
     * Load modes for loadTranslateData: 1 opens the level choice of a new game, and 2 resumes a
     * dialog reopened from the list.
     */
    private static final int translate_game_load_1 = 1;
    private static final int translate_game_load_2 = 2;

    /**
     * Handles a tap on a word in the chat list: plays its audio and opens the definition bubble.
     * The adapter supplies both the word and its reading from the sentence and word indexes.
     */
    public void onEvent(AppEvents.SpanTapEvent event) {
        // While the AI dialog is shown, its fragment handles the taps on its own sentences.
        if (aiDialogFragment != null) {
            return;
        }
        String word = chatAdapter.getFuriganaSegment(event.sentenceIndex, event.wordIndex);
        String reading = chatAdapter.getSegmentText(event.sentenceIndex, event.wordIndex);

        AudioPlayer.getInstance().play(word);
        showDictOverlay(word, reading, event.centerX, event.top, event.bottom, event.width, event.sentenceIndex, event.wordIndex);
    }
    /**
     * Fetches a file for a URL into a local path derived from it and reports that path on the UI
     * thread. An existing local file is reused without a network call, so a cached script or list
     * stays in use until it is deleted.
     */
    private class FileDownloadTask extends AsyncTask<String, String, Boolean> {
        String url;
        FileReadyCallback callback;

        String resultPath = "";

        public FileDownloadTask(String url, FileReadyCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(String... voids) {
            resultPath = com.bradedex.xz_cidao.tool.AudioPlayer.toLocalPath(url);

            try {
                if (new File(resultPath).exists()) {
                    return true;
                } else {
                    // Exceptions during download are logged and end as failure.
                    return FileDownloader.download(url, resultPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (callback != null) {
                    callback.onFileReady(resultPath);
                }
            } else {

                // Without network, a failed download restores the stored phase so the chips and
                // input return. With network, only a retry message is shown.
                if (!DialogUtils.isNetworkAvailable(ActivityTranslateQuiz.this)) {
                    AppUtils.showLongToast("检测到无网络，请检查网络设置");

                    // 恢复当前流程：确保当前对话的选项和输入状态是正确的
                    resumeCurrentPhase();
                } else {
                    showToast("文件下载失败，请稍候重试");
                }
            }
        }
    }
    public interface FileReadyCallback {
        void onFileReady(String path);
    }
    public interface ServiceCheckCallback {
        void onResult(boolean isAvailable);
    }
}

package com.bradedex.xz_cidao.module.AiDialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.voltmemomobile.tool.NetHashUtil;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.handwriting.HandWritingView;
import com.bradedex.xz_cidao.tool.AnalyticsReporter;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.RetryTask;
import com.bradedex.xz_cidao.tool.StringCompareTool;
import com.bradedex.xz_cidao.tool.record.RecordHintView;
import com.bradedex.xz_cidao.tool.record.RecordPresenter;
import com.bradedex.xz_cidao.ui.ActivityComment;
import com.bradedex.xz_cidao.ui.ActivityLogin;
import com.bradedex.xz_cidao.ui.ActivityTranslateQuiz;
import com.bradedex.xz_cidao.ui.adapter.AiDialogChatListAdapter;
import com.bradedex.xz_cidao.ui.dialog.PremiumDialog;
import com.bradedex.xz_cidao.ui.widget.GifView;
import com.bradedex.xz_cidao.ui.widget.bubble.BubbleLayout;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.SyncManagerHolder;
import analytics.NoteBookVoiceHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import app.chat.DialogRecord;

/**
 * Hosted by ActivityTranslateQuiz, which getQuizActivity casts to and which owns the history list
 * and the title; the fragment implements OnClickListener only for the input-switch button wired in
 * initViews.
 */
public class AiDialogFragment extends Fragment implements View.OnClickListener {
    /**
     * Salt for getFileHash; saveModel stores the hash of the written model file in its history
     * entry, and loadModel refuses, then deletes, any file whose hash no longer matches that
     * entry.
     */
    private static final String HASH_TAIL_KEY = "translate_game_hash_tail";
    /**
     * Written to DialogRecord.version by addHistoryEntry for every entry this fragment creates.
     */
    private static final int DICTIONARY_TYPE = 458;
    private static final String GOODBYE_TEXT = "\u3055\u3088\u3046\u306a\u3089\uff01";
    /**
     * Language code used as the ASR language, as the target when typed text without kana is
     * translated, and as the source when a chat line is translated for the user.
     */
    private static final String LANG_JAPANESE = "ja";

    /**
     * Input modes; the values match the item positions in the switch-button picker, where
     * setInputMode(which) takes the index directly, and they are also copied into DialogLine.state
     * and stored in preferences.
     */
    private static final int MODE_VOICE = 0;
    private static final int MODE_TEXT = 1;
    private static final int MODE_HANDWRITING = 2;

    private static final int PHASE_FIRST = 0;
    private static final int PHASE_SECOND = 1;
    private static final int PHASE_THIRD = 2;

    /**
     * Static, so the level chosen through a level_type option outlives this fragment instance; it
     * is read when building scene-type options and when the scene_type option opens the script
     * picker.
     */
    private static String selectedLevelId;
    /**
     * True only while showOptions is building the scene-type options; showOptions resets it to
     * false on every call.
     */
    private static boolean isSceneOpening;
    /**
     * Single shared progress dialog, created lazily by showProgressDialog and nulled by
     * dismissProgressDialog, so the next show builds it again with the context it is given.
     */
    public static ProgressDialog loadingDialog;

    private RecyclerView chatList;
    private LinearLayoutManager chatLayoutManager;
    private AiDialogChatListAdapter chatAdapter;
    private FlowLayout optionGroup;
    private ViewGroup bottomInputContainer;
    private ImageView bottomSwitchImage;
    private ViewGroup bottomEditContainer;
    private EditText inputEdit;
    private Button sendButton;
    private ViewGroup recordButton;
    private TextView recordTextView;
    private TextView recordSubTextView;
    private RecordHintView recordHintView;

    private ViewGroup hintContainer;
    private ImageView hintGetButton;
    private ImageView hintSendButton;
    private ImageView hintCloseButton;
    private GifView hintWaitView;
    private BubbleLayout hintBubble;
    private SentenceFuriganaView hintText;

    private ViewGroup bottomWriteContainer;
    private ImageView questionMarkImage;
    private ImageView commaImage;
    private ImageView periodImage;
    private HandWritingView handWritingView;
    private View handWritingRefreshButton;
    private ImageView handWritingRecognizeImage;
    private View handWritingRecognizeButton;

    private RelativeLayout dictContainer;
    private BubbleLayout dictBubble;
    private SentenceFuriganaView dictHanziText;
    private TextView dictExplainText;
    private ImageView dictPlayImage;
    private ImageView dictPhraseImage;

    private ViewGroup sendCorrectContainer;
    private ViewGroup sendCorrectPossibleContainer;
    private SentenceFuriganaView sendCorrectPossibleText;
    private SentenceFuriganaView sendCorrectUserText;
    private ImageView sendCorrectPlayImage;
    private TextView sendCorrectSendText;
    private GifView sendCorrectWaitView;

    private String pendingText;
    /**
     * Scene and option data parsed once from two raw JSON resources in loadSettings; null until
     * the first startDialog runs.
     */
    private AiDialogData settings;
    private ScriptConfig quizTextProvider;
    /**
     * Models already read from disk, matched by createTime, so reopening a history entry returns
     * the same instance instead of parsing the file again.
     */
    private ArrayList<AiDialogDialogModel> cachedModels;
    private ArrayList<AiDialogRecord> unusedModels;
    /**
     * The dialog in progress; replaced wholesale by startNewDialog, loadScene, openScene and
     * openHistory, while many async callbacks read it when they finish.
     */
    private AiDialogDialogModel currentModel;
    private final long delayMillis;
    private CountDownTimer waitTimer;
    private RecordPresenter recorder;
    /**
     * True from onRecordStart until resetRecordButton; while set, playAudio and the play buttons
     * stay silent and the switch button cancels the recording instead of opening the mode picker.
     */
    private boolean isRecording;
    /**
     * Set when messages are added; the chat list's layout listener consumes it once, so the smooth
     * scroll starts only after the new row has been laid out.
     */
    private boolean pendingScroll;
    private int inputMode;
    /**
     * Furigana display mode for the fragment's own sentence views; showHintText sets it to 2, and
     * getWord treats any non-zero value as mode 1.
     */
    private int furiganaMode;
    private boolean speechEnabled;
    /**
     * Set by fetchConfig when the server lists the user's native language; UploadTask then passes
     * that language as the ASR target, otherwise an empty string.
     */
    private boolean translateSupported;
    /**
     * Server flag read in fetchConfig; the value 1 turns voice off in canUseVoice unless the
     * stage-four flag is set.
     */
    private int freeVoiceClosed;
    /**
     * History index to open, set by the host before the view is created; -1, the default, starts a
     * new dialog, and startDialog ignores it in scene mode.
     */
    public int pendingIndex;
    /**
     * True when sceneId was non-empty at onViewCreated; scene mode ties the dialog to one history
     * entry keyed by getSceneKey and hands deletion to the host activity.
     */
    private boolean hasScene;
    public String sceneId;
    /**
     * Posted in LessonPassedEvent when the evaluation reports every target met.
     */
    public int lessonId;

    private final View.OnClickListener optionClickListener;
    /**
     * True while the send-correction panel is open; it changes the switch-button icon, the record
     * file name and where a finished recording goes.
     */
    boolean isCorrecting;
    /**
     * Text and break data last shown in the correction panel's user line; the panel's send button
     * resends exactly these.
     */
    private String sentenceText;
    private String sentenceBreakData;
    /**
     * One-entry cache for the panel's play button: if the suggestion text equals lastAudioText,
     * lastAudioUrl is replayed without another TTS request.
     */
    private String lastAudioText;
    private String lastAudioUrl;
    /**
     * Index into currentModel.messages of the line being corrected, set by startCorrection and
     * used by showSendCorrection to fetch the suggested text.
     */
    private int correctionIndex;
    private final View.OnClickListener sendCorrectClickListener;
    /**
     * Japanese text of the latest hint or translated input; the hint send button sends it, and
     * getWord reads words from it when not correcting.
     */
    private String hintReply;
    /**
     * Cache of the last hint that got audio: when the same hint text comes back, onHintReceived
     * replays lastHintAudio instead of requesting TTS. Both fields start empty in the constructor.
     */
    private String lastHintAnswer;
    private String lastHintAudio;
    private String hintBreakData;
    /**
     * Filled by parseBreakData: segments holds the raw break items in order, while wordParts and
     * readings are parallel lists of text pieces and their readings (empty when none) that are
     * always the same length.
     */
    public List<String> segments;
    private List<String> wordParts;
    private List<String> readings;
    private final View.OnClickListener hintClickListener;
    private final View.OnClickListener writeClickListener;

    /**
     * Only assigns defaults and builds the four click listeners; views, settings and the model are
     * set up later in onViewCreated, so none of these listeners can fire before then.
     */
    public AiDialogFragment() {
        delayMillis = 500L;
        isRecording = false;
        pendingScroll = false;
        translateSupported = false;
        freeVoiceClosed = 0;
        pendingIndex = -1;
        // Each option view carries its DialogChoice as its tag; the action string picks what
        // happens, and an unknown action shows a message.
        optionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() != null && view.getTag() instanceof DialogChoice) {
                    DialogChoice option = (DialogChoice) view.getTag();
                    String action = option.action;
                    switch (action) {
                        case "dialog_new":
                            // Saves the current dialog before startNewDialog replaces currentModel
                            // with an empty one.
                            saveModel();
                            startNewDialog();
                            break;
                        case "dialog_next_level": {
                            // Derives the next scene by text replacement in the scene tag, so a
                            // tag ending in level1_shop becomes level2_shop; a tag without level1
                            // stays unchanged and reloads the same scene.
                            String nextSceneId = currentModel.getSceneTag().replace("level1", "level2");
                            loadScene(settings.findScene(nextSceneId));
                            break;
                        }
                        case "level_type":
                            // Remembers the chosen level in the static field, then shows the
                            // scene-type options for that level.
                            selectedLevelId = option.value;
                            showOptions(QuizPhase.PhaseOpeningScene, "");
                            break;
                        case "dialog_again": {
                            // In scene mode the host activity deletes and restarts the dialog;
                            // otherwise the same scene is loaded again into a new model.
                            if (hasScene) {
                                getQuizActivity().onDeleteDialogRequested();
                                break;
                            }
                            String currentSceneId = currentModel.getSceneTag();
                            loadScene(settings.findScene(currentSceneId));
                            break;
                        }
                        case "comment": {
                            Intent intent = new Intent(getActivity(), ActivityComment.class);
                            // Opens the comment screen in mode 4 with the fixed extra from
                            // getCommentExtra.
                            intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", getCommentExtra());
                            intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MODE", 4);
                            startActivity(intent);
                            break;
                        }
                        case "dialog_other_script":
                            // Offers other scripts with the current scene code and last scene
                            // type; the picked one is started in a new model by loadScene.
                            showScriptPicker(currentModel.getSceneCode(), currentModel.getLastSceneType(), new SceneCallback() {
                                @Override
                                public void onScene(JSONObject scene) {
                                    loadScene(scene);
                                }
                            });
                            break;
                        case "scene_type":
                            // Unlike loadScene, the picked scene is loaded into the existing
                            // currentModel; the opening messages are then added and
                            // processUserMessage(null, 0) asks the server for the AI's first line.
                            showScriptPicker(selectedLevelId, option.value, new SceneCallback() {
                                @Override
                                public void onScene(JSONObject scene) {
                                    currentModel.loadScene(scene);
                                    addOpeningMessages();
                                    processUserMessage(null, 0);
                                }
                            });
                            break;
                        default:
                            showMessage("\u5f53\u524d\u7248\u672c\u4e0d\u652f\u6301\uff0c\u8bf7\u5347\u7ea7\u5230\u6700\u65b0\u7248\u672c\u6700\u6700\u6c49\u5b57");
                            break;
                    }
                }
            }
        };
        isCorrecting = false;
        // Handles the correction panel: the backdrop closes it, the play image and the suggestion
        // row voice the suggested text, and the send text resends the corrected sentence.
        sendCorrectClickListener = new View.OnClickListener() {
            @Override
            @SuppressLint("NonConstantResourceId")
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ai_dialog_send_correct_container_view:
                        hideSendCorrection();
                        break;
                    case R.id.ai_dialog_send_correct_play_image_view:
                    case R.id.ai_dialog_send_correct_possible_container_view:
                        if (!isRecording) {
                            // The row's tag is the message index stored by startCorrection; it is
                            // read back through toString and parseInt.
                            DialogLine message = currentModel.messages.get(Integer.parseInt(view.getTag().toString()));
                            if (message.possibleText.equals(lastAudioText)) {
                                playAudio(lastAudioUrl);
                                break;
                            }
                            // TTS with getAiGenderOrOpposite(false); the cache is updated only
                            // when a non-empty result arrives, so an offline or failed request
                            // leaves the previous cached audio in place.
                            requestSpeech("speech", message.possibleText, currentModel.getAiGenderOrOpposite(false), false, new ResultCallback() {
                                @Override
                                public void onResult(Map<String, Object> result) {
                                    if (!result.isEmpty()) {
                                        String audioUrl = (String) result.get("audio_url");
                                        lastAudioUrl = audioUrl;
                                        lastAudioText = message.possibleText;
                                        playAudio(audioUrl);
                                    }
                                }
                            });
                        }
                        break;
                    case R.id.ai_dialog_send_correct_send_text_view:
                        if (!isRecording) {
                            hideSendCorrection();
                            // Drops the last two entries from both model and adapter, then resends
                            // the panel text with its break data as a new user line, which goes
                            // through processUserMessage again.
                            removeLastMessages(2);
                            sendUserMessage(sentenceText, "", sentenceBreakData, "");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        lastHintAnswer = "";
        lastHintAudio = "";
        hintClickListener = new View.OnClickListener() {
            @Override
            @SuppressLint("NonConstantResourceId")
            public void onClick(View view) {
                switch (view.getId()) {
                    // Brings back the get-hint button and hides the whole hint area.
                    case R.id.ai_dialog_hint_close_button:
                        hintGetButton.setVisibility(View.VISIBLE);
                        updateHintViews(true, false);
                        break;
                    case R.id.ai_dialog_hint_container_view:
                        // Tapping the shown hint replays the cached hint audio; playAudio does
                        // nothing while that is still empty.
                        playAudio(lastHintAudio);
                        break;
                    case R.id.ai_dialog_hint_get_button:
                        // Switches to the waiting state, input disabled and spinner showing,
                        // before the hint request; onHintReceived reopens input either way, with
                        // manual set so no send button appears.
                        showHintWaiting();
                        requestDialog("hint", new ResultCallback() {
                            @Override
                            public void onResult(Map<String, Object> result) {
                                onHintReceived(result, true);
                            }
                        });
                        break;
                    case R.id.ai_dialog_hint_send_button: {
                        updateHintViews(true, false);
                        // Sends the hint text as a typed message, with empty translation and break
                        // data.
                        String reply = hintReply;
                        sendText(reply);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // Buttons of the handwriting pad: three append a punctuation character to the edit text,
        // recognize moves the recognized candidate into it, and refresh deletes.
        writeClickListener = new View.OnClickListener() {
            @Override
            @SuppressLint("NonConstantResourceId")
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ai_dialog_comma_image_view:
                        appendInput("\uff0c");
                        break;
                    case R.id.ai_dialog_handwriting_recognize_button:
                        recognizeHandwriting();
                        break;
                    case R.id.ai_dialog_handwriting_refresh_button:
                        deleteLastInput();
                        break;
                    case R.id.ai_dialog_period_image_view:
                        appendInput("\u3002");
                        break;
                    case R.id.ai_dialog_question_mark_image_view:
                        appendInput("\uff1f");
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private boolean canSendRecord() {
        return true;
    }

    /**
     * Starts a server ASR task for an uploaded recording. Like the other request helpers, offline
     * means a toast and an empty map to the callback; otherwise runAttempt fills one shared result
     * map, retrying once when the last error code is 2, and onFinished hands that map to the
     * callback before reporting a failure through handleServerError.
     */
    private void requestAsrTask(int turn, int duration, String lang, String targetLang, ResultCallback callback) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showLongToast("\u68c0\u6d4b\u5230\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
            if (callback != null) {
                callback.onResult(new HashMap<>());
            }
            return;
        }
        new RetryTask(new RetryTask.RetryListener() {
            // Created once per listener, so a retry writes into the same map that the callback
            // later receives.
            final Map<String, Object> result = new HashMap<>();

            @Override
            public boolean runAttempt() {
                boolean success = SyncManagerHolder.getInstance().requestVoiceAsr(currentModel.getSceneTag(), turn, duration, lang, targetLang, result);
                // error code 2 gets one retry
                return !success && NetworkUtils.getLastErrorCode() == 2
                        ? SyncManagerHolder.getInstance().requestVoiceAsr(currentModel.getSceneTag(), turn, duration, lang, targetLang, result) : success;
            }

            @Override
            public void onFinished(boolean success) {
                // Nothing is delivered once the activity is gone or finishing, so callers cannot
                // count on the callback to reset their state.
                if (isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
                // The callback has already run with whatever the map holds; callers detect failure
                // by an empty map.
                if (!success) {
                    handleServerError();
                }
            }

            @Override
            public void onStart() {}
        }).execute(new Void[0]);
    }

    /**
     * Stops the reply countdown if one is running and forgets it; onDestroy calls this.
     */
    private void cancelWaitTimer() {
        CountDownTimer timer = waitTimer;
        if (timer != null) {
            timer.cancel();
            waitTimer = null;
        }
    }

    /**
     * Treats a detached fragment, with no activity, as finishing, which silences every async
     * callback after detachment.
     */
    private boolean isFinishing() {
        if (getActivity() != null) {
            return getActivity().isFinishing();
        }
        return true;
    }

    /**
     * Polls an ASR task by its two ids with the same retry pattern; unlike the other helpers, the
     * offline path hands the callback null instead of an empty map, so callers must check for
     * null.
     */
    final void queryAsrResult(String taskId, String taskId2, String lang, String targetLang, ResultCallback callback) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showLongToast("\u68c0\u6d4b\u5230\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        new RetryTask(new RetryTask.RetryListener() {
            final Map<String, Object> result = new HashMap<>();

            @Override
            public boolean runAttempt() {
                boolean success = SyncManagerHolder.getInstance().checkVoiceAsr(currentModel.getSceneTag(), taskId, taskId2, lang, targetLang, result);
                return !success && NetworkUtils.getLastErrorCode() == 2
                        ? SyncManagerHolder.getInstance().checkVoiceAsr(currentModel.getSceneTag(), taskId, taskId2, lang, targetLang, result) : success;
            }

            @Override
            public void onFinished(boolean success) {
                if (isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
                if (!success) {
                    handleServerError();
                }
            }

            @Override
            public void onStart() {}
        }).execute(new Void[0]);
    }

    /**
     * Reports readiness through the callback: false with a message when the service is disabled or
     * the config version is too low, true otherwise.
     */
    private void checkServiceState(ReadyCallback callback) {
        if (!settings.isServiceEnabled()) {
            showMessage(settings.getFailText());
            callback.onReady(false);
        } else if (settings.isConfigVersionTooLow()) {
            showMessage(settings.getUpgradeMessage());
            callback.onReady(false);
        } else {
            callback.onReady(true);
        }
    }

    /**
     * True only when the last line is a dialog line from the user, for instance one that
     * onReplyFailed marked as failed; new sends and recordings drop such a line before adding
     * their own.
     */
    private boolean isLastMessageFromUser() {
        int size = currentModel.messages.size();
        boolean fromUser = false;
        if (size > 0) {
            int lastIndex = currentModel.messages.size() - 1;
            DialogLine message = currentModel.messages.get(lastIndex);
            if (message.isDialog && !message.isAi) {
                fromUser = true;
            }
        }
        return fromUser;
    }

    /**
     * Asks for count upload URLs starting at offset for the current scene; callers add the
     * returned URLs to the model as upload slots through addChoices.
     */
    private void requestUploadUrls(int offset, int count, ResultCallback callback) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showLongToast("\u68c0\u6d4b\u5230\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
            if (callback != null) {
                callback.onResult(new HashMap<>());
            }
            return;
        }
        new RetryTask(new RetryTask.RetryListener() {
            final Map<String, Object> result = new HashMap<>();
            final List<String> urls = new ArrayList<>();

            @Override
            public boolean runAttempt() {
                boolean success = SyncManagerHolder.getInstance().requestVoiceUploadAuth(currentModel.getSceneTag(), offset, count, urls);
                boolean finalSuccess = !success && NetworkUtils.getLastErrorCode() == 2
                        ? SyncManagerHolder.getInstance().requestVoiceUploadAuth(currentModel.getSceneTag(), offset, count, urls) : success;
                // The urls entry is put after the attempts whatever they returned, so once
                // runAttempt has run the map holds this key even when the list is empty.
                result.put("urls", urls);
                return finalSuccess;
            }

            @Override
            public void onFinished(boolean success) {
                if (isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
                if (!success) {
                    handleServerError();
                }
            }

            @Override
            public void onStart() {}
        }).execute(new Void[0]);
    }

    private static String stripPunctuation(String text) {
        // Removes the \p{Punct} class plus a fixed set of full-width CJK punctuation, so an ASR
        // result and the server's suggestion that differ only in punctuation compare equal in
        // processUserMessage.
        return text.replaceAll("[\\p{Punct}\u3001\u3002\uff01\uff1f\u300c\u300d\uff08\uff09]", "");
    }

    /**
     * Voice is allowed once the stage-four flag is set; otherwise only while freeVoiceClosed is
     * not 1, and it stays 0 until fetchConfig succeeds.
     */
    private boolean canUseVoice() {
        if (SyncManagerHolder.getInstance().isStageFourReached()) {
            return true;
        }
        return freeVoiceClosed != 1;
    }

    /**
     * Returns the record button to idle; the switch image goes back to the correction-back icon
     * while the correction panel is open, else to the mode-switch icon.
     */
    private void resetRecordButton() {
        recordTextView.setText("\u70b9\u51fb\u8bf4\u8bdd");
        if (isCorrecting) {
            bottomSwitchImage.setImageResource(R.drawable.ai_dialog_correct_back);
        } else {
            bottomSwitchImage.setImageResource(R.drawable.ai_dialog_switch_input);
        }
        recordButton.setSelected(false);
        isRecording = false;
    }

    /**
     * Three states: hide=true hides everything; waiting shows only the spinning gif; otherwise the
     * bubble and close button show and the gif pauses. The send button is only ever hidden here;
     * onHintReceived shows it when needed.
     */
    private void updateHintViews(boolean hide, boolean waiting) {
        if (hide) {
            hintContainer.setVisibility(View.GONE);
            hintSendButton.setVisibility(View.GONE);
            hintCloseButton.setVisibility(View.GONE);
            hintBubble.setVisibility(View.GONE);
            hintWaitView.setVisibility(View.GONE);
        } else {
            hintContainer.setVisibility(View.VISIBLE);
            if (waiting) {
                hintSendButton.setVisibility(View.GONE);
                hintCloseButton.setVisibility(View.GONE);
                hintBubble.setVisibility(View.GONE);
                hintWaitView.setVisibility(View.VISIBLE);
                hintWaitView.setPaused(false);
            } else {
                hintCloseButton.setVisibility(View.VISIBLE);
                hintBubble.setVisibility(View.VISIBLE);
                hintWaitView.setVisibility(View.GONE);
                hintWaitView.setPaused(true);
            }
        }
    }

    /**
     * Dictionary lookup for a tapped word together with its break item; showWordExplanation turns
     * the result's content string into the bubble text.
     */
    private void lookupWord(String word, String breakData, ResultCallback callback) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showLongToast("\u68c0\u6d4b\u5230\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
            if (callback != null) {
                callback.onResult(new HashMap<>());
            }
            return;
        }
        new RetryTask(new RetryTask.RetryListener() {
            final Map<String, Object> result = new HashMap<>();

            @Override
            public boolean runAttempt() {
                boolean success = SyncManagerHolder.getInstance().queryDictionary(currentModel.getSceneTag(), word, breakData, result);
                return !success && NetworkUtils.getLastErrorCode() == 2
                        ? SyncManagerHolder.getInstance().queryDictionary(currentModel.getSceneTag(), word, breakData, result) : success;
            }

            @Override
            public void onFinished(boolean success) {
                if (isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
                if (!success) {
                    handleServerError();
                }
            }

            @Override
            public void onStart() {}
        }).execute(new Void[0]);
    }

    private void showRecording() {
        // Both audio players are stopped so nothing plays while the microphone records; the switch
        // image becomes a stop icon, and tapping it now cancels the recording.
        audio.AudioPlayer.getInstance().stop();
        AudioPlayer.getInstance().stop();
        recordTextView.setText("\u70b9\u51fb\u53d1\u9001");
        bottomSwitchImage.setImageResource(R.drawable.ai_dialog_record_stop);
        isRecording = true;
        recordButton.setSelected(true);
    }

    /**
     * Applies inputMode to the bottom bar. Voice shows the record button; text shows the edit box;
     * handwriting expands the writing pad and disables the edit box, so only recognized characters
     * and punctuation buttons can fill it.
     */
    private void updateInputMode() {
        int mode = inputMode;
        if (mode == MODE_VOICE) {
            collapseHandwriting(true);
            bottomEditContainer.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            if (isCorrecting) {
                bottomSwitchImage.setImageResource(R.drawable.ai_dialog_correct_back);
            } else {
                bottomSwitchImage.setImageResource(R.drawable.ai_dialog_switch_input);
            }
        } else if (mode == MODE_TEXT) {
            collapseHandwriting(true);
            bottomEditContainer.setVisibility(View.VISIBLE);
            inputEdit.setHint("\u4ec5\u652f\u6301\u65e5\u6587\u4ea4\u6d41\uff08\u4e2d\u6587\u5c06\u81ea\u52a8\u7ffb\u8bd1\uff09");
            inputEdit.setEnabled(true);
            recordButton.setVisibility(View.GONE);
        } else if (mode == MODE_HANDWRITING) {
            collapseHandwriting(false);
            scrollToBottom(false);
            bottomEditContainer.setVisibility(View.VISIBLE);
            inputEdit.setHint("\u4f60\u53ef\u4ee5\u624b\u5199\u8f93\u5165\u65e5\u6587");
            inputEdit.setEnabled(false);
            recordButton.setVisibility(View.GONE);
        }
    }

    /**
     * One-shot scroll: pendingScroll, set by message additions, is cleared here after the list
     * lays out, so later layout passes do not scroll again.
     */
    private void onChatListLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        if (pendingScroll) {
            scrollToBottom(true);
            pendingScroll = false;
        }
    }

    private void initViews(View view) {
        chatList = (RecyclerView) view.findViewById(R.id.tp_chatListView);
        optionGroup = (FlowLayout) view.findViewById(R.id.optionListGroup);
        bottomInputContainer = (ViewGroup) view.findViewById(R.id.bottom_input_container_view);
        bottomSwitchImage = (ImageView) view.findViewById(R.id.bottom_switch_image_view);
        bottomEditContainer = (ViewGroup) view.findViewById(R.id.bottom_edit_container_view);
        inputEdit = (EditText) view.findViewById(R.id.tq_edit_text);
        sendButton = (Button) view.findViewById(R.id.send_button);
        recordButton = (ViewGroup) view.findViewById(R.id.bottom_record_button);
        recordTextView = (TextView) view.findViewById(R.id.bottom_record_textView);
        recordSubTextView = (TextView) view.findViewById(R.id.bottom_record_sub_textView);
        recordHintView = (RecordHintView) view.findViewById(R.id.ai_record_hintView);
        hintContainer = (ViewGroup) view.findViewById(R.id.ai_dialog_hint_container_view);
        hintGetButton = (ImageView) view.findViewById(R.id.ai_dialog_hint_get_button);
        hintSendButton = (ImageView) view.findViewById(R.id.ai_dialog_hint_send_button);
        hintCloseButton = (ImageView) view.findViewById(R.id.ai_dialog_hint_close_button);
        hintWaitView = (GifView) view.findViewById(R.id.ai_dialog_hint_wait_view);
        hintBubble = (BubbleLayout) view.findViewById(R.id.ai_dialog_hint_bubble_view);
        hintText = (SentenceFuriganaView) view.findViewById(R.id.ai_dialog_hint_text_view);
        bottomWriteContainer = (ViewGroup) view.findViewById(R.id.ai_dialog_bottom_write_container);
        questionMarkImage = (ImageView) view.findViewById(R.id.ai_dialog_question_mark_image_view);
        commaImage = (ImageView) view.findViewById(R.id.ai_dialog_comma_image_view);
        periodImage = (ImageView) view.findViewById(R.id.ai_dialog_period_image_view);
        handWritingView = (HandWritingView) view.findViewById(R.id.ai_dialog_handwriting_view);
        handWritingRefreshButton = view.findViewById(R.id.ai_dialog_handwriting_refresh_button);
        handWritingRecognizeImage = (ImageView) view.findViewById(R.id.ai_dialog_handwriting_recognize_imageView);
        handWritingRecognizeButton = view.findViewById(R.id.ai_dialog_handwriting_recognize_button);
        (dictContainer = (RelativeLayout) view.findViewById(R.id.ai_dialog_dict_container_view)).setVisibility(View.INVISIBLE);
        dictBubble = (BubbleLayout) view.findViewById(R.id.ai_dialog_dict_bubble_layout);
        dictHanziText = (SentenceFuriganaView) view.findViewById(R.id.ai_dialog_dict_hanzi_text_view);
        dictExplainText = (TextView) view.findViewById(R.id.ai_dialog_dict_explain_text_view);
        dictPlayImage = (ImageView) view.findViewById(R.id.ai_dialog_dict_play_image_view);
        dictPhraseImage = (ImageView) view.findViewById(R.id.ai_dialog_dict_phrase_image_view);
        sendCorrectContainer = (ViewGroup) view.findViewById(R.id.ai_dialog_send_correct_container_view);
        sendCorrectPossibleContainer = (ViewGroup) view.findViewById(R.id.ai_dialog_send_correct_possible_container_view);
        sendCorrectPossibleText = (SentenceFuriganaView) view.findViewById(R.id.ai_dialog_send_correct_possible_text);
        sendCorrectUserText = (SentenceFuriganaView) view.findViewById(R.id.ai_dialog_send_correct_user_text);
        sendCorrectPlayImage = (ImageView) view.findViewById(R.id.ai_dialog_send_correct_play_image_view);
        sendCorrectSendText = (TextView) view.findViewById(R.id.ai_dialog_send_correct_send_text_view);
        sendCorrectWaitView = (GifView) view.findViewById(R.id.ai_dialog_send_correct_wait_view);
        bottomSwitchImage.setOnClickListener(this);
        hintGetButton.setOnClickListener(hintClickListener);
        hintSendButton.setOnClickListener(hintClickListener);
        hintCloseButton.setOnClickListener(hintClickListener);
        hintContainer.setOnClickListener(hintClickListener);
        hintSendButton.setVisibility(View.GONE);
        questionMarkImage.setOnClickListener(writeClickListener);
        commaImage.setOnClickListener(writeClickListener);
        periodImage.setOnClickListener(writeClickListener);
        handWritingRefreshButton.setOnClickListener(writeClickListener);
        handWritingRecognizeButton.setOnClickListener(writeClickListener);
        sendCorrectContainer.setOnClickListener(sendCorrectClickListener);
        sendCorrectPossibleContainer.setOnClickListener(sendCorrectClickListener);
        sendCorrectPlayImage.setOnClickListener(sendCorrectClickListener);
        sendCorrectSendText.setOnClickListener(sendCorrectClickListener);
        // Lets scrolling wait for the layout pass that shows a new message.
        chatList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onChatListLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        initChatList();
        setTranslateSupported(false);
        handWritingView.setCharacterStrokes(Integer.MAX_VALUE);
        updateRecognizeButton();
        // Hint text is limited to the screen width minus the bubble's side space taken from
        // dimens.
        int hintMaxWidth = AppUtils.getScreenWidth(getActivity())
                - (int) getResources().getDimension(R.dimen.ai_dialog_bubble_space_width);
        hintText.setMaxWidth(hintMaxWidth);
    }

    /**
     * The recognize button's look follows a stored flag; recognizeHandwriting clears that flag on
     * use, which switches to the normal look.
     */
    private void updateRecognizeButton() {
        if (AppPreferences.isAiDialogRecognizeButtonHighlighted()) {
            handWritingRecognizeImage.setImageResource(R.drawable.hand_writing_recognize_highlighted);
            handWritingRecognizeButton.setBackground(getResources().getDrawable(R.color.hand_writing_recognize_highlighted_color));
        } else {
            handWritingRecognizeImage.setImageResource(R.drawable.hand_writing_recognize_normal);
            handWritingRecognizeButton.setBackground(getResources().getDrawable(R.drawable.hand_writing_recognize_button_selector));
        }
    }

    /**
     * Places the dictionary bubble below the tapped word when it fits, else above it, measuring
     * from the toolbar y plus 140 px. Example: screen 2000 and toolbar y 60 give offsetTop 200 and
     * 1800 available; a word with top 1850 and bottom 1900 gives belowY 1700, so a 300-high bubble
     * (1700 + 300 > 1800) goes above with topMargin 1650 - 300 = 1350 and arrow direction 3.
     */
    private void positionDictBubble(int height, float x, float top, float bottom) {
        int offsetTop = getContentOffsets()[1] + 140;
        int availableHeight = AppUtils.getScreenHeight(getActivity()) - offsetTop;
        int belowY = (int) bottom - offsetTop;
        int aboveY = (int) top - offsetTop;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dictBubble.getLayoutParams();
        int arrowDirection;
        if (belowY + height > availableHeight) {
            // not enough room below the word, show the bubble above it
            layoutParams.topMargin = aboveY - (height > aboveY ? aboveY : height);
            arrowDirection = 3;
        } else {
            layoutParams.topMargin = belowY;
            arrowDirection = 2;
        }
        dictBubble.setLayoutParams(layoutParams);
        // The arrow points at the word's x, shifted left by 24 dp.
        dictBubble.setArrowOffset(x - AppUtils.dpToPx(getActivity(), 24.0F), arrowDirection, 0);
        dictContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the correction panel: the user's text in mode 2 with furigana from its break data, and
     * the stored suggestion with difference ranges from StringCompareTool. Because parseBreakData
     * runs here, wordParts and readings describe this text until the next parse.
     */
    final void showSendCorrection(String text, String breakData) {
        setCorrectWaiting(false);
        sentenceText = text;
        sentenceBreakData = breakData;
        parseBreakData(text, breakData);
        sendCorrectUserText.setFuriganaEnable(true);
        // Tag Integer.MAX_VALUE routes word taps on this view to getWord and getBreakItem in
        // onEvent(SpanTapEvent).
        sendCorrectUserText.setTextWithRanges(recordTextView.getPaint(), getDisplayText(2, text, wordParts, readings),
                getHighlightRanges(2, text, wordParts, readings), getWordRanges(2, wordParts), Integer.MAX_VALUE, -1);
        DialogLine message = currentModel.messages.get(correctionIndex);
        String possibleText = message.possibleText;
        List diffs = StringCompareTool.getInstance().computeRanges(text, possibleText, 2);
        sendCorrectPossibleText.setBreakColorEnable(true);
        sendCorrectPossibleText.setFuriganaEnable(true);
        // Tag correctionIndex * 10 + 2, for example 52 for index 5, is not Integer.MAX_VALUE, so
        // taps on the suggestion are looked up through chatAdapter instead.
        sendCorrectPossibleText.setTextWithFurigana(recordTextView.getPaint(), message.getPossibleDisplayText(2),
                message.buildPossibleRubySpans(2, diffs), message.getPossibleJapaneseSpans(2), correctionIndex * 10 + 2, -1, possibleText, diffs);
    }

    /**
     * While waiting, only the gif shows; otherwise the user line and the send text come back.
     */
    private void setCorrectWaiting(boolean waiting) {
        if (waiting) {
            sendCorrectWaitView.setVisibility(View.VISIBLE);
            sendCorrectWaitView.setPaused(false);
            sendCorrectUserText.setVisibility(View.GONE);
            sendCorrectSendText.setVisibility(View.GONE);
        } else {
            sendCorrectWaitView.setVisibility(View.GONE);
            sendCorrectWaitView.setPaused(true);
            sendCorrectUserText.setVisibility(View.VISIBLE);
            sendCorrectSendText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the paid-script dialog and returns true, unless the script is purchased and not
     * required, in which case it returns false with no dialog. handleServerError passes
     * not-purchased and required, so the dialog shows there.
     */
    private boolean showPaidDialog(Boolean purchased, Boolean required) {
        if (!required && purchased) {
            return false;
        }
        new MaterialDialog.Builder(getActivity())
                .title("\u6b64\u5267\u672c\u9700\u4ed8\u8d39\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d").positiveText("\u786e\u5b9a")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {}
        }).cancelable(true).show();
        return true;
    }

    /**
     * Titles the dialog, stamps it as the dictionary service type and saves it, then records a
     * history entry keyed by createTime.
     */
    private void addHistoryEntry() {
        String title = String.format("%s", currentModel.getLocalSceneTitle());
        updateTitle(title);
        AiDialogDialogModel model = currentModel;
        model.serviceType = AiDialogDialogModel.TranslateQuizServiceType.TranslateQuizServiceTypeDictionary;
        model.title = title;
        // saveModel runs before the new entry is in the list, so its fileHash loop finds no entry;
        // the hash is stored by a later saveModel.
        saveModel();
        // Non-scene dialogs become the only selected entry, at the top; scene dialogs are appended
        // unselected under the scene key that openScene looks up.
        if (!hasScene) {
            clearHistorySelection();
        }
        DialogRecord entry = new DialogRecord();
        entry.version = DICTIONARY_TYPE;
        entry.time = currentModel.createTime;
        entry.title = title;
        entry.isAiDialog = true;
        if (hasScene) {
            entry.isSelected = false;
            entry.questTag = getSceneKey();
            getHistory().add(entry);
        } else {
            entry.isSelected = true;
            entry.questTag = "";
            getHistory().add(0, entry);
        }
        getQuizActivity().invalidateOptionsMenu();
    }

    private boolean containsChinese(String text) {
        return Pattern.compile("[\u4e00-\u9fa5]").matcher(text).find();
    }

    /**
     * Takes the recognizer's candidate for the current strokes, appends it to the edit text and
     * clears the pad for the next character.
     */
    private void recognizeHandwriting() {
        AppPreferences.clearAiDialogRecognizeHighlighted();
        updateRecognizeButton();
        String recognized = handWritingView.pickCandidate(null);
        inputEdit.setText(inputEdit.getText().append(recognized));
        handWritingView.clearCanvas();
    }

    /**
     * Swaps the last message for a finished voice line and runs it through processUserMessage; in
     * the recording flow the last message is the flagged user placeholder added in onRecordSaved.
     */
    final void replaceLastUserMessage(String text, String translation, String breakData, String localAudioPath, String audioUrl) {
        DialogLine message = new DialogLine();
        message.initUserWithVoice(currentModel.getRoleUser(), text, breakData, localAudioPath, audioUrl);
        if (!TextUtils.isEmpty(translation)) {
            message.translation = translation;
        }
        int lastIndex = currentModel.messages.size() - 1;
        currentModel.messages.remove(lastIndex);
        currentModel.messages.add(message);
        // Input stays disabled while the correction and reply requests run.
        updatePhaseViews(QuizPhase.PhaseWaite, "");
        chatAdapter.replaceLastMessage(message);
        chatAdapter.notifyItemChanged(lastIndex);
        processUserMessage(message, lastIndex);
    }

    private boolean containsJapaneseOrDigit(String text) {
        // Matches kana, half-width katakana, CJK ideographs or ASCII digits; parts with such a
        // character become tappable word ranges.
        return Pattern.compile("[\u3040-\u30ff\uff65-\uff9f\u4e00-\u9fa50-9]").matcher(text).find();
    }

    private void deleteLastInput() {
        // Refresh first discards strokes not yet recognized; only with an empty pad does it delete
        // one character from the edit text, and an empty edit text is left alone.
        if (handWritingView.hasWritten()) {
            handWritingView.clearCanvas();
        } else {
            String text = inputEdit.getText().toString();
            if (!text.isEmpty()) {
                String shortened = text.substring(0, text.length() - 1);
                inputEdit.setText(shortened);
            }
        }
    }

    /**
     * Overwrites the file (append false) with the whole string; any IOException prints its stack
     * trace and returns false.
     */
    public static boolean writeFile(String content, String path) {
        try {
            Writer writer = new FileWriter(new File(path), false);
            writer.write(content);
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hiragana and katakana blocks; aiDialogSendMessage sends text containing any kana as is and
     * translates the rest first.
     */
    private boolean containsKana(String text) {
        return Pattern.compile("[\u3040-\u30ff]").matcher(text).find();
    }

    private int countChinese(String text) {
        if (text == null) {
            return 0;
        }
        return text.replaceAll("[^\\u4E00-\\u9FA5]", "").length();
    }

    /**
     * Number of hiragana or katakana characters; 0 for null.
     */
    private int countKana(String text) {
        if (text == null) {
            return 0;
        }
        return text.replaceAll("[^\\u3040-\\u30FF]", "").length();
    }

    /**
     * Plays from the local file that AudioPlayer.toLocalPath maps the URL to, or downloads and
     * plays when it is missing; nothing plays during a recording, and null or empty URLs are
     * ignored.
     */
    private void playAudio(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File file = new File(AudioPlayer.toLocalPath(url));
        if (file.exists()) {
            if (!isRecording) {
                AudioPlayer.getInstance().play(file.getAbsolutePath());
            }
        } else if (!isRecording) {
            AudioPlayer.getInstance().downloadAndPlay(url);
        }
    }

    public static AiDialogFragment newInstance() {
        return new AiDialogFragment();
    }

    /**
     * Sets controls for a phase: the hint area is hidden and inputMode reapplied first, then each
     * phase toggles input, the hint button and the bottom bar. PhaseEnd leaves the enabled state
     * as it was and PhaseLoop changes nothing. PhaseWaite is not stored, so the model keeps its
     * last real phase for restorePhase.
     */
    private void updatePhaseViews(QuizPhase phase, String phaseArg) {
        updateHintViews(true, false);
        updateInputMode();
        switch (phase) {
            case PhaseOpeningLevel:
                setInputEnabled(false);
                hintGetButton.setVisibility(View.GONE);
                bottomInputContainer.setVisibility(View.GONE);
                collapseHandwriting(true);
                break;
            case PhaseOpeningScene:
            case PhaseOpeningLevelQuiz:
                setInputEnabled(false);
                hintGetButton.setVisibility(View.GONE);
                bottomInputContainer.setVisibility(View.VISIBLE);
                break;
            case PhaseEnd:
                hintGetButton.setVisibility(View.GONE);
                bottomInputContainer.setVisibility(View.GONE);
                collapseHandwriting(true);
                break;
            case PhaseWaite:
                setInputEnabled(false);
                bottomInputContainer.setVisibility(View.VISIBLE);
                hintGetButton.setVisibility(View.GONE);
                break;
            case PhaseDictionary:
                setInputEnabled(true);
                hintGetButton.setVisibility(View.VISIBLE);
                bottomInputContainer.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        if (!phase.equals(QuizPhase.PhaseWaite)) {
            AiDialogDialogModel model = currentModel;
            model.phase = phase;
            model.choice = phaseArg;
        }
    }

    /**
     * Clears the chat and history selection and starts an empty model; no history entry exists
     * until a scene loads and addHistoryEntry runs.
     */
    private void startNewDialog() {
        chatAdapter.clearMessages();
        clearHistorySelection();
        currentModel = new AiDialogDialogModel();
        updateTitle("\u65b0\u7684\u5bf9\u8bdd");
        showWelcome();
    }

    /**
     * Only the level, scene and end phases produce options; any other phase passes an empty list,
     * which clears the option chips.
     */
    private void showOptions(QuizPhase phase, String phaseArg) {
        List<DialogChoice> options = new ArrayList<>();
        isSceneOpening = false;
        switch (phase) {
            case PhaseOpeningLevel:
                options = settings.getLevelOptions();
                break;
            case PhaseOpeningScene:
                isSceneOpening = true;
                options = settings.getSceneTypeOptions(selectedLevelId);
                break;
            case PhaseEnd:
                options = settings.buildOptions(getActivity(), currentModel.getSceneCode(), hasScene);
                break;
            default:
                break;
        }
        setOptions(options);
    }

    /**
     * Only a dialog already in history is restarted: its file is deleted, and only when deletion
     * succeeds is the entry removed and the list saved before a new dialog or the given scene
     * starts. A dialog not in history just shows the level options again.
     */
    private void restartDialog(String restartSceneId) {
        if (isInHistory()) {
            if (deleteModelFile()) {
                for (DialogRecord entry : getHistory()) {
                    if (entry.time == currentModel.createTime) {
                        // Breaking right after the removal keeps the for-each loop from continuing
                        // over the changed list.
                        getHistory().remove(entry);
                        break;
                    }
                }
                saveHistory();
                if (TextUtils.isEmpty(restartSceneId)) {
                    startNewDialog();
                    return;
                }
                loadScene(settings.findScene(restartSceneId));
            }
        } else {
            showOptions(QuizPhase.PhaseOpeningLevel, "");
        }
    }

    private void addMessage(QuizPhase phase, DialogLine message) {
        addMessageWithArg(phase, message, "");
    }

    /**
     * Removes count entries from the end of the model, walking back from the last index, then
     * gives the adapter the same last index and count. Example: six messages and count 2 remove
     * indexes 5 and 4 and call removeMessages(5, 2). The list must hold at least count entries.
     */
    private void removeLastMessages(int count) {
        int lastIndex = currentModel.messages.size() - 1;
        for (int i = 0; i < count; i++) {
            currentModel.messages.remove(lastIndex - i);
        }
        AiDialogChatListAdapter adapter = chatAdapter;
        if (adapter != null) {
            adapter.removeMessages(lastIndex, count);
        }
    }

    /**
     * pendingScroll is set before the add, so the layout change the add causes scrolls to the new
     * row.
     */
    private void addMessageWithArg(QuizPhase phase, DialogLine message, String phaseArg) {
        pendingScroll = true;
        if (message != null) {
            appendMessage(message);
        }
        showOptions(phase, phaseArg);
        updatePhaseViews(phase, phaseArg);
        if (!phase.equals(QuizPhase.PhaseWaite)) {
            AiDialogDialogModel model = currentModel;
            model.phase = phase;
            model.choice = phaseArg;
        }
    }

    /**
     * Undo after a failed request: drops the AI placeholder, marks the user line as failed and
     * reopens input.
     */
    private void onReplyFailed() {
        removeLastMessages(1);
        markLastMessageFailed();
        updatePhaseViews(QuizPhase.PhaseDictionary, "");
    }

    /**
     * Removes the last message only when it is a flagged placeholder, so a second call, or a call
     * after the reply arrived, leaves real lines alone. Assumes the list is not empty.
     */
    final void removePendingMessage() {
        int lastIndex = currentModel.messages.size() - 1;
        if (!currentModel.messages.get(lastIndex).flagged) {
            return;
        }
        removeLastMessages(1);
        updatePhaseViews(QuizPhase.PhaseDictionary, "");
    }

    /**
     * Asks the server for the AI's next line and fills the AI placeholder that processUserMessage
     * added. A null userText means the opening line: TTS is requested with isOpening set, and a
     * failure shows a blocking dialog instead of calling onReplyFailed.
     */
    private void requestAiReply(String userText) {
        requestDialog("dialog", new ResultCallback() {
            @Override
            public void onResult(Map<String, Object> result) {
                if (!result.isEmpty()) {
                    List putUrls = (List) result.get("put_urls");
                    // Upload URLs returned with the reply become new upload slots; requestDialog
                    // asks for a batch only when no slot is left.
                    currentModel.addChoices(putUrls);
                    String reply = (String) result.get("ai_resp");
                    String breakData = (String) result.get("break_data");
                    // Boolean.parseBoolean returns true only for the string true, ignoring case,
                    // and false for null or anything else.
                    boolean finished = Boolean.parseBoolean((String) result.get("ai_finish"));
                    // Failed audio does not block the reply: with an empty result audioUrl is
                    // null, which playAudio skips.
                    requestSpeechOrTranslate("speech", reply, "", "", userText == null, new ResultCallback() {
                        @Override
                        public void onResult(Map<String, Object> speechResult) {
                            String audioUrl;
                            if (!speechResult.isEmpty()) {
                                audioUrl = (String) speechResult.get("audio_url");
                            } else {
                                audioUrl = null;
                            }
                            playAudio(audioUrl);
                            pendingScroll = true;
                            // The last message is expected to be the placeholder added by
                            // processUserMessage; it is rewritten in place and unflagged.
                            int lastIndex = currentModel.messages.size() - 1;
                            DialogLine message = currentModel.messages.get(lastIndex);
                            message.initAi(currentModel.getRoleAi(), reply, breakData, audioUrl);
                            message.flagged = false;
                            chatAdapter.notifyItemChanged(lastIndex);
                            // A finished dialog is marked in history and evaluated; otherwise
                            // input reopens. Either way the model is saved afterwards.
                            if (finished) {
                                markFinished();
                                evaluateDialog();
                            } else {
                                updatePhaseViews(QuizPhase.PhaseDictionary, "");
                            }
                            saveModel();
                        }
                    });
                } else if (userText == null) {
                    // Without the opening line the dialog cannot go on, so this prompt is not
                    // cancelable; exit restarts and finishes the activity.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                            .title("\u53d1\u751f\u9519\u8bef").cancelable(false).negativeText("\u9000\u51fa").onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            restartDialog(null);
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            restartDialog(null);
                            getQuizActivity().finish();
                        }
                    });
                    // The restart button exists only outside scene mode; with a scene only the
                    // exit button shows.
                    if (!hasScene) {
                        builder.positiveText("\u91cd\u65b0\u5f00\u59cb")
                                .negativeColor(getResources().getColor(R.color.negative_text_color));
                    }
                    builder.show();
                } else {
                    onReplyFailed();
                }
            }
        });
    }

    /**
     * Opens a history entry by index. A model that cannot be loaded drops its entry and asks the
     * host to persist the list; a loaded one becomes current and, for the dictionary service type,
     * its stored phase and options are restored. An index past the end gives a blank waiting
     * dialog.
     */
    private void openHistory(int index) {
        clearHistorySelection();
        if (index < getHistory().size()) {
            DialogRecord entry = getHistory().get(index);
            AiDialogDialogModel model = loadModel(entry);
            if (model == null) {
                AppUtils.showLongToast(String.format("\u300a%s\u300b\u5df2\u4e0d\u5b58\u5728", entry.title));
                getHistory().remove(entry);
                getQuizActivity().persistDialogList();
            } else {
                entry.isSelected = true;
                currentModel = model;
                updateTitle(model.title);
                chatAdapter.setMessages(currentModel.messages);
                chatAdapter.setDialogModel(currentModel);
                switch (currentModel.serviceType) {
                    case TranslateQuizServiceTypeDictionary:
                        restorePhase();
                        break;
                    default:
                        break;
                }
            }
        } else {
            currentModel = new AiDialogDialogModel();
            updateTitle("\u65b0\u7684\u5267\u672c");
            updatePhaseViews(QuizPhase.PhaseWaite, "");
            chatAdapter.clearMessages();
        }
        // Persists the selection change, or the removal, to preferences.
        saveHistory();
    }

    /**
     * TTS request; only the speech type calls the server, any other type fails and goes to
     * handleServerError. When voice isn't allowed, runAttempt reports success without a call, so
     * callers get an empty map and skip audio with no error. Speech failures are only logged.
     */
    private void requestSpeech(String type, String text, String voice, boolean isOpening, ResultCallback callback) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showLongToast("\u68c0\u6d4b\u5230\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
            if (callback != null) {
                callback.onResult(new HashMap<>());
            }
            return;
        }
        new RetryTask(new RetryTask.RetryListener() {
            final Map<String, Object> result = new HashMap<>();

            @Override
            public boolean runAttempt() {
                boolean success;
                if (!type.equals("speech")) {
                    success = false;
                } else {
                    if (!canUseVoice()) {
                        return true;
                    }
                    success = SyncManagerHolder.getInstance().aiTextTts(currentModel.getSceneTag(), text, voice, isOpening, result);
                    if (!success && NetworkUtils.getLastErrorCode() == 2) {
                        success = SyncManagerHolder.getInstance().aiTextTts(currentModel.getSceneTag(), text, voice, isOpening, result);
                    }
                }
                return success;
            }

            @Override
            public void onFinished(boolean success) {
                if (isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
                if (!success) {
                    if (type.equals("speech")) {
                        AppUtils.logInfo(NetworkUtils.getLastErrorMessage());
                    } else {
                        handleServerError();
                    }
                }
            }

            @Override
            public void onStart() {}
        }).execute(new Void[0]);
    }

    /**
     * Shows the options and controls of the phase stored in the model and jumps to the bottom
     * without animation.
     */
    private void restorePhase() {
        AiDialogDialogModel model = currentModel;
        QuizPhase phase = model.phase;
        String phaseArg = model.choice;
        showOptions(phase, phaseArg);
        updatePhaseViews(phase, phaseArg);
        scrollToBottom(false);
    }

    /**
     * Same flow as requestSpeech, plus "translate". Speech here always uses the voice chosen by
     * getAiGenderOrOpposite(true).
     */
    final void requestSpeechOrTranslate(String type, String text, String sourceLang, String targetLang, boolean isOpening,
            ResultCallback callback) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showLongToast("\u68c0\u6d4b\u5230\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
            if (callback != null) {
                callback.onResult(new HashMap<>());
            }
            return;
        }
        new RetryTask(new RetryTask.RetryListener() {
            final Map<String, Object> result = new HashMap<>();

            @Override
            public boolean runAttempt() {
                boolean success;
                if (!type.equals("speech")) {
                    if (!type.equals("translate")) {
                        success = false;
                    } else {
                        // Translation uses the given source and target languages; the translated
                        // text comes back under ai_resp, as onTranslateClick and onHintReceived
                        // read it.
                        success = SyncManagerHolder.getInstance().translateDialogText(currentModel.getSceneTag(), text, sourceLang, targetLang, result);
                        if (!success && NetworkUtils.getLastErrorCode() == 2) {
                            success = SyncManagerHolder.getInstance().translateDialogText(currentModel.getSceneTag(), text, sourceLang, targetLang, result);
                        }
                    }
                } else {
                    // Returning true without a call leaves the map empty, so callers skip audio
                    // without an error.
                    if (!canUseVoice()) {
                        return true;
                    }
                    success = SyncManagerHolder.getInstance().aiTextTts(currentModel.getSceneTag(), text, currentModel.getAiGenderOrOpposite(true), isOpening, result);
                    if (!success && NetworkUtils.getLastErrorCode() == 2) {
                        success = SyncManagerHolder.getInstance().aiTextTts(currentModel.getSceneTag(), text, currentModel.getAiGenderOrOpposite(true), isOpening, result);
                    }
                }
                return success;
            }

            @Override
            public void onFinished(boolean success) {
                if (isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
                if (!success) {
                    if (type.equals("speech")) {
                        AppUtils.logInfo(NetworkUtils.getLastErrorMessage());
                    } else {
                        handleServerError();
                    }
                }
            }

            @Override
            public void onStart() {}
        }).execute(new Void[0]);
    }

    /**
     * Ends input with PhaseEnd, blocks the screen with the progress dialog and requests the
     * evaluation. A result adds the teacher's message and claims the reward; an empty one still
     * adds PhaseEnd with no message, so the end options appear.
     */
    private void evaluateDialog() {
        updatePhaseViews(QuizPhase.PhaseEnd, "");
        showProgressDialog(getActivity());
        requestDialog("eval", new ResultCallback() {
            @Override
            public void onResult(Map<String, Object> result) {
                dismissProgressDialog();
                if (!result.isEmpty()) {
                    String reply = (String) result.get("ai_resp");
                    DialogLine message = currentModel.createTeacherMessage(reply);
                    addMessage(QuizPhase.PhaseEnd, message);
                    claimReward(message);
                    if (message.objectives.allTargetsMet()) {
                        // The lesson passes only when every target in the evaluation is met.
                        EventBus.getDefault().post(new AppEvents.LessonPassedEvent(lessonId, 1));
                    }
                } else {
                    addMessage(QuizPhase.PhaseEnd, null);
                }
                saveModel();
                getQuizActivity().invalidateOptionsMenu();
            }
        });
    }

    /**
     * The host's whole history list is written to preferences each time, each entry through
     * toJson.
     */
    private void saveHistory() {
        JSONArray array = new JSONArray();
        for (DialogRecord entry : getHistory()) {
            array.put(entry.toJson());
        }
        AppPreferences.setTranslateQuizDialogSummaryList(array);
    }

    /**
     * Parses the two raw resources once and keeps the result; invalid JSON there ends in an
     * unchecked RuntimeException.
     */
    private void loadSettings(ReadyCallback callback) {
        if (settings != null) {
            checkServiceState(callback);
        } else {
            String settingText = AppUtils.readRawResource(R.raw.ai_talk_setting);
            String listText = AppUtils.readRawResource(R.raw.ai_talk_list);
            try {
                JSONObject settingObject = new JSONObject(settingText);
                JSONObject listObject = new JSONObject(listText);
                settings = new AiDialogData(settingObject, listObject);
                checkServiceState(callback);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Jumps or smooth-scrolls to the last row; with one or no rows lastPosition is 0 or -1 and
     * nothing happens.
     */
    private void scrollToBottom(boolean smooth) {
        if (chatList != null && chatLayoutManager != null) {
            AiDialogChatListAdapter adapter = chatAdapter;
            if (adapter != null) {
                int lastPosition = adapter.getItemCount() - 1;
                if (lastPosition > 0) {
                    if (smooth) {
                        chatLayoutManager.smoothScrollToPosition(chatList, null, lastPosition);
                    } else {
                        chatLayoutManager.scrollToPosition(lastPosition);
                    }
                }
            }
        }
    }

    private int findSelectedHistory() {
        for (int i = 0; i < getHistory().size(); i++) {
            if (getHistory().get(i).isSelected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the flag that UploadTask reads when choosing the ASR target language.
     */
    private void setTranslateSupported(boolean supported) {
        if (!supported) {
            recordSubTextView.setText("\u8bf7\u7528\u65e5\u8bed\u4ea4\u6d41");
        } else {
            recordSubTextView.setText("\u8bf7\u7528\u65e5\u8bed\u4ea4\u6d41");
        }
        this.translateSupported = supported;
    }

    private void clearHistorySelection() {
        for (DialogRecord entry : getHistory()) {
            entry.isSelected = false;
        }
    }

    /**
     * The edit box is enabled only in text mode, so handwriting and voice keep it read-only even
     * when input is on.
     */
    private void setInputEnabled(boolean enabled) {
        bottomSwitchImage.setEnabled(enabled);
        inputEdit.setEnabled(enabled && inputMode == MODE_TEXT);
        sendButton.setEnabled(enabled);
        recordButton.setEnabled(enabled);
    }

    /**
     * Looks up the word and shows the bubble only for a non-empty result, passing the coordinates
     * through to showDictBubble.
     */
    private void showWordExplanation(String word, String breakData, float x, float y, float top, float bottom, int tag,
            int index) {
        lookupWord(word, breakData, new ResultCallback() {
            @Override
            public void onResult(Map<String, Object> result) {
                if (!result.isEmpty()) {
                    String content = (String) result.get("content");
                    showDictBubble(word, breakData, content, x, y, top, bottom, tag, index);
                }
            }
        });
    }

    /**
     * Marks the first history entry with the current createTime as finished; without a matching
     * entry nothing changes.
     */
    private void markFinished() {
        long id = currentModel.createTime;
        for (DialogRecord entry : getHistory()) {
            if (entry.time == id) {
                entry.isFinished = true;
                break;
            }
        }
    }

    /**
     * Flags the last line as an error only when it is the user's, and tells the adapter about that
     * row.
     */
    private void markLastMessageFailed() {
        int lastIndex = currentModel.messages.size() - 1;
        DialogLine message = currentModel.messages.get(lastIndex);
        if (message.isDialog && !message.isAi) {
            message.isError = true;
            AiDialogChatListAdapter adapter = chatAdapter;
            if (adapter != null) {
                adapter.markFeedbackShown(lastIndex);
            }
        }
    }

    private String getCommentExtra() {
        return "ai_dialog;";
    }

    /**
     * Draws hintReply in mode 2 with the word parts from the latest parseBreakData, which
     * onHintReceived runs on the hint just before.
     */
    private void showHintText() {
        furiganaMode = 2;
        hintText.setFuriganaEnable(true);
        hintText.setTextWithRanges(recordTextView.getPaint(), getDisplayText(furiganaMode, hintReply, wordParts, readings),
                getHighlightRanges(furiganaMode, hintReply, wordParts, readings), getWordRanges(furiganaMode, wordParts),
                Integer.MAX_VALUE, -1);
    }

    /**
     * Resolves a history entry to a model: the cache first, then the saved file, but only when its
     * hash equals the entry's fileHash. A file with a different hash is deleted; unparsable JSON
     * returns null and keeps the file.
     */
    private AiDialogDialogModel loadModel(DialogRecord entry) {
        for (AiDialogDialogModel model : cachedModels) {
            if (model.createTime == entry.time) {
                return model;
            }
        }
        String path = getModelFilePath(entry.time);
        File file = new File(path);
        if (file.exists()) {
            // only trust the saved file when its hash still matches the history entry
            if (entry.fileHash.equals(getFileHash(path))) {
                try {
                    JSONObject object = new JSONObject(AppUtils.readTextFile(path));
                    AiDialogDialogModel model = new AiDialogDialogModel(object);
                    cachedModels.add(model);
                    return model;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            AppUtils.deleteFileIfExists(file);
        }
        return null;
    }

    private void appendInput(String text) {
        inputEdit.setText(inputEdit.getText().append(text));
    }

    private String getCurrentQuiz() {
        return currentModel.getCurrentText();
    }

    private void updateTitle(String title) {
        getQuizActivity().setTitleFromFragment(title);
    }

    /**
     * One file per user and dialog: the name combines user id and createTime, is MD5-hashed and
     * gets a .dat extension in the cache directory.
     */
    private String getModelFilePath(long id) {
        String name = String.format("translate_game_%s_%s", SyncManagerHolder.getInstance().getUserId(), Long.valueOf(id));
        return AppUtils.getCacheDir() + String.format("%s.dat", AppUtils.md5(name));
    }

    private void startWaitTimer() {
        inputEdit.setText("\u7b49\u5f85\u56de\u590d\u4e2d(20s)...");
        (waitTimer = new CountDownTimer(20200L, 1000L) {
            @Override
            public void onFinish() {
                inputEdit.setText("\u7b49\u5f85\u56de\u590d\u4e2d(0s)...");
                cancelWaitTimer();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                inputEdit.setText(String.format("\u7b49\u5f85\u56de\u590d\u4e2d(%ss)...",
                        Long.valueOf(millisUntilFinished / 1000L)));
            }
        }).start();
    }

    /**
     * The list belongs to the host activity; this fragment adds, removes and flags entries in
     * place and persists them with saveHistory.
     */
    private ArrayList<DialogRecord> getHistory() {
        return getQuizActivity().getChatItems();
    }

    /**
     * Loads settings, then opens the scene, the requested history entry or a new dialog, and
     * finally fetches the voice config.
     */
    private void startDialog(int historyIndex, String sceneKey) {
        loadSettings(new ReadyCallback() {
            @Override
            public void onReady(boolean ready) {
                if (hasScene) {
                    openScene(sceneKey);
                } else {
                    if (historyIndex >= 0) {
                        openHistory(historyIndex);
                    } else {
                        startNewDialog();
                    }
                }
                fetchConfig();
            }
        });
    }

    /**
     * Looks for the history entry under getSceneKey(); the sceneKey argument only finds the scene
     * when nothing is saved yet. A saved model resumes at its phase; otherwise a new model gets
     * the scene, the opening lines and a request for the AI's first line.
     */
    private void openScene(String sceneKey) {
        AiDialogDialogModel model = null;
        for (DialogRecord entry : getHistory()) {
            if (entry.questTag.equals(getSceneKey())) {
                model = loadModel(entry);
                break;
            }
        }
        if (model == null) {
            chatAdapter.clearMessages();
            (currentModel = new AiDialogDialogModel()).loadScene(settings.findScene(sceneKey));
            addOpeningMessages();
            processUserMessage(null, 0);
        } else {
            currentModel = model;
            updateTitle(model.title);
            chatAdapter.setMessages(currentModel.messages);
            chatAdapter.setDialogModel(currentModel);
            restorePhase();
        }
    }

    /**
     * The student scene message is added only outside scene mode; the script message follows in
     * both cases, then the history entry.
     */
    private void addOpeningMessages() {
        if (!hasScene) {
            DialogLine sceneMessage = currentModel.createStudentMessage();
            addMessage(QuizPhase.PhaseWaite, sceneMessage);
        }
        DialogLine openingMessage = currentModel.createScriptMessage(hasScene);
        addMessage(QuizPhase.PhaseWaite, openingMessage);
        chatAdapter.setDialogModel(currentModel);
        addHistoryEntry();
    }

    private void initChatList() {
        (chatLayoutManager = new LinearLayoutManager(getActivity())).setOrientation(1);
        chatList.setLayoutManager(chatLayoutManager);
        // Adapter positions are used below as indexes into currentModel.messages, so appendMessage
        // and removeLastMessages keep both lists in step.
        AiDialogChatListAdapter adapter = chatAdapter = new AiDialogChatListAdapter(this, new ArrayList<>());
        chatList.setAdapter(adapter);
        chatAdapter.setListener(new AiDialogChatListAdapter.MessageActionListener() {
            @Override
            public void onMoreClick(RecyclerView.ViewHolder holder, int position) {
                DialogLine message = currentModel.messages.get(position);
                // A local recording is preferred; otherwise the remote audio goes through
                // playAudio.
                if (!TextUtils.isEmpty(message.voicePath)) {
                    if (!isRecording) {
                        AudioPlayer.getInstance().play(message.voicePath);
                    }
                } else if (!TextUtils.isEmpty(message.voiceUrl)) {
                    playAudio(message.voiceUrl);
                }
            }

            @Override
            public void onCopyClick(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public void onErrorClick(RecyclerView.ViewHolder holder, int position) {
                // An error tap drops the last message, the failed user line, whatever position was
                // tapped.
                removeLastMessages(1);
            }

            @Override
            public void onContentLongClick(RecyclerView.ViewHolder holder, int position) {
                showMessageMenu(holder, position);
            }

            @Override
            public void onCorrectClick(RecyclerView.ViewHolder holder, int position) {
                // Correction is refused while the AI line right after this one is still a loading
                // placeholder.
                int size = currentModel.messages.size();
                int nextPosition = position + 1;
                if (size > nextPosition) {
                    DialogLine message = currentModel.messages.get(nextPosition);
                    if (message.isAi && message.flagged) {
                        AppUtils.showLongToast("\u83b7\u53d6\u6570\u636e\u4e2d\uff0c\u8bf7\u7a0d\u540e\u64cd\u4f5c");
                        return;
                    }
                }
                startCorrection(position);
            }

            @Override
            public void onImproveClick(RecyclerView.ViewHolder holder, int position) {
                DialogLine message = currentModel.messages.get(position);
                // For a line not praised, the tap toggles the shown hint between empty and the
                // suggestion, preferring the ASR correction in possibleText over improveText.
                if (message.isPraised()) {
                    AppUtils.showLongToast("\u8fd9\u53e5\u8bdd\u6ca1\u95ee\u9898");
                } else {
                    String suggestion;
                    if (!TextUtils.isEmpty(message.possibleText)) {
                        suggestion = message.possibleText;
                    } else {
                        suggestion = message.improveText;
                    }
                    message.hint = message.hint.equals(suggestion) ? "" : suggestion;
                    chatAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onPlayClick(RecyclerView.ViewHolder holder, int position) {
                DialogLine message = currentModel.messages.get(position);
                if (!TextUtils.isEmpty(message.voicePath)) {
                    if (!isRecording) {
                        AudioPlayer.getInstance().play(message.voicePath);
                    }
                } else if (!TextUtils.isEmpty(message.voiceUrl)) {
                    playAudio(message.voiceUrl);
                }
            }

            @Override
            public void onContentClick(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public void onTranslateClick(RecyclerView.ViewHolder holder, int position) {
                DialogLine message = currentModel.messages.get(position);
                // A cached translation toggles like the suggestion; otherwise the line is
                // translated from Japanese into the user's language and stored as both translation
                // and hint.
                if (!TextUtils.isEmpty(message.translation)) {
                    message.hint = message.hint.equals(message.translation) ? "" : message.translation;
                    chatAdapter.notifyItemChanged(position);
                } else {
                    AiDialogChatListAdapter.BaseMessageViewHolder messageHolder = (AiDialogChatListAdapter.BaseMessageViewHolder) holder;
                    messageHolder.setTranslating(true);
                    requestSpeechOrTranslate("translate", message.text, LANG_JAPANESE, settings.getLanguage(), false,
                            new ResultCallback() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                            messageHolder.setTranslating(false);
                            if (!result.isEmpty()) {
                                message.hint = message.translation = (String) result.get("ai_resp");
                                chatAdapter.notifyItemChanged(position);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds the option chips with one shared wrap-content layout params whose left and bottom
     * margins are equal; options with empty labels are skipped.
     */
    private void setOptions(List<DialogChoice> options) {
        optionGroup.removeAllViews();
        if (options.isEmpty()) {
            return;
        }
        ViewGroup.MarginLayoutParams params = new FlowLayout.LayoutParams(-2,
                (int) getResources().getDimension(R.dimen.dialog_vp_kana_textview_height));
        int margin = params.leftMargin = (int) getResources().getDimension(R.dimen.ai_dialog_option_item_view_margin);
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = margin;
        for (DialogChoice option : options) {
            if (!TextUtils.isEmpty(option.label)) {
                View view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.include_ai_dialog_option_item_view, optionGroup, false);
                TextView optionText = (TextView) view.findViewById(R.id.optionTextView);
                optionText.setText(option.label);
                view.setTag(option);
                view.setOnClickListener(optionClickListener);
                optionGroup.addView(optionText, params);
            }
        }
    }

    /**
     * Casts the host activity; returns null once the fragment is detached.
     */
    private ActivityTranslateQuiz getQuizActivity() {
        return (ActivityTranslateQuiz) getActivity();
    }

    /**
     * Wires RecordPresenter to the record button and hint view with the recording callbacks; the
     * saved file's path comes from getRecordFilePath.
     */
    private void initRecorder() {
        recordTextView.setText("\u70b9\u51fb\u8bf4\u8bdd");
        (recorder = new RecordPresenter(recordButton, recordHintView, 45, 16000, false))
                .setCallback(new RecordPresenter.RecordCallback() {
            @Override
            public void onPressDown() {
                audio.AudioPlayer.getInstance().stop();
                AppPreferences.setHint(true, "hint_first_use_match_talk_room_record_button_hint");
                recordButton.setPressed(true);
            }

            @Override
            public void onRecordDiscarded() {
                resetRecordButton();
            }

            // A saved recording is sent at once: in correction mode the panel shows its wait
            // state, otherwise any previous user line is dropped and a flagged user placeholder is
            // added. The file then goes to the next free upload slot, or a new batch of slots is
            // fetched first.
            @Override
            public void onRecordSaved() {
                if (canSendRecord()) {
                    if (isCorrecting) {
                        setCorrectWaiting(true);
                    } else {
                        if (isLastMessageFromUser()) {
                            removeLastMessages(1);
                        }
                        addPendingMessage(false);
                    }
                    String uploadUrl = currentModel.getCurrentChoice();
                    if (uploadUrl.isEmpty()) {
                        // no upload slot left, fetch a new batch first
                        int offset = currentModel.getChoiceCount();
                        // Batch size rounds the turn count up past the next multiple of ten, so 7
                        // pending turns ask for 10 URLs and 23 ask for 30, starting after the
                        // slots already held.
                        int count = (currentModel.getPendingCount() / 10 + 1) * 10;
                        requestUploadUrls(offset, count, new ResultCallback() {
                            @Override
                            public void onResult(Map<String, Object> result) {
                                if (!result.isEmpty()) {
                                    List urls = (List) result.get("urls");
                                    currentModel.addChoices(urls);
                                    new UploadTask(currentModel.getCurrentChoice()).execute(new String[0]);
                                } else {
                                    removePendingMessage();
                                }
                            }
                        });
                    } else {
                        new UploadTask(uploadUrl).execute(new String[0]);
                    }
                }
                // The button resets at once; the upload and recognition go on afterwards.
                resetRecordButton();
            }

            @Override
            public void onPressUp() {
                recordButton.setPressed(false);
            }

            @Override
            public void onUnavailable() {
                PermissionUtils.requestRecordAudioPermission(getActivity());
            }

            @Override
            public void onClickRecord() {}

            @Override
            public boolean isReady() {
                // Recording starts only with the audio permission; otherwise onUnavailable asks
                // for it.
                return PermissionUtils.hasRecordAudioPermission(getActivity());
            }

            @Override
            public void onProgress(float volume) {}

            @Override
            public void onRecordStart() {
                showRecording();
            }

            @Override
            public void onRecordStopped() {}

            @Override
            public String getSavePath() {
                return AiDialogFragment.this.getRecordFilePath();
            }

            @Override
            public void onBeforeRecord() {}
        });
    }

    /**
     * While the first-use flag is set, a welcome AI reply shows for one second, then the chat is
     * cleared and the opening reply with level options appears; otherwise the opening reply shows
     * straight away.
     */
    private void showWelcome() {
        if (AppPreferences.isAiDialogFirstIn()) {
            AppPreferences.clearAiDialogFirstIn();
            appendMessage(settings.createAiReply());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentModel.messages.clear();
                    chatAdapter.clearMessages();
                    DialogLine message = settings.createOpeningReply();
                    addMessage(QuizPhase.PhaseOpeningLevel, message);
                }
            }, 1000L);
        } else {
            DialogLine message = settings.createOpeningReply();
            addMessage(QuizPhase.PhaseOpeningLevel, message);
        }
    }

    /**
     * User tag plus sceneId, so each user has a separate history entry per scene.
     */
    private String getSceneKey() {
        return String.format("%s%s", AppPreferences.getUserTag(), sceneId);
    }

    /**
     * Maps the last server error code to feedback, after reopening input unless the dialog has
     * ended. Code 111 asks for an upgrade; 124, 128 and 130 show a message with an action button
     * (the login screen for 128, the contact dialog for 130); 125 shows a message, 126 and 127 a
     * toast, 129 the paid dialog; any other code the generic error dialog with code and message.
     */
    private void handleServerError() {
        if (currentModel.phase != QuizPhase.PhaseEnd) {
            updatePhaseViews(QuizPhase.PhaseDictionary, "");
        }
        int errorCode = NetworkUtils.getLastErrorCode();
        if (errorCode != 111) {
            switch (errorCode) {
                case 124:
                    showMessageWithAction("\u60a8\u7684\u670d\u52a1\u5df2\u8fc7\u671f\uff0c\u8bf7\u7eed\u8ba2\u3002", "\u8d2d\u4e70",
                            new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showLongToast("\u60a8\u7684\u670d\u52a1\u5df2\u8fc7\u671f\uff0c\u8bf7\u7eed\u8ba2\u3002");
                        }
                    });
                    break;
                case 125:
                    showMessage("\u670d\u52a1\u6b63\u5728\u7ef4\u62a4\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002");
                    break;
                case 126:
                case 127:
                    AppUtils.showLongToast("\u8bf7\u66f4\u6539\u8bdd\u9898\uff01AI\u62d2\u7edd\u56de\u5e94\uff0c\u66f4\u6539\u8bdd\u9898\uff0c\u53ef\u4ee5\u89e3\u51b3\u6b64\u95ee\u9898\u3002\uff08AI\u4f1a\u72af\u50bb\u7684\u3002\u5373\u4f7f\u4f60\u8bf4\u7684\u6ca1\u6709\u95ee\u9898\uff0c\u4e5f\u9700\u8981\u8c03\u6574\u3002\uff09");
                    break;
                case 128:
                    showMessageWithAction("\u60a8\u9700\u8981\u767b\u5f55\u60a8\u7684\u5e10\u6237\u624d\u80fd\u4f7f\u7528\u6b64\u670d\u52a1\u3002",
                            getString(android.R.string.ok), new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getActivity(), ActivityLogin.class);
                            startActivity(intent);
                        }
                    });
                    break;
                case 129:
                    showPaidDialog(Boolean.FALSE, Boolean.TRUE);
                    break;
                case 130:
                    showMessageWithAction("\u60a8\u672c\u6708\u7684\u4f7f\u7528\u91cf\u5df2\u8fbe\u5230\u4e0a\u9650\u3002\u5982\u679c\u60a8\u9700\u8981\u589e\u52a0\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u8d2d\u4e70\u3002",
                            "\u8054\u7cfb\u6211\u4eec", new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showContactDialog(getActivity(), "AI");
                        }
                    });
                    break;
                default:
                    showServerError(errorCode, NetworkUtils.getLastErrorMessage(), false);
                    break;
            }
        } else {
            showMessage("\u8bf7\u5347\u7ea7\u5230\u6700\u65b0\u7248\u672c\u4ee5\u7ee7\u7eed\u4f7f\u7528\u6b64\u670d\u52a1\u3002");
        }
    }

    /**
     * Model first, then adapter, keeping positions aligned; the adapter may still be null before
     * initChatList.
     */
    private void appendMessage(DialogLine message) {
        currentModel.messages.add(message);
        AiDialogChatListAdapter adapter = chatAdapter;
        if (adapter != null) {
            adapter.addMessage(message);
        }
    }

    /**
     * Falls back to a toolbar at y 62 when there is no host; index 1, the y value, is what
     * positionDictBubble uses.
     */
    private int[] getContentOffsets() {
        return getQuizActivity() == null ? new int[]{0, 62} : getQuizActivity().getToolbarLocation();
    }

    /**
     * Fills and shows the dictionary bubble, setting its click handlers again on every show. The
     * reading comes from the break item's info field when it starts with H, with underscores
     * turned into spaces, so 3-2:Ha_b,c gives the reading a b. Kana-only readings use
     * {word;reading} markup, others FuriganaUtils; with no reading the word shows bare.
     */
    private void showDictBubble(String word, String breakData, String explanation, float x, float y, float top,
            float bottom, int tag, int index) {
        dictContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        dictPlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isRecording) {
                    audio.AudioPlayer.getInstance().play(word);
                }
            }
        });
        // The play image shows only when the local voice data for this word is a non-empty array.
        dictPlayImage.setVisibility(NoteBookVoiceHolder.getVoice().GetVocData(word).length != 0 ? View.VISIBLE : View.GONE);
        StringBuilder builder = new StringBuilder();
        String[] fields = breakData.split(":");
        if (fields.length > 1) {
            String info = fields[1];
            // "H" marks a reading for the word
            if (info.startsWith("H")) {
                String reading = info.substring(1).split(",")[0].replace("_", " ");
                builder.append(AppUtils.isKanaOnly(reading) ? String.format("{%s;%s}", word, reading)
                        : FuriganaUtils.buildFurigana(200, reading, word));
            }
        }
        if (builder.toString().isEmpty()) {
            builder.append(word);
        }
        dictHanziText.setTextWithSpan(dictExplainText.getPaint(), builder.toString(), -1, -1);
        dictExplainText.setText(explanation);
        // Positioned after the current layout pass, so getHeight reflects the new text.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int height = dictBubble.getHeight();
                positionDictBubble(height, x, top, bottom);
            }
        });
    }

    private void sendText(String text) {
        sendUserMessage(text, "", "", "");
    }

    /**
     * Correction recordings reuse one fixed file; normal turns get a numbered file, so pending
     * count 3 gives user_record_voice_3.mp3.zz under AppUtils.getVcacheDir(). UploadTask reads
     * this path when it is created.
     */
    private String getRecordFilePath() {
        String fileName = isCorrecting ? "user_record_voice_correct.mp3.zz"
                : String.format("user_record_voice_%s.mp3.zz", Integer.valueOf(currentModel.getPendingCount()));
        return AppUtils.getVcacheDir() + fileName;
    }

    /**
     * Adds a user line and starts its processing; a user line still last, such as a failed one, is
     * replaced. A non-empty translation is shown as the hint and the line is preset as improved.
     * state records the current input mode, which picks the correction path in processUserMessage.
     */
    private void sendUserMessage(String text, String translation, String breakData, String localAudioPath) {
        if (isLastMessageFromUser()) {
            removeLastMessages(1);
        }
        DialogLine message = new DialogLine();
        message.initUserWithVoice(currentModel.getRoleUser(), text, breakData, localAudioPath, "");
        if (!TextUtils.isEmpty(translation)) {
            message.translation = translation;
            message.hint = translation;
            message.improveText = "\u5f88\u597d";
        }
        message.state = inputMode;
        addMessage(QuizPhase.PhaseWaite, message);
        processUserMessage(message, currentModel.messages.size() - 1);
    }

    /**
     * Queues a RecognizeTask for this fragment on a one-second delay, passing along the ids, file,
     * upload URL and attempt count.
     */
    final void pollAsrResult(String taskId, String taskId2, String lang, String targetLang, String filePath,
            String uploadUrl, int attempt) {
        new Handler().postDelayed(new RecognizeTask(this, taskId, taskId2, lang, targetLang, attempt, filePath, uploadUrl), 1000L);
    }

    /**
     * Adds an empty placeholder line, AI or user, flagged so removePendingMessage and
     * onCorrectClick can tell it is still loading.
     */
    private void addPendingMessage(boolean fromAi) {
        DialogLine message = new DialogLine();
        if (fromAi) {
            message.initAiTextWithBreaks(currentModel.getRoleAi(), "");
        } else {
            message.initUser(currentModel.getRoleUser(), "", "");
        }
        message.flagged = true;
        addMessage(QuizPhase.PhaseWaite, message);
    }

    /**
     * Shows a hint or a translation in the hint bubble, parsing its break data first so its words
     * are tappable. The same text as the last hint reuses the cached audio; new text requests TTS
     * and is cached only when a URL comes back. manual is false for translated input, which adds
     * the send button. An empty result just reopens input.
     */
    private void onHintReceived(Map<String, Object> result, boolean manual) {
        if (!result.isEmpty()) {
            hintReply = (String) result.get("ai_resp");
            String breakData = hintBreakData = (String) result.get("break_data");
            parseBreakData(hintReply, breakData);
            if (hintReply.equals(lastHintAnswer)) {
                updatePhaseViews(QuizPhase.PhaseDictionary, "");
                hintGetButton.setVisibility(View.GONE);
                updateHintViews(false, false);
                if (!manual) {
                    hintSendButton.setVisibility(View.VISIBLE);
                }
                showHintText();
                scrollToBottom(false);
                playAudio(lastHintAudio);
            } else {
                requestSpeech("speech", hintReply, currentModel.getAiGenderOrOpposite(false), false, new ResultCallback() {
                    @Override
                    public void onResult(Map<String, Object> speechResult) {
                        updatePhaseViews(QuizPhase.PhaseDictionary, "");
                        hintGetButton.setVisibility(View.GONE);
                        updateHintViews(false, false);
                        if (!manual) {
                            hintSendButton.setVisibility(View.VISIBLE);
                        }
                        showHintText();
                        scrollToBottom(false);
                        String audioUrl = (String) speechResult.get("audio_url");
                        playAudio(audioUrl);
                        if (!TextUtils.isEmpty(audioUrl)) {
                            lastHintAnswer = hintReply;
                            lastHintAudio = audioUrl;
                        }
                    }
                });
            }
        } else {
            updatePhaseViews(QuizPhase.PhaseDictionary, "");
            updateHintViews(true, false);
        }
    }

    /**
     * Long-press menu: copy puts the role name and text, plus the hint when the translation row is
     * visible, on the clipboard; report opens the comment screen in mode 5.
     */
    private void showMessageMenu(RecyclerView.ViewHolder holder, int position) {
        List<String> items = new ArrayList<>();
        items.add("\u590d\u5236");
        items.add("\u4e3e\u62a5");
        new MaterialDialog.Builder(getActivity()).items(items).cancelable(true).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                if (which == 0) {
                    // The long-pressed row is cast to TextMessageViewHolder.
                    AiDialogChatListAdapter.BaseMessageViewHolder messageHolder = (AiDialogChatListAdapter.TextMessageViewHolder) holder;
                    DialogLine message = currentModel.messages.get(position);
                    String speakerLine = message.roleName + "\uff1a";
                    String copyText = speakerLine + "\n" + message.text;
                    AppUtils.copyToClipboard(messageHolder.translationText.getVisibility() == View.VISIBLE
                            ? copyText + "\n" + message.hint : copyText);
                    AppUtils.showLongToast("\u590d\u5236\u6210\u529f");
                } else if (which == 1) {
                    Intent intent = new Intent(getActivity(), ActivityComment.class);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", "report_ban;");
                    intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MODE", 5);
                    startActivity(intent);
                }
            }
        }).show();
    }

    /**
     * Adds the AI placeholder, then picks a path: no message asks for the opening line; a voice
     * line first asks for an ASR correction; a praised line goes straight to the reply; other
     * lines ask for an improvement first. A failed correction or improvement calls onReplyFailed.
     */
    private void processUserMessage(DialogLine message, int position) {
        addPendingMessage(true);
        if (message != null) {
            if (message.state == MODE_VOICE) {
                requestCorrection("asr_correct", message.text, new ResultCallback() {
                    @Override
                    public void onResult(Map<String, Object> result) {
                        if (!result.isEmpty()) {
                            String possibleText = (String) result.get("possible_user_asr_text");
                            String breakData = (String) result.get("break_data");
                            // No suggestion means the recognized text is accepted as is.
                            if (possibleText.isEmpty()) {
                                message.improveText = "\u5f88\u597d";
                            } else if (stripPunctuation(message.text).equals(stripPunctuation(possibleText))) {
                                message.text = possibleText;
                                message.improveText = "\u5f88\u597d";
                                message.setBreakData(breakData);
                            } else {
                                message.setPossibleAnswer("", possibleText, breakData);
                                // Otherwise the suggestion is stored, and shown as the hint only
                                // when the lengths differ by at most one, so 10 against 11
                                // characters shows it and 10 against 13 does not.
                                if (Math.abs(possibleText.length() - message.text.length()) <= 1) {
                                    message.hint = message.possibleText;
                                }
                            }
                            chatAdapter.notifyItemChanged(position);
                            requestAiReply(message.text);
                        } else {
                            onReplyFailed();
                        }
                    }
                });
            } else if (message.isPraised()) {
                requestAiReply(message.text);
            } else {
                requestCorrection("improve", message.text, new ResultCallback() {
                    @Override
                    public void onResult(Map<String, Object> result) {
                        if (!result.isEmpty()) {
                            message.improveText = (String) result.get("ai_resp");
                            message.setBreakData((String) result.get("break_data"));
                            chatAdapter.notifyItemChanged(position);
                            requestAiReply(message.text);
                        } else {
                            onReplyFailed();
                        }
                    }
                });
            }
        } else {
            requestAiReply(null);
        }
    }

    /**
     * Disables input and shows the hint spinner in place of the get button.
     */
    private void showHintWaiting() {
        updatePhaseViews(QuizPhase.PhaseWaite, "");
        hintGetButton.setVisibility(View.GONE);
        updateHintViews(false, true);
    }

    /**
     * Reads voice support once per start; offline it returns silently, failures show nothing and
     * error code 2 gets no retry. On success it sets translation support, stores the free-voice
     * flag and moves voice or handwriting mode to text when voice isn't allowed.
     */
    private void fetchConfig() {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            return;
        }
        new RetryTask(new RetryTask.RetryListener() {
            final Map<String, Object> result = new HashMap<>();
            final List<String> langList = new ArrayList<>();

            @Override
            public boolean runAttempt() {
                return SyncManagerHolder.getInstance().loadVoiceSupport(result);
            }

            @Override
            public void onFinished(boolean success) {
                if (isFinishing()) {
                    return;
                }
                if (success) {
                    List languages = (List) result.get("lang_list");
                    String nativeLanguage = settings.getLanguage();
                    boolean supported = false;
                    for (Object language : languages) {
                        if (((String) language).equals(nativeLanguage)) {
                            supported = true;
                            break;
                        }
                    }
                    setTranslateSupported(supported);
                    // Cast and unboxed as Integer, so a missing key throws here.
                    freeVoiceClosed = (Integer) result.get("is_close_free_voice_chat");
                    if (inputMode != MODE_TEXT && !canUseVoice()) {
                        setInputMode(MODE_TEXT);
                    }
                }
            }

            @Override
            public void onStart() {}
        }).execute(new Void[0]);
    }

    /**
     * Grants points only for 1 to 3 met targets: directCostPoint gets the negated count, so two
     * met targets call directCostPoint(-2) and success posts a credits event with 2. No met
     * targets, or more than three, grant nothing.
     */
    private void claimReward(DialogLine message) {
        int rewardCount = message.objectives.countMetTargets();
        if (rewardCount > 0 && rewardCount <= 3) {
            new RetryTask(new RetryTask.RetryListener() {
                boolean[] result = new boolean[1];

                @Override
                public boolean runAttempt() {
                    boolean success = SyncManagerHolder.getInstance().directCostPoint(-rewardCount, result);
                    return !success && NetworkUtils.getLastErrorCode() == 2
                            ? SyncManagerHolder.getInstance().directCostPoint(-rewardCount, result) : success;
                }

                @Override
                public void onFinished(boolean success) {
                    if (isFinishing()) {
                        return;
                    }
                    if (success) {
                        EventBus.getDefault().post(new AppEvents.CreditsChangedEvent(rewardCount, "", 0));
                    } else {
                        String errorMessage = NetworkUtils.getLastErrorMessage();
                        int errorCode = NetworkUtils.getLastErrorCode();
                        showServerError(errorCode, errorMessage, false);
                    }
                }

                @Override
                public void onStart() {}
            }).execute(new Void[0]);
        }
    }

    /**
     * Reuses the shared dialog when it exists and only updates its message; the user cannot cancel
     * it.
     */
    private static void showProgressDialog(Context context) {
        if (loadingDialog == null) {
            (loadingDialog = new ProgressDialog(context)).setCancelable(false);
        }
        loadingDialog.setMessage(context.getString(R.string.s_comm_with_server));
        loadingDialog.show();
    }

    /**
     * Role-play requests: dialog fetches the next AI line, eval the final evaluation in the user's
     * language, hint a suggested reply. Any other type fails without a server call and reaches
     * handleServerError.
     */
    private void requestDialog(String type, ResultCallback callback) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showLongToast("\u68c0\u6d4b\u5230\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
            if (callback != null) {
                callback.onResult(new HashMap<>());
            }
            return;
        }
        new RetryTask(new RetryTask.RetryListener() {
            final Map<String, Object> result = new HashMap<>();

            @Override
            public boolean runAttempt() {
                boolean success = false;
                switch (type) {
                    case "dialog": {
                        int offset = currentModel.getChoiceCount();
                        int count = 0;
                        // New upload URLs are requested with the reply only when no slot is left,
                        // using the same rounding as onRecordSaved, so 15 pending turns ask for
                        // 20; otherwise count stays 0.
                        if (currentModel.getCurrentChoice().isEmpty()) {
                            count = (currentModel.getPendingCount() / 10 + 1) * 10;
                        }
                        success = SyncManagerHolder.getInstance().fetchRolePlayDialog(currentModel, offset, count, result);
                        if (!success && NetworkUtils.getLastErrorCode() == 2) {
                            success = SyncManagerHolder.getInstance().fetchRolePlayDialog(currentModel, offset, count, result);
                        }
                        break;
                    }
                    case "eval": {
                        String nativeLanguage = settings.getLanguage();
                        success = SyncManagerHolder.getInstance().evaluateRolePlayAll(currentModel, nativeLanguage, result);
                        if (!success && NetworkUtils.getLastErrorCode() == 2) {
                            success = SyncManagerHolder.getInstance().evaluateRolePlayAll(currentModel, nativeLanguage, result);
                        }
                        break;
                    }
                    case "hint":
                        success = SyncManagerHolder.getInstance().fetchRolePlayHint(currentModel, result);
                        if (!success && NetworkUtils.getLastErrorCode() == 2) {
                            success = SyncManagerHolder.getInstance().fetchRolePlayHint(currentModel, result);
                        }
                        break;
                    default:
                        break;
                }
                return success;
            }

            @Override
            public void onFinished(boolean success) {
                if (isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
                if (!success) {
                    handleServerError();
                }
            }

            @Override
            public void onStart() {}
        }).execute(new Void[0]);
    }

    /**
     * Hash from NetHashUtil.getSaltedFileMd5 with HASH_TAIL_KEY; saveModel stores it and loadModel
     * compares against it.
     */
    private String getFileHash(String path) {
        return NetHashUtil.getSaltedFileMd5(path, HASH_TAIL_KEY);
    }

    private void showNextQuiz() {
        String quiz = getCurrentQuiz();
        if (TextUtils.isEmpty(quiz)) {
            showQuizResult();
        } else {
            DialogLine message = new DialogLine();
            ScriptConfig provider = quizTextProvider;
            AiDialogDialogModel model = currentModel;
            message.initAiText(provider.formatQuizText(quiz, model.currentIndex + 1, model.textList.size()));
            addMessageWithArg(QuizPhase.PhaseLoop, message, "after_quiz_choice");
        }
    }

    /**
     * Correction requests for a user line, phrase, asr_correct or improve, each sent with the turn
     * count, the scene tag and the latest AI line as context.
     */
    private void requestCorrection(String type, String text, ResultCallback callback) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showLongToast("\u68c0\u6d4b\u5230\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
            if (callback != null) {
                callback.onResult(new HashMap<>());
            }
            return;
        }
        new RetryTask(new RetryTask.RetryListener() {
            final Map<String, Object> result = new HashMap<>();

            @Override
            public boolean runAttempt() {
                boolean success = false;
                // the latest AI line before the user's message gives the context
                String previousAiText = "";
                // Starts at size - 2 to skip the last entry, which processUserMessage just made
                // the AI placeholder, and stops at the nearest AI dialog line; with none the
                // context stays empty.
                for (int i = currentModel.messages.size() - 2; i >= 0; i--) {
                    DialogLine message = currentModel.messages.get(i);
                    if (message.isAi && message.isDialog) {
                        previousAiText = message.text;
                        break;
                    }
                }
                int turn = currentModel.getPendingCount();
                String nativeLanguage = settings.getLanguage();
                switch (type) {
                    case "phrase":
                        success = SyncManagerHolder.getInstance().requestAiDictPhrase(text, turn, nativeLanguage, currentModel.getSceneTag(), previousAiText, result);
                        if (!success && NetworkUtils.getLastErrorCode() == 2) {
                            success = SyncManagerHolder.getInstance().requestAiDictPhrase(text, turn, nativeLanguage, currentModel.getSceneTag(), previousAiText, result);
                        }
                        break;
                    case "asr_correct":
                        success = SyncManagerHolder.getInstance().requestCorrectVoice(text, turn, currentModel.getSceneTag(), previousAiText, result);
                        if (!success && NetworkUtils.getLastErrorCode() == 2) {
                            success = SyncManagerHolder.getInstance().requestCorrectVoice(text, turn, currentModel.getSceneTag(), previousAiText, result);
                        }
                        break;
                    case "improve":
                        success = SyncManagerHolder.getInstance().aiRolePlay(text, turn, nativeLanguage, currentModel.getSceneTag(), previousAiText, result);
                        if (!success && NetworkUtils.getLastErrorCode() == 2) {
                            success = SyncManagerHolder.getInstance().aiRolePlay(text, turn, nativeLanguage, currentModel.getSceneTag(), previousAiText, result);
                        }
                        break;
                    default:
                        break;
                }
                return success;
            }

            @Override
            public void onFinished(boolean success) {
                if (isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
                if (!success) {
                    handleServerError();
                }
            }

            @Override
            public void onStart() {}
        }).execute(new Void[0]);
    }

    /**
     * Dismisses the dialog only if it is showing, but always drops the reference, so the next
     * showProgressDialog builds a new one.
     */
    private static void dismissProgressDialog() {
        Dialog dialog = AiDialogFragment.loadingDialog;
        if (dialog != null && dialog.isShowing()) {
            AiDialogFragment.loadingDialog.dismiss();
        }
        AiDialogFragment.loadingDialog = null;
    }

    /**
     * Lists the scenes of a level and scene type by their local_scene_title; the chosen position
     * indexes straight back into the same list.
     */
    private void showScriptPicker(String level, String sceneType, SceneCallback callback) {
        List scripts = settings.findScenes(level, sceneType);
        List<String> titles = new ArrayList<>();
        for (JSONObject object : (List<JSONObject>) scripts) {
            titles.add(object.optString("local_scene_title"));
        }
        new MaterialDialog.Builder(getActivity()).items(titles).cancelable(true).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                if (callback != null) {
                    callback.onScene((JSONObject) scripts.get(which));
                }
            }
        }).show();
    }

    private boolean isMostlyChinese(String text) {
        if (text.length() >= 4) {
            return countChinese(text) >= 3;
        }
        return text.length() - countChinese(text) <= 1;
    }

    /**
     * Closes the panel and reapplies inputMode so the switch icon and the bottom bar return to
     * normal.
     */
    private void hideSendCorrection() {
        isCorrecting = false;
        sendCorrectContainer.setVisibility(View.GONE);
        updateInputMode();
    }

    /**
     * Opens the correction panel for a message, storing its index and tagging it on the play
     * views. The send text is hidden afterwards because showSendCorrection makes it visible.
     */
    private void startCorrection(int position) {
        isCorrecting = true;
        correctionIndex = position;
        sendCorrectContainer.setVisibility(View.VISIBLE);
        sendCorrectPossibleContainer.setTag(Integer.valueOf(position));
        sendCorrectPlayImage.setTag(Integer.valueOf(position));
        DialogLine message = currentModel.messages.get(position);
        showSendCorrection(message.text, message.breakData);
        sendCorrectSendText.setVisibility(View.GONE);
    }

    /**
     * With four or more characters at least three must be kana; shorter text may hold at most one
     * non-kana, so a 2-character text with one kana passes (2 - 1 = 1) and a 5-character text with
     * two kana fails.
     */
    final boolean isMostlyKana(String text) {
        if (text.length() >= 4) {
            return countKana(text) >= 3;
        }
        return text.length() - countKana(text) <= 1;
    }

    /**
     * The writing pad takes weight 0.7 when open and 0 when collapsed; collapsing also wipes
     * strokes not yet recognized.
     */
    private void collapseHandwriting(boolean collapse) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomWriteContainer.getLayoutParams();
        if (collapse) {
            layoutParams.weight = 0.0F;
        } else {
            layoutParams.weight = 0.7F;
        }
        bottomWriteContainer.setLayoutParams(layoutParams);
        if (collapse) {
            handWritingView.clearCanvas();
        }
    }

    private void showQuizResult() {
        DialogLine message = new DialogLine();
        ScriptConfig provider = quizTextProvider;
        AiDialogDialogModel model = currentModel;
        message.initAiText(provider.formatSummary(model.gainPoint, model.lossPoint));
        addMessage(QuizPhase.PhaseEnd, message);
    }

    /**
     * Starts a scene in a new model: the welcome, student and script messages go into model and
     * adapter together, then the history entry is added and the AI's first line requested.
     */
    private void loadScene(JSONObject scene) {
        clearHistorySelection();
        (currentModel = new AiDialogDialogModel()).loadScene(scene);
        DialogLine welcomeMessage = settings.createOpeningReply();
        DialogLine sceneMessage = currentModel.createStudentMessage();
        DialogLine openingMessage = currentModel.createScriptMessage(hasScene);
        currentModel.messages.addAll(Arrays.asList(new DialogLine[]{welcomeMessage, sceneMessage, openingMessage}));
        chatAdapter.setMessages(Arrays.asList(new DialogLine[]{welcomeMessage, sceneMessage, openingMessage}));
        addHistoryEntry();
        processUserMessage(null, 0);
    }

    private void initModelCache() {
        cachedModels = new ArrayList<>();
    }

    /**
     * Applies and persists the mode, so the next onViewCreated starts with it.
     */
    private void setInputMode(int mode) {
        inputMode = mode;
        updateInputMode();
        AppPreferences.setAiDialogInputType(mode);
    }

    /**
     * No model counts as finished; a model with no history entry counts as not finished.
     */
    public boolean isFinished() {
        AiDialogDialogModel model = currentModel;
        if (model == null) {
            return true;
        }
        long id = model.createTime;
        for (DialogRecord entry : getHistory()) {
            if (entry.time == id) {
                return entry.isFinished;
            }
        }
        return false;
    }

    public void showServerError(int errorCode, String errorMessage, boolean cancelable) {
        DialogUtils.showMessage("\u901a\u4fe1\u51fa\u9519\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
                AppUtils.formatErrorMessage(errorCode, errorMessage), cancelable, getActivity());
    }

    /**
     * Splits a text into word parts and readings from its break data. Each text line pairs with
     * the same break line; items are start-length[:info] in hex, gaps before, between or after
     * items become plain parts, and lines are joined by a newline part. Example: text ABCDE with
     * 1-2:Hxy;3-1 gives parts A, BC, D, E with readings empty, xy, empty, empty. Empty break data
     * leaves all three lists empty.
     */
    public void parseBreakData(String text, String breakData) {
        segments = new ArrayList<>();
        wordParts = new ArrayList<>();
        readings = new ArrayList<>();
        if (breakData.isEmpty()) {
            return;
        }
        String[] breakLines = breakData.split("\n");
        String[] textLines = text.split("\n");
        // Lines past the shorter of the two arrays are skipped.
        for (int line = 0; line < textLines.length && line < breakLines.length; line++) {
            String breakLine = breakLines[line];
            String textLine = textLines[line];
            String[] items = breakLine.split(";");
            int end = 0;
            for (String item : items) {
                segments.add(item);
                // each item is "start-length[:info]", start and length in hex
                String[] fields = item.split(":");
                String[] range = fields[0].split("-");
                // Hex parsing means an item a-3 starts at index 10 and is 3 characters long.
                int start = Integer.parseInt(range[0], 16);
                int length = Integer.parseInt(range[1], 16);
                if (start > end) {
                    wordParts.add(textLine.substring(end, start));
                    readings.add("");
                }
                List<String> parts = wordParts;
                end = length + start;
                parts.add(textLine.substring(start, end));
                if (fields.length > 1) {
                    String info = fields[1];
                    if (info.startsWith("H")) {
                        String[] readingFields = info.substring(1).split(",");
                        readings.add(readingFields[0].replace("_", " "));
                    } else {
                        readings.add("");
                    }
                } else {
                    readings.add("");
                }
            }
            if (end < textLine.length()) {
                wordParts.add(textLine.substring(end));
                readings.add("");
            }
            if (line < textLines.length - 1) {
                wordParts.add("\n");
                readings.add("");
            }
        }
    }

    /**
     * Deletes the current model's file; returns false when there is none.
     */
    public boolean deleteModelFile() {
        String path = getModelFilePath(currentModel.createTime);
        File file = new File(path);
        if (file.exists()) {
            return AppUtils.deleteFileIfExists(file);
        }
        return false;
    }

    /**
     * Whether any history entry has the current createTime.
     */
    public boolean isInHistory() {
        long id = currentModel.createTime;
        for (DialogRecord entry : getHistory()) {
            if (entry.time == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the model as JSON and, only on success, refreshes the matching entry's hash and
     * persists the history, so loadModel accepts the new file.
     */
    public void saveModel() {
        AiDialogDialogModel model = currentModel;
        if (model == null) {
            return;
        }
        long id = model.createTime;
        String path = getModelFilePath(id);
        if (writeFile(currentModel.toJson(), path)) {
            for (DialogRecord entry : getHistory()) {
                if (entry.time == id) {
                    entry.fileHash = getFileHash(path);
                    break;
                }
            }
            saveHistory();
        }
    }

    /**
     * End prompt: restarting hands over to the host in scene mode and otherwise restarts the same
     * scene; ending marks the entry finished and runs the evaluation.
     */
    public void showEndDialog() {
        new MaterialDialog.Builder(getQuizActivity()).title("\u7ed3\u675f\u5f53\u524d\u5bf9\u8bdd").negativeText("\u91cd\u65b0\u5f00\u59cb")
                .positiveText("\u7ed3\u675f\u5bf9\u8bdd").onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                if (hasScene) {
                    getQuizActivity().onDeleteDialogRequested();
                } else {
                    String currentSceneId = currentModel.getSceneTag();
                    restartDialog(currentSceneId);
                }
            }
        }).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                markFinished();
                evaluateDialog();
            }
        }).show();
    }

    public boolean isCurrentAudioReady() {
        return isRecording;
    }

    public long getModelId() {
        return currentModel.createTime;
    }

    /**
     * Send button handler: hides the keyboard, rejects empty text or text over 256 characters
     * (long text stays in the box), clears the box, then sends text with kana directly and
     * translates text without kana into Japanese first, offering the result as a hint with a send
     * button.
     */
    public void aiDialogSendMessage(View view) {
        EditText editText = inputEdit;
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
        String text = editText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            editText.setText("");
            AppUtils.showLongToast("\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9");
            return;
        }
        if (text.length() > 256) {
            AppUtils.showLongToast("\u5bf9\u8bdd\u5185\u5bb9\u8fc7\u957f");
            return;
        }
        editText.setText("");
        if (!containsKana(text)) {
            // text without kana is translated into Japanese first
            showHintWaiting();
            requestSpeechOrTranslate("translate", text, settings.getLanguage(), LANG_JAPANESE, false, new ResultCallback() {
                @Override
                public void onResult(Map<String, Object> result) {
                    onHintReceived(result, false);
                }
            });
        } else {
            sendText(text);
        }
    }

    /**
     * Offsets of tappable parts in the display text as {start, length, 1}. Example: parts x, 12,
     * y, 3 give {1,2,1} and {4,1,1} in mode 0; in mode 1 the added spaces shift them to {2,2,1}
     * and {7,1,1}.
     */
    public ArrayList<int[]> getWordRanges(int mode, List<String> parts) {
        ArrayList<int[]> ranges = new ArrayList<>();
        int offset = 0;
        for (String part : splitParts(mode, parts)) {
            if (containsJapaneseOrDigit(part)) {
                ranges.add(new int[]{offset, part.length(), 1});
            }
            offset += part.length();
        }
        return ranges;
    }

    /**
     * Raw break item at the index, or an empty string when out of range.
     */
    public String getBreakItem(int index) {
        if (index < segments.size()) {
            return segments.get(index);
        }
        return "";
    }

    /**
     * Text of the index-th tappable word of the panel or hint view: the correction text while
     * correcting, else hintReply, split by the latest parsed parts. Out of range gives an empty
     * string.
     */
    public String getWord(int index) {
        String text = getDisplayText(furiganaMode == 0 ? 0 : 1, isCorrecting ? sentenceText : hintReply, wordParts, readings);
        ArrayList<int[]> ranges = getWordRanges(furiganaMode == 0 ? 0 : 1, wordParts);
        if (index < ranges.size()) {
            int[] range = ranges.get(index);
            int start = range[0];
            return text.substring(start, range[1] + start);
        }
        return "";
    }

    /**
     * Per-character highlight entries {i, i + 1, style, word indexes...}. A character in one word
     * gets style 1 or 2 by word parity (word 0 gives 1, word 1 gives 2); a character in several
     * words gets style 3 with all their indexes. Range positions past the display text length are
     * ignored.
     */
    public ArrayList<int[]> getHighlightRanges(int mode, String text, List<String> parts, List<String> readingList) {
        ArrayList<int[]> wordRanges = new ArrayList<>();
        int offset = 0;
        for (String part : splitParts(mode, parts)) {
            if (containsJapaneseOrDigit(part)) {
                wordRanges.add(new int[]{offset, part.length(), 1});
            }
            offset += part.length();
        }
        // for every character, the indexes of the words covering it
        ArrayList<ArrayList<Integer>> charWords = new ArrayList<>();
        for (int i = 0; i < getDisplayText(mode, text, parts, readingList).length(); i++) {
            charWords.add(new ArrayList<>());
        }
        for (int i = 0; i < wordRanges.size(); i++) {
            int[] range = wordRanges.get(i);
            int start = range[0];
            int length = range[1];
            for (int j = start; j < start + length && j < charWords.size(); j++) {
                charWords.get(j).add(Integer.valueOf(i));
            }
        }
        ArrayList<int[]> highlights = new ArrayList<>();
        for (int i = 0; i < charWords.size(); i++) {
            ArrayList<Integer> words = charWords.get(i);
            if (words.size() > 0) {
                int firstWord = words.get(0);
                int[] highlight = new int[words.size() + 3];
                highlight[0] = i;
                highlight[1] = i + 1;
                if (words.size() == 1) {
                    highlight[2] = firstWord % 2 + 1;
                    highlight[3] = words.get(0);
                } else {
                    highlight[2] = 3;
                    for (int j = 0; j < words.size(); j++) {
                        highlight[j + 3] = words.get(j);
                    }
                }
                highlights.add(highlight);
            }
        }
        return highlights;
    }

    /**
     * Mode 0 returns the text unchanged, 1 the parts joined with spaces, 2 the furigana markup
     * from AppUtils; other modes give an empty string. With no parts, modes 1 and 2 fall back to
     * the text.
     */
    public String getDisplayText(int mode, String text, List<String> parts, List<String> readingList) {
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    text = "";
                } else if (!parts.isEmpty()) {
                    text = AppUtils.buildFuriganaText(parts, readingList);
                }
            } else if (!parts.isEmpty()) {
                text = String.join("", splitParts(1, parts));
            }
        }
        return text;
    }

    /**
     * Mode 1 puts a space between parts, so a, b, c becomes a, space, b, space, c; other modes or
     * an empty list return the same list object.
     */
    public List<String> splitParts(int mode, List<String> parts) {
        if (mode == 1 && !parts.isEmpty()) {
            List<String> spacedParts = new ArrayList<>();
            int lastIndex = parts.size() - 1;
            for (int i = 0; i < lastIndex; i++) {
                spacedParts.addAll(Arrays.asList(new String[]{parts.get(i), " "}));
            }
            spacedParts.add(parts.get(lastIndex));
            return spacedParts;
        }
        return parts;
    }

    /**
     * Switch button: cancels an active recording, closes an open correction panel, or offers voice
     * and text modes. The picked index becomes the mode, but picking voice while canUseVoice is
     * false opens the premium popup instead.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bottom_switch_image_view) {
            if (isRecording) {
                recorder.cancelRecording();
            } else if (isCorrecting) {
                hideSendCorrection();
            } else {
                String voiceItem = !canUseVoice()
                        ? "\u8bed\u97f3\u4ea4\u6d41" + "\uff08\u4ec5\u57f9\u517b\u8ba1\u5212\u5b66\u5458\uff09"
                        : "\u8bed\u97f3\u4ea4\u6d41";
                List<String> items = new ArrayList<>();
                items.add(voiceItem);
                items.add("\u6587\u5b57\u4ea4\u6d41");
                new MaterialDialog.Builder(getActivity()).items(items).itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (which == 0 && !canUseVoice()) {
                            PremiumDialog.showPremiumPopup(requireActivity(), "AI\u53e3\u8bed\u5bf9\u8bdd");
                        } else {
                            setInputMode(which);
                        }
                    }
                }).cancelable(true).show();
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_ai_dialog, null);
    }

    /**
     * Stops the countdown and the shared progress dialog, unregisters from EventBus and releases
     * the recorder once.
     */
    @Override
    public void onDestroy() {
        cancelWaitTimer();
        dismissProgressDialog();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        RecordPresenter presenter = recorder;
        if (presenter != null) {
            presenter.release();
            recorder = null;
        }
    }

    /**
     * Reports only the first character of the word, or an empty string, with the result and id.
     */
    public void onEvent(AppEvents.WordResultEvent event) {
        AnalyticsReporter.report(!TextUtils.isEmpty(event.word) ? event.word.substring(0, 1) : "", event.result, event.id);
    }

    /**
     * Order matters: EventBus registration, the stored input mode and hasScene (sceneId must
     * already be set) come before the views, recorder and startDialog that use them.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        inputMode = AppPreferences.getAiDialogInputType();
        hasScene = !TextUtils.isEmpty(sceneId);
        initModelCache();
        initViews(view);
        initRecorder();
        startDialog(pendingIndex, sceneId);
        getQuizActivity().invalidateOptionsMenu();
    }

    public void showMessage(String message) {
        DialogUtils.showMessage("\u63d0\u793a", message, false, getActivity());
    }

    public void showMessageWithAction(String message, String buttonText, Runnable runnable) {
        DialogUtils.showMessage("\u63d0\u793a", message, buttonText, false, getActivity(), runnable);
    }

    /**
     * Offers audio only for dialog lines; choosing it requests TTS for the line and plays it.
     */
    public void showAudioMenu(int position) {
        DialogLine message = currentModel.messages.get(position);
        List<String> items = new ArrayList<>();
        if (message.isDialog) {
            items.add("\u97f3\u9891");
        }
        if (items.isEmpty()) {
            return;
        }
        new MaterialDialog.Builder(getActivity()).items(items).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                if (which == 0) {
                    requestSpeechOrTranslate("speech", message.text, "", "", false, new ResultCallback() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                            String audioUrl = (String) result.get("audio_url");
                            playAudio(audioUrl);
                        }
                    });
                }
            }
        }).cancelable(true).show();
    }

    /**
     * Word tap: tag Integer.MAX_VALUE marks the fragment's own sentence views, whose words come
     * from the parsed parts; other tags are chat rows resolved by the adapter. The word is spoken
     * unless recording, then looked up in the dictionary.
     */
    public void onEvent(AppEvents.SpanTapEvent event) {
        int viewTag = event.sentenceIndex;
        // Integer.MAX_VALUE tags the fragment's own sentence views
        String word = viewTag == Integer.MAX_VALUE ? getWord(event.wordIndex) : chatAdapter.getSpanTextAt(viewTag, event.wordIndex);
        String breakItem = viewTag == Integer.MAX_VALUE ? getBreakItem(event.wordIndex) : chatAdapter.getTextAt(viewTag, event.wordIndex);
        if (!isRecording) {
            audio.AudioPlayer.getInstance().play(word);
        }
        showWordExplanation(word, breakItem, event.centerX, event.top, event.bottom, event.width, event.sentenceIndex, event.wordIndex);
    }

    /**
     * Results arrive as a map; an empty map means offline or failed, and queryAsrResult's offline
     * path passes null.
     */
    public interface ResultCallback {
        void onResult(Map<String, Object> result);
    }

    /**
     * PhaseWaite is transient and never stored in the model; PhaseLoop has no controls in
     * updatePhaseViews.
     */
    public enum QuizPhase {
        PhaseOpeningLevel,
        PhaseOpeningScene,
        PhaseOpeningLevelQuiz,
        PhaseLoop,
        PhaseEnd,
        PhaseWaite,
        PhaseDictionary
    }

    public interface SceneCallback {
        void onScene(JSONObject scene);
    }

    public interface ReadyCallback {
        void onReady(boolean ready);
    }

    /**
     * Uploads the current recording to one URL slot with up to three attempts, then, in
     * onPostExecute on the UI thread, starts the ASR task and its polling, or removes the user
     * placeholder on any failure.
     */
    public class UploadTask extends AsyncTask<String, String, Boolean> {
        private int retriesLeft = 3;
        /**
         * Captured when the task is created, so later changes to the pending count or correction
         * mode don't change which file is uploaded.
         */
        String filePath = AiDialogFragment.this.getRecordFilePath();
        String uploadUrl;

        public UploadTask(String uploadUrl) {
            this.uploadUrl = uploadUrl;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Each failed upload uses one of the three tries; after three failures the result is
            // FALSE.
            while (retriesLeft > 0) {
                if (FileDownloader.upload(uploadUrl, filePath)) {
                    return Boolean.TRUE;
                }
                retriesLeft--;
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // Passes an empty target language when fetchConfig did not find the user's
                // language supported.
                String targetLang = translateSupported ? settings.getLanguage() : "";
                requestAsrTask(currentModel.getPendingCount(), AppUtils.getAudioDurationSeconds(filePath), LANG_JAPANESE, targetLang,
                        new ResultCallback() {
                    @Override
                    public void onResult(Map<String, Object> result) {
                        if (!result.isEmpty()) {
                            String taskId = (String) result.get("task_id");
                            String taskId2 = (String) result.get("task_id2");
                            // Either id is enough to start polling, from attempt 0.
                            if (taskId != null && !taskId.isEmpty() || taskId2 != null && !taskId2.isEmpty()) {
                                pollAsrResult(taskId, taskId2, LANG_JAPANESE, targetLang, filePath, uploadUrl, 0);
                            } else {
                                AppUtils.logInfo("task_id \u83b7\u53d6\u5931\u8d25");
                                AppUtils.showLongToast("\u53d1\u751f\u9519\u8bef");
                                removePendingMessage();
                            }
                        } else {
                            removePendingMessage();
                        }
                    }
                });
            } else {
                AppUtils.logInfo("\u97f3\u9891\u4e0a\u4f20\u5931\u8d25");
                AppUtils.showLongToast("\u53d1\u751f\u9519\u8bef");
                removePendingMessage();
            }
        }
    }
}

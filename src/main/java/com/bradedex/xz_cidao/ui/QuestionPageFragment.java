/*
 * Drives one page of a question flow inside ActivityQuestionPageV2: it shows the page's items in a
 * RecyclerView and handles answer changes, voice playback, hold-to-record audio and camera photos
 * for that page. The fragment stores only the page position and looks up the question, answer
 * sheet and exam state from the host activity each time, keyed by the question's getScore() value.
 * That same value is the playback id for AudioPlayer2 and the key that EventBus events are matched
 * against. Recording runs from a long-press message on press, then a one-second timer and a 100 ms
 * volume poll, and stops on release or timeout. Recorded audio and captured photos are written
 * into the AnswerSheet and then uploaded in AsyncTasks that take upload URLs from the question's
 * own lists.
 */
package com.bradedex.xz_cidao.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerSheet;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.module.Question;
import com.bradedex.xz_cidao.module.Question2;
import com.bradedex.xz_cidao.module.Questionnaire;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.ui.adapter.QuestionPageAdapter;

import de.greenrobot.event.EventBus;
import permissioncallbacks.PermissionResultCallback;
import permissions.PermissionHelper;
import events.AppEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import androidx.recyclerview.widget.SimpleItemAnimator;

/**
 * Shows one question page: answers, voice playback, recording and photo upload.
 */
public class QuestionPageFragment extends Fragment implements QuestionPageAdapter.QuestionPageListener {

    /**
     * Runs on ACTION_UP from the record button. If the finger lifts before the long-press message
     * fires, removing the message cancels the recording and the user gets a hint. A lift after the
     * timer already timed out does nothing, because the timer has stopped the recorder itself.
     */
    public void onRecordRelease() {
        if (!hasRecordPermission()) {
            return;
        }
        if (recordTimedOut) {
            return;
        }
        // Drops any long-press message still queued, so a short tap can never start recording
        // after the finger is lifted.
        longPressHandler.removeMessages(0);
        if (!recordStarted) {
            AppUtils.showToast("按住开始录音", Toast.LENGTH_SHORT);
        } else {
            finishRecording();
        }
    }

    /**
     * The touch handlers check this on both press and release, so a permission granted or revoked
     * between the two is still handled.
     */
    public boolean hasRecordPermission() {
        return PermissionUtils.hasRecordAudioPermission(getActivity());
    }

    /**
     * Both mode checks cast the host activity, so this fragment may only be attached to
     * ActivityQuestionPageV2.
     */
    public boolean isExamMode() {
        return ((ActivityQuestionPageV2) getActivity()).isExamRunning();
    }

    public boolean isRestMode() {
        return ((ActivityQuestionPageV2) getActivity()).isExamSubmitted();
    }

    /**
     * Separates pages that keep their recording on the device (record_speak) from pages that
     * upload it (record); see the RecordStopEvent handler.
     */
    public boolean isRecordSpeak() {
        return "record_speak".equals(question.getType());
    }

    /**
     * Ignores an empty path, which is what saveBitmapToGallery returns when the save fails.
     */
    @Override
    public void onPhotoAdded(int questionIdx, final String imagePath) {
        if(!TextUtils.isEmpty(imagePath)) {
            uploadImage(questionIdx, imagePath);
        }
    }

    /**
     * Re-uploads one image only if the answer exists, the index is inside its path list and that
     * image is not already marked as sent. For example, with paths [a, b] and imageIndex 2,
     * nothing happens.
     */
    @Override
    public void onPhotoResend(int questionIndex, int imageIndex) {
        Question.PhotoQuestion photo = (Question.PhotoQuestion) getAnswerCache().getAnswer(questionIndex);
        if (photo != null) {
            List<String> imagePaths = photo.getImagePaths();
            if (imageIndex >=0 && imageIndex <imagePaths.size()) {
                if (!photo.isSent(imageIndex)) {
                    uploadImage(questionIndex, imagePaths.get(imageIndex));
                }
            }
        }

    }

    /**
     * Only updates the Fresco cache and the visible row here; the answer sheet is left as it is.
     */
    @Override
    public void onPhotoRemove(int questionIndex, int imageIndex, QuestionPageAdapter.PhotoReviewViewHolder viewHolder) {
        AnswerSheet answerSheet = getAnswerCache();
        String imagePath = answerSheet.getImagePathAt(questionIndex, imageIndex);
        Uri imageUri = Uri.parse(imagePath);
        // Evicts the image from Fresco's caches under its parsed URI, so the pipeline does not
        // keep a decoded copy of the removed photo.
        Fresco.getImagePipeline().evictFromCache(imageUri);
        if (viewHolder != null) {
            viewHolder.removePhoto(imageIndex);
        }
        // When the page submits as a whole, the activity's submit area is refreshed after every
        // answer change; the same pattern recurs in the other answer callbacks.
        if (pageSubmit) {
            notifyPageChanged();
        }
    }

    /**
     * Called after a capture has been saved. The path is stored in the sheet as not yet sent, then
     * appended to the photo row if that row is currently bound.
     */
    public void onImageAnswerAdded(int questionIndex, String imagePath) {
        if (TextUtils.isEmpty(imagePath))
        {
            return;
        }
        getAnswerCache().toggleImagePath(questionIndex, imagePath, false);
        if (pageSubmit) {
            notifyPageChanged();
        }

        // Item rows sit one place after their answer index, so answer index i is at adapter
        // position i + 1. The row is updated directly only while it is on screen; otherwise it
        // picks up the sheet when it is bound.
        RecyclerView.ViewHolder holder = questionList.findViewHolderForAdapterPosition(questionIndex+1);
        if(holder != null && holder instanceof QuestionPageAdapter.PhotoReviewViewHolder) {
            ((QuestionPageAdapter.PhotoReviewViewHolder) holder).addPhoto(imagePath);
        }
    }

    public void notifyPageChanged() {
        ((ActivityQuestionPageV2)getActivity()).refreshSubmitArea();
    }

    /**
     * Creates a fresh recorder for the given file path each time. The question id is passed to the
     * recorder, and the RecordStart/RecordStop event handlers match against that same id.
     */
    public void startRecordingTo(String outputPath) {
        if (TextUtils.isEmpty(outputPath)) {
            return;
        }
        try {
            // If the recorder throws, the user is told and the recording is not marked as started.
            // The timer and volume updates are then never started.
            recorder = new Mp3Recorder(new File(outputPath), question.getScore());
            recorder.startRecording();
            // Volume polling and the timer start only after startRecording() returns, so a
            // recorder that fails to start leaves neither one running.
            startVolumeUpdates();
            startRecordTimer();
        }  catch (IOException e) {
            e.printStackTrace();
            recordStarted = false;
            AppUtils.showLongToast("录音启动失败");
        }
    }

    /**
     * Asks for the record-audio permission instead of recording; the press is dropped and the user
     * has to press again after granting it.
     */
    public void showNoPermissionHint() {
        PermissionUtils.requestRecordAudioPermission(getActivity());
    }

    /**
     * Requests camera and storage permissions, then fires the system capture intent with
     * EXTRA_OUTPUT pointing at the temp file, so the full-size photo is written there rather than
     * returned as a thumbnail.
     */
    public void openCamera() {
        PermissionHelper.with(getActivity())
                .permissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE})
                .request(new PermissionResultCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> granted, List<String> deniedForever) {
                        if(allGranted)
                        {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // resolveActivity returns null when no app can handle image capture;
                            // the intent is only started when some app can.
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                tempPhotoFile = createTempImageFile();

                                if (tempPhotoFile != null && tempPhotoFile.exists()) {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                            FileProvider.getUriForFile(getActivity(),
                                                    AppUtils.getFileProviderAuthority(),
                                                    tempPhotoFile) : Uri.fromFile(tempPhotoFile));
                                    startActivityForResult(intent, REQUEST_CODE_CAPTURE);
                                } else {
                                    AppUtils.showToast("图片错误", Toast.LENGTH_SHORT);
                                }

                            } else {
                                AppUtils.showToast("没有发现相机应用", Toast.LENGTH_SHORT);
                            }
                        }
                        else
                        {
                            AppUtils.showLongToast("权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
                        }
                    }
                });
    }

    /**
     * Can be called safely when nothing is recording: the recorder is stopped only if it exists
     * and is running, while the timer and volume callbacks are always cancelled.
     */
    public void stopRecorder() {
        if (recorder != null) {
            if (recorder.isRecording()) {
                recorder.stopRecording();
            }
        }
        stopRecordTimer();
        stopVolumeUpdates();
    }

    /**
     * Toggles playback of a sub-question's audio. The id is the adapter row that shows the play
     * state, and voicePosition chooses the sub-question inside the questionnaire.
     */
    @Override
    public void onVoicePlay(int id, int voicePosition) {
        Question2 question = this.question.getQuestion(voicePosition);
        if (question == null) {
            return;
        }
        if (TextUtils.isEmpty(question.getVoiceUrl())) {
            AppUtils.showLongToast("音频链接不存在，请联系客服。");
            return;
        }

        stopRecordingIndicator();
        AudioPlayer.getInstance().stop();
        // Clicking the row that is already playing stops it. Any other row becomes the playing one
        // and starts its own audio, since AudioPlayer2 plays one source at a time.
        if (answerAdapter.getPlayingPosition() == id) {
            AudioPlayer2.getInstance().stop();
            answerAdapter.togglePlaying(id, false);
        } else {
            answerAdapter.togglePlaying(id, true);
            playVoice(question.getVoiceUrl(), this.question.getScore());
        }
    }

    /**
     * For record pages, re-recording is allowed only while the page status is answering;
     * record_speak pages can always record.
     */
    public boolean isRecordingAllowed() {
        return isRecordSpeak() || "answering".equals(getAnswerStatus());
    }

    /**
     * Fallback source for the answer sheet, used by getAnswerCache when getAnswerView2 returns
     * null.
     */
    public AnswerSheet getQuestionAnswerCache() {
        return ((ActivityQuestionPageV2)getActivity()).getAnswerView(getCurrentQuestion().getScore());
    }

    /**
     * Stores the text of one blank in the sheet, by question index and blank index.
     */
    @Override
    public void onAnswerChanged(int questionIndex, int index, String answer) {
        getAnswerCache().recordBlankAnswer(questionIndex, index, answer);
        if (pageSubmit) {
            notifyPageChanged();
        }
    }

    /**
     * Uploads again from the fixed local file for this question, the same path every recording on
     * this page is written to.
     */
    @Override
    public void onVoiceRetry() {
        uploadVoice(voicePathFor(question.getScore()));
    }

    /**
     * Plays or stops the page's title audio, which uses adapter row 0 as its play-state slot.
     * During a running exam this is refused, so the listening audio cannot be replayed or paused.
     */
    @Override
    public void onTitleVoiceClick() {
        if (isExamMode()) {
            AppUtils.showToast("模拟考试过程中听力不可暂停或重播", Toast.LENGTH_SHORT);
            return;
        }
        if (question != null) {
            if (TextUtils.isEmpty(question.getVoiceUrl())) {
                AppUtils.showLongToast("音频链接不存在，请联系客服。");
                return;
            }
            stopRecordingIndicator();
            AudioPlayer.getInstance().stop();
            if (answerAdapter.getPlayingPosition() == 0) {
                AudioPlayer2.getInstance().stop();
                answerAdapter.togglePlaying(0, false);
            } else {
                answerAdapter.togglePlaying(0, true);
                playVoice(question.getVoiceUrl(), question.getScore());
            }
        }
    }

    /**
     * Tapping the recorded-voice bubble acts as a toggle. If this question's audio is playing on
     * AudioPlayer2 with no adapter row marked as playing, the tap stops it.
     */
    @Override
    public void onVoiceBubbleClick() {
        if (canRecordNow()) {
            AudioPlayer2.getInstance().stop();
            setVoiceItemRecording(false);
            return;
        }
        String voicePath = getRecordedVoicePath();
        if (TextUtils.isEmpty(voicePath)) {
            AppUtils.showLongToast("请先长按录音按钮进行录音");
            return;
        }
        // A stored path that is not a local file is taken to be an uploaded URL, and playVoice
        // plays it from the AudioPlayer2 cache or loads it over the network.
        if (!new File(voicePath).exists()) {
            stopAdapterPlayback();
            setVoiceItemRecording(true);
            playVoice(voicePath, question.getScore());
            return;
        }
        // A local file whose measured duration is zero or less counts as no recording. For
        // example, a file left empty by a failed start shows the press-and-hold hint.
        int seconds = AppUtils.getAudioDurationSeconds(voicePath);
        if (seconds <= 0) {
            AppUtils.showLongToast("请先长按录音按钮进行录音");
            return;
        }
        stopAdapterPlayback();
        setVoiceItemRecording(true);
        AudioPlayer2.getInstance().playWithId(voicePath, question.getScore());
    }

    /**
     * Remembers which answer index the capture is for, because onActivityResult only gets the
     * request code back.
     */
    @Override
    public void onPhotoAdd(int qusetionIndex) {
        pendingPosition = qusetionIndex;
        Question.PhotoQuestion photo = (Question.PhotoQuestion)getAnswerCache().getAnswer(qusetionIndex);
        if (photo != null) {
            int photoCount = photo.getImageCount();
            int maxCount = question.maxPhotoCount;
            // The limit is checked only when an answer entry already exists. For example, with
            // maxPhotoCount 3 and 3 images stored, the camera is not opened.
            if (photoCount >= maxCount) {
                AppUtils.showLongToast(String.format("图片最多只能上传%d张哦~", maxCount));
                return;
            }
        }
        openCamera();
    }

    /**
     * Passes each checkbox or radio change to the sheet with its selected flag, so the sheet, not
     * the adapter, holds the chosen answers.
     */
    @Override
    public void onChoiceChecked(int questionIndex, int index, boolean selected, String answer) {
        getAnswerCache().recordChoice(questionIndex, index, selected, answer);
        if (pageSubmit) {
            notifyPageChanged();
        }
    }

    /**
     * Current and next exam sections, read by updateStateView; the next one may be null when no
     * later section exists.
     */
    public ExamAnswerManager.ExamSection getRecordState() {
        return ((ActivityQuestionPageV2)getActivity()).getExamPhase();
    }

    public ExamAnswerManager.ExamSection getRecordStateSecond() {
        return ((ActivityQuestionPageV2)getActivity()).getNextExamPhase();
    }

    /**
     * The photo is decoded at reduced size, rotated using its EXIF data, and then copied into the
     * gallery. The temp file is deleted before that copy is made, so the answer always points at
     * the saved gallery image, never at the temp file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode)
        {
            case REQUEST_CODE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    if (tempPhotoFile != null) {
                        // decodeSampledBitmap returns null when the file is missing or unreadable;
                        // that null is passed on to the rotate and save helpers.
                        Bitmap rawBitmap = decodeSampledBitmap(tempPhotoFile);
                        Bitmap bitmap = AppUtils.rotateBitmapByExif(rawBitmap, tempPhotoFile.getAbsolutePath());
                        if(tempPhotoFile.exists()) {
                            tempPhotoFile.delete();
                        }
                        // The gallery path becomes the answer. An empty result from a failed save
                        // is dropped by onImageAnswerAdded.
                        String originalImagePath = saveBitmapToGallery(bitmap);
                        onImageAnswerAdded(pendingPosition, originalImagePath);
                    }
                } else {
                    // On cancel, keeps retrying delete until it succeeds, then clears the field so
                    // the next capture creates a new temp file reference.
                    while (tempPhotoFile != null && tempPhotoFile.exists()) {
                        if (tempPhotoFile.delete()) {
                            tempPhotoFile = null;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Resolves a MediaStore content URI to a file path through the legacy DATA column. It returns
     * null for a null URI, a null cursor, or any result other than exactly one row.
     */
    public String getImagePath(Uri uri) {
        if (uri == null) {
            return null;
        }

        String imagePath = null;
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            // getColumnIndexOrThrow throws IllegalArgumentException when DATA is not among the
            // returned columns; the finally block still closes the cursor.
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        }
        finally {
            cursor.close();
        }
        return imagePath;
    }

    /**
     * Restores only ids and flags from the arguments; the question itself is fetched from the
     * activity later using position.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            questionPageId = getArguments().getInt(KEY_QUESTION_PAGE_ID);
            position = getArguments().getInt(KEY_POSITION);
            pageSubmit = getArguments().getBoolean(KEY_PAGE_SUBMIT);
        }
    }

    /**
     * The order matters here. The question and restored play position must exist before initViews
     * builds the adapter, and the views must exist before setupRecordButton.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_page, container, false);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_VOICE_PLAY_POSITION))
        {
            voicePlayPosition = savedInstanceState.getInt(KEY_VOICE_PLAY_POSITION, -1);
        }

        // May reset voicePlayPosition, which was just restored from the saved state, when the
        // audio is no longer playing.
        loadQuestion();
        initViews(view);

        setupRecordButton();
        // Registers last. registerSticky delivers pending sticky events, such as
        // AutoPlayVoiceEvent, straight away, and their handlers use the adapter and views built
        // above.
        EventBus.getDefault().registerSticky(this);
        return view;
    }


    /**
     * Unregisters from EventBus and cancels a pending long press and any active recording, so no
     * handler or recorder callback touches the views after they are destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        longPressHandler.removeMessages(0);
        stopRecorder();
    }

    public void onEvent(AppEvents.ChoiceResetEvent event) {
        if (answerAdapter != null) {
            answerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each request code shows its own denial toast when the result array is empty, as it is for an
     * interrupted request, or when the first permission was not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (grantResults.length <= 0 ||
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showLongToast("拍照权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
                }
                break;
            case 1:
                if (grantResults.length <= 0 ||
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showLongToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Saves the playing row only while AudioPlayer2 is still playing this question's id, so that
     * after recreation the adapter can mark the row as playing again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (question != null && AudioPlayer2.getInstance().isPlayingId(question.getScore())) {
            outState.putInt(KEY_VOICE_PLAY_POSITION, answerAdapter.getPlayingPosition());
        }
    }

    /**
     * Argument and saved-state keys; a fragment is only configured through newInstance.
     */
    private static final String KEY_POSITION = "position";
    private static final String KEY_QUESTION_PAGE_ID = "question_page_id";
    private static final String KEY_PAGE_SUBMIT = "page_submit";
    private static final String KEY_VOICE_PLAY_POSITION = "voice_play_position";

    /**
     * Placeholder stored as the voice answer on record_speak pages. playVoice maps this same
     * literal back to the local recording file.
     */
    public static final String RECORD_SPEAK_VOICE_KEY = "record_speak_voice";

    /**
     * Recording limit of 10 * 60 = 600 seconds; the countdown hint shows during the last 10 of
     * them.
     */
    private static final int MAX_RECORD_SECONDS = 10 * 60;
    public int questionPageId = -1;

    public int position = -1;
    /**
     * Answer index the camera was opened for; it is set in onPhotoAdd and read in
     * onActivityResult.
     */
    private int pendingPosition = -1;
    /**
     * Adapter row marked as playing, or -1 for none; it is restored from the saved state and then
     * checked in loadQuestion.
     */
    private int voicePlayPosition = -1;
    /**
     * When true, every answer change also refreshes the activity's submit area through
     * notifyPageChanged.
     */
    public boolean pageSubmit;
    /**
     * Holds the whole page's questionnaire, despite its name; its getScore() value is used as this
     * page's id everywhere.
     */
    private Questionnaire question;

    private RecyclerView questionList;
    private QuestionPageAdapter answerAdapter;
    private RelativeLayout stateGroup;
    private TextView stateText;
    private TextView timeText;
    private TextView answerHintText;
    private Button nextGroupButton;
    private ActionButton recordButton;

    private ViewGroup recordStateHintGroup;
    private ImageView recordVoiceHint;
    private ImageView recordVolumeHint;
    private ImageView cancelSendVoiceHint;
    private TextView recordHintText;
    private TextView recordTimerHintText;
    private TextView recordTimeoutHintText;

    /**
     * A new recorder is created for each recording; it stays null until the first recording is
     * started.
     */
    private Mp3Recorder recorder;
    /**
     * Fixed temp file that the camera app writes into; it is cleared or deleted once the result
     * comes back.
     */
    private File tempPhotoFile;
    /**
     * Set true only when the long-press message fires; it tells a release that stops a real
     * recording apart from a short tap.
     */
    private boolean recordStarted = false;
    /**
     * Set by the timer when the limit is reached, so the later finger lift is ignored; each new
     * press clears it.
     */
    private boolean recordTimedOut = false;

    /**
     * Request code for the capture intent, checked in onActivityResult.
     */
    public static final int REQUEST_CODE_CAPTURE = 0;
    private static final int REQUEST_CODE_CAPTURE_PRIVATE = 0;

    /**
     * Returns null for a null question or a type not listed below. The question is only used to
     * check the type, because the fragment reads its question back from the activity by position.
     */
    public static QuestionPageFragment newInstance(Questionnaire question, int questionPageId, int position, boolean pageSubmit) {

        if (question == null) {
            return null;
        }
        QuestionPageFragment fragment = null;
        String type = question.getType();
        switch (type) {
            case "single_choice":
            case "multi_choice":
            case "select_choice":
            case "record":
            case "record_speak":
            case "input":
            case "take_photo":
            case "photo_review":
                fragment = new QuestionPageFragment();
                break;
        }
        if (fragment != null) {
            Bundle args = new Bundle();
            args.putInt(KEY_QUESTION_PAGE_ID, questionPageId);
            args.putInt(KEY_POSITION, position);
            args.putBoolean(KEY_PAGE_SUBMIT, pageSubmit);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Takes the question from the activity. The restored play position is kept only if the page
     * has content and AudioPlayer2 is still playing its id; otherwise it falls back to -1.
     */
    private void loadQuestion() {
        question = getCurrentQuestion();
        if (!question.hasContent() || !AudioPlayer2.getInstance().isPlayingId(question.getScore())) {
            voicePlayPosition = -1;
        }
    }

    /**
     * Looks up every view and builds the adapter with the question, the answer sheet (which may be
     * null here; see getAnswerCache), the display mode and the playing row.
     */
    private void initViews(View view) {
        questionList = (RecyclerView)view.findViewById(R.id.questionList_RecyclerView);

        stateGroup = (RelativeLayout)view.findViewById(R.id.stateGroup);
        stateText = (TextView)view.findViewById(R.id.state_TextView);
        timeText = (TextView) view.findViewById(R.id.time_TextView);
        answerHintText = (TextView) view.findViewById(R.id.answerHint_TextView);
        nextGroupButton = (Button)view.findViewById(R.id.nextGroupButton);
        stateGroup.setVisibility(View.GONE);

        recordButton = (ActionButton)view.findViewById(R.id.recordActionButton);
        recordStateHintGroup = (ViewGroup)view.findViewById(R.id.recordStateHintGroup);
        recordVoiceHint = (ImageView)view.findViewById(R.id.record_voice_hint_ImageView);
        recordVolumeHint = (ImageView)view.findViewById(R.id.record_volume_hint_ImageView);
        cancelSendVoiceHint = (ImageView) view.findViewById(R.id.cancel_send_voice_ImageView);
        recordHintText = (TextView)view.findViewById(R.id.record_hint_TextView);
        recordTimerHintText = (TextView)view.findViewById(R.id.record_timer_hint_TextView);
        recordTimeoutHintText = (TextView)view.findViewById(R.id.record_timeout_hint_TextView);
        recordStateHintGroup.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        questionList.setLayoutManager(layoutManager);

        // The mode passed to setMode is the 0/1/2 value from getAnswerState; the scale button is
        // shown only when the page type is exam.
        answerAdapter = new QuestionPageAdapter(getActivity(), question, getAnswerCacheForQuestion());
        answerAdapter.setMode(getAnswerState());
        answerAdapter.setListener(this);
        answerAdapter.setPlayingPosition(voicePlayPosition);
        answerAdapter.setShowScaleButton("exam".equals(getExamType()));
        questionList.setAdapter(answerAdapter);

        nextGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClick();
            }
        });

        // Turns off change animations, so notifyItemChanged on the voice row rebinds it in place
        // instead of cross-fading between two copies.
        RecyclerView.ItemAnimator itemAnimator = questionList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

    }

    /**
     * Decodes the image downsampled by a power of two so its width stays at or above the screen
     * width. It returns null when the file is missing or reading fails.
     */
    private Bitmap decodeSampledBitmap(File file) {
        if (file == null || !file.exists())
            return null;

        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only the dimensions into opt without allocating pixels.
            opt.inJustDecodeBounds = true;
            try (FileInputStream boundsStream = new FileInputStream(file)) {
                BitmapFactory.decodeStream(boundsStream, null, opt);
            }

            // For example, with outWidth 4000 and screen width 1080: at 2, 2000 ≥ 1080 so it
            // doubles; at 4, 1000 < 1080 so it stops; halving back gives inSampleSize 2, a
            // 2000-wide bitmap. With outWidth 1000 the result is 1, full size.
            final int minSidelength = AppUtils.getScreenWidth(getActivity());
            int inSampleSize = 2;
            while (opt.outWidth / inSampleSize >= minSidelength) {
                inSampleSize *= 2;
            }
            inSampleSize /= 2;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;

            try (FileInputStream decodeStream = new FileInputStream(file)) {
                Bitmap b = BitmapFactory.decodeStream(decodeStream, null, options);
                return  b;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the status bar only when the question is disabled. The text depends on three cases:
     * the exam is running, the exam is submitted (resting), or neither.
     */
    private void updateStateView() {

        nextGroupButton.setVisibility(View.VISIBLE);
        if (question.isEnabled()) {
            stateGroup.setVisibility(View.GONE);
        } else {
            stateGroup.setVisibility(View.VISIBLE);
            ExamAnswerManager.ExamSection currentSection = getRecordState();
            ExamAnswerManager.ExamSection nextSection = getRecordStateSecond();

            // The collection time is the current section's answer end time, formatted as HH:mm. A
            // section with answerMinutes 0 has no time line.
            if (isExamMode()) {
                stateText.setText("当前状态：考试中");

                if (currentSection.answerMinutes > 0) {
                    timeText.setVisibility(View.VISIBLE);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    Date date = new Date(currentSection.getAnswerEndTime());
                    String startTimeString = sdf.format(date);
                    timeText.setText(String.format("%s\n收卷时间: %s", currentSection.title, startTimeString));
                } else {
                    timeText.setVisibility(View.GONE);
                }

                if (nextSection != null) {
                    nextGroupButton.setEnabled(false);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    // The next section starts after the rest: the answer end time plus restMinutes
                    // × 60 000 ms. For example, a 10-minute rest adds 600 000 ms. The button gets
                    // this label but is then hidden.
                    Date date = new Date(currentSection.getAnswerEndTime() + 60 * 1000 * currentSection.restMinutes);
                    String startTimeString = sdf.format(date);
                    nextGroupButton.setText(String.format("%s %s 开始答题", nextSection.title, startTimeString));
                    nextGroupButton.setVisibility(View.GONE); //设置不可见
                    answerHintText.setVisibility(View.VISIBLE);
                    answerHintText.setText("检查答案是一个好习惯哦~");
                } else {
                    nextGroupButton.setEnabled(true);
                    nextGroupButton.setText("提前交卷");
                    answerHintText.setVisibility(View.GONE);
                }
            } else if (isRestMode()) {
                // While resting before a following section, its start time is the current
                // section's rest end time. Without a following section, that rest end time is
                // shown as the exam end time instead.
                stateText.setText("请保持APP开启，否则可能0分。");
                if (nextSection != null) {
                    if (currentSection.restMinutes > 0) {
                        timeText.setVisibility(View.VISIBLE);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        Date date = new Date(currentSection.getRestEndTime());
                        String startTimeString = sdf.format(date);
                        timeText.setText(String.format("%s（休息中）\n开始时间: %s", nextSection.title, startTimeString));
                    } else {
                        timeText.setVisibility(View.GONE);
                    }

                    nextGroupButton.setEnabled(true);
                    nextGroupButton.setText(String.format("立即开始%s部分", nextSection.title));
                    nextGroupButton.setVisibility(View.GONE); //设置不可见
                    answerHintText.setVisibility(View.VISIBLE);
                    answerHintText.setText("休息时，也不能退出APP哦~");
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    Date date = new Date(currentSection.getRestEndTime());
                    String startTimeString = sdf.format(date);
                    timeText.setText("考试结束时间: " + startTimeString);
                    nextGroupButton.setEnabled(true);
                    nextGroupButton.setText("提前交卷");
                    answerHintText.setVisibility(View.GONE);
                }

            } else {
                stateText.setText("当前状态：不可作答");
                timeText.setVisibility(View.GONE);
                answerHintText.setVisibility(View.GONE);
                nextGroupButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the re-record icon once this question has a stored voice path, and the record icon
     * otherwise.
     */
    private void updateRecordIcon() {
        recordButton.setVisibility(View.VISIBLE);
        if(TextUtils.isEmpty(getRecordedVoicePath())) {
            recordButton.setImageResource(R.drawable.ic_question_page_record);
        }
        else
        {
            recordButton.setImageResource(R.drawable.ic_question_page_rerecord);
        }
    }

    /**
     * The record button is wired up only for record pages that still allow recording, or for any
     * record_speak page; every other page hides it. The status bar is updated in both cases.
     */
    private void setupRecordButton() {
        if (("record".equals(getCurrentQuestion().getType()) && isRecordingAllowed()) || "record_speak".equals(getCurrentQuestion().getType()) ) {
            updateRecordIcon();
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Pager swiping is disabled while the finger is down, so a hold on the button
                    // cannot turn the page halfway through a recording. ACTION_UP turns it back
                    // on.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ActivityQuestionPageV2)getActivity()).setPagerScrollable(false);
                        recordButton.setState(ActionButton.State.PRESSED);
                        onRecordPress();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        ((ActivityQuestionPageV2)getActivity()).setPagerScrollable(true);
                        recordButton.setState(ActionButton.State.NORMAL);
                        onRecordRelease();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        // getY() is relative to the button, so a value below 0 means the finger
                        // has slid above its top edge. That is the cancel zone, and it switches
                        // the hint to the release-to-cancel prompt.
                        if (recordSeconds > maxRecordSeconds()) {
                            recordVoiceHint.setVisibility(View.GONE);
                            recordVolumeHint.setVisibility(View.GONE);
                            recordHintText.setVisibility(View.GONE);
                            recordTimerHintText.setVisibility(View.GONE);
                            cancelSendVoiceHint.setVisibility(View.GONE);
                            recordTimeoutHintText.setVisibility(View.VISIBLE);
                        } else if (recordSeconds >= maxRecordSeconds() - 10 && recordSeconds <= maxRecordSeconds()) {
                            int reducedSeconds = maxRecordSeconds() - recordSeconds;
                            // In the last 10 seconds the remaining count replaces the volume icon,
                            // e.g. recordSeconds 595 shows 5, unless the finger is in the cancel
                            // zone.
                            if (motionEvent.getY() < 0) {
                                recordHintText.setText("松开取消");
                                recordVoiceHint.setVisibility(View.GONE);
                                recordVolumeHint.setVisibility(View.GONE);
                                recordTimerHintText.setVisibility(View.GONE);
                                cancelSendVoiceHint.setVisibility(View.VISIBLE);
                            } else {
                                recordHintText.setText("上滑取消");
                                recordVoiceHint.setVisibility(View.GONE);
                                recordVolumeHint.setVisibility(View.GONE);
                                recordTimerHintText.setVisibility(View.VISIBLE);
                                recordTimerHintText.setText(String.valueOf(reducedSeconds));
                                cancelSendVoiceHint.setVisibility(View.GONE);
                            }
                        } else {
                            if (motionEvent.getY() < 0) {
                                recordHintText.setText("松开取消");
                                recordVoiceHint.setVisibility(View.GONE);
                                recordVolumeHint.setVisibility(View.GONE);
                                recordTimerHintText.setVisibility(View.GONE);
                                cancelSendVoiceHint.setVisibility(View.VISIBLE);
                            } else {
                                recordHintText.setText("上滑取消");
                                recordVoiceHint.setVisibility(View.VISIBLE);
                                recordVolumeHint.setVisibility(View.VISIBLE);
                                recordTimerHintText.setVisibility(View.GONE);
                                cancelSendVoiceHint.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Consumes every event so this listener also receives the MOVE and UP events
                    // of the gesture that began here.
                    return true;
                }
            });
        } else {
            recordButton.setVisibility(View.GONE);
        }

        updateStateView();
    }

    /**
     * Maps the page status to the adapter mode in two steps. answering → 0 → 0; graded → 1 → 1;
     * submitted → 2 → 1; answered → 3 → 2; any other status → -1 → 2.
     */
    private int getAnswerState() {
        int answerState = -1;
        switch (getAnswerStatus()) {
            case "answering":
                answerState = 0;
                break;
            case "submitted":
                answerState = 2;
                break;
            case "answered":
                answerState = 3;
                break;
            case "graded":
                answerState = 1;
                break;
        }

        switch (answerState) {
            case 0:
                answerState = 0;
                break;
            case 1:
            case 2:
                answerState = 1;
                break;
            default:
                answerState = 2;
                break;
        }
        return answerState;
    }

    /**
     * Chooses an upload URL for an image from the question's getCorrectAnswers() list. It returns
     * the first key whose query-stripped form is not already stored as an image path and that is
     * not flagged. The key is flagged at once, so two uploads in parallel get different URLs.
     */
    private String nextPendingImagePath() {
        List<String> userAnswers = question.getCorrectAnswers();
        if (userAnswers.isEmpty()) {
            return null;
        }
        AnswerSheet answers = getAnswerCache();
        List<String> recordedKeys =  answers.getAllImagePaths();
        List<String> pendingKeys = answers.getFlaggedKeys();
        // For example, with keys [A?t, B?t], A already recorded and nothing flagged, B?t is
        // flagged and returned. When every key is taken, the result is null.
        for (String key : userAnswers) {
            if (!recordedKeys.contains(AppUtils.stripQuery(key)) && !pendingKeys.contains(key)) {
                answers.flagKey(key);
                return key;
            }
        }
        return null;
    }

    /**
     * Voice answers always upload to the first entry of getChoices(); null when the list is empty.
     */
    private String nextPendingVoicePath() {
        List<String> userAnswers = question.getChoices();
        if (userAnswers.isEmpty()) {
            return null;
        }
        return userAnswers.get(0);
    }

    private int maxRecordSeconds() {
        return MAX_RECORD_SECONDS;
    }

    /**
     * Starts an upload only when a URL is free and the local file is non-empty. Every failure path
     * sets the row to a failed status and refreshes the submit area.
     */
    private void uploadImage(final int recordIdx, String imagePath) {

        String uploadUrl = nextPendingImagePath();
        if (!TextUtils.isEmpty(uploadUrl)) {
            File file = new File(imagePath);
            // The URL was flagged by nextPendingImagePath, so when the file is missing it has to
            // be unflagged here, or the key would stay reserved.
            if (file.exists() && file.length() > 0) {
                ImageUploadTask uploadTask = new ImageUploadTask();
                uploadTask.questionId = question.getScore();
                uploadTask.answerIndex = recordIdx;
                uploadTask.localPath = imagePath;
                uploadTask.uploadUrl = uploadUrl;
                uploadTask.execute();
                return;
            } else {
                getAnswerCache().unflagKey(uploadUrl);
                AppUtils.showLongToast("加载图片失败");
            }
        } else {
            AppUtils.showLongToast("获取上传链接出错，请联系客服。");
        }
        // Only reached when no upload task was started; a started task reports its own result in
        // onPostExecute.
        RecyclerView.ViewHolder viewHolder = questionList.findViewHolderForAdapterPosition(recordIdx+1);
        if (viewHolder != null && viewHolder instanceof QuestionPageAdapter.PhotoReviewViewHolder) {
            ((QuestionPageAdapter.PhotoReviewViewHolder)viewHolder).setPhotoStatus(imagePath, false);
        }

        if (pageSubmit) {
            notifyPageChanged();
        }
    }

    /**
     * Sends the legacy media-scan broadcast for the saved file; empty names are skipped.
     */
    private void scanMediaFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        Uri uri = Uri.fromFile(new File(fileName));
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(uri);
        getActivity().sendBroadcast(scanIntent);
    }

    /**
     * Uploads the recording to the question's voice URL. Without a URL, the voice row is redrawn
     * and the submit area refreshed, so the row leaves its sending state.
     */
    private void uploadVoice(String voicePath) {
        String uploadUrl = nextPendingVoicePath();
        if (!TextUtils.isEmpty(uploadUrl)) {

            // Deletes the AudioPlayer2 cache file stored under the stripped URL. Once the upload
            // succeeds that URL becomes the answer, and playVoice plays a cached file whenever one
            // exists instead of loading the new one.
            String cacheKey = AppUtils.stripQuery(uploadUrl);
            File localCache = new File(AudioPlayer2.getCachePath(cacheKey));
            if(localCache.exists()) {
                localCache.delete();
            }

            VoiceUploadTask uploadTask = new VoiceUploadTask();
            uploadTask.questionId = question.getScore();
            uploadTask.answerIndex = 0;
            uploadTask.localPath = voicePath;
            uploadTask.uploadUrl = uploadUrl;
            uploadTask.execute();
        }
        else
        {
            AppUtils.showLongToast("获取上传链接出错，请联系客服。");
            answerAdapter.notifyItemChanged(1);
            if (pageSubmit) {
                notifyPageChanged();
            }
        }
    }

    /**
     * Inserts the bitmap into MediaStore under an IMG_ timestamp title and resolves the row back
     * to a file path. On failure it shows a toast and returns an empty string.
     */
    private String saveBitmapToGallery(Bitmap bitmap) {
        String url = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "IMG_" + System.currentTimeMillis(), "");
        if(!TextUtils.isEmpty(url)) {
            String localPath = getImagePath(Uri.parse(url));
            scanMediaFile(localPath);
            return localPath;
        } else {
            AppUtils.showLongToast("图片保存失败，请重新拍照");
        }
        return "";
    }

    /**
     * Always the same file name in the vcache directory; an existing file is reused, and a failed
     * create is only logged. openCamera checks that the file exists before using it.
     */
    private File createTempImageFile() {
        File photo = new File(AppUtils.getVcacheDir(), "QP_IMG_TEMP.png");
        try {
            if (!photo.exists()) {
                photo.createNewFile();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return photo;
    }

    /**
     * Resets the overlay to the recording state: volume level 1, slide-up prompt, and both the
     * countdown and timeout hints hidden.
     */
    private void showRecordingHint() {
        recordVoiceHint.setVisibility(View.VISIBLE);
        recordVolumeHint.setVisibility(View.VISIBLE);
        recordVolumeHint.setImageLevel(1);
        recordHintText.setVisibility(View.VISIBLE);
        recordHintText.setText("上滑取消");
        cancelSendVoiceHint.setVisibility(View.GONE);
        recordTimerHintText.setVisibility(View.GONE);
        recordTimeoutHintText.setVisibility(View.GONE);
        recordStateHintGroup.setVisibility(View.VISIBLE);
    }

    private void hideRecordStateHint() {
        recordStateHintGroup.setVisibility(View.GONE);
    }

    /**
     * The voice bubble is always at adapter position 1; it is updated only when that row is bound
     * and is a VoiceViewHolder.
     */
    private void setVoiceItemRecording(boolean recording) {
        RecyclerView.ViewHolder view = questionList.findViewHolderForAdapterPosition(1);
        if (view != null && view instanceof QuestionPageAdapter.VoiceViewHolder) {
            QuestionPageAdapter.VoiceViewHolder viewHolder = (QuestionPageAdapter.VoiceViewHolder)view;
            if (recording) {
                viewHolder.startVoice();
            } else {
                viewHolder.stopVoice();
            }
        }
    }

    /**
     * Starts counting from zero, with the first tick one second after recording begins.
     */
    private void startRecordTimer() {
        recordSeconds = 0;
        recordStopped = false;
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    /**
     * Starts the polling loop in updateVolumeLevel; the handler and runnable are field
     * initialisers, so the null check only protects against later changes.
     */
    private void startVolumeUpdates() {
        if (volumeHandler != null && volumeRunnable != null) {
            volumeHandler.post(volumeRunnable);
        }
    }

    /**
     * Stops playback in the adapter only when some row is marked as playing.
     */
    private void stopAdapterPlayback() {
        if (isAnswerSelected()) {
            answerAdapter.stopPlaying();
        }
    }

    /**
     * Clears the bubble animation only while this question's own recording is playing (see
     * canRecordNow).
     */
    private void stopRecordingIndicator() {
        if (canRecordNow()) {
            setVoiceItemRecording(false);
        }
    }

    /**
     * Sets the stop flag first, so a tick already running does not post itself again, then removes
     * any tick that is pending. Returns the seconds counted so far.
     */
    private int stopRecordTimer() {
        recordStopped = true;
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        return recordSeconds;
    }

    /**
     * Runs when the long-press message fires. All playback and play indicators are stopped first,
     * then recording starts into this question's fixed file, replacing any earlier take.
     */
    private void startRecording() {
        AudioPlayer.getInstance().stop();
        AudioPlayer2.getInstance().stop();
        setVoiceItemRecording(false);
        stopAdapterPlayback();
        startRecordingTo(voicePathFor(question.getScore()));
    }

    /**
     * Runs every 100 ms from the first post until stopVolumeUpdates. The volume is sent as the
     * message's what value only while the recorder is running; the loop keeps posting either way.
     */
    private void updateVolumeLevel() {
        if (volumeHandler != null) {
            if (recorder != null && recorder.isRecording()) {
                int currentVolume = recorder.getCurrentVolume();
                volumeHandler.sendEmptyMessage(currentVolume);
            }
            volumeHandler.postDelayed(volumeRunnable, 100);
        }
    }

    // Starts recording once the record button has been held for the long-press timeout
    private final Handler longPressHandler = new Handler() {
        // what 0 is the only message this handler receives, sent by onRecordPress after the
        // long-press timeout.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                recordStarted = true;
                startRecording();
            }
        }
    };

    /**
     * Removing callbacks and messages with a null token clears both the polling runnable and any
     * volume messages still queued.
     */
    private void stopVolumeUpdates() {
        if (volumeHandler != null) {
            volumeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Ends a recording from release or timeout. The stored answer and upload follow later, in the
     * RecordStopEvent handler.
     */
    private void finishRecording() {
        stopRecorder();
    }

    // Maps the recorder volume (message what) to the volume hint image level
    private Handler volumeHandler = new Handler() {
        // The thresholds map the volume to levels 1–9. For example, 70 falls under 72 and gives
        // level 3, and anything at 86 or above gives level 9.
        public void handleMessage(Message msg) {
            if (msg.what < 53) {
                recordVolumeHint.setImageLevel(1);
            } else if (msg.what < 60) {
                recordVolumeHint.setImageLevel(2);
            } else if (msg.what < 66) {
                recordVolumeHint.setImageLevel(2);
            } else if (msg.what < 72) {
                recordVolumeHint.setImageLevel(3);
            } else if (msg.what < 78) {
                recordVolumeHint.setImageLevel(4);
            } else if (msg.what < 80) {
                recordVolumeHint.setImageLevel(5);
            } else if (msg.what < 82) {
                recordVolumeHint.setImageLevel(6);
            } else if (msg.what < 84) {
                recordVolumeHint.setImageLevel(7);
            } else if (msg.what < 86) {
                recordVolumeHint.setImageLevel(8);
            } else {
                recordVolumeHint.setImageLevel(9);
            }
        }
    };

    /**
     * Bridges Handler.postDelayed to updateVolumeLevel, which posts this same runnable again.
     */
    private Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            updateVolumeLevel();
        }
    };

    /**
     * Whole seconds since recording began. The touch listener and the timer both read it to choose
     * which hints to show.
     */
    int recordSeconds = 0;
    private boolean recordStopped = false;
    private Handler timerHandler = new Handler();
    /**
     * Each tick adds one second. From 590 to 600 it shows the remaining count, unless the cancel
     * hint is up. At 600 it stops the recording and sets the timed-out flag, and posting ends
     * because recordStopped is then true.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            recordSeconds++;
            // For example, at recordSeconds 598 the countdown shows 2; at 600 it shows 0, and the
            // check below stops the recording in the same tick.
            if (recordSeconds >= maxRecordSeconds() - 10 && recordSeconds <= maxRecordSeconds()) {
                int reducedSeconds = maxRecordSeconds() - recordSeconds;
                recordVoiceHint.setVisibility(View.GONE);
                recordVolumeHint.setVisibility(View.GONE);
                recordTimerHintText.setText(String.valueOf(reducedSeconds));
                if (cancelSendVoiceHint.getVisibility() != View.VISIBLE) {
                    recordTimerHintText.setVisibility(View.VISIBLE);
                } else {
                    recordTimerHintText.setVisibility(View.GONE);
                }
            } else if (recordSeconds > maxRecordSeconds()) {
                recordVoiceHint.setVisibility(View.GONE);
                recordVolumeHint.setVisibility(View.GONE);
                recordHintText.setVisibility(View.GONE);
                recordTimerHintText.setVisibility(View.GONE);
                cancelSendVoiceHint.setVisibility(View.GONE);
                recordTimeoutHintText.setVisibility(View.VISIBLE);
            }
            // The timed-out flag makes the following finger lift return early in onRecordRelease
            // instead of stopping a second time.
            if (recordSeconds >= maxRecordSeconds()) {
                AppUtils.showLongToast("录音时间过长");
                recordStopped = true;
                recordTimedOut = true;
                finishRecording();
            }

            // Posts itself again only while recording continues, which gives a chain of one-second
            // ticks.
            if (!recordStopped) {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Stops both players, the bubble animation on record pages and any adapter playback; the
     * recorder itself is left alone.
     */
    private void resetRecording() {
        if (question == null) {
            return;
        }

        AudioPlayer2.getInstance().stop();
        AudioPlayer.getInstance().stop();

        String type = question.getType();
        if ("record".equals(type) || "record_speak".equals(type)) {
            setVoiceItemRecording(false);
        }
        stopAdapterPlayback();
    }

    /**
     * Each onEvent method is an EventBus subscriber, delivered once registered in onCreateView and
     * until onDestroyView.
     */
    public void onEvent(AppEvents.StopAllVoiceEvent event) {
        resetRecording();
    }


    /**
     * A questionId of -1 applies to every page; otherwise only the matching page resets.
     */
    public void onEvent(AppEvents.StopVoiceEvent event) {
        if (event.questionId == -1 || event.questionId == question.getScore()) {
            resetRecording();
        }
    }

    /**
     * After any exam phase change the page stops its audio and redraws the status bar for the new
     * phase.
     */
    public void onEvent(AppEvents.ExamStateChangedEvent event) {
        if (question == null) {
            return;
        }
        resetRecording();
        updateStateView();
    }

    /**
     * Handles -1 or this page's id. Answer-type pages scroll back to the top and rebind in the new
     * mode; record pages hide the record button once recording is no longer allowed.
     */
    public void onEvent(AppEvents.AnswerStatusUpdateEvent event) {
        if (question == null) {
            return;
        }
        if (event.questionId != -1 && event.questionId != question.getScore()) {
            return;
        }

        String type = question.getType();
        if ("single_choice".equals(type) || "multi_choice".equals(type) || "select_choice".equals(type)
                || "input".equals(type) || "take_photo".equals(type) || "photo_review".equals(type)) {
            if (answerAdapter != null) {
                answerAdapter.setMode(getAnswerState());
                if (questionList != null) {
                    questionList.smoothScrollToPosition(0);
                }
                answerAdapter.notifyDataSetChanged();
            }
        } else if ("record".equals(type) || "record_speak".equals(type)) {
            // The button is only hidden here, never shown, so recording that becomes allowed again
            // takes effect when the view is next created.
            if (!isRecordingAllowed()) {
                recordButton.setVisibility(View.GONE);
            }
            if (answerAdapter != null) {
                answerAdapter.setMode(getAnswerState());
                answerAdapter.notifyDataSetChanged();
            }
        }
        updateStateView();
    }

    /**
     * Refreshes the submit area and adapter mode for any submit result; playback is stopped only
     * when the result is for this page.
     */
    public void onEvent(AppEvents.SubmitResultEvent event) {
        ((ActivityQuestionPageV2)getActivity()).refreshSubmitArea();

        if(answerAdapter != null) {
            answerAdapter.setMode(getAnswerState());
        }

        // The adapter is not null-checked on this path, so this page's views must exist when a
        // result arrives for it.
        if (question != null && event.questionId == question.getScore()) {
            AudioPlayer2.getInstance().stop();
            setVoiceItemRecording(false);
            answerAdapter.stopPlaying();
        }

        if (questionList != null && answerAdapter != null) {
            questionList.smoothScrollToPosition(0);
        }
    }

    /**
     * Waits 500 ms before jumping to the last row, giving the list time to settle before it
     * scrolls.
     */
    public void onEvent(AppEvents.ScrollToBottomEvent event) {
        if (event.questionId == question.getScore()) {
            if (questionList != null && answerAdapter != null) {
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        questionList.scrollToPosition(answerAdapter.getItemCount() - 1);
                    }
                }, 500);
            }
        }
    }

    /**
     * Shows the recording overlay when a recording for this page's id starts.
     */
    public void onEvent(AppEvents.RecordStartEvent event) {
        if (event.id == question.getScore()) {
            showRecordingHint();
        }
    }

    /**
     * Saves the recording only if the release happened outside the cancel zone, where the hint
     * still reads the slide-up prompt. A release in the cancel zone only hides the overlay, and
     * the file is kept without being stored as the answer.
     */
    public void onEvent(AppEvents.RecordStopEvent event) {
        if (event.id != question.getScore()) {
            return;
        }

        if (recordHintText.getText().equals("上滑取消")) {
            String path = voicePathFor(question.getScore());
            AnswerSheet answer = getAnswerCache();

            // Stores the local path as unsent, then passes the file's measured duration to
            // removeVoicePath, and the bound voice row shows the same duration.
            answer.recordVoicePath(0, path, false);
            int duration = AppUtils.getAudioDurationSeconds(path);
            answer.removeVoicePath(0, duration);

            RecyclerView.ViewHolder view = questionList.findViewHolderForAdapterPosition(1);
            if (view != null && view instanceof QuestionPageAdapter.VoiceViewHolder) {
                ((QuestionPageAdapter.VoiceViewHolder)view).setDuration(duration);
            }
            updateRecordIcon();

            if (pageSubmit) {
                notifyPageChanged();
            }

            // record_speak answers replace the path with RECORD_SPEAK_VOICE_KEY marked as sent and
            // a duration of 0, and nothing is uploaded. Record answers upload the file.
            if (isRecordSpeak()) {
                answer.recordVoicePath(0, RECORD_SPEAK_VOICE_KEY, true);
                answer.removeVoicePath(0, 0);
            } else {
                uploadVoice(path);
            }

        }

        hideRecordStateHint();
    }

    /**
     * Removes the sticky event first so it is handled once and not delivered again on a later
     * registration.
     */
    public void onEvent(AppEvents.AutoPlayVoiceEvent event) {
        // The status bar is redrawn for every page that receives the event; the title audio starts
        // only on the page whose id matches.
        EventBus.getDefault().removeStickyEvent(event);
        if (question == null) {
            return;
        }
        updateStateView();

        if (question.getScore() == event.questionId) {
            if (!TextUtils.isEmpty(question.getVoiceUrl())) {
                answerAdapter.togglePlaying(0, true);
                playVoice(question.getVoiceUrl(), question.getScore());
            }
        }
    }

    /**
     * Reacts only when the event's id differs from this page's, clearing this page's bubble and
     * row play states.
     */
    public void onEvent(AppEvents.VoicePlayedEvent event) {
        if (event.id != question.getScore()) {
            if ("record".equals(question.getType()) || "record_speak".equals(question.getType())) {
                setVoiceItemRecording(false);
            }
            stopAdapterPlayback();
        }
    }

    /**
     * Unlike VoicePlayedEvent, this resets play indicators only for the matching id.
     */
    public void onEvent(AppEvents.RefreshEvent event) {
        if (event.id == question.getScore()) {
            if ("record".equals(question.getType()) || "record_speak".equals(question.getType())) {
                setVoiceItemRecording(false);
            }
            stopAdapterPlayback();
        }
    }

    /**
     * Clears this page's play indicators and reports the error only when the failing id is this
     * page's.
     */
    public void onEvent(AppEvents.VoicePlayErrorEvent event) {
        if (event.questionId == question.getScore()) {
            if ("record".equals(question.getType()) || "record_speak".equals(question.getType())) {
                setVoiceItemRecording(false);
            }
            stopAdapterPlayback();
            AppUtils.showLongToast("音频播放出错");
        }
    }

    /**
     * True while AudioPlayer2 is playing this page's id on a record page and no adapter row is
     * marked as playing, which is the state where the voice bubble owns playback.
     */
    private boolean canRecordNow() {
        return AudioPlayer2.getInstance().isPlayingId(question.getScore()) && ("record".equals(question.getType()) || "record_speak".equals(question.getType())) && !isAnswerSelected();
    }

    /**
     * getPlayingPosition() returns -1 when no row is playing; a null adapter also counts as none.
     */
    private boolean isAnswerSelected() {
        return answerAdapter != null && answerAdapter.getPlayingPosition() != -1;
    }

    /**
     * Plays a source under the given id. The record_speak placeholder maps to the local recording
     * file; anything else is played from the AudioPlayer2 cache when present, or loaded over the
     * network when it is available.
     */
    private void playVoice(String voicePath, int playId) {
        if(TextUtils.isEmpty(voicePath))
        {
            return;
        }

        if(voicePath.equals("record_speak_voice")) {
            String filePath = voicePathFor(question.getScore());
            AudioPlayer2.getInstance().playWithId(filePath, playId);
        } else {
            File cache = new File(AudioPlayer2.getCachePath(voicePath));
            if (cache.exists())
            {
                AudioPlayer2.getInstance().playWithId(cache.getAbsolutePath(), playId);
            }
            else
            {
                // With no cache file and no network, only a toast is shown, so callers that
                // already marked a row as playing keep that mark until a stop or error event
                // clears it.
                if (DialogUtils.isNetworkAvailable(getActivity())) {
                    AudioPlayer2.getInstance().loadById(voicePath, playId);
                } else {
                    AppUtils.showLongToast("检测到当前无网络连接");
                }
            }
        }
    }

    /**
     * Uploads localPath to uploadUrl on a background thread. Both fields must be set before
     * execute(), because doInBackground ignores its varargs.
     */
    public class UploadTask extends AsyncTask<String, String, Boolean> {
        public String localPath;
        public String uploadUrl;

        @Override
        protected Boolean doInBackground(String... strings) {

            // try 3 times
            int tryCount = 3;
            // Makes up to three attempts. For example, a failure followed by a success returns
            // true after two attempts, and three failures return false.
            while (tryCount > 0) {
                boolean success = FileDownloader.upload(uploadUrl, localPath);
                // A 403 or 404 after an attempt ends the loop with false at once; this check comes
                // before the success flag.
                if (NetworkUtils.getLastErrorCode() == 404 || NetworkUtils.getLastErrorCode() == 403) {
                    break;
                }

                if (success) {
                    return true;
                }
                tryCount--;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
        }
    }


    /**
     * Image upload that also carries the question id and answer index, so its result can find the
     * photo row and the answer entry.
     */
    public class ImageUploadTask extends UploadTask {
        int questionId;
        int answerIndex;

        @Override
        protected Boolean doInBackground(String... strings) {
            return super.doInBackground(strings);
        }

        /**
         * Runs on the main thread before the upload and calls markPhotoFailed on the row with the
         * local path.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RecyclerView.ViewHolder viewHolder = questionList.findViewHolderForAdapterPosition(answerIndex + 1);
            if (viewHolder != null && viewHolder instanceof QuestionPageAdapter.PhotoReviewViewHolder) {
                ((QuestionPageAdapter.PhotoReviewViewHolder) viewHolder).markPhotoFailed(localPath);
            }
        }

        /**
         * If the fragment has been detached, the result is posted as an ImageUploadResultEvent,
         * but only while the current activity is ActivityQuestionPageV2; this fragment's sheet and
         * views are not touched.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (getActivity() == null) {
                if (CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2) {
                    AppEvents.ImageUploadResultEvent event = new AppEvents.ImageUploadResultEvent();
                    event.success = success;
                    event.questionId = questionId;
                    event.answerIndex = answerIndex;
                    event.localPath = localPath;
                    event.uploadUrl = uploadUrl;

                    EventBus.getDefault().post(event);
                }
                return;
            }
            // On success the local path is replaced by the stripped URL and marked as sent; a 403
            // shows a dialog asking to re-enter, and other errors show a retry message with the
            // code.
            AnswerSheet answers = getAnswerCache();
            if (success) {
                String pathKey = AppUtils.stripQuery(uploadUrl);
                answers.replaceImagePath(answerIndex, localPath, pathKey, true);
            } else {
                String errorMessage = NetworkUtils.getLastErrorMessage();
                int error = NetworkUtils.getLastErrorCode();
                if (error == 403) {
                    DialogUtils.showMessage("答题时间过长，请重新进入", "", true, getActivity());
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(error, errorMessage), false, getActivity());
                }
            }

            // The URL is unflagged whatever the result. After success the stripped key counts as
            // recorded, and after failure the key is free for the next attempt.
            answers.unflagKey(uploadUrl);

            RecyclerView.ViewHolder viewHolder = questionList.findViewHolderForAdapterPosition(answerIndex+1);
            if (viewHolder != null && viewHolder instanceof QuestionPageAdapter.PhotoReviewViewHolder) {
                ((QuestionPageAdapter.PhotoReviewViewHolder)viewHolder).setPhotoStatus(localPath, success);
            }
            if (pageSubmit) {
                notifyPageChanged();
            }
        }
    }

    /**
     * Voice upload; answerIndex is always 0, because the voice answer is stored at index 0 and
     * shown at adapter position 1.
     */
    public class VoiceUploadTask extends UploadTask {
        int questionId;
        int answerIndex;

        @Override
        protected Boolean doInBackground(String... strings) {
            return super.doInBackground(strings);
        }

        /**
         * Shows the sending progress on the voice row, if it is bound, before the upload starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RecyclerView.ViewHolder viewHolder = questionList.findViewHolderForAdapterPosition(1);
            if (viewHolder != null && viewHolder instanceof QuestionPageAdapter.VoiceViewHolder) {
                ((QuestionPageAdapter.VoiceViewHolder)viewHolder).showSendProgress();
            }
        }

        /**
         * After a detach the result is posted as a VoiceUploadResultEvent instead; when attached,
         * success stores the stripped URL as the sent voice path, and row 1 is redrawn either way.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if(getActivity() == null)
            {
                if (CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2) {
                    AppEvents.VoiceUploadResultEvent event = new AppEvents.VoiceUploadResultEvent();
                    event.success = success;
                    event.questionId = questionId;
                    event.answerIndex = answerIndex;
                    event.uploadUrl = uploadUrl;

                    EventBus.getDefault().post(event);
                }
                return;
            }
            // The stripped URL is also the key uploadVoice uses when it deletes the cache, so
            // playVoice loads the uploaded file from the network the first time.
            if (success) {
                uploadUrl = AppUtils.stripQuery(uploadUrl);
                getAnswerCache().recordVoicePath(0, uploadUrl, true);
            } else {
                String errorMessage = NetworkUtils.getLastErrorMessage();
                int error = NetworkUtils.getLastErrorCode();
                if (error == 403) {
                    DialogUtils.showMessage("答题时间过长，请重新进入", "", true, getActivity());
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(error, errorMessage), false, getActivity());
                }
            }

            answerAdapter.notifyItemChanged(1);
            if (pageSubmit) {
                notifyPageChanged();
            }
        }
    }

    /**
     * Every lookup through the host activity uses the page position from the arguments, so this
     * fragment always reflects the activity's current data for that page.
     */
    public Questionnaire getCurrentQuestion() {
        return ((ActivityQuestionPageV2)getActivity()).getQuestionPage(position);
    }

    public  String getExamType() {
        return ((ActivityQuestionPageV2)getActivity()).getInitialPageType();
    }

    /**
     * Page status string from ExamAnswerManager, such as answering, submitted, answered or graded,
     * looked up by the page's id.
     */
    public String getAnswerStatus() {
        Questionnaire quesion = getCurrentQuestion();
        return ExamAnswerManager.getInstance().getPageStatus(quesion.getScore());
    }

    /**
     * Prefers getAnswerView2. When that returns null it falls back to getAnswerView and gives the
     * result to the adapter, which may have been built with a null sheet.
     */
    public AnswerSheet getAnswerCache() {
        AnswerSheet answer = getAnswerCacheForQuestion();
        if (answer == null) {
            answer = getQuestionAnswerCache();
            answerAdapter.setAnswerRecord(answer);
        }
        return answer;
    }

    /**
     * May return null; callers that need a sheet use getAnswerCache.
     */
    public AnswerSheet getAnswerCacheForQuestion() {
        return ((ActivityQuestionPageV2)getActivity()).getAnswerView2(getCurrentQuestion().getScore());
    }

    /**
     * Builds this page's fixed recording file name, for example <userTag>-qp-12-34.mp3.zz for page
     * id 12 and question id 34. It is appended to the vcache directory without adding a separator.
     */
    public String voicePathFor(int questionId) {
        String localPath = String.format("%s-qp-%d-%d.mp3.zz", AppPreferences.getUserTag(), questionPageId, questionId);
        localPath = AppUtils.getVcacheDir() + localPath;
        return  localPath;
    }

    /**
     * Returns the voice path stored at answer index 0, or an empty string when there is no sheet,
     * no answer, or the answer is not a voice answer.
     */
    private String getRecordedVoicePath() {
        AnswerSheet answers = getAnswerCacheForQuestion();
        if (answers == null || answers.getAnswer(0) == null) {
            return "";
        }
        Question answer = answers.getAnswer(0);
        if (answer instanceof Question.VoiceQuestion) {
            return ((Question.VoiceQuestion)answer).getVoicePath();
        }
        return "";
    }

    /**
     * The host activity does the submitting; the button wired in initViews calls this.
     */
    public void onSubmitClick() {
        ((ActivityQuestionPageV2)getActivity()).submitCurrentItem();
    }

    /**
     * Runs on ACTION_DOWN. It resets both recording flags and schedules the start for the system
     * long-press timeout; removing the message first ensures only one start is ever pending.
     */
    public void onRecordPress() {
        if (!hasRecordPermission()) {
            showNoPermissionHint();
            return;
        }
        recordStarted = false;
        recordTimedOut = false;
        longPressHandler.removeMessages(0);
        // Recording starts only if the finger is still down when this fires; onRecordRelease
        // removes it on an earlier lift.
        longPressHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
    }

}

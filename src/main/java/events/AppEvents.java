/*
 * Holds the app's events as static nested classes grouped by feature, and EventBus matches each
 * subscriber to an event by its class. Classes without fields are pure signals that subscribers
 * tell apart only by type. Classes with final fields get their payload through a constructor, and
 * the rest are created empty and filled field by field before posting. A few classes extend
 * another event, so that with event inheritance on, subscribers of the parent type also get them.
 */
package events;

import android.graphics.Bitmap;
import android.view.View;

import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.social.Utils.UMAdapt.SHARE_MEDIA;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * The app's EventBus events. A poster and its subscribers name the same class here; the fields are
 * the ones the subscribers read.
 */
public class AppEvents {

    // ---- recording and playback; id is the recorder's or player's id

    public static class RecordStartEvent {
        public final int id;
        public RecordStartEvent(int id) { this.id = id; }
    }

    public static class RecordStopEvent {
        public final int id;
        public RecordStopEvent(int id) { this.id = id; }
    }

    public static class RecordErrorEvent {
        public final int id;
        /**
         * Carries the error code from the poster alongside the recorder id. The constructor takes
         * the id first and the error code second.
         */
        public final int errorCode;
        public RecordErrorEvent(int id, int errorCode) { this.id = id; this.errorCode = errorCode; }
    }

    /**
     * These five recording signals carry nothing. A subscriber can only tell which one arrived,
     * not from which recorder.
     */
    public static class RecordStartedEvent {}
    public static class RecordFinishedEvent {}
    public static class RecordStartFailedEvent {}
    public static class RecordStopFailedEvent {}
    public static class AsrRecordErrorEvent {}

    public static class RefreshEvent {
        public final int id;
        public RefreshEvent(int id) { this.id = id; }
    }

    public static class PausedEvent {
        public final int id;
        public PausedEvent(int id) { this.id = id; }
    }

    public static class AudioStoppedEvent {
        /**
         * Not final and set by no constructor, so a poster must assign it after creating the
         * event; otherwise subscribers read 0.
         */
        public int id;
    }

    public static class VoicePlayedEvent {
        public final int id;
        public final int duration;
        public final int position;
        /**
         * Three ints in the order id, duration, position. Swapping duration and position still
         * compiles, but hands subscribers the wrong values.
         */
        public VoicePlayedEvent(int id, int duration, int position) {
            this.id = id;
            this.duration = duration;
            this.position = position;
        }
    }

    public static class PlayFailedEvent {
        public final int id;
        public PlayFailedEvent(int id) { this.id = id; }
    }

    public static class PlayCompletedEvent {
        public final int id;
        public PlayCompletedEvent(int id) { this.id = id; }
    }

    public static class PlayErrorEvent {
        public final int id;
        public PlayErrorEvent(int id) { this.id = id; }
    }

    public static class FetchResultEvent {
        public final boolean result;
        public FetchResultEvent(boolean result) { this.result = result; }
    }

    public static class DownloadResultEvent {
        public final boolean result;
        public DownloadResultEvent(boolean result) { this.result = result; }
    }

    /**
     * All three ints are set after construction and stay 0 until the poster assigns them.
     */
    public static class PlayerStateEvent {
        public int state;
        public int position;
        public int duration;
    }

    public static class DialogPlayStateEvent {
        public int state;
    }

    public static class ReplayStateEvent {
        public int state;
    }

    public static class WordPlayEvent {}
    public static class WordPlayFailedEvent {}
    public static class AudioPlayFailedEvent {}
    public static class StopAllVoiceEvent {}

    public static class PlayVoiceEvent {
        public final int index;
        public PlayVoiceEvent(int index) { this.index = index; }
    }

    public static class PrepareVoiceEvent {
        /**
         * Stores the array as passed, so the poster and every subscriber share one array; changing
         * it after posting changes what subscribers read.
         */
        public final String[] words;
        public PrepareVoiceEvent(String[] words) { this.words = words; }
    }

    // ---- question pages; questionId is the question's id

    public static class StopVoiceEvent {
        /**
         * Left non-final because SubmittingEvent and SubmitDoneEvent subclass some of these
         * classes and assign questionId in their own constructors.
         */
        public int questionId;
    }

    public static class AutoPlayVoiceEvent {
        public int questionId;
    }

    public static class VoicePlayErrorEvent {
        public int questionId;
    }

    public static class AnswerStatusUpdateEvent {
        /**
         * Parent of SubmitDoneEvent, so its subscribers also receive SubmitDoneEvent when event
         * inheritance is on.
         */
        public int questionId;
    }

    public static class SubmitResultEvent {
        /**
         * Parent of SubmittingEvent, which fills this inherited field from its constructor.
         */
        public int questionId;
    }

    public static class ScrollToBottomEvent {
        public int questionId;
    }

    /**
     * Parent of ExamSectionEndEvent and ExamSectionStartEvent, so one subscriber to this type can
     * catch both section changes.
     */
    public static class ExamStateChangedEvent {}
    public static class ChoiceResetEvent {}

    public static class PageSelectedEvent {
        public final int questionId;
        public PageSelectedEvent(int questionId) { this.questionId = questionId; }
    }

    public static class RecordAnswerShownEvent {
        public final int questionId;
        public RecordAnswerShownEvent(int questionId) { this.questionId = questionId; }
    }

    /** A question's own hand-in starts: its page stops its playback, and the submit area is refreshed. */
    public static class SubmittingEvent extends SubmitResultEvent {
        /**
         * Sets the inherited questionId field, because the parent class has only its implicit
         * no-argument constructor.
         */
        public SubmittingEvent(int questionId) { this.questionId = questionId; }
    }

    /** Hand-in done: the question's page, or every page (-1) for the whole paper, shows its answer state. */
    public static class SubmitDoneEvent extends AnswerStatusUpdateEvent {
        /**
         * Delegates to the one-argument form with -1, the value that stands for the whole paper.
         */
        public SubmitDoneEvent() { this(-1); }
        public SubmitDoneEvent(int questionId) { this.questionId = questionId; }
    }

    public static class SubmitFailedEvent {}
    public static class SubmitEvent {}
    public static class QuestionPageClosedEvent {}
    public static class AwardEvent {}
    public static class ExamSectionEndEvent extends ExamStateChangedEvent {}

    public static class ExamSectionStartEvent extends ExamStateChangedEvent {
        public final int lastPageId;
        public final int newPageId;
        /**
         * Takes the last page id first and the new page id second.
         */
        public ExamSectionStartEvent(int lastPageId, int newPageId) {
            this.lastPageId = lastPageId;
            this.newPageId = newPageId;
        }
    }

    public static class InputClickEvent {
        public int index;
        public int subIndex;
    }

    /**
     * Has the same index and subIndex pair as InputClickEvent plus a type, but as a separate class
     * it never reaches InputClickEvent's subscribers.
     */
    public static class ItemClickEvent {
        public int index;
        public int subIndex;
        public int type;
    }

    /**
     * Filled field by field; the strings stay null and the ints stay 0 for any field the poster
     * does not set.
     */
    public static class ImageUploadResultEvent {
        public boolean success;
        public int questionId;
        public int answerIndex;
        public String localPath;
        public String uploadUrl;
    }

    /**
     * Has the same shape as ImageUploadResultEvent but without a local path.
     */
    public static class VoiceUploadResultEvent {
        public boolean success;
        public int questionId;
        public int answerIndex;
        public String uploadUrl;
    }

    // ---- Q&A list

    public static class QuestionUpdatedEvent {
        public final AnswerQuestionItem item;
        /**
         * Holds the item reference as passed, so subscribers see later changes made to that same
         * object.
         */
        public QuestionUpdatedEvent(AnswerQuestionItem item) { this.item = item; }
    }

    public static class QuestionPostedEvent {
        public AnswerQuestionItem item;
        public int position;
    }

    public static class QuestionClosedEvent {
        public AnswerQuestionItem item;
    }

    public static class QuestionDeletedEvent {
        public AnswerQuestionItem item;
    }

    public static class QuestionsLoadedEvent {
        public final boolean success;
        public QuestionsLoadedEvent(boolean success) { this.success = success; }
    }

    // ---- challenges and recite

    public static class AnswerResultEvent {
        public final boolean isRight;
        public AnswerResultEvent(boolean isRight) { this.isRight = isRight; }
    }

    /**
     * NextQuestionEvent and NextQuestionEvent2 are unrelated classes, so a subscriber to one never
     * receives the other.
     */
    public static class NextQuestionEvent {}
    public static class NextQuestionEvent2 {}
    public static class QuestionAdvancedEvent {}
    public static class HandwritingRejectEvent {}
    public static class ShowWordQuestionEvent {}
    public static class ShowTranslationQuestionEvent {}
    public static class ShowFillQuestionEvent {}
    public static class ShowSpellQuestionEvent {}
    public static class ShowListenQuestionEvent {}
    public static class ShowSentenceQuestionEvent {}
    public static class ConfirmEvent {}
    /**
     * Separate from RefreshEvent, which carries a player id; each reaches only its own
     * subscribers.
     */
    public static class RefreshEvent2 {}
    public static class ReviewTurnEvent {}
    public static class WriteStartEvent {}
    public static class WriteProgressEvent {}

    public static class LessonTurnUpdateEvent {
        public final int lesson;
        public LessonTurnUpdateEvent(int lesson) { this.lesson = lesson; }
    }

    public static class HandwritingResultEvent {
        public final boolean isCorrect;
        public final String kana;
        /**
         * A list of lists of int arrays, stored by reference as passed.
         */
        public final ArrayList<ArrayList<int[]>> strokes;
        public HandwritingResultEvent(boolean isCorrect, String message, String kana, ArrayList<ArrayList<int[]>> strokes) {
            this.isCorrect = isCorrect;
            this.kana = kana;
            this.strokes = strokes;
        }
    }

    public static class HandwritingTextEvent {
        public final String text;
        public final String romaji;
        /**
         * Takes the text first and the romaji second.
         */
        public HandwritingTextEvent(String text, String romaji) { this.text = text; this.romaji = romaji; }
    }

    public static class WritingButtonEvent {
        public int viewId;
        public String content;
    }

    /**
     * The recite and complex-challenge request and retry events all carry a lesson. Only
     * ReciteRetryEvent fixes it through a constructor; the others need it assigned after creation.
     */
    public static class ReciteRequestEvent {
        public int lesson;
    }

    public static class ReciteRetryEvent {
        public final int lesson;
        public ReciteRetryEvent(int lesson) { this.lesson = lesson; }
    }

    public static class ComplexChallengeRequestEvent {
        public int lesson;
    }

    public static class ComplexChallengeRetryEvent {
        public int lesson;
    }

    public static class ChallengeModeEvent {
        public final boolean isChallengeMode;
        public final int lesson;
        /**
         * Takes the mode flag first and the lesson second.
         */
        public ChallengeModeEvent(boolean isChallengeMode, int lesson) {
            this.isChallengeMode = isChallengeMode;
            this.lesson = lesson;
        }
    }

    public static class WordResultEvent {
        public String word;
        public int result;
        public int id;
    }

    // ---- stage and lessons

    public static class LessonDoneEvent {
        public final int lesson;
        public LessonDoneEvent(int lesson) { this.lesson = lesson; }
    }

    /**
     * Separate from LessonSelectedEvent further down, which carries an index, so the two reach
     * different subscribers.
     */
    public static class LessonSelectedEvent2 {
        public final int lesson;
        public LessonSelectedEvent2(int lesson) { this.lesson = lesson; }
    }

    public static class ScrollToLessonEvent {
        public final int position;
        public ScrollToLessonEvent(int position) { this.position = position; }
    }

    public static class LessonPassedEvent {
        public final int sceneIndex;
        public final int lessonIndex;
        /**
         * Takes the scene index first and the lesson index second.
         */
        public LessonPassedEvent(int sceneIndex, int lessonIndex) {
            this.sceneIndex = sceneIndex;
            this.lessonIndex = lessonIndex;
        }
    }

    public static class CheckInEvent {
        public String checkinTarget;
    }

    public static class ResumeRefreshEvent {}
    public static class StageDataChangedEvent {}
    public static class StageFinishEvent {}

    public static class SceneOpenEvent {
        public final int sceneIndex;
        public final View view;
        public final int[] location;
        /**
         * Keeps the view and the location array as passed, so subscribers read the array's
         * contents at the time they run, not at the time of posting.
         */
        public SceneOpenEvent(int sceneIndex, View view, int[] location) {
            this.sceneIndex = sceneIndex;
            this.view = view;
            this.location = location;
        }
    }

    // ---- quest list (home)

    public static class LessonProgressEvent {
        public final int sceneIndex;
        public final int stepIndex;
        public LessonProgressEvent(int sceneIndex, int stepIndex) {
            this.sceneIndex = sceneIndex;
            this.stepIndex = stepIndex;
        }
    }

    public static class QuestFinishedEvent {
        public final int sceneIndex;
        public final int stepIndex;
        public QuestFinishedEvent(int sceneIndex, int stepIndex) {
            this.sceneIndex = sceneIndex;
            this.stepIndex = stepIndex;
        }
    }

    /**
     * StepProgressEvent and ItemUpdateEvent hold the same pair as the constructor-built events
     * above, but their fields are set after creation.
     */
    public static class StepProgressEvent {
        public int sceneIndex;
        public int stepIndex;
    }

    public static class ItemUpdateEvent {
        public int sceneIndex;
        public int stepIndex;
    }

    /**
     * SceneActionEvent and QuestActionEvent both take the scene index first and the action type
     * second.
     */
    public static class SceneActionEvent {
        public final int sceneIndex;
        public final int actionType;
        public SceneActionEvent(int sceneIndex, int actionType) {
            this.sceneIndex = sceneIndex;
            this.actionType = actionType;
        }
    }

    public static class QuestActionEvent {
        public final int sceneIndex;
        public final int actionType;
        public QuestActionEvent(int sceneIndex, int actionType) {
            this.sceneIndex = sceneIndex;
            this.actionType = actionType;
        }
    }

    public static class UnlockClassEvent {
        public final int index;
        public UnlockClassEvent(int index) { this.index = index; }
    }

    public static class ClaimRewardEvent {
        public int position;
    }

    public static class ScenesVisibleEvent {
        /**
         * Null until the poster assigns a list.
         */
        public ArrayList<Integer> sceneIds;
    }

    public static class CustomCardEvent {
        public final JSONObject extras;
        public CustomCardEvent(JSONObject extras) { this.extras = extras; }
    }

    /**
     * Filled field by field; the card type stays 0 and the strings and extra stay null unless they
     * are set.
     */
    public static class CardAddedEvent {
        public int cardType;
        public String title;
        public String subtitle;
        public String key;
        public JSONObject extra;
    }

    public static class RemoveCardEvent {
        public final int cardType;
        public final String key;
        public final int position;
        /**
         * The one-argument form fills key with an empty string and position with -1, passing the
         * card type unchanged.
         */
        public RemoveCardEvent(int cardType) { this(cardType, "", -1); }
        public RemoveCardEvent(int cardType, String key, int position) {
            this.cardType = cardType;
            this.key = key;
            this.position = position;
        }
    }

    /**
     * Only itemType is fixed at construction; title, key and extra are optional and may still be
     * null when a subscriber reads them.
     */
    public static class ShowPageEvent {
        public final int itemType;
        public String title;
        public String key;
        public JSONObject extra;
        public ShowPageEvent(int itemType) { this.itemType = itemType; }
    }

    public static class MissionCardEvent {
        /**
         * The map is stored by reference as passed.
         */
        public final Map<String, String> params;
        public MissionCardEvent(Map<String, String> params) { this.params = params; }
    }

    public static class JsonMessageEvent {
        public final JSONObject data;
        public JsonMessageEvent(JSONObject data) { this.data = data; }
    }

    public static class UnlockedIdsEvent {
        public final ArrayList<Integer> ids;
        public UnlockedIdsEvent(ArrayList<Integer> ids) { this.ids = ids; }
    }

    public static class ShareEvent {
        public final int questIndex;
        public final int stepIndex;
        /**
         * Typed as Object, so a subscriber has to cast it; ShareEvent2 further down carries its
         * media as the concrete share type instead.
         */
        public final Object media;
        public final boolean toGroup;
        /**
         * The argument order is quest index, step index, media, then the group flag.
         */
        public ShareEvent(int questIndex, int stepIndex, Object media, boolean toGroup) {
            this.questIndex = questIndex;
            this.stepIndex = stepIndex;
            this.media = media;
            this.toGroup = toGroup;
        }
    }

    public static class AccountRefreshEvent {}
    public static class RefreshAllEvent {}
    public static class ReloadCardsEvent {}
    public static class CardLimitEvent {}
    public static class NetworkCheckEvent {}
    public static class UnlockCompleteEvent {}
    public static class QuestChangedEvent {}
    public static class ClockInEvent {}
    public static class ContinueEvent {}
    public static class SyncEvent {}

    // ---- mission backtrack

    public static class StepResultEvent {
        public final int dayOffset;
        public final int stepIdx;
        public final int itemIdx;
        /**
         * Three ints in the order day offset, step index, item index; mixing them up compiles
         * without error.
         */
        public StepResultEvent(int dayOffset, int stepIdx, int itemIdx) {
            this.dayOffset = dayOffset;
            this.stepIdx = stepIdx;
            this.itemIdx = itemIdx;
        }
    }

    public static class HintClickEvent {
        public final int position;
        public HintClickEvent(int position) { this.position = position; }
    }

    /**
     * Field-less signals for the backtrack screens.
     */
    public static class AdapterRefreshEvent {}
    public static class LessonUpdateEvent {}

    // ---- books

    public static class CoverSelectEvent {
        public final int index;
        public CoverSelectEvent(int index) { this.index = index; }
    }

    public static class DownloadFinishedEvent {
        /**
         * The path is stored as passed; nothing here checks it.
         */
        public final String path;
        public DownloadFinishedEvent(String path) { this.path = path; }
    }

    public static class DownloadStartEvent {}
    public static class BookReadyEvent {}
    public static class ToneLibReadyEvent {}
    public static class WordbookChangedEvent {}
    public static class BookSwitchStartEvent {}
    public static class BookSwitchedEvent {}
    public static class UiRefreshEvent {}
    public static class FinishActivityEvent {}
    public static class BookChangedEvent {}
    public static class DataLoadedEvent {}

    public static class UrlChangedEvent {
        public final String url;
        public UrlChangedEvent(String url) { this.url = url; }
    }

    // ---- account and sync

    public static class SyncResultEvent {
        public final int code;
        public final String message;
        /**
         * Takes the code first and the message second.
         */
        public SyncResultEvent(int code, String message) { this.code = code; this.message = message; }
    }

    public static class LoginUserEvent {
        public final String account;
        public LoginUserEvent(String account) { this.account = account; }
    }

    /**
     * Both strings stay null until the poster assigns them.
     */
    public static class FillAccountEvent {
        public String account;
        public String password;
    }

    public static class SyncDoneEvent {}
    public static class RegisterSuccessEvent {}
    public static class UserInfoChangedEvent {}

    public static class UpdateCheckEvent {
        /**
         * False unless the poster sets it.
         */
        public boolean hasNewVersion;
    }

    /**
     * CreditsChangedEvent and PointsChangedEvent share the count, reason and type shape and
     * argument order, but each reaches only its own subscribers.
     */
    public static class CreditsChangedEvent {
        public final int count;
        public final String reason;
        public final int type;
        public CreditsChangedEvent(int count, String reason, int type) {
            this.count = count;
            this.reason = reason;
            this.type = type;
        }
    }

    public static class PointsChangedEvent {
        public final int count;
        public final String reason;
        public final int type;
        public PointsChangedEvent(int count, String reason, int type) {
            this.count = count;
            this.reason = reason;
            this.type = type;
        }
    }

    // ---- count lookups (LoadStatusTask)

    public static class ErrorEvent {
        public final int count;
        public final String message;
        public final int type;
        public ErrorEvent(int count, String message, int type) {
            this.count = count;
            this.message = message;
            this.type = type;
        }
    }

    public static class ResultEvent {
        public final int count;
        public final int type;
        public final boolean checked;
        public ResultEvent(int count, int type, boolean checked) {
            this.count = count;
            this.type = type;
            this.checked = checked;
        }
    }

    // ---- payment

    public static class OrderCancelledEvent {
        public final int targetId;
        public OrderCancelledEvent(int targetId) { this.targetId = targetId; }
    }

    public static class PartnerPaidEvent {
        public final int amount;
        public PartnerPaidEvent(int amount) { this.amount = amount; }
    }

    public static class GoldPaidEvent {
        public final int amount;
        public GoldPaidEvent(int amount) { this.amount = amount; }
    }

    public static class ClassStatusEvent {
        public final int goodId;
        public ClassStatusEvent(int goodId) { this.goodId = goodId; }
    }

    public static class PurchaseSuccessEvent {
        public final int goodId;
        public final String classKey;
        /**
         * The one-argument form passes an empty string as the class key.
         */
        public PurchaseSuccessEvent(int goodId) { this(goodId, ""); }
        public PurchaseSuccessEvent(int goodId, String classKey) { this.goodId = goodId; this.classKey = classKey; }
    }

    public static class ProductPaidEvent {
        public final int goodId;
        public final String classKey;
        /**
         * Same shape and default as PurchaseSuccessEvent; only the class decides which subscribers
         * run.
         */
        public ProductPaidEvent(int goodId) { this(goodId, ""); }
        public ProductPaidEvent(int goodId, String classKey) { this.goodId = goodId; this.classKey = classKey; }
    }

    /**
     * PackageSelectedEvent and PaySuccessEvent both take the good id first and the sequence string
     * second.
     */
    public static class PackageSelectedEvent {
        public final int goodId;
        public final String sequence;
        public PackageSelectedEvent(int goodId, String sequence) { this.goodId = goodId; this.sequence = sequence; }
    }

    public static class PaySuccessEvent {
        public final int goodId;
        public final String sequence;
        public PaySuccessEvent(int goodId, String sequence) { this.goodId = goodId; this.sequence = sequence; }
    }

    public static class PurchaseCompletedEvent {
        public Set<String> productIds;
    }

    public static class SubscriptionSucceededEvent {
        /**
         * Named goodsId, unlike the goodId field in the other payment events.
         */
        public int goodsId;
    }

    public static class ClassPaidEvent {}
    public static class PurchaseStateEvent {}
    public static class CourseOpenedEvent {}

    // ---- classes

    public static class ProgressRecordEvent {
        public int type;
        public String name;
        public String cardTag;
        public JSONObject extra;
    }

    public static class ClassJoinedEvent {}
    public static class ClassListRefreshEvent {}
    public static class ClassDataChangedEvent {}
    public static class CloseActivityEvent {}
    public static class FinishEvent {}

    // ---- talk rooms, AI dialog, translate quiz

    public static class TalkMessageEvent {
        public JSONObject data;
    }

    public static class TeacherEvalEvent {
        public JSONObject data;
    }

    public static class SocketMessageEvent {
        public JSONObject message;
    }

    public static class UserListChangedEvent {
        public Set<String> userIds;
    }

    public static class PositionEvent {
        public int position;
    }

    public static class QuestionEvent {
        public final int index;
        public QuestionEvent(int index) { this.index = index; }
    }

    public static class TalkRoomEvent {
        public final int index;
        public final int position;
        /**
         * Takes the index first and the position second.
         */
        public TalkRoomEvent(int index, int position) { this.index = index; this.position = position; }
    }

    public static class EvalRewardEvent {
        public final int questIndex;
        public final int stepIndex;
        public EvalRewardEvent(int questIndex, int stepIndex) { this.questIndex = questIndex; this.stepIndex = stepIndex; }
    }

    public static class ShowRoleResultEvent {}
    public static class TalkFinishedEvent {}

    /**
     * Its tag, word index, coordinates and line bounds are assigned one by one after creation,
     * unlike SpanTapEvent's constructor-filled fields.
     */
    public static class FuriganaWordClickEvent {
        public int viewTag;
        public int wordIndex;
        public float x;
        public float y;
        public float top;
        public float bottom;
    }

    /**
     * SentenceFuriganaView posts it on a tap: the view's sentence tag and the tapped word, then the
     * tap's raw x and y and the top and bottom of the tapped line on screen, in that order. The field
     * names are ActivityTranslateQuiz's; both subscribers hand them on by position, so centerX holds
     * x, top holds y, bottom the line's top and width its bottom.
     */
    public static class SpanTapEvent {
        public final int sentenceIndex;
        public final int wordIndex;
        public final float centerX;
        public final float top;
        public final float bottom;
        public final float width;
        public SpanTapEvent(int sentenceIndex, int wordIndex, float centerX, float top, float bottom, float width) {
            this.sentenceIndex = sentenceIndex;
            this.wordIndex = wordIndex;
            this.centerX = centerX;
            this.top = top;
            this.bottom = bottom;
            this.width = width;
        }
    }

    /**
     * Both fields stay null until the poster assigns them.
     */
    public static class ShareEvent2 {
        public SHARE_MEDIA media;
        public Bitmap bitmap;
    }

    // ---- reviews, videos, live

    public static class NewReviewEvent {
        public JSONObject data;
    }

    /**
     * Separate from LessonSelectedEvent2 earlier on, which carries a lesson instead of an index.
     */
    public static class LessonSelectedEvent {
        public final int index;
        public LessonSelectedEvent(int index) { this.index = index; }
    }

    public static class LessonLockedEvent {
        public final int index;
        public LessonLockedEvent(int index) { this.index = index; }
    }

    /**
     * Set after creation, so it stays 0 if the poster leaves it unassigned.
     */
    public static class LessonPlayRequestEvent {
        public int index;
    }

    public static class LessonSwitchEvent {
        public final int index;
        public LessonSwitchEvent(int index) { this.index = index; }
    }

    public static class ListPositionEvent {
        public final int position;
        public ListPositionEvent(int position) { this.position = position; }
    }

    public static class VideoSelectedEvent {
        public final int index;
        public VideoSelectedEvent(int index) { this.index = index; }
    }

    public static class TouchStateEvent {
        /**
         * One flag per post; subscribers get the state at the moment of posting, and nothing here
         * tracks earlier states.
         */
        public final boolean touching;
        public TouchStateEvent(boolean touching) { this.touching = touching; }
    }

    public static class VideoUrlResetEvent {
        /**
         * Null until the poster sets it.
         */
        public String url;
    }

    /**
     * Field-less signals for the review, video and live screens; each is matched only by its
     * class.
     */
    public static class PopupDismissedEvent {}
    public static class HintShownEvent {}
    public static class VideoDetailEvent {}
    public static class PptPreviewEvent {}
    public static class TeacherClickEvent {}
    public static class LiveClassEndedEvent {}
    public static class RefreshLessonEvent {}
}

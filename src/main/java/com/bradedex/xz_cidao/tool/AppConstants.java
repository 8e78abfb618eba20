/*
 * Gathers the app's shared values into one class of public static fields with no methods: small
 * int codes grouped by a name stem, string keys, sizes, limits, time spans and a few file names.
 * Most fields are final and set from literals, so Java treats them as compile-time constants and
 * copies their values into each class that reads them; a changed value reaches those classes only
 * when they are recompiled too. The few non-final fields are instead read from this class at each
 * use, so a write from any code is seen by every later reader. Within a group the codes are plain
 * ints, so nothing stops a value from one group being passed where another group's value is
 * expected.
 */
package com.bradedex.xz_cidao.tool;

import com.bradedex.xz_cidao.R;

/**
 * The suppressed inspection reports members whose access could be narrowed; silencing it keeps
 * each field here public even where its only readers share this package.
 */
@SuppressWarnings("WeakerAccess")
public class AppConstants {
	/**
	 * This field and the next are not final, so any class may reassign them at run time and every
	 * later read sees the new value; not being compile-time constants, they are fetched from this
	 * class rather than copied into readers.
	 */
	public static int defaultCount = 3;
	public static int defaultExtraCount = 3;

	/**
	 * Eleven page types run without gaps from 0 to 10, so a value v is one of them exactly when 0
	 * <= v <= 10; a new type would take 11, and any switch over these cases must be checked for
	 * it.
	 */
	public static final int pageType0 = 0;
	public static final int pageType1 = 1;
	public static final int pageType2 = 2;
	public static final int pageType3 = 3;
	public static final int pageType4 = 4;
	public static final int pageType5 = 5;
	public static final int pageType6 = 6;
	public static final int pageType7 = 7;
	public static final int pageType8 = 8;
	public static final int pageType9 = 9;
	public static final int pageType10 = 10;

	/**
	 * List modes use 0 to 3, while reservedCode sits at 999, far outside that range, so it cannot
	 * be confused with any of the four modes.
	 */
	public static final int listMode0 = 0;
	public static final int listMode1 = 1;
	public static final int listMode2 = 2;
	public static final int listMode3 = 3;
	public static final int reservedCode = 999;

	/**
	 * Word modes start at 1, not 0, so an int field left at Java's default of 0 matches none of
	 * the five.
	 */
	public static final int wordMode1 = 1;
	public static final int wordMode2 = 2;
	public static final int wordMode3 = 3;
	public static final int wordMode4 = 4;
	public static final int wordMode5 = 5;

	/**
	 * Each key from here on starts with the app's package name and a dot, which keeps them apart
	 * from keys other packages may place in the same map; most go on with VAL_, this one with I_.
	 * Keys are compared as exact strings, so changing any character makes a value stored under the
	 * old key unreachable.
	 */
	public static final String extraQuestScene = "com.bradedex.xz_cidao.I_QUEST_SCENE";
	public static final String extraSceneIdx = "com.bradedex.xz_cidao.VAL_SCENE_IDX";
	public static final String extraHeartNum = "com.bradedex.xz_cidao.VAL_HEART_NUM";
	public static final String extraLesson = "com.bradedex.xz_cidao.VAL_LESSON";
	public static final String extraColor = "com.bradedex.xz_cidao.VAL_COLOR";
	public static final String extraReciteIsEnd = "com.bradedex.xz_cidao.VAL_RECITE_IS_END";
	public static final String extraUpdateTurn = "com.bradedex.xz_cidao.VAL_UPDATE_TURN";
	public static final String extraChooseBookStat = "com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT";
	public static final String extraGoodGroupIndex = "com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX";
	public static final String extraGoodItemIndex = "com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX";
	public static final String extraIsDisplayWords = "com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS";
	public static final String extraVideoPosition = "com.bradedex.xz_cidao.VAL_VIDEO_POSITION";
	public static final String extraVideoPlayStat = "com.bradedex.xz_cidao.VAL_VIDEO_PLAY_STAT";
	public static final String extraVideoVdataUrl = "com.bradedex.xz_cidao.VAL_VIDEO_VDATA_URL";
	public static final String extraCommentExtra = "com.bradedex.xz_cidao.VAL_COMMENT_EXTRA";
	public static final String extraCommentMode = "com.bradedex.xz_cidao.VAL_COMMENT_MODE";
	public static final String extraCommentMinLength = "com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH";
	public static final String extraPositiveUrl = "com.bradedex.xz_cidao.VAL_POSITIVE_URL";
	public static final String extraPositiveImagePath = "com.bradedex.xz_cidao.VAL_POSITIVE_IMAGE_PATH";
	public static final String extraPositiveAdTitle = "com.bradedex.xz_cidao.VAL_POSITIVE_AD_TITLE";
	public static final String extraVideoLessonIdx = "com.bradedex.xz_cidao.VAL_VIDEO_LESSON_IDX";
	public static final String extraVideoFullscreenUrl = "com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_URL";
	public static final String extraVideoFullscreenDuration = "com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_DURATION";
	public static final String extraVideoFullscreenLessonName = "com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_LESSON_NAME";
	public static final String extraWordsMode = "com.bradedex.xz_cidao.VAL_WORDS_MODE";
	public static final String extraMethodList = "com.bradedex.xz_cidao.VAL_METHOD_LIST";
	public static final String extraReciteRepeatTimes = "com.bradedex.xz_cidao.VAL_RECITE_REPEAT_TIMES";
	public static final String extraUpdateReviewLogic = "com.bradedex.xz_cidao.VAL_UPDATE_REVIEW_LOGIC";
	public static final String extraVlDirectQuestDay = "com.bradedex.xz_cidao.VAL_VL_DIRECT_QUEST_DAY";
	public static final String extraVlDirectQuestItemIdx = "com.bradedex.xz_cidao.VAL_VL_DIRECT_QUEST_ITEM_IDX";
	/**
	 * The quest keys differ only after the shared VAL_QUEST_ stem; two keys with the same full
	 * string would let one value silently replace the other.
	 */
	public static final String extraQuestId = "com.bradedex.xz_cidao.VAL_QUEST_ID";
	public static final String extraQuestDayCount = "com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT";
	public static final String extraQuestIdx = "com.bradedex.xz_cidao.VAL_QUEST_IDX";
	public static final String extraQuestStepItemIdx = "com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX";
	public static final String extraTotalGoodId = "com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID";
	public static final String extraVideoPlayList = "com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST";
	public static final String extraVideoType = "com.bradedex.xz_cidao.VAL_VIDEO_TYPE";
	public static final String extraQuestListPosition = "com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION";
	public static final String extraToolbarTitle = "com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE";
	public static final String extraImageUri = "com.bradedex.xz_cidao.VAL_IMAGE_URI";
	public static final String extraVoiceUrl = "com.bradedex.xz_cidao.VAL_VOICE_URL";
	public static final String extraTalkRoomTheme = "com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME";
	public static final String extraTalkRoomType = "com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE";
	public static final String extraTalkRoomContentType = "com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE";
	public static final String extraTalkRoomMessageType = "com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE";
	public static final String extraTalkRoomRecordAverageLength = "com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH";
	public static final String extraTalkGroupTag = "com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG";
	public static final String extraSurveyUrl = "com.bradedex.xz_cidao.VAL_SURVEY_URL";
	public static final String extraActivityTransitionType = "com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE";
	public static final String extraSentenceRatio = "com.bradedex.xz_cidao.VAL_SETENCE_RATIO";
	public static final String extraTalkRoomDialogDataPath = "com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_PATH ";
	public static final String extraTalkRoomDialogLessonNo = "com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_LESSON_NO";
	public static final String extraTalkRoomDialogDataUrl = "com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_URL";
	public static final String extraMsgGoal = "com.bradedex.xz_cidao.VAL_MSG_GOAL";
	public static final String extraPackageDetailVideoPackage = "com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE";
	public static final String extraPackageDetailGoodId = "com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID";
	public static final String extraPackageDetailGoodIndex = "com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_INDEX";
	public static final String extraLearnMethodTitle = "com.bradedex.xz_cidao.VAL_LEARN_METHOD_TITLE";
	public static final String extraLearnMethodImageArray = "com.bradedex.xz_cidao.VAL_LEARN_METHOD_IMAGE_ARRAY";
	public static final String extraLearnMethodLastRatio = "com.bradedex.xz_cidao.VAL_LEARN_METHOD_LAST_RATIO";
	public static final String extraSmallCardTag = "com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG";
	public static final String extraSmallCardItemType = "com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE";
	public static final String extraSmallCardMainTitle = "com.bradedex.xz_cidao.VAL_SMALL_CARD_MAIN_TITLE";
	public static final String extraSmallCardData = "com.bradedex.xz_cidao.VAL_SMALL_CARD_DATA";
	public static final String extraMsgDetail = "com.bradedex.xz_cidao.VAL_MSG_DETAIL";
	public static final String extraSmallCardLastValidDay = "com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY";
	public static final String extraRequireChallengeConfig = "com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG";
	/**
	 * Four keys share the VAL_IMAGE_FULL_SCREEN_ stem; the last of them ends in _TEXT while its
	 * field name does not, so search by the string, not the field name, when matching stored data.
	 */
	public static final String extraImageFullScreenPosition = "com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION";
	public static final String extraImageFullScreenCanModify = "com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY";
	public static final String extraImageFullScreenCacheEnable = "com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE";
	public static final String extraImageFullScreenOperationHint = "com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_OPERATION_HINT_TEXT";
	public static final String extraQuestionPageId = "com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID";
	public static final String extraClassQuestId = "com.bradedex.xz_cidao.VAL_CLASS_QUEST_ID";
	public static final String extraPresetClassId = "com.bradedex.xz_cidao.VAL_PRESET_CLASS_ID";
	public static final String extraQuestionPageType = "com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE";
	public static final String extraQuestionPageSubmitRequire = "com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE";
	public static final String extraQuestionPageSupportAgainAnswer = "com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUPPORT_AGAIN_ANSWER";
	public static final String extraQuestionPageAnswerAuthKey = "com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY";
	public static final String extraClassBatchNickname = "com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME";
	public static final String extraClassQuestionnaireUrl = "com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL";
	public static final String extraClassApplyResult = "com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT";
	/**
	 * The live keys form their own VAL_LIVE_ family but live in the same namespace as every other
	 * key in this class, so a new one must not repeat any existing string.
	 */
	public static final String extraLiveRoomInfo = "com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO";
	public static final String extraLiveRoomTalkEnable = "com.bradedex.xz_cidao.VAL_LIVE_ROOM_TALK_ENABLE";
	public static final String extraLiveRoomInfoJsonUrl = "com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO_JSON_URL";
	public static final String extraLiveRoomStatus = "com.bradedex.xz_cidao.VAL_LIVE_ROOM_STATUS";
	public static final String extraLiveEventModel = "com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL";
	public static final String extraLiveEventModelList = "com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL_LIST";
	public static final String extraLiveCalendarDataUrl = "com.bradedex.xz_cidao.VAL_LIVE_CALENDAR_DATA_URL";
	public static final String extraIgnoreQuestDoneEvent = "com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT";
	public static final String extraFromRegisterPage = "com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE";
	public static final String extraJoinWxLastValidTime = "com.bradedex.xz_cidao.VAL_JOIN_WX_LAST_VALID_TIME";
	public static final String extraIgnoreAppBeenKilledCheck = "com.bradedex.xz_cidao.VAL_IGNORE_APP_BEEN_KILLED_CHECK";
	public static final String extraClassBatchTypeList = "com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST";
	public static final String extraClassServiceVerifyInfo = "com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO";
	public static final String extraAppReachStaticsEnable = "com.bradedex.xz_cidao.VAL_APP_REACH_STATICS_ENABLE";
	public static final String extraFromClassServicePage = "com.bradedex.xz_cidao.VAL_FROM_CLASS_SERVICE_PAGE";
	public static final String extraAnswerQuestionDetail = "com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL";
	public static final String extraAnswerQuestionCardPosition = "com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_CARD_POSITION";
	public static final String extraEnterFromLogin = "com.bradedex.xz_cidao.VAL_ENTER_FROM_LOGIN";
	public static final String extraUseDefaultNotebook = "com.bradedex.xz_cidao.VAL_USE_DEFAULT_NOTEBOOK";
	public static final String extraIsMissionCardQuest = "com.bradedex.xz_cidao.VAL_IS_MISSION_CARD_QUEST";
	public static final String extraMissionCardAlias = "com.bradedex.xz_cidao.VAL_MISSION_CARD_ALIAS";
	public static final String extraWebviewHasJsBridge = "com.bradedex.xz_cidao.VAL_WEBVIEW_HAS_JSBRIDGE";
	public static final String extraTranslateGameJsonUrl = "com.bradedex.xz_cidao.VAL_TRANSLATE_GAME_JSON_URL";
	public static final String extraVideoOverviewGoodIndex = "com.bradedex.xz_cidao.VAL_VIDEO_OVERVIEW_GOOD_INDEX";
	public static final String extraVideoOverviewDataId = "com.bradedex.xz_cidao.VAL_VIDEO_OVERVIEW_DATA_ID";
	public static final String extraTranslateQuizData = "com.bradedex.xz_cidao.VAL_TRANSLATE_QUIZ_DATA";
	public static final String extraTranslateBookTag = "com.bradedex.xz_cidao.VAL_TRANSLATE_BOOK_TAG";
	public static final String extraAiDialogSceneTag = "com.bradedex.xz_cidao.VAL_AI_DIALOG_SCENE_TAG";

	/**
	 * Login states and sync states both use 0 to 2, so an int alone does not tell which group it
	 * belongs to; the field that holds it has to.
	 */
	public static final int loginState0 = 0;
	public static final int loginState1 = 1;
	public static final int loginState2 = 2;

	public static final int syncState0 = 0;
	public static final int syncState1 = 1;
	public static final int syncState2 = 2;

	/**
	 * These three keys follow the same package-prefixed VAL_ form as the long run above, even
	 * though they are declared apart from it.
	 */
	public static final String extraSeekbarProgress = "com.bradedex.xz_cidao.VAL_SEEKBAR_PROGRESS";
	public static final String extraSeekbarSecondaryProgress = "com.bradedex.xz_cidao.VAL_SEEKBAR_SECONDARY_PROGRESS";
	public static final String extraShareViewLocation = "com.bradedex.xz_cidao.VAL_SHARE_VIEW_LOCATION";

	/**
	 * Lesson kinds run 1 to 10 without gaps; as with word modes, a default 0 matches none of them.
	 */
	public static final int lessonKind1 = 1;
	public static final int lessonKind2 = 2;
	public static final int lessonKind3 = 3;
	public static final int lessonKind4 = 4;
	public static final int lessonKind5 = 5;
	public static final int lessonKind6 = 6;
	public static final int lessonKind7 = 7;
	public static final int lessonKind8 = 8;
	public static final int lessonKind9 = 9;
	public static final int lessonKind10 = 10;

	/**
	 * Order types and sort types share the values 0 to 2, so a value compared against the wrong
	 * group still matches a case.
	 */
	public static final int orderType0 = 0;
	public static final int orderType1 = 1;
	public static final int orderType2 = 2;

	public static final int sortType0 = 0;
	public static final int sortType1 = 1;
	public static final int sortType2 = 2;

	/**
	 * switchOff/switchOn equal toggleOff/toggleOn and simulationOff/simulationOn, 0 and 1, so any
	 * of these pairs compares equal in int tests.
	 */
	public static final int switchOff = 0;
	public static final int switchOn = 1;

	/**
	 * Download states use 0 to 2; a value of 3 or more is outside the group.
	 */
	public static final int downloadState0 = 0;
	public static final int downloadState1 = 1;
	public static final int downloadState2 = 2;

	public static final int sourceType0 = 0;
	public static final int sourceType1 = 1;
	public static final int sourceType2 = 2;

	/**
	 * Action types run 0 to 8 without gaps, nine values in all.
	 */
	public static final int actionType0 = 0;
	public static final int actionType1 = 1;
	public static final int actionType2 = 2;
	public static final int actionType3 = 3;
	public static final int actionType4 = 4;
	public static final int actionType5 = 5;
	public static final int actionType6 = 6;
	public static final int actionType7 = 7;
	public static final int actionType8 = 8;

	public static final int platformType0 = 0;
	public static final int platformType1 = 1;
	public static final int platformType2 = 2;

	public static final String tagX0 = "X0";
	/**
	 * Out of fullScore's 100, a score of 70 meets this mark and 69 falls one short of it.
	 */
	public static final int passScore = 70;
	public static final int toggleOn = 1;
	public static final int toggleOff = 0;
	public static final int maxLevel = 6;
	/**
	 * Taken as a grid, four columns by three rows give 4 × 3 = 12 cells.
	 */
	public static final int columnCount = 4;
	public static final int rowCount = 3;
	/**
	 * The extension includes its leading dot, so "lesson" + cbkExtension gives "lesson.cbk" with
	 * no dot to add.
	 */
	public static final String cbkExtension = ".cbk";
	/**
	 * Equal to requestLimit, 200; changing one does not change the other.
	 */
	public static final int pageSizeLimit = 200;

	/**
	 * Channel types run 0 to 4 without gaps.
	 */
	public static final int channelType0 = 0;
	public static final int channelType1 = 1;
	public static final int channelType2 = 2;
	public static final int channelType3 = 3;
	public static final int channelType4 = 4;

	/**
	 * Each of the five domain suffixes starts with '@' and ends in ".wordapp.example", differing
	 * only in the label right after '@'; an endsWith test needs the whole suffix to tell them
	 * apart, since the shared tail alone matches all five.
	 */
	public static final String errorEmailDomain = "@error.wordapp.example";
	public static final String wechatEmailDomain = "@wechat.wordapp.example";
	// No fixed contact: the server_config of the login reply names the WeChat contacts.
	public static final String DEFAULT_PURCHASED_WECHAT = "";
	public static final String DEFAULT_PUBLIC_WECHAT = "";
	public static final String DEFAULT_TEACHER_WECHAT = "";
	public static final String weiboEmailDomain = "@weibo.wordapp.example";
	public static final String qqEmailDomain = "@qq.wordapp.example";
	public static final String phoneEmailDomain = "@phone.wordapp.example";

	/**
	 * Account types use 0 to 2.
	 */
	public static final int accountType0 = 0;
	public static final int accountType1 = 1;
	public static final int accountType2 = 2;

	/**
	 * The large batch is exactly twice the small one, 20 against 10.
	 */
	public static final int largeBatchSize = 20;
	public static final int smallBatchSize = 10;

	/**
	 * The parts 8.0 and 498 recur in nbkHashFileName and in the raw resource name, so a version
	 * change needs all three kept in step.
	 */
	public static final String versionString = "8.0-498";
	public static final int dataVersion = 31;
	/**
	 * The resource name below spells the same parts with underscores in place of dots, because
	 * Android resource names allow only lowercase letters, digits and underscores.
	 */
	public static final String nbkHashFileName = "jpn_8.0_498_nbkhash.dat";
	/**
	 * R.raw ids are generated at build time from the files in res/raw, so the build fails if the
	 * matching raw file is removed or renamed.
	 */
	public static final int nbkHashRawResId = R.raw.jpn_8_0_498_nbkhash;

	public static final int optionFirst = 1;
	public static final int optionNone = 0;
	public static final int optionSecond = 1;
	public static final int optionThird = 2;
	/**
	 * Converts seconds to milliseconds: timeoutSeconds' 120 × 1000 = 120000 ms.
	 */
	public static final int millisPerSecond = 1000;
	public static final String sd480Key = "sd480";

	/**
	 * Quality codes run 0 to 4 without gaps.
	 */
	public static final int quality0 = 0;
	public static final int quality1 = 1;
	public static final int quality2 = 2;
	public static final int quality3 = 3;
	public static final int quality4 = 4;

	/**
	 * Grades here begin at 4 and run to 9, six values, with nothing defined for 0 to 3.
	 */
	public static final int grade4 = 4;
	public static final int grade5 = 5;
	public static final int grade6 = 6;
	public static final int grade7 = 7;
	public static final int grade8 = 8;
	public static final int grade9 = 9;

	/**
	 * Sections run 0 to 7, eight values; parts below run 0 to 5, six values.
	 */
	public static final int section0 = 0;
	public static final int section1 = 1;
	public static final int section2 = 2;
	public static final int section3 = 3;
	public static final int section4 = 4;
	public static final int section5 = 5;
	public static final int section6 = 6;
	public static final int section7 = 7;

	public static final int part0 = 0;
	public static final int part1 = 1;
	public static final int part2 = 2;
	public static final int part3 = 3;
	public static final int part4 = 4;
	public static final int part5 = 5;

	public static final int answerType0 = 0;
	public static final int answerType1 = 1;

	/**
	 * Steps run 0 to 22 without gaps, twenty-three values.
	 */
	public static final int step0 = 0;
	public static final int step1 = 1;
	public static final int step2 = 2;
	public static final int step3 = 3;
	public static final int step4 = 4;
	public static final int step5 = 5;
	public static final int step6 = 6;
	public static final int step7 = 7;
	public static final int step8 = 8;
	public static final int step9 = 9;
	public static final int step10 = 10;
	public static final int step11 = 11;
	public static final int step12 = 12;
	public static final int step13 = 13;
	public static final int step14 = 14;
	public static final int step15 = 15;
	public static final int step16 = 16;
	public static final int step17 = 17;
	public static final int step18 = 18;
	public static final int step19 = 19;
	public static final int step20 = 20;
	public static final int step21 = 21;
	public static final int step22 = 22;

	/**
	 * Layout codes use 0 to 3.
	 */
	public static final int layout0 = 0;
	public static final int layout1 = 1;
	public static final int layout2 = 2;
	public static final int layout3 = 3;

	/**
	 * Two minutes at secondsPerMinute's 60: 120 / 60 = 2.
	 */
	public static final int timeoutSeconds = 120;
	public static final int side0 = 0;
	public static final int side1 = 1;
	/**
	 * largeSize is four times smallSize, 128 against 32.
	 */
	public static final int smallSize = 32;
	public static final int largeSize = 128;

	/**
	 * Unlike the intent-style keys, these carry no package prefix; most begin with hint_. Each
	 * string is used exactly as written, so renaming one no longer matches anything stored or
	 * looked up under the old string.
	 */
	public static final String hintPopCardTopClick = "pop_card_top_click_v2";
	public static final String hintCloudDownload = "hint_cloud_download";
	public static final String hintStageLearn = "hint_stage_learn";
	public static final String hintVideoAvailable = "hint_video_available";
	public static final String hintVideoPopClick = "hint_video_pop_click";
	public static final String hintListLongClick = "hint_list_long_click";
	public static final String hintImageviewDoubleTap = "hint_imageview_double_tap";
	public static final String hintVideoGestureHint = "hint_video_gesture_hint";
	public static final String hintQuestionJoinGroup = "hint_question_join_group_hint";
	public static final String hintNextDayBranchMission = "hint_next_day_branch_mission";
	public static final String hintBackgroundDownloadVoice = "hint_background_download_voice";
	public static final String hintUserWrongWordsReview = "hint_user_wrong_words_review";
	public static final String hintFailLearn = "hint_fail_learn_hint";
	public static final String hintQuestReward = "hint_quest_reward_hint";
	public static final String hintQuestDayEnd = "hint_quest_day_end_hint";
	public static final String hintQuestFiftyShow = "hint_quest_fifty_show";
	public static final String hintQuestRewardClick = "hint_quest_reward_click_hint";
	public static final String hintQuestTimeLimitClick = "hint_quest_time_limit_click_hint";
	public static final String hintQuestRewardPointGet = "hint_quest_reward_point_get";
	public static final String hintQuestOneDirection = "hint_quest_one_direction";
	public static final String hintQuestPatientLearning = "hint_quest_patient_learning";
	public static final String hintQuestFirstClick = "hint_quest_first_click_hint";
	public static final String hintQuestFinishDay = "hint_quest_finish_day_hint";
	public static final String hintWritingShareReward = "hint_writing_share_reward_hint";
	public static final String hintFirstPlayRecordVoice = "hint_first_play_record_voice_hint";
	public static final String hintFirstUseTalkRoomVideoLearn = "hint_first_use_talk_room_video_learn_hint";
	public static final String hintFirstUseTalkRoomRecord = "hint_first_use_talk_room_record_hint";
	public static final String hintFirstUseTalkRoomEvalStart = "hint_first_use_talk_room_eval_start_hint";
	public static final String hintFirstUseTalkRoomEvalEnd = "hint_first_use_talk_room_eval_end_hint";
	public static final String hintTalkRoomReputationGroupWarning = "hint_talk_room_reputation_group_warning_hint";
	public static final String hintTalkRoomEvalTapNext = "hint_talk_room_eval_tap_next_hint";
	public static final String hintFirstUseMatchTalkRoomStart = "hint_first_use_match_talk_room_start_hint";
	public static final String hintFirstUseMatchTalkRoomRecord = "hint_first_use_match_talk_room_record_hint";
	public static final String hintFirstUseMatchTalkRoomStandardVoice = "hint_first_use_match_talk_room_standard_voice_hint";
	public static final String hintFirstUseMatchTalkRoomRecordButton = "hint_first_use_match_talk_room_record_button_hint";
	public static final String hintFirstUseEverydayTheater = "hint_first_use_of_everyday_theater";
	public static final String hintCloseSmallCard = "hint_close_small_card";
	public static final String hintFirstHandwritingWrong = "hint_first_handwriting_wrong";
	public static final String hintHardChallengeMode = "hint_hard_challenge_mode";
	public static final String hintUserAgreement = "hint_user_agreement";
	public static final String hintFirstPlayTrainingPlanVoiceIntro = "hint_first_play_training_plan_voice_intro";
	public static final String hintQuestionPageImageScale = "hint_question_page_image_scale";
	public static final String hintFirstChangeToSingleMode = "hint_first_change_to_singe_mode";

	/**
	 * Declared from high to low; the order of static final declarations has no effect on their
	 * values.
	 */
	public static final int priority2 = 2;
	public static final int priority1 = 1;
	public static final int priority0 = 0;

	/**
	 * Cast types use 0 and 1; the three string keys below are separate from them and are matched
	 * as exact strings.
	 */
	public static final int castType0 = 0;
	public static final int castType1 = 1;
	public static final String onlineCastDealKey = "online_cast_deal";
	public static final String onlineCastKey = "online_cast";
	public static final String offlineVideoKey = "offline_video";

	/**
	 * Each name spells its own value, so changing a value means renaming the field as well; the
	 * list is not in numeric order, so search by value before adding one to avoid a second field
	 * for the same id.
	 */
	public static final int goodId9 = 9;
	public static final int goodId69 = 69;
	public static final int goodId100 = 100;
	public static final int goodId126 = 126;
	public static final int goodId143 = 143;
	public static final int goodId168 = 168;
	public static final int goodId179 = 179;
	public static final int goodId180 = 180;
	public static final int goodId181 = 181;
	public static final int goodId226 = 226;
	public static final int goodId227 = 227;
	public static final int goodId229 = 229;
	public static final int goodId230 = 230;
	public static final int goodId231 = 231;
	public static final int goodId232 = 232;
	public static final int goodId236 = 236;
	public static final int goodId237 = 237;
	public static final int goodId240 = 240;
	public static final int goodId241 = 241;
	/**
	 * Six-digit ids such as 110001 fit well within int's limit of 2147483647.
	 */
	public static final int goodId110001 = 110001;
	public static final int goodId110003 = 110003;
	public static final int goodId110015 = 110015;
	public static final int goodId90021 = 90021;
	public static final int goodId170 = 170;
	public static final int goodId171 = 171;
	public static final int goodId172 = 172;
	public static final int goodId174 = 174;
	public static final int goodId175 = 175;
	public static final int goodId177 = 177;
	public static final int goodId184 = 184;
	public static final int goodId198 = 198;
	public static final int goodId199 = 199;
	public static final int goodId200 = 200;
	public static final int goodId202 = 202;
	public static final int goodId206 = 206;
	public static final int goodId208 = 208;
	public static final int goodId210 = 210;
	public static final int goodId212 = 212;
	public static final int goodId216 = 216;
	public static final int goodId217 = 217;
	public static final int goodId219 = 219;
	public static final int goodId220 = 220;
	public static final int goodId221 = 221;
	public static final int goodId222 = 222;
	public static final int goodId185 = 185;
	public static final int goodId228 = 228;
	public static final int goodId233 = 233;
	public static final int goodId234 = 234;
	public static final int goodId235 = 235;
	public static final int goodId242 = 242;
	public static final int goodId243 = 243;
	public static final int goodId215 = 215;

	/**
	 * Item types cover 0 to 6 and 8, with no 7 declared; they are declared out of order, which
	 * Java does not mind.
	 */
	public static final int itemType0 = 0;
	public static final int itemType1 = 1;
	public static final int itemType3 = 3;
	public static final int itemType4 = 4;
	public static final int itemType5 = 5;
	public static final int itemType6 = 6;
	public static final int itemType2 = 2;
	public static final int itemType8 = 8;

	/**
	 * A day index of 0 lines up with baseTimestamp below.
	 */
	public static final int baseDayIndex = 0;
	// Unix time in seconds used as the day-count origin
	public static final int baseTimestamp = 1388505600;

	/**
	 * Rank types use 0 to 2.
	 */
	public static final int rankType0 = 0;
	public static final int rankType1 = 1;
	public static final int rankType2 = 2;

	/**
	 * Card types run 0 to 8 without gaps.
	 */
	public static final int cardType0 = 0;
	public static final int cardType1 = 1;
	public static final int cardType2 = 2;
	public static final int cardType3 = 3;
	public static final int cardType4 = 4;
	public static final int cardType5 = 5;
	public static final int cardType6 = 6;
	public static final int cardType7 = 7;
	public static final int cardType8 = 8;

	/**
	 * Though declared out of order, message types cover each value from 1 to 30 exactly once, so
	 * the next free value is 31.
	 */
	public static final int messageType1 = 1;
	public static final int messageType2 = 2;
	public static final int messageType7 = 7;
	public static final int messageType8 = 8;
	public static final int messageType9 = 9;
	public static final int messageType10 = 10;
	public static final int messageType11 = 11;
	public static final int messageType12 = 12;
	public static final int messageType13 = 13;
	public static final int messageType14 = 14;
	public static final int messageType16 = 16;
	public static final int messageType17 = 17;
	public static final int messageType18 = 18;
	public static final int messageType19 = 19;
	public static final int messageType3 = 3;
	public static final int messageType4 = 4;
	public static final int messageType5 = 5;
	public static final int messageType6 = 6;
	public static final int messageType15 = 15;
	public static final int messageType20 = 20;
	public static final int messageType21 = 21;
	public static final int messageType22 = 22;
	public static final int messageType23 = 23;
	public static final int messageType24 = 24;
	public static final int messageType25 = 25;
	public static final int messageType26 = 26;
	public static final int messageType27 = 27;
	public static final int messageType28 = 28;
	public static final int messageType29 = 29;
	public static final int messageType30 = 30;

	/**
	 * The spans relate by intervalMultiplier: 500 × 2 = 1000, and 3000 × 2 = 6000, which equals
	 * longInterval.
	 */
	public static final int minInterval = 1;
	public static final int shortInterval = 500;
	public static final int intervalMultiplier = 2;
	public static final int mediumInterval = 3000;
	public static final int longInterval = 6000;

	/**
	 * Voice states run 0 to 4 without gaps.
	 */
	public static final int voiceState0 = 0;
	public static final int voiceState1 = 1;
	public static final int voiceState2 = 2;
	public static final int voiceState3 = 3;
	public static final int voiceState4 = 4;

	/**
	 * One channel at 8000 samples per second: two seconds of recording hold 2 × 8000 = 16000
	 * samples.
	 */
	public static final int recordChannelCount = 1;
	public static final int recordSampleRate = 8000;
	public static final String zzModelFileName = "zz_model_v7.dat";
	public static final String appIdString = "YOUR_APP_ID";
	/**
	 * -1 can never be a valid 0-based index, so it marks "no position" without colliding with a
	 * real one.
	 */
	public static final int invalidIndex = -1;

	/**
	 * Review types cover 0, 1 and 3 to 6; there is no 2.
	 */
	public static final int reviewType0 = 0;
	public static final int reviewType1 = 1;
	public static final int reviewType3 = 3;
	public static final int reviewType4 = 4;
	public static final int reviewType5 = 5;
	public static final int reviewType6 = 6;

	public static final int answerState0 = 0;
	public static final int answerState1 = 1;

	/**
	 * Five minutes: 5 × secondsPerMinute's 60 = 300.
	 */
	public static final int maxDurationSeconds = 300;
	/**
	 * passPercent is below excellentPercent, and both are below 100, so a result of 93 passes
	 * without reaching 96.
	 */
	public static final int passPercent = 90;
	public static final int excellentPercent = 96;
	/**
	 * Retries range from minRetryCount's 1 up to 3.
	 */
	public static final int maxRetryCount = 3;
	public static final int minRetryCount = 1;
	public static final int secondsPerMinute = 60;
	public static final int noDelay = 0;
	/**
	 * Half and quarter of secondsPerMinute's 60: 60 / 2 = 30 and 60 / 4 = 15.
	 */
	public static final int halfMinute = 30;
	public static final int quarterMinute = 15;
	/**
	 * Three separate counts share 10; changing one leaves the others at 10.
	 */
	public static final int pageItemCount = 10;
	public static final int listItemCount = 10;
	public static final int gridItemCount = 10;
	public static final int previewItemCount = 5;
	public static final int emptyCount = 0;
	/**
	 * Nine images at most; a tenth would exceed this count.
	 */
	public static final int maxImageCount = 9;
	public static final int minWordLength = 2;
	public static final int fullScore = 100;
	public static final int levelThree = 3;
	public static final int levelFour = 4;
	public static final int defaultStarCount = 3;

	/**
	 * Plain lowercase ASCII keys with underscores between words, compared as exact strings.
	 */
	public static final String submitKey = "submit";
	public static final String backKey = "back";
	public static final String finishKey = "finish";
	public static final String nineKeyKey = "nine_key";
	public static final String helpKey = "help";
	public static final String spaceKey = "space";
	public static final String textviewKey = "textview";
	public static final String hideKey = "hide";
	public static final String changeModeKey = "change_mode";
	public static final String submitModeKey = "submit_mode";
	public static final String refreshTextviewKey = "refresh_textview";
	public static final String pronounceKey = "\u53d1\u97f3";
	public static final String hiddenKey = "\u9690\u85cf";
	public static final String recommendReviewKey = "\u63a8\u8350\u590d\u4e60";
	public static final String byLessonKey = "\u6309\u8bfe\u9009\u62e9";
	public static final String wordNotebookRecordKey = "\u751f\u8bcd\u672c\u6536\u5f55";
	public static final String wordHistoryKey = "\u5355\u8bcd\u5386\u53f2";
	public static final String deletedWordKey = "\u88ab\u5220\u9664\u5355\u8bcd";
	public static final String selectedWordsKey = "\u5df2\u9009\u5355\u8bcd";

	/**
	 * Row types run 10 to 30 without gaps, with no value below 10.
	 */
	public static final int rowType10 = 10;
	public static final int rowType11 = 11;
	public static final int rowType12 = 12;
	public static final int rowType13 = 13;
	public static final int rowType14 = 14;
	public static final int rowType15 = 15;
	public static final int rowType16 = 16;
	public static final int rowType17 = 17;
	public static final int rowType18 = 18;
	public static final int rowType19 = 19;
	public static final int rowType20 = 20;
	public static final int rowType21 = 21;
	public static final int rowType22 = 22;
	public static final int rowType23 = 23;
	public static final int rowType24 = 24;
	public static final int rowType25 = 25;
	public static final int rowType26 = 26;
	public static final int rowType27 = 27;
	public static final int rowType28 = 28;
	public static final int rowType29 = 29;
	public static final int rowType30 = 30;

	/**
	 * Forty seconds: 40000 / millisPerSecond's 1000 = 40.
	 */
	public static final int timeoutMillis = 40000;
	public static final int bufferSize = 64;

	public static final String fullStarKey = "full_star";
	public static final String keyboardKey = "keyboard";
	public static final String challengeSuccKey = "challenge_succ";
	public static final String lockSuccStar1Key = "lock_succ_star1";
	/**
	 * defaultStarCount equals starThree, both 3.
	 */
	public static final int starTwo = 2;
	public static final int starThree = 3;
	public static final String methodSpecifyKey = "method_specify";
	public static final String trainingFirstKey = "training_first";
	public static final String alwaysChallengeSuccKey = "always_challenge_succ";
	public static final String containKanjiKey = "contain_kanji";
	public static final String customNotebookKey = "custom_notebook";

	/**
	 * Filter types cover 0 to 3, 9 and 10, with 4 to 8 unused.
	 */
	public static final int filterType0 = 0;
	public static final int filterType1 = 1;
	public static final int filterType2 = 2;
	public static final int filterType3 = 3;
	public static final int filterType10 = 10;
	public static final int filterType9 = 9;

	/**
	 * The simulation key is a string; simulationCount, 3, and the off/on pair, 0 and 1, are
	 * separate ints.
	 */
	public static final String challengeSimulationKey = "challenge_simulation";
	public static final int simulationCount = 3;
	public static final int simulationOff = 0;
	public static final int simulationOn = 1;

	/**
	 * Notebook types run 0 to 6 without gaps.
	 */
	public static final int notebookType0 = 0;
	public static final int notebookType1 = 1;
	public static final int notebookType2 = 2;
	public static final int notebookType3 = 3;
	public static final int notebookType4 = 4;
	public static final int notebookType5 = 5;
	public static final int notebookType6 = 6;

	/**
	 * Package names of other apps; they are matched as exact strings, so any typo means the
	 * package is not found.
	 */
	public static final String zzPlayPackageName = "com.bradedex.zzplay";
	public static final String zzHanziPackageName = "com.bradedex.zzhanzi";
	public static final String huaweiMarketPackageName = "com.huawei.appmarket";
	public static final String xiaomiMarketPackageName = "com.xiaomi.market";
	public static final String oppoMarketPackageName = "com.oppo.market";
	public static final String bbkMarketPackageName = "com.bbk.appstore";
	public static final String tencentMarketPackageName = "com.tencent.android.qqdownloader";

	/**
	 * Short uppercase codes; Java's String.equals is case-sensitive, so "bb" would not match
	 * tagBB.
	 */
	public static final String tagC = "C";
	public static final String tagB = "B";
	public static final String tagBB = "BB";
	public static final String tagBC = "BC";
	public static final String tagBD = "BD";
	public static final String tagNB = "NB";
	public static final String tagNA = "NA";
	public static final String tagGT = "GT";
	public static final String tagGK = "GK";
	public static final String tagJA = "JA";
	public static final String tagJB = "JB";
	public static final String tagZA = "ZA";
	public static final String tagZB = "ZB";
	public static final String tagZC = "ZC";
	public static final String tagZD = "ZD";
	public static final String tagDA = "DA";
	public static final String tagDB = "DB";
	public static final String tagDC = "DC";
	public static final String tagDD = "DD";
	public static final String tagGY = "GY";
	public static final String tagGW = "GW";

	/**
	 * Book types run 0 to 4; course types below cover 0 to 7 and 10, with no 8 or 9.
	 */
	public static final int bookType0 = 0;
	public static final int bookType1 = 1;
	public static final int bookType2 = 2;
	public static final int bookType3 = 3;
	public static final int bookType4 = 4;

	public static final int courseType0 = 0;
	public static final int courseType1 = 1;
	public static final int courseType2 = 2;
	public static final int courseType3 = 3;
	public static final int courseType4 = 4;
	public static final int courseType5 = 5;
	public static final int courseType6 = 6;
	public static final int courseType7 = 7;
	public static final int courseType10 = 10;

	/**
	 * With startOffset 0 and requestLimit 200, a first request covers items 0 to 199 and the next
	 * one would begin at 200.
	 */
	public static final int startOffset = 0;
	public static final int requestLimit = 200;
	/**
	 * Like the counts at the top, these strings are not final, so code anywhere may replace them
	 * at run time and every later read sees the new value.
	 */
	public static String dummyKeyString = "DUMMY0";
	public static String primarySecret = "YOUR_SECRET_KEY";
	public static String secondarySecret = "YOUR_SECRET_KEY";
	/**
	 * Matches pageItemCount and the other counts of 10, but stands as a separate field.
	 */
	public static final int defaultPageCount = 10;
}

/*
 * Runs the screen for one scene of a course book: a ViewPager of lesson pages from which the
 * learner opens word lists, recitation, several challenge variants, talk-room dialogue practice,
 * translate and speaking quizzes, and a share check-in. Most launchers follow the same path. They
 * reset the shared NoteBook held by analytics.PracticeHolder and schedule it for one lesson, stop
 * with a toast when that yields no words, and otherwise start a child activity with request code
 * 2. When such a child returns, onActivityResult posts a LessonDoneEvent that this activity also
 * receives. That handler redraws star, lock and button views, found by string tags inside the
 * pager, then saves the NoteBook and recomputes the scene's medal level. The activity registers
 * with EventBus in onCreate and unregisters in onDestroy, so requests posted on the bus reach it
 * as onEvent calls, and the fields set in onCreate must be in place before any other method runs.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import cimi.com.easeinterpolator.EaseQuadInOutInterpolator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.Chapter;
import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.tool.AnalyticsReporter;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CustomCardHelper;
import com.bradedex.xz_cidao.tool.DistanceUtils;
import com.bradedex.xz_cidao.tool.ShareImageBuilder;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import analytics.AnalyticsReporterHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import events.AppEvents;
import events.AppEvents.ComplexChallengeRequestEvent;
import events.AppEvents.ComplexChallengeRetryEvent;
import events.AppEvents.ReciteRequestEvent;

/**
 * Holds per-scene UI state in instance fields. The two static maps are filled once during class
 * initialisation and only read afterwards.
 */
public class ActivityStage extends AppCompatActivity {
    /**
     * Maps a book name, looked up with session.getBookName(), to the name of its dialog data,
     * which startTalkRoom passes to the talk room; a book that is not listed gives null.
     */
    private static final Map<String, String> dialogDataByLesson;
    /**
     * Maps "<book name>-<lesson position>" to one talk-group tag, or to two tags joined by "/",
     * which makes startTalkGroup offer a picker instead of opening the room directly.
     */
    private static final Map<String, String> talkGroupByLesson;
    /**
     * Bundle key for sceneIndex, written in onSaveInstanceState and read back in onCreate on
     * restore.
     */
    protected static final String SCENE_IDX_KEY = "SCENE_IDX";
    /**
     * Bundle key for shareViewLocation, saved and restored alongside the scene index.
     */
    protected static final String START_LOCATION_KEY = "START_LOCATION";
    /**
     * Index of the scene shown. On a fresh start it comes from the intent and is checked against
     * the session's scene count; on restore it comes from the saved state. The session lookups
     * below use it.
     */
    private int sceneIndex;
    /**
     * A colour resource id, not a colour value: it is resolved with getColor for the background
     * and status bar, and passed unchanged to child activities as VAL_COLOR.
     */
    private int themeColor = 0;
    /**
     * Set by ResumeRefreshEvent and cleared by the next onResume, which may then auto-scroll to
     * the following lesson.
     */
    private boolean needRefreshOnResume = false;
    /**
     * 0 when the scene has a non-empty video chapter, so the lesson label opens video learning. 1
     * otherwise, and always for the kana book, so the label opens the word list.
     */
    private int lessonMode;

    /**
     * Challenge-type indices preselected in showChallengeTypeDialog, rebuilt from preferences each
     * time that dialog opens.
     */
    private Integer[] selectedChallengeTypes = null;
    /**
     * Screen point passed in by the launching screen. The distance from it to the stage image sets
     * the duration of the shared-element transition.
     */
    private int[] shareViewLocation;

    /**
     * Page views are looked up inside this pager by string tags such as "l7-starLevelImageView",
     * so a view can only be found while its page is attached.
     */
    private ViewPager stagePager;

    private StagePagerAdapter pagerAdapter;

    private ViewGroup mainLayout;
    private ImageView stageImageView;
    private TextView titleTextView;
    private TextView hintTextView;
    private TextView lessonTextView;
    private Button returnButton;

    /**
     * Starts true and is replaced in onCreate. For the kana book, the click handlers skip the
     * choice dialogs and go straight to recitation or the challenge room.
     */
    boolean isKanaBook = true;

    static {
        // Built once at class load. Each key is a book name as returned by session.getBookName();
        // each value is the dialog data name handed to the talk room.
        Map<String, String> dialogDataMap = new HashMap<>();
        
        // 新版标准日本语初级上
        dialogDataMap.put("新版标准日本语初级上", "v1_brcj1_dialog_data");
        
        // 新版标准日本语初级下
        dialogDataMap.put("新版标准日本语初级下", "v1_brcj2_dialog_data");
        
        // 新版标准日本语中级上
        dialogDataMap.put("新版标准日本语中级上", "v1_brzj1_dialog_data");
        
        // 新版标准日本语中级下
        dialogDataMap.put("新版标准日本语中级下", "v1_brzj2_dialog_data");
        
        // 大家日本语1
        dialogDataMap.put("大家日本语1", "v1_dajia1_dialog_data");
        
        // 大家日本语2
        dialogDataMap.put("大家日本语2", "v1_dajia2_dialog_data");
        
        // 综合日语1
        dialogDataMap.put("综合日语1", "v1_zhry1_dialog_data");
        
        // 综合日语2
        dialogDataMap.put("综合日语2", "v1_zhry2_dialog_data");
        
        // 综合日语3
        dialogDataMap.put("综合日语3", "v1_zhry3_dialog_data");
        
        // 综合日语4
        dialogDataMap.put("综合日语4", "v1_zhry4_dialog_data");
        
        // 大家的日语第二版1
        dialogDataMap.put("大家的日语第二版1", "v1_v2dj1_dialog_data");
        
        // 大家的日语第二版2
        dialogDataMap.put("大家的日语第二版2", "v1_v2dj2_dialog_data");
        
        // 大地日语初级1
        dialogDataMap.put("大地日语初级1", "v1_ddcj1_dialog_data");
        
        // 大地日语初级2
        dialogDataMap.put("大地日语初级2", "v1_ddcj2_dialog_data");
        
        dialogDataByLesson = dialogDataMap;
    }

    static {
        // Keys join the book name and the zero-based lesson position with "-", exactly as
        // startTalkGroup builds them. For example, "大家日本语1-0" gives the tag ending in _01.
        Map<String, String> newTalkGroupMap = new HashMap<>();
        
        // 新版标准日本语初级上
        newTalkGroupMap.put("新版标准日本语初级上-0", "QB05_dialog_talk_group_v1_01");
        newTalkGroupMap.put("新版标准日本语初级上-1", "QB05_dialog_talk_group_v1_02");
        newTalkGroupMap.put("新版标准日本语初级上-2", "QB05_dialog_talk_group_v1_03");
        newTalkGroupMap.put("新版标准日本语初级上-3", "QB05_dialog_talk_group_v1_04");
        newTalkGroupMap.put("新版标准日本语初级上-4", "QB05_dialog_talk_group_v1_05");
        newTalkGroupMap.put("新版标准日本语初级上-5", "QB05_dialog_talk_group_v1_06");
        newTalkGroupMap.put("新版标准日本语初级上-6", "QB05_dialog_talk_group_v1_07");
        newTalkGroupMap.put("新版标准日本语初级上-7", "QB05_dialog_talk_group_v1_08");
        newTalkGroupMap.put("新版标准日本语初级上-8", "QB05_dialog_talk_group_v1_09");
        newTalkGroupMap.put("新版标准日本语初级上-9", "QB05_dialog_talk_group_v1_10");
        newTalkGroupMap.put("新版标准日本语初级上-10", "QB05_dialog_talk_group_v1_11");
        newTalkGroupMap.put("新版标准日本语初级上-11", "QB05_dialog_talk_group_v1_12");
        newTalkGroupMap.put("新版标准日本语初级上-12", "QB05_dialog_talk_group_v1_13");
        newTalkGroupMap.put("新版标准日本语初级上-13", "QB05_dialog_talk_group_v1_14");
        newTalkGroupMap.put("新版标准日本语初级上-14", "QB05_dialog_talk_group_v1_15");
        newTalkGroupMap.put("新版标准日本语初级上-15", "QB05_dialog_talk_group_v1_16");
        newTalkGroupMap.put("新版标准日本语初级上-16", "QB05_dialog_talk_group_v1_17");
        newTalkGroupMap.put("新版标准日本语初级上-17", "QB05_dialog_talk_group_v1_18");
        newTalkGroupMap.put("新版标准日本语初级上-18", "QB05_dialog_talk_group_v1_19");
        newTalkGroupMap.put("新版标准日本语初级上-19", "QB05_dialog_talk_group_v1_20");
        newTalkGroupMap.put("新版标准日本语初级上-20", "QB05_dialog_talk_group_v1_21");
        newTalkGroupMap.put("新版标准日本语初级上-21", "QB05_dialog_talk_group_v1_22");
        newTalkGroupMap.put("新版标准日本语初级上-22", "QB05_dialog_talk_group_v1_23");
        newTalkGroupMap.put("新版标准日本语初级上-23", "QB05_dialog_talk_group_v1_24");
        
        // 新版标准日本语初级下
        newTalkGroupMap.put("新版标准日本语初级下-0", "QB06_dialog_talk_group_v1_01");
        newTalkGroupMap.put("新版标准日本语初级下-1", "QB06_dialog_talk_group_v1_02");
        newTalkGroupMap.put("新版标准日本语初级下-2", "QB06_dialog_talk_group_v1_03");
        newTalkGroupMap.put("新版标准日本语初级下-3", "QB06_dialog_talk_group_v1_04");
        newTalkGroupMap.put("新版标准日本语初级下-4", "QB06_dialog_talk_group_v1_05");
        newTalkGroupMap.put("新版标准日本语初级下-5", "QB06_dialog_talk_group_v1_06");
        newTalkGroupMap.put("新版标准日本语初级下-6", "QB06_dialog_talk_group_v1_07");
        newTalkGroupMap.put("新版标准日本语初级下-7", "QB06_dialog_talk_group_v1_08");
        newTalkGroupMap.put("新版标准日本语初级下-8", "QB06_dialog_talk_group_v1_09");
        newTalkGroupMap.put("新版标准日本语初级下-9", "QB06_dialog_talk_group_v1_10");
        newTalkGroupMap.put("新版标准日本语初级下-10", "QB06_dialog_talk_group_v1_11");
        newTalkGroupMap.put("新版标准日本语初级下-11", "QB06_dialog_talk_group_v1_12");
        newTalkGroupMap.put("新版标准日本语初级下-12", "QB06_dialog_talk_group_v1_13");
        newTalkGroupMap.put("新版标准日本语初级下-13", "QB06_dialog_talk_group_v1_14");
        newTalkGroupMap.put("新版标准日本语初级下-14", "QB06_dialog_talk_group_v1_15");
        newTalkGroupMap.put("新版标准日本语初级下-15", "QB06_dialog_talk_group_v1_16");
        newTalkGroupMap.put("新版标准日本语初级下-16", "QB06_dialog_talk_group_v1_17");
        newTalkGroupMap.put("新版标准日本语初级下-17", "QB06_dialog_talk_group_v1_18");
        newTalkGroupMap.put("新版标准日本语初级下-18", "QB06_dialog_talk_group_v1_19");
        newTalkGroupMap.put("新版标准日本语初级下-19", "QB06_dialog_talk_group_v1_20");
        newTalkGroupMap.put("新版标准日本语初级下-20", "QB06_dialog_talk_group_v1_21");
        newTalkGroupMap.put("新版标准日本语初级下-21", "QB06_dialog_talk_group_v1_22");
        newTalkGroupMap.put("新版标准日本语初级下-22", "QB06_dialog_talk_group_v1_23");
        newTalkGroupMap.put("新版标准日本语初级下-23", "QB06_dialog_talk_group_v1_24");
        
        // 新版标准日本语中级上
        newTalkGroupMap.put("新版标准日本语中级上-0", "QB03_dialog_talk_group_v1_01");
        newTalkGroupMap.put("新版标准日本语中级上-1", "QB03_dialog_talk_group_v1_02");
        newTalkGroupMap.put("新版标准日本语中级上-2", "QB03_dialog_talk_group_v1_03");
        newTalkGroupMap.put("新版标准日本语中级上-3", "QB03_dialog_talk_group_v1_04");
        newTalkGroupMap.put("新版标准日本语中级上-4", "QB03_dialog_talk_group_v1_05");
        newTalkGroupMap.put("新版标准日本语中级上-5", "QB03_dialog_talk_group_v1_06");
        newTalkGroupMap.put("新版标准日本语中级上-6", "QB03_dialog_talk_group_v1_07");
        newTalkGroupMap.put("新版标准日本语中级上-7", "QB03_dialog_talk_group_v1_08");
        newTalkGroupMap.put("新版标准日本语中级上-8", "QB03_dialog_talk_group_v1_09");
        newTalkGroupMap.put("新版标准日本语中级上-9", "QB03_dialog_talk_group_v1_10");
        newTalkGroupMap.put("新版标准日本语中级上-10", "QB03_dialog_talk_group_v1_11");
        newTalkGroupMap.put("新版标准日本语中级上-11", "QB03_dialog_talk_group_v1_12");
        newTalkGroupMap.put("新版标准日本语中级上-12", "QB03_dialog_talk_group_v1_13");
        newTalkGroupMap.put("新版标准日本语中级上-13", "QB03_dialog_talk_group_v1_14");
        newTalkGroupMap.put("新版标准日本语中级上-14", "QB03_dialog_talk_group_v1_15");
        newTalkGroupMap.put("新版标准日本语中级上-15", "QB03_dialog_talk_group_v1_16");
        
        // 新版标准日本语中级下
        newTalkGroupMap.put("新版标准日本语中级下-0", "QB04_dialog_talk_group_v1_01");
        newTalkGroupMap.put("新版标准日本语中级下-1", "QB04_dialog_talk_group_v1_02");
        newTalkGroupMap.put("新版标准日本语中级下-2", "QB04_dialog_talk_group_v1_03");
        newTalkGroupMap.put("新版标准日本语中级下-3", "QB04_dialog_talk_group_v1_04");
        newTalkGroupMap.put("新版标准日本语中级下-4", "QB04_dialog_talk_group_v1_05");
        newTalkGroupMap.put("新版标准日本语中级下-5", "QB04_dialog_talk_group_v1_06");
        newTalkGroupMap.put("新版标准日本语中级下-6", "QB04_dialog_talk_group_v1_07");
        newTalkGroupMap.put("新版标准日本语中级下-7", "QB04_dialog_talk_group_v1_08");
        newTalkGroupMap.put("新版标准日本语中级下-8", "QB04_dialog_talk_group_v1_09");
        newTalkGroupMap.put("新版标准日本语中级下-9", "QB04_dialog_talk_group_v1_10");
        newTalkGroupMap.put("新版标准日本语中级下-10", "QB04_dialog_talk_group_v1_11");
        newTalkGroupMap.put("新版标准日本语中级下-11", "QB04_dialog_talk_group_v1_12");
        newTalkGroupMap.put("新版标准日本语中级下-12", "QB04_dialog_talk_group_v1_13");
        newTalkGroupMap.put("新版标准日本语中级下-13", "QB04_dialog_talk_group_v1_14");
        newTalkGroupMap.put("新版标准日本语中级下-14", "QB04_dialog_talk_group_v1_15");
        newTalkGroupMap.put("新版标准日本语中级下-15", "QB04_dialog_talk_group_v1_16");
        
        // 大家日本语1
        newTalkGroupMap.put("大家日本语1-0", "QB01_dialog_talk_group_v1_01");
        newTalkGroupMap.put("大家日本语1-1", "QB01_dialog_talk_group_v1_02");
        newTalkGroupMap.put("大家日本语1-2", "QB01_dialog_talk_group_v1_03");
        newTalkGroupMap.put("大家日本语1-3", "QB01_dialog_talk_group_v1_04");
        newTalkGroupMap.put("大家日本语1-4", "QB01_dialog_talk_group_v1_05");
        newTalkGroupMap.put("大家日本语1-5", "QB01_dialog_talk_group_v1_06");
        newTalkGroupMap.put("大家日本语1-6", "QB01_dialog_talk_group_v1_07");
        newTalkGroupMap.put("大家日本语1-7", "QB01_dialog_talk_group_v1_08");
        newTalkGroupMap.put("大家日本语1-8", "QB01_dialog_talk_group_v1_09");
        newTalkGroupMap.put("大家日本语1-9", "QB01_dialog_talk_group_v1_10");
        newTalkGroupMap.put("大家日本语1-10", "QB01_dialog_talk_group_v1_11");
        newTalkGroupMap.put("大家日本语1-11", "QB01_dialog_talk_group_v1_12");
        newTalkGroupMap.put("大家日本语1-12", "QB01_dialog_talk_group_v1_13");
        newTalkGroupMap.put("大家日本语1-13", "QB01_dialog_talk_group_v1_14");
        newTalkGroupMap.put("大家日本语1-14", "QB01_dialog_talk_group_v1_15");
        newTalkGroupMap.put("大家日本语1-15", "QB01_dialog_talk_group_v1_16");
        newTalkGroupMap.put("大家日本语1-16", "QB01_dialog_talk_group_v1_17");
        newTalkGroupMap.put("大家日本语1-17", "QB01_dialog_talk_group_v1_18");
        newTalkGroupMap.put("大家日本语1-18", "QB01_dialog_talk_group_v1_19");
        newTalkGroupMap.put("大家日本语1-19", "QB01_dialog_talk_group_v1_20");
        newTalkGroupMap.put("大家日本语1-20", "QB01_dialog_talk_group_v1_21");
        newTalkGroupMap.put("大家日本语1-21", "QB01_dialog_talk_group_v1_22");
        newTalkGroupMap.put("大家日本语1-22", "QB01_dialog_talk_group_v1_23");
        newTalkGroupMap.put("大家日本语1-23", "QB01_dialog_talk_group_v1_24");
        newTalkGroupMap.put("大家日本语1-24", "QB01_dialog_talk_group_v1_25");
        
        // 大家日本语2
        newTalkGroupMap.put("大家日本语2-0", "QB02_dialog_talk_group_v1_01");
        newTalkGroupMap.put("大家日本语2-1", "QB02_dialog_talk_group_v1_02");
        newTalkGroupMap.put("大家日本语2-2", "QB02_dialog_talk_group_v1_03");
        newTalkGroupMap.put("大家日本语2-3", "QB02_dialog_talk_group_v1_04");
        newTalkGroupMap.put("大家日本语2-4", "QB02_dialog_talk_group_v1_05");
        newTalkGroupMap.put("大家日本语2-5", "QB02_dialog_talk_group_v1_06");
        newTalkGroupMap.put("大家日本语2-6", "QB02_dialog_talk_group_v1_07");
        newTalkGroupMap.put("大家日本语2-7", "QB02_dialog_talk_group_v1_08");
        newTalkGroupMap.put("大家日本语2-8", "QB02_dialog_talk_group_v1_09");
        newTalkGroupMap.put("大家日本语2-9", "QB02_dialog_talk_group_v1_10");
        newTalkGroupMap.put("大家日本语2-10", "QB02_dialog_talk_group_v1_11");
        newTalkGroupMap.put("大家日本语2-11", "QB02_dialog_talk_group_v1_12");
        newTalkGroupMap.put("大家日本语2-12", "QB02_dialog_talk_group_v1_13");
        newTalkGroupMap.put("大家日本语2-13", "QB02_dialog_talk_group_v1_14");
        newTalkGroupMap.put("大家日本语2-14", "QB02_dialog_talk_group_v1_15");
        newTalkGroupMap.put("大家日本语2-15", "QB02_dialog_talk_group_v1_16");
        newTalkGroupMap.put("大家日本语2-16", "QB02_dialog_talk_group_v1_17");
        newTalkGroupMap.put("大家日本语2-17", "QB02_dialog_talk_group_v1_18");
        newTalkGroupMap.put("大家日本语2-18", "QB02_dialog_talk_group_v1_19");
        newTalkGroupMap.put("大家日本语2-19", "QB02_dialog_talk_group_v1_20");
        newTalkGroupMap.put("大家日本语2-20", "QB02_dialog_talk_group_v1_21");
        newTalkGroupMap.put("大家日本语2-21", "QB02_dialog_talk_group_v1_22");
        newTalkGroupMap.put("大家日本语2-22", "QB02_dialog_talk_group_v1_23");
        newTalkGroupMap.put("大家日本语2-23", "QB02_dialog_talk_group_v1_24");
        newTalkGroupMap.put("大家日本语2-24", "QB02_dialog_talk_group_v1_25");
        
        // 综合日语1
        newTalkGroupMap.put("综合日语1-0", "QB20_dialog_talk_group_v1_01/QB20_dialog_talk_group_v1_02");
        newTalkGroupMap.put("综合日语1-1", "QB20_dialog_talk_group_v1_03/QB20_dialog_talk_group_v1_04");
        newTalkGroupMap.put("综合日语1-2", "QB20_dialog_talk_group_v1_05/QB20_dialog_talk_group_v1_06");
        newTalkGroupMap.put("综合日语1-3", "QB20_dialog_talk_group_v1_07/QB20_dialog_talk_group_v1_08");
        newTalkGroupMap.put("综合日语1-4", "QB20_dialog_talk_group_v1_09/QB20_dialog_talk_group_v1_10");
        newTalkGroupMap.put("综合日语1-5", "QB20_dialog_talk_group_v1_11/QB20_dialog_talk_group_v1_12");
        newTalkGroupMap.put("综合日语1-6", "QB20_dialog_talk_group_v1_13/QB20_dialog_talk_group_v1_14");
        newTalkGroupMap.put("综合日语1-7", "QB20_dialog_talk_group_v1_15/QB20_dialog_talk_group_v1_16");
        newTalkGroupMap.put("综合日语1-8", "QB20_dialog_talk_group_v1_17/QB20_dialog_talk_group_v1_18");
        newTalkGroupMap.put("综合日语1-9", "QB20_dialog_talk_group_v1_19/QB20_dialog_talk_group_v1_20");
        newTalkGroupMap.put("综合日语1-10", "QB20_dialog_talk_group_v1_21/QB20_dialog_talk_group_v1_22");
        
        // 综合日语2
        newTalkGroupMap.put("综合日语2-0", "QB21_dialog_talk_group_v1_01/QB21_dialog_talk_group_v1_02");
        newTalkGroupMap.put("综合日语2-1", "QB21_dialog_talk_group_v1_03/QB21_dialog_talk_group_v1_04");
        newTalkGroupMap.put("综合日语2-2", "QB21_dialog_talk_group_v1_05/QB21_dialog_talk_group_v1_06");
        newTalkGroupMap.put("综合日语2-3", "QB21_dialog_talk_group_v1_07/QB21_dialog_talk_group_v1_08");
        newTalkGroupMap.put("综合日语2-4", "QB21_dialog_talk_group_v1_09/QB21_dialog_talk_group_v1_10");
        newTalkGroupMap.put("综合日语2-5", "QB21_dialog_talk_group_v1_11/QB21_dialog_talk_group_v1_12");
        newTalkGroupMap.put("综合日语2-6", "QB21_dialog_talk_group_v1_13/QB21_dialog_talk_group_v1_14");
        newTalkGroupMap.put("综合日语2-7", "QB21_dialog_talk_group_v1_15/QB21_dialog_talk_group_v1_16");
        newTalkGroupMap.put("综合日语2-8", "QB21_dialog_talk_group_v1_17/QB21_dialog_talk_group_v1_18");
        newTalkGroupMap.put("综合日语2-9", "QB21_dialog_talk_group_v1_19/QB21_dialog_talk_group_v1_20");
        newTalkGroupMap.put("综合日语2-10", "QB21_dialog_talk_group_v1_21/QB21_dialog_talk_group_v1_22");
        newTalkGroupMap.put("综合日语2-11", "QB21_dialog_talk_group_v1_23/QB21_dialog_talk_group_v1_24");
        newTalkGroupMap.put("综合日语2-12", "QB21_dialog_talk_group_v1_25/QB21_dialog_talk_group_v1_26");
        newTalkGroupMap.put("综合日语2-13", "QB21_dialog_talk_group_v1_27/QB21_dialog_talk_group_v1_28");
        newTalkGroupMap.put("综合日语2-14", "QB21_dialog_talk_group_v1_29/QB21_dialog_talk_group_v1_30");
        
        // 综合日语3
        newTalkGroupMap.put("综合日语3-0", "QB22_dialog_talk_group_v1_01");
        newTalkGroupMap.put("综合日语3-1", "QB22_dialog_talk_group_v1_02");
        newTalkGroupMap.put("综合日语3-2", "QB22_dialog_talk_group_v1_03");
        newTalkGroupMap.put("综合日语3-3", "QB22_dialog_talk_group_v1_04");
        newTalkGroupMap.put("综合日语3-4", "QB22_dialog_talk_group_v1_05");
        newTalkGroupMap.put("综合日语3-5", "QB22_dialog_talk_group_v1_06");
        newTalkGroupMap.put("综合日语3-6", "QB22_dialog_talk_group_v1_07");
        newTalkGroupMap.put("综合日语3-7", "QB22_dialog_talk_group_v1_08");
        newTalkGroupMap.put("综合日语3-8", "QB22_dialog_talk_group_v1_09");
        newTalkGroupMap.put("综合日语3-9", "QB22_dialog_talk_group_v1_10");
        
        // 综合日语4
        newTalkGroupMap.put("综合日语4-0", "QB23_dialog_talk_group_v1_01");
        newTalkGroupMap.put("综合日语4-1", "QB23_dialog_talk_group_v1_02");
        newTalkGroupMap.put("综合日语4-2", "QB23_dialog_talk_group_v1_03");
        newTalkGroupMap.put("综合日语4-3", "QB23_dialog_talk_group_v1_04");
        newTalkGroupMap.put("综合日语4-4", "QB23_dialog_talk_group_v1_05");
        newTalkGroupMap.put("综合日语4-5", "QB23_dialog_talk_group_v1_06");
        newTalkGroupMap.put("综合日语4-6", "QB23_dialog_talk_group_v1_07");
        newTalkGroupMap.put("综合日语4-7", "QB23_dialog_talk_group_v1_08");
        newTalkGroupMap.put("综合日语4-8", "QB23_dialog_talk_group_v1_09");
        newTalkGroupMap.put("综合日语4-9", "QB23_dialog_talk_group_v1_10");

        
        // 大家的日语第二版1
        newTalkGroupMap.put("大家的日语第二版1-0", "QB28_dialog_talk_group_v1_01");
        // For 大家的日语第二版1, positions do not follow suffix order: position 1 maps to suffix 12 and
        // position 9 to suffix 02. For this reason startTalkGroup recomputes the lesson number
        // from the suffix instead of using the position.
        newTalkGroupMap.put("大家的日语第二版1-1", "QB28_dialog_talk_group_v1_12");
        newTalkGroupMap.put("大家的日语第二版1-2", "QB28_dialog_talk_group_v1_19");
        newTalkGroupMap.put("大家的日语第二版1-3", "QB28_dialog_talk_group_v1_20");
        newTalkGroupMap.put("大家的日语第二版1-4", "QB28_dialog_talk_group_v1_21");
        newTalkGroupMap.put("大家的日语第二版1-5", "QB28_dialog_talk_group_v1_22");
        newTalkGroupMap.put("大家的日语第二版1-6", "QB28_dialog_talk_group_v1_23");
        newTalkGroupMap.put("大家的日语第二版1-7", "QB28_dialog_talk_group_v1_24");
        newTalkGroupMap.put("大家的日语第二版1-8", "QB28_dialog_talk_group_v1_25");
        newTalkGroupMap.put("大家的日语第二版1-9", "QB28_dialog_talk_group_v1_02");
        newTalkGroupMap.put("大家的日语第二版1-10", "QB28_dialog_talk_group_v1_03");
        newTalkGroupMap.put("大家的日语第二版1-11", "QB28_dialog_talk_group_v1_04");
        newTalkGroupMap.put("大家的日语第二版1-12", "QB28_dialog_talk_group_v1_05");
        newTalkGroupMap.put("大家的日语第二版1-13", "QB28_dialog_talk_group_v1_06");
        newTalkGroupMap.put("大家的日语第二版1-14", "QB28_dialog_talk_group_v1_07");
        newTalkGroupMap.put("大家的日语第二版1-15", "QB28_dialog_talk_group_v1_08");
        newTalkGroupMap.put("大家的日语第二版1-16", "QB28_dialog_talk_group_v1_09");
        newTalkGroupMap.put("大家的日语第二版1-17", "QB28_dialog_talk_group_v1_10");
        newTalkGroupMap.put("大家的日语第二版1-18", "QB28_dialog_talk_group_v1_11");
        newTalkGroupMap.put("大家的日语第二版1-19", "QB28_dialog_talk_group_v1_13");
        newTalkGroupMap.put("大家的日语第二版1-20", "QB28_dialog_talk_group_v1_14");
        newTalkGroupMap.put("大家的日语第二版1-21", "QB28_dialog_talk_group_v1_15");
        newTalkGroupMap.put("大家的日语第二版1-22", "QB28_dialog_talk_group_v1_16");
        newTalkGroupMap.put("大家的日语第二版1-23", "QB28_dialog_talk_group_v1_17");
        newTalkGroupMap.put("大家的日语第二版1-24", "QB28_dialog_talk_group_v1_18");
        
        // 大家的日语第二版2
        newTalkGroupMap.put("大家的日语第二版2-0", "QB29_dialog_talk_group_v1_01");
        newTalkGroupMap.put("大家的日语第二版2-1", "QB29_dialog_talk_group_v1_02");
        newTalkGroupMap.put("大家的日语第二版2-2", "QB29_dialog_talk_group_v1_03");
        newTalkGroupMap.put("大家的日语第二版2-3", "QB29_dialog_talk_group_v1_04");
        newTalkGroupMap.put("大家的日语第二版2-4", "QB29_dialog_talk_group_v1_05");
        newTalkGroupMap.put("大家的日语第二版2-5", "QB29_dialog_talk_group_v1_06");
        newTalkGroupMap.put("大家的日语第二版2-6", "QB29_dialog_talk_group_v1_07");
        newTalkGroupMap.put("大家的日语第二版2-7", "QB29_dialog_talk_group_v1_08");
        newTalkGroupMap.put("大家的日语第二版2-8", "QB29_dialog_talk_group_v1_09");
        newTalkGroupMap.put("大家的日语第二版2-9", "QB29_dialog_talk_group_v1_10");
        newTalkGroupMap.put("大家的日语第二版2-10", "QB29_dialog_talk_group_v1_11");
        newTalkGroupMap.put("大家的日语第二版2-11", "QB29_dialog_talk_group_v1_12");
        newTalkGroupMap.put("大家的日语第二版2-12", "QB29_dialog_talk_group_v1_13");
        newTalkGroupMap.put("大家的日语第二版2-13", "QB29_dialog_talk_group_v1_14");
        newTalkGroupMap.put("大家的日语第二版2-14", "QB29_dialog_talk_group_v1_15");
        newTalkGroupMap.put("大家的日语第二版2-15", "QB29_dialog_talk_group_v1_16");
        newTalkGroupMap.put("大家的日语第二版2-16", "QB29_dialog_talk_group_v1_17");
        newTalkGroupMap.put("大家的日语第二版2-17", "QB29_dialog_talk_group_v1_18");
        newTalkGroupMap.put("大家的日语第二版2-18", "QB29_dialog_talk_group_v1_19");
        newTalkGroupMap.put("大家的日语第二版2-19", "QB29_dialog_talk_group_v1_20");
        newTalkGroupMap.put("大家的日语第二版2-20", "QB29_dialog_talk_group_v1_21");
        newTalkGroupMap.put("大家的日语第二版2-21", "QB29_dialog_talk_group_v1_22");
        newTalkGroupMap.put("大家的日语第二版2-22", "QB29_dialog_talk_group_v1_23");
        newTalkGroupMap.put("大家的日语第二版2-23", "QB29_dialog_talk_group_v1_24");
        newTalkGroupMap.put("大家的日语第二版2-24", "QB29_dialog_talk_group_v1_25");
        
        // 大地日语初级1
        newTalkGroupMap.put("大地日语初级1-0", "QB24_dialog_talk_group_v1_01");
        newTalkGroupMap.put("大地日语初级1-1", "QB24_dialog_talk_group_v1_02");
        newTalkGroupMap.put("大地日语初级1-2", "QB24_dialog_talk_group_v1_03");
        newTalkGroupMap.put("大地日语初级1-3", "QB24_dialog_talk_group_v1_04");
        newTalkGroupMap.put("大地日语初级1-4", "QB24_dialog_talk_group_v1_05");
        newTalkGroupMap.put("大地日语初级1-5", "QB24_dialog_talk_group_v1_06");
        newTalkGroupMap.put("大地日语初级1-6", "QB24_dialog_talk_group_v1_07");
        newTalkGroupMap.put("大地日语初级1-7", "QB24_dialog_talk_group_v1_08");
        newTalkGroupMap.put("大地日语初级1-8", "QB24_dialog_talk_group_v1_09");
        newTalkGroupMap.put("大地日语初级1-9", "QB24_dialog_talk_group_v1_10");
        newTalkGroupMap.put("大地日语初级1-10", "QB24_dialog_talk_group_v1_11");
        newTalkGroupMap.put("大地日语初级1-11", "QB24_dialog_talk_group_v1_12");
        newTalkGroupMap.put("大地日语初级1-12", "QB24_dialog_talk_group_v1_13");
        newTalkGroupMap.put("大地日语初级1-13", "QB24_dialog_talk_group_v1_14");
        newTalkGroupMap.put("大地日语初级1-14", "QB24_dialog_talk_group_v1_15");
        newTalkGroupMap.put("大地日语初级1-15", "QB24_dialog_talk_group_v1_16");
        newTalkGroupMap.put("大地日语初级1-16", "QB24_dialog_talk_group_v1_17");
        newTalkGroupMap.put("大地日语初级1-17", "QB24_dialog_talk_group_v1_18");
        newTalkGroupMap.put("大地日语初级1-18", "QB24_dialog_talk_group_v1_19");
        newTalkGroupMap.put("大地日语初级1-19", "QB24_dialog_talk_group_v1_20");
        newTalkGroupMap.put("大地日语初级1-20", "QB24_dialog_talk_group_v1_21");
        newTalkGroupMap.put("大地日语初级1-21", "QB24_dialog_talk_group_v1_22");
        
        // 大地日语初级2
        newTalkGroupMap.put("大地日语初级2-0", "QB25_dialog_talk_group_v1_01");
        newTalkGroupMap.put("大地日语初级2-1", "QB25_dialog_talk_group_v1_02");
        newTalkGroupMap.put("大地日语初级2-2", "QB25_dialog_talk_group_v1_03");
        newTalkGroupMap.put("大地日语初级2-3", "QB25_dialog_talk_group_v1_04");
        newTalkGroupMap.put("大地日语初级2-4", "QB25_dialog_talk_group_v1_05");
        newTalkGroupMap.put("大地日语初级2-5", "QB25_dialog_talk_group_v1_06");
        newTalkGroupMap.put("大地日语初级2-6", "QB25_dialog_talk_group_v1_07");
        newTalkGroupMap.put("大地日语初级2-7", "QB25_dialog_talk_group_v1_08");
        newTalkGroupMap.put("大地日语初级2-8", "QB25_dialog_talk_group_v1_09");
        newTalkGroupMap.put("大地日语初级2-9", "QB25_dialog_talk_group_v1_10");
        newTalkGroupMap.put("大地日语初级2-10", "QB25_dialog_talk_group_v1_11");
        newTalkGroupMap.put("大地日语初级2-11", "QB25_dialog_talk_group_v1_12");
        newTalkGroupMap.put("大地日语初级2-12", "QB25_dialog_talk_group_v1_13");
        newTalkGroupMap.put("大地日语初级2-13", "QB25_dialog_talk_group_v1_14");
        newTalkGroupMap.put("大地日语初级2-14", "QB25_dialog_talk_group_v1_15");
        newTalkGroupMap.put("大地日语初级2-15", "QB25_dialog_talk_group_v1_16");
        newTalkGroupMap.put("大地日语初级2-16", "QB25_dialog_talk_group_v1_17");
        newTalkGroupMap.put("大地日语初级2-17", "QB25_dialog_talk_group_v1_18");
        newTalkGroupMap.put("大地日语初级2-18", "QB25_dialog_talk_group_v1_19");
        newTalkGroupMap.put("大地日语初级2-19", "QB25_dialog_talk_group_v1_20");
        
        talkGroupByLesson = newTalkGroupMap;
    }

    private void updateProgressView(int sceneStatus) {
    }

    /**
     * When isChallengeRecommendTip is set, only the explanation appears, with a single acknowledge
     * button, and nothing is stored. Otherwise the same text comes with three buttons, each of
     * which stores the challenge mode and refreshes the mode icon of nLesson.
     */
    private void showImeGateDialog(final int nLesson)
    {
        if (AppPreferences.isChallengeRecommendTip()) {

            new MaterialDialog.Builder(this)
                    .title("推荐「输入法闯关」")
                    .content(Html.fromHtml("推荐默认的<strong><font color='#ff5722'>「输入法闯关」，记忆单词又快又牢。</font></strong>如果你觉得默认「输入法闯关」太累了，可以选择「选择题闯关」。在「侧边栏/设置页/功能开关/选择题闯关」可以设置。但是我们不建议！选择题闯关是轻松，但是记忆效果太差。如果你的学习目标是「能表达日语，能与日本人交流」，还是建议你按默认方式闯关。" +
                            "<br><br>默认的闯关模式为<strong>「先学习再测试」</strong>。<strong><font color='#ff5722'>单词三个一组，边学边测，自动复习错词</font></strong>。是我们经过多个版本优化，推荐的<strong>最佳背词方式</strong>。默认闯关，初看起来难，其实很容易。每一个单词都会先教一遍再测试，答案都写在题目上了。跟着打就可以了。键盘的帮助按钮，还可以看到详细使用方法。" +
                            "<br><br>为什么推荐你用输入法来背单词呢？简单来说，就是为了<strong><font color='#ff5722'>「一石多鸟」。</font></strong>" +
                            "<br><strong>好处一</strong>，日语是表音文字，在敲打日语「音符」的同时，还能够增加肌肉记忆。就像「在纸上反复抄写单词」，简单有效。" +
                            "<br><strong>好处二</strong>，用输入法练习能天然克服很多<strong>「中国人经常忽略，但是日本人很注意」</strong>的地方。尤其体现在日语语音特点上（长音，促音，音变等等），这些，国人常常忽略和记错。" +
                            "<br><strong>好处三</strong>，即学即用。学多少用多少。通关以后，立刻能用日语输入法打日文。力气都不会白费。" +
                            "<br><strong>好处四</strong>，也是最大的好处，<strong>记得最扎实</strong>。没有任何提示，打不出来就是没记住，立刻进行复习。一步一个脚印。扎实！" +
                            "<br><br>（点击「训练/推荐方法」，可重看此说明。）"))
                    .positiveText("我知道了")
                    .show();
        }else {
            // autoDismiss(false) keeps the dialog open after a button press, so each callback
            // below dismisses it itself after storing its choice.
            new MaterialDialog.Builder(this)
                    .title("推荐「输入法闯关」")
                    .content(Html.fromHtml("推荐默认的<strong><font color='#ff5722'>「输入法闯关」，记忆单词又快又牢。</font></strong>如果你觉得默认「输入法闯关」太累了，可以选择「选择题闯关」。在「侧边栏/设置页/功能开关/选择题闯关」可以设置。但是我们不建议！选择题闯关是轻松，但是记忆效果太差。如果你的学习目标是「能表达日语，能与日本人交流」，还是建议你按默认方式闯关。" +
                            "<br><br>默认的闯关模式为<strong>「先学习再测试」</strong>。<strong><font color='#ff5722'>单词三个一组，边学边测，自动复习错词</font></strong>。是我们经过多个版本优化，推荐的<strong>最佳背词方式</strong>。默认闯关，初看起来难，其实很容易。每一个单词都会先教一遍再测试，答案都写在题目上了。跟着打就可以了。键盘的帮助按钮，还可以看到详细使用方法。" +
                            "<br><br>为什么推荐你用输入法来背单词呢？简单来说，就是为了<strong><font color='#ff5722'>「一石多鸟」。</font></strong>" +
                            "<br><strong>好处一</strong>，日语是表音文字，在敲打日语「音符」的同时，还能够增加肌肉记忆。就像「在纸上反复抄写单词」，简单有效。" +
                            "<br><strong>好处二</strong>，用输入法练习能天然克服很多<strong>「中国人经常忽略，但是日本人很注意」</strong>的地方。尤其体现在日语语音特点上（长音，促音，音变等等），这些，国人常常忽略和记错。" +
                            "<br><strong>好处三</strong>，即学即用。学多少用多少。通关以后，立刻能用日语输入法打日文。力气都不会白费。" +
                            "<br><strong>好处四</strong>，也是最大的好处，<strong>记得最扎实</strong>。没有任何提示，打不出来就是没记住，立刻进行复习。一步一个脚印。扎实！" +
                            "<br><br>（点击「训练/推荐方法」，可重看此说明。）"))
                    .positiveText("输入法闯关")
                    .negativeText("默认闯关")
                    .neutralText("选择题闯关")
                    .neutralColor(getResources().getColor(R.color.lesson_text_color_gray))
                    .autoDismiss(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The positive button stores hard (keyboard) mode; routeStageChallenge
                            // later reads this to choose challenge level 3.
                            AppPreferences.setHardChallengeMode(true);
                            AppUtils.showLongToast("你选择了「输入法闯关」，一举多得，记忆牢固。");
                            updateChallengeModeIcon(true,nLesson);
                            dialog.dismiss();
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The neutral button is the only one that stores easy mode, which
                            // makes routeStageChallenge use level 2.
                            AppPreferences.setHardChallengeMode(false);
                            AppUtils.showLongToast("你选择了「选择题闯关」，学习轻松。");
                            updateChallengeModeIcon(false,nLesson);
                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The negative "default" button also stores hard mode; only its toast
                            // wording differs from the positive button's.
                            AppPreferences.setHardChallengeMode(true);
                            AppUtils.showLongToast("为你选择了「输入法闯关」，一举多得，记忆牢固。");
                            updateChallengeModeIcon(true,nLesson);
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Opens the talk room for one tag. The title uses this activity's scene name, the dialog data
     * name comes from dialogDataByLesson keyed by book name, and nLesson travels as the dialog
     * lesson number. Callers must therefore already have converted it into the number the dialog
     * data uses.
     */
    private void startTalkRoom(String strTalkTag,int nLesson)
    {
        String strTalkRoomTitle = String.format("语音室：%s", analytics.PracticeHolder.session.getDisplayName(sceneIndex));
        // A book missing from dialogDataByLesson puts null into the data-path extra.
        String strDialogName = dialogDataByLesson.get( analytics.PracticeHolder.session.getBookName());
        Intent intent = new Intent(ActivityStage.this, ActivityTalkRoomDialog.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 1);                  // 语音房类型
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", strTalkTag);              // 语音房Tag，用于加载语音组
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", strTalkRoomTitle);  //标题
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", "请根据提示进行对话练习。");  //关卡练习标题
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_PATH ", strDialogName);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_LESSON_NO", nLesson);
        // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task, the
        // activities above it are closed instead of a second instance being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Handles taps on the lesson label. In video mode it maps the scene to a video chapter and
     * opens it at the first item with words shown. In word mode it opens the word list for the
     * whole scene.
     */
    private void openVideoLearn() {
        if (lessonMode == 0) {
            int nGoodGroupId = analytics.CourseBookHolder.getInstance().getGoodIndexForScene(sceneIndex);

            // The chapter index must lie in [0, getVideoGoodCount()). A negative index from
            // getGoodIndexForScene, or one at or past the count, only produces a toast.
            if (nGoodGroupId >= 0 && (nGoodGroupId < analytics.CourseBookHolder.getInstance().getVideoGoodCount())) {
                int courseId = AppUtils.getCourseId(DialogUtils.normalizeBookName(analytics.PracticeHolder.getNoteBook().GetBookName()));
                AppUtils.logInfo(String.format("S C VL %d %d", nGoodGroupId, courseId));
                Intent intentVideoLearn = new Intent(this, ActivityVideoLearn.class);
                intentVideoLearn.putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", nGoodGroupId);
                intentVideoLearn.putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0);
                intentVideoLearn.putExtra("com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS", true);     // 展示单词部分
                intentVideoLearn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentVideoLearn);
            } else {
                AppUtils.showLongToast("Invalid good_group_idx: " + nGoodGroupId);
            }
        }
        else{
            // startWordsPractice reads its argument as a scene index, so the scene index is passed
            // here.
            startWordsPractice(sceneIndex);
        }
    }
    /**
     * Builds the key "<book>-<position>", e.g. "综合日语3-2", and looks up its tag string. A two-tag
     * entry goes to the picker; a single tag opens the room directly. The key must exist in
     * talkGroupByLesson, because the looked-up value is split without a null check.
     */
    private void startTalkGroup(int nLesson) {
        String strUri = String.format("%s-%d", analytics.PracticeHolder.session.getBookName(), nLesson);
        String strTagWithRes = talkGroupByLesson.get(strUri);
        String[] separatedTags = strTagWithRes.split("/");
        if (separatedTags.length > 1) {
            // show all
            showExerciseMaterialPicker(separatedTags);
        }else {
            String strTag = separatedTags[0];
            String strDefaultTeacher = AppUtils.getBookDirName();
            // Only for 大家的日语第二版1: a 28-character tag whose first 25 characters equal the QB28 base
            // has its two-digit suffix converted into the lesson number. For example,
            // "QB28_dialog_talk_group_v1_12" (stored at position 1) gives 12 − 1 = 11, so the room
            // opens lesson 11, not lesson 1.
            if (strDefaultTeacher.equals("大家的日语第二版1") && strTag.length() == 28) {
                String strBaseTag = strTag.substring(0, strTag.length() - 3);
                if (strBaseTag.equals("QB28_dialog_talk_group_v1")) {
                    int nRealLesson = Integer.parseInt(strTag.substring(strTag.length() - 2)) - 1;
                    nLesson = nRealLesson;
                }
            }
            startTalkRoom(strTag, nLesson);
        }
    }

    /**
     * Chooses the pager position to open on. It walks the scene's lessons until the first one with
     * schedule turn 0. If the lesson before it has fewer than 3 turns, that earlier position is
     * returned so the learner finishes it first. Turns [3, 2, 0, 0] stop at position 2 with
     * previous turn 2, so 1 is returned; turns [3, 3, 0] return 2.
     */
    private int findResumeLessonIndex() {
        ArrayList<Integer> lessons = analytics.PracticeHolder.session.getLessons(sceneIndex);

        NoteBook theBook = analytics.PracticeHolder.getNoteBook();
        int nLastTurn = 0;
        for (int i = 0; i < lessons.size(); i++) {
            int nLesson = lessons.get(i);
            int nCurrentTurn = theBook.ScheduleTurn(theBook.LessonToIndex(nLesson));
            if (nCurrentTurn == 0) {
                // i > 0 keeps the first lesson from stepping back to position −1.
                if (nLastTurn < 3 && i > 0) {
                    return i - 1;
                } else {
                    return i;
                }
            }
            nLastTurn = nCurrentTurn;
        }
        // With no turn-0 lesson, the result is the position after the last lesson when the last
        // scene is done, otherwise the last position. An empty list yields 0 or −1 respectively.
        if (analytics.PracticeHolder.session.isLastSceneDone()) {
            return lessons.size();
        }
        return lessons.size() - 1;
    }

    /**
     * Converts a lesson number into the NoteBook's index before reading its schedule turn;
     * LessonDoneEvent uses it to label the next lesson's button.
     */
    private int getScheduleTurn(int nLesson) {
        NoteBook theBook = analytics.PracticeHolder.getNoteBook();
        return theBook.ScheduleTurn(theBook.LessonToIndex(nLesson));
    }

    /**
     * Takes the image's on-screen top-left corner, moves it to the centre, and measures to
     * shareViewLocation with DistanceUtils. Example: top-left (100, 200) with size 80×80 gives
     * centre (140, 240). onCreate uses the result as the transition duration, so a farther start
     * point gives a slower move.
     */
    private int computeShareRevealRadius() {
        int[] location = new int[2];
        stageImageView.getLocationOnScreen(location);

        // Get the center for the clipping circle
        location[0] += stageImageView.getMeasuredWidth() / 2;
        location[1] += stageImageView.getMeasuredHeight() / 2;

        int nRadius = DistanceUtils.computeDpDistance(this, shareViewLocation, location);
        return nRadius;
    }

    /**
     * Takes a pager position, not a lesson number. Positions at or past the lesson count give
     * false; otherwise the result is true exactly when that lesson's schedule turn is 0.
     */
    private boolean isLessonOpen(int nLesson) {
        NoteBook theBook = analytics.PracticeHolder.getNoteBook();
        ArrayList<Integer> lessons = analytics.PracticeHolder.session.getLessons(sceneIndex);
        if (nLesson >= lessons.size()) {
            return false;
        } else {
            return theBook.ScheduleTurn(theBook.LessonToIndex(lessons.get(nLesson))) == 0;
        }
    }

    /**
     * True when scene flags 0 and 1 are both set. These are the same flags showStageMenu reports
     * for the translate and speaking challenges; lesson stars play no part here.
     */
    private boolean isAllLessonsPassed() {
        return (analytics.PracticeHolder.session.hasFlag(sceneIndex, 0) && analytics.PracticeHolder.session.hasFlag(sceneIndex, 1));
    }

    private void scrollToLessonIfIdle(final int nLesson) {
        // ViewPager.beginFakeDrag returns false while the user is dragging, so an automatic scroll
        // never competes with a touch.
        if (stagePager.beginFakeDrag()) {
            // Start drag
            animatePagerScroll(nLesson);
        }
    }


    /**
     * Offers three practice routes: choice questions (level 2), keyboard (level 3), or a custom
     * mix from showChallengeTypeDialog. All three pass true, so the run starts with
     * always_challenge_succ and words mode 2.
     */
    private void showSimulateChallengeMenu(final int nLesson) {
        new MaterialDialog.Builder(this)
                .title("模拟闯关")
                .items("选择题闯关", "输入法闯关","自选题型闯关")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0:   //选择题闯关
                                startChallengeMode(nLesson, 2, true);
                                break;
                            case 1:  //拼写闯关
                                startChallengeMode(nLesson, 3, true);
                                break;
                            default:  //自选题型闯关
                                showChallengeTypeDialog(nLesson,true);
                        }
                    }
                })
                .show();
    }

    /**
     * Lists the tags as numbered entries "练习素材1", "练习素材2", … in array order.
     */
    private void showExerciseMaterialPicker(final String[] strings)
    {
        int numberOfStrings = strings.length;
        String[] displayStrings = new String[numberOfStrings];
        for (int i = 1; i <= numberOfStrings; i++) {
            displayStrings[i - 1] = "练习素材" + i;
        }
        new MaterialDialog.Builder(this)
                .title("选择练习素材")
                .items(displayStrings)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The chosen tag's last "_" field minus one becomes the lesson number;
                        // e.g. "QB21_dialog_talk_group_v1_07" gives 6.
                        String[] split = strings[which].split("_");
                        int lastNumber = Integer.parseInt(split[split.length-1]) - 1;
                        startTalkRoom(strings[which] , lastNumber);
                    }
                })
                .show();
    }

    /**
     * Shows a notice with a single back button. Because autoDismiss is off, the negative callback
     * is what closes it.
     */
    private void showSRankRequiredDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("需要S评级")
                .content("您需要获得S评级，才能使用口语练习功能");

        builder.negativeText("返回")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });

        builder.autoDismiss(false);

        MaterialDialog dialog = builder.build();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

    /**
     * Builds the share tag "boss_share_v1_<courseId>_<nLesson>" (course 5, lesson 3 gives
     * "boss_share_v1_5_3") and reports it to analytics. It then fills the download link's
     * placeholders, renders a level image, and posts a ShareEvent carrying that image for the
     * event's subscribers.
     */
    private void shareLessonCheckin(final int nLesson, boolean isSession) {
        int courseId = AppUtils.getCourseId(DialogUtils.normalizeBookName(analytics.PracticeHolder.getNoteBook().GetBookName()));
        String strTag = String.format("boss_share_v1_%s_%s", courseId, nLesson);
        if (isSession) {
            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_quest_share_session", strTag);
        } else {
            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_quest_share", strTag);
        }
        String strChannel = AnalyticsReporter.channel;
        // The ":session" suffix marks session shares in the link's channel parameter, matching the
        // separate analytics event chosen above.
        if (isSession) {
            strChannel = strChannel + ":session";
        }

        String strApkUrl = AppPreferences.toHostUrl("http://sync.example/redir.php?g=erweiAppDownload&s={share_tag}&channel={channel}&user_id={user_id}");
        // Each placeholder is replaced with String.replace, so a placeholder absent from the
        // template is simply skipped.
        strApkUrl = strApkUrl.replace("{channel}", strChannel).replace("{user_id}", String.format("%s", analytics.SyncManagerHolder.getInstance().getUserId()));
        strApkUrl = strApkUrl.replace("{share_tag}", strTag);

        Bitmap bitmap = ShareImageBuilder.getInstance(this).createLevelBitmap(courseId, nLesson, strApkUrl);
        // A null image means no share card exists for this course and lesson; the user gets a
        // toast and nothing is posted.
        if (bitmap == null) {
            AppUtils.showLongToast("出错啦。本课不支持分享。");
            return;
        }
        Utils.UMAdapt.ImageMedia umShareContent = new Utils.UMAdapt.ImageMedia(this, bitmap);
        EventBus.getDefault().post(new AppEvents.ShareEvent(-1, nLesson, umShareContent, isSession));
    }

    /**
     * Drives a fake drag of half the pager width over 350 ms with an accelerating curve. For a
     * width of 1000 the values run from 0 to 500, giving a total drag of 500 px to the left.
     * Ending the fake drag lets the pager settle on a page. nTargetLesson is only used if a drag
     * step throws, in which case the pager jumps there with setCurrentItem.
     */
    private void animatePagerScroll(final int nTargetLesson) {

        ValueAnimator animator = ValueAnimator.ofInt(0, stagePager.getWidth() / 2);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Both the end and cancel callbacks close the fake drag, so the pager leaves the
                // drag state and settles even when the animation is cancelled.
                if (stagePager.isFakeDragging()) {
                    stagePager.endFakeDrag();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (stagePager.isFakeDragging()) {
                    stagePager.endFakeDrag();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Kept per animator so that fakeDragBy receives per-frame deltas rather than absolute
            // values.
            private int lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (stagePager == null) {
                    return;
                }
                // Updates that arrive after the fake drag has ended, or when it was never begun,
                // are ignored.
                if (stagePager.isFakeDragging() == false) {
                    return;
                }

                int currentValue = (Integer) animation.getAnimatedValue();
                int delta = currentValue - lastValue;
                lastValue = currentValue;
                try {
                    // A negative delta drags the content left, toward the next page.
                    stagePager.fakeDragBy((float) (-1 * delta));
                } catch (Exception e) {
                    stagePager.setCurrentItem(nTargetLesson, true);
                }
            }
        });
        animator.setDuration(350);
        animator.start();
    }

    /**
     * Gates the share dialog. Both scene flags must be set, checked translate first and then
     * speaking, each with its own toast. Unless the scene's medal level is 3, every lesson also
     * needs schedule turn 3 or more. The first lesson below that is named in a toast, and the
     * pager moves to its page.
     */
    private void showShareCheckinDialog(final int nSceneIndex) {
        // 通过检查
        if (!analytics.PracticeHolder.session.hasFlag(sceneIndex, 0)) {
            AppUtils.showLongToast("还需要完成「翻译挑战」，就能分享打卡。");
            return;
        }
        if (!analytics.PracticeHolder.session.hasFlag(sceneIndex, 1)) {
            AppUtils.showLongToast("还需要完成「口语挑战」，就能分享打卡。");
            return;
        }
        // 三星过关
        if (analytics.PracticeHolder.session.getMetalLevel(sceneIndex) != 3) {
            ArrayList<Integer> lessons = analytics.PracticeHolder.session.getLessons(nSceneIndex);
            for( int i = 0; i < lessons.size(); i++) {
                int nLesson = lessons.get(i);
                int nLessonIndexInNotebook = analytics.PracticeHolder.getNoteBook().LessonToIndex(nLesson);
                int nTurn = analytics.PracticeHolder.getNoteBook().ScheduleTurn(nLessonIndexInNotebook);
                if (nTurn < 3) {
                    AppUtils.showLongToast(String.format("还需要%s获得3星，就能分享打卡。", analytics.PracticeHolder.getNoteBook().ScheduleLessonName(nLesson)));
                    stagePager.setCurrentItem(i, true);
                    return;
                }
            }
        }

        new MaterialDialog.Builder(this)
                .title("SS评级 分享打卡")
                .content("恭喜你，终于通关了！你获得了「SS评级」，分享你所获得的成绩吧！")
                .positiveText("分享到朋友圈")
                .negativeText("取消")
                .neutralText("分享到微信群")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        shareLessonCheckin(nSceneIndex, true);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        shareLessonCheckin(nSceneIndex, false);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Lets the user pick question types from nine entries, preselecting the last saved choice. On
     * start, entry positions become method ids (0→3, 1→7, 2→0, 3→2, 4→8, 5→4, 6→5, 7→6). Entry 8,
     * the combined learn-then-test mode, instead replaces the whole list with methods 0 and 2 plus
     * the training_first tag. The keyboard tag is always appended.
     */
    private void showChallengeTypeDialog(final int lessonIndex, final boolean bCheckSuccess)
    {
        ArrayList<Integer> lastList = AppPreferences.getBasementChallengeStatList();
        // itemsCallbackMultiChoice takes an Integer[] for the initial selection, so the saved list
        // is copied into one.
        selectedChallengeTypes = new Integer[lastList.size()];
        for (int i = 0; i < lastList.size(); i++) {
            selectedChallengeTypes[i] = lastList.get(i);
        }

        CharSequence[] items = new CharSequence[9];

        items[0] = "（选择）听音选单词";
        items[1] =  "（选择）听音选汉字";
        items[2] =  "（键盘）听发音输入";
        items[3] =  "（键盘）看意思输入";
        items[4] =  "（键盘）看汉字输入";
        items[5] =  "（例句）看例句选单词";
        items[6] =  "（例句）听音拼接例句";
        items[7] =  "（例句）看义拼接例句";
        items[8] =  "（综合）先学习再测试";

        new MaterialDialog.Builder(this)
                .title("闯关题型设置")
                .items(items)
                .positiveText("开始闯关")
                .negativeText("取消")
                .itemsCallbackMultiChoice(selectedChallengeTypes, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        return true;
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Integer[] seletedList = dialog.getSelectedIndices();
                        boolean bCombinedWithSentence = false;
                        ArrayList<String> methodTagList = new ArrayList<String>();
                        ArrayList<Integer> methodList = new ArrayList<Integer>();
                        for (int i = 0; i < seletedList.length; i++) {
                            int nMethodId = 0;
                            // Example: entries {0, 5} give methods [3, 4], the same pair that
                            // challenge level 2 uses.
                            switch (seletedList[i]) {
                                case 0:
                                    nMethodId = 3;
                                    break;
                                case 1:
                                    nMethodId = 7;
                                    break;
                                case 2:
                                    nMethodId = 0;
                                    break;
                                case 3:
                                    nMethodId = 2;
                                    break;
                                case 4:
                                    nMethodId = 8;
                                    break;
                                case 5:
                                    nMethodId = 4;
                                    break;
                                case 6:
                                    nMethodId = 5;
                                    break;
                                case 7:
                                    nMethodId = 6;
                                    break;
                                case 8:
                                    // 综合题型不加入题型列表
                                    bCombinedWithSentence = true;
                                    continue;
                                default:
                                    continue;
                            }
                            methodList.add(nMethodId);
                        }

                        // Example: entries {0, 2, 8} collect [3, 0], so the toast warns and the
                        // list becomes [0, 2]. Entries {0, 8} collect only [3], so the list is
                        // replaced without a toast.
                        if (bCombinedWithSentence) {
                            if (methodList.size() > 1) {
                                AppUtils.showLongToast("仅保留综合题型。因为，综合题，不能和其他题合混考。");
                            }
                            methodList.clear();
                            methodList.add(0);
                            methodList.add(2);
                            methodTagList.add("training_first");
                        }

                        // With the combined entry, the tags end up as training_first followed by
                        // keyboard, and that order is kept in the requires string.
                        methodTagList.add("keyboard");
                        launchComplexChallenge(lessonIndex, methodList, methodTagList,bCheckSuccess);
                        // An empty selection is not saved, and launchComplexChallenge rejects an
                        // empty method list with a toast; the dialog still closes.
                        if (seletedList.length != 0) {
                            // 保存结果
                            ArrayList<Integer> statList = new ArrayList<Integer>();
                            // When the combined entry is chosen, only entry 8 is saved, so the
                            // next opening preselects just that entry.
                            if (bCombinedWithSentence) {
                                statList.add(8);
                            } else {
                                for (int i = 0; i < seletedList.length; i++) {
                                    statList.add(seletedList[i]);
                                }
                            }
                            AppPreferences.setBasementChallengeStatList(statList);
                        }
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .show();
    }

    /**
     * Maps a difficulty to methods: 1 gives [3], 2 gives [3, 4], and 3 or any other value gives
     * [0, 2] with the keyboard and training_first tags. alwaysTrue is forwarded as bCheckSuccess.
     * The simulate menu and the difficulty dialogs' start button pass true; their 模拟训练 button and
     * routeStageChallenge pass false.
     */
    private void startChallengeMode(final int nLesson, final int nChallengeLevel, boolean alwaysTrue){
        ArrayList<Integer> methodList = new ArrayList<Integer>();
        ArrayList<String> methodTagList = new ArrayList<String>();
        switch (nChallengeLevel){
            case 1:  //简单闯关
                methodList.add(3);
                break;
            case 2:  //中等难度闯关
                methodList.add(3);
                methodList.add(4);
                break;
            case 3:  //困难闯关
                methodList.add(0);
                methodList.add(2);
                methodTagList.add("keyboard");
                methodTagList.add("training_first");
                break;
            default:
                methodList.add(0);
                methodList.add(2);
                methodTagList.add("keyboard");
                methodTagList.add("training_first");
                break;
        }
        launchComplexChallenge(nLesson,methodList,methodTagList,alwaysTrue);
    }

    /**
     * Builds the challenge request and starts ActivityComplexChallenge for one lesson. Tags are
     * joined with "|", followed by method_specify and, when bCheckSuccess is set,
     * always_challenge_succ. So tags [keyboard, training_first] with true give
     * "keyboard|training_first|method_specify|always_challenge_succ|". bCheckSuccess also sets
     * words mode 2 instead of 0.
     */
    private void launchComplexChallenge(int nLesson, ArrayList<Integer> methodList, ArrayList<String> methodTagList,boolean bCheckSuccess){
        if (methodList.size() == 0) {
            AppUtils.showLongToast("您至少要选择一种题型");
            return;
        }
        int nWordMode = 0;
        if (bCheckSuccess) {
            nWordMode = 2;
        }
        String strRequires = "";
        for (int i = 0; i < methodTagList.size(); i++) {
            strRequires += methodTagList.get(i) + "|";
        }
        strRequires += "method_specify|";
        if (bCheckSuccess) {
            strRequires += "always_challenge_succ|";
        }

            // Duplicates are dropped and the ids sorted, so [2, 0, 2] is sent as [0, 2]. A new
            // list is built here, so the caller's list is not touched.
            Set<Integer> methodSet = new HashSet<Integer>();
            methodSet.addAll(methodList);
            methodList = new ArrayList<Integer>();
            methodList.addAll(methodSet);
            Collections.sort(methodList);

        int[] lessonArray = new int[1];
        lessonArray[0] = nLesson;

        int nZeroInt = AppPreferences.getZeroInt();

        NoteBook theBook = analytics.PracticeHolder.getNoteBook();
        // The same three NoteBook calls run in this order before ShowSize is read, as in the other
        // launchers, so the emptiness check reflects the schedule for this one lesson.
        theBook.RestartShowEnd();
        theBook.SelectString(10, "C", false);
        theBook.ScheduleAct(lessonArray, nZeroInt);
        // An empty schedule stops here, before the shuffle and before the session is marked
        // changed.
        if (analytics.PracticeHolder.getNoteBook().ShowSize() == 0) {
            AppUtils.showLongToast("无单词可用");
            return;
        }
        theBook.BookShuffle();
        theBook.AllTmpToRockAndUpdateModifiedTime();
        analytics.PracticeHolder.session.changed = true;

        Intent intent = new Intent(this, ActivityComplexChallenge.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", nLesson);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", sceneIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", themeColor);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", nWordMode);
        intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", strRequires);
        intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", methodList);
        intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 is what onActivityResult checks to post LessonDoneEvent when the
        // challenge returns.
        startActivityForResult(intent, 2);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * The argument is used as a scene index: this fetches the scene's lesson count and lessons and
     * schedules all of them together. The list from getLessons must hold at least getLessonCount
     * entries. No empty check is made, and no result is awaited.
     */
    public void startWordsPractice(int nLesson) {
        // 正式数据
        int nLessonCount = analytics.PracticeHolder.session.getLessonCount(nLesson);
        ArrayList<Integer> lessons = analytics.PracticeHolder.session.getLessons(nLesson);
        int[] lessonArray = new int[nLessonCount];
        for (int i = 0; i < nLessonCount; i++) {
            int nRealLesson = lessons.get(i);
            lessonArray[i] = nRealLesson;
        }
        int nZeroInt = AppPreferences.getZeroInt();

        // 默认行为
        NoteBook theBook = analytics.PracticeHolder.getNoteBook();
        theBook.RestartShowEnd();
        theBook.SelectString(10, "C", false);
        theBook.ScheduleAct(lessonArray, nZeroInt);

        Intent intent = new Intent(this, ActivityPlayWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Same NoteBook sequence as startWordsPractice, but for a single lesson number. It opens the
     * word list without a result request, so returning does not trigger LessonDoneEvent.
     */
    public void startSingleWordPractice(int nLesson) {
        // 正式数据
        int[] lessonArray = new int[1];
        lessonArray[0] = nLesson;

        int nZeroInt = AppPreferences.getZeroInt();

        // 默认行为
        NoteBook theBook = analytics.PracticeHolder.getNoteBook();
        theBook.RestartShowEnd();
        theBook.SelectString(10, "C", false);
        theBook.ScheduleAct(lessonArray, nZeroInt);

        Intent intent = new Intent(this, ActivityPlayWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The kana book goes straight to recitation. Other books get a four-entry menu: lesson words,
     * light recitation, simulated challenge, and the recommendation dialog.
     */
    public void onStageChallengeClick(final int nLesson,final int nTurnShowTip) {
        if (isKanaBook) { // 直接进入单词轻记
            startRecite(nLesson);
        } else { //非假名课程
            new MaterialDialog.Builder(this)
                    .items("本关单词", "单词轻记", "模拟闯关","推荐方法")
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            switch (which) {
                                case 0:   //本关单词
                                    startSingleWordPractice(nLesson);
                                    break;
                                case 1:  //单词轻记
                                    startRecite(nLesson);
                                    break;
                                case 2:  //模拟闯关
                                    showSimulateChallengeMenu(nLesson);
                                    break;
                                default: //推荐方法
                                    showImeGateDialog(nLesson);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Requires a positive lesson number; zero or below only shows a toast. It also stops with a
     * toast when the NoteBook has no schedule or the one-lesson schedule yields no words.
     * Otherwise it marks the session changed and opens ActivityRecite with words mode 0 and
     * request code 2.
     */
    public void startRecite(int lesson) {

        if (lesson <= 0) {
            AppUtils.showLongToast(String.format("关卡数据错误: %d", lesson));
        } else {
            NoteBook theBook = analytics.PracticeHolder.getNoteBook();

            if (theBook.ScheduleSize() == 0) {
                Toast.makeText(CiDaoApplication.getAppContext(), "No schedule found", Toast.LENGTH_LONG).show();
                return;
            }

            if (lesson > 0) {
                if (lesson > 0) {
                    // 根据课程编号生成排课
                    int[] lessonArray = new int[1];
                    lessonArray[0] = lesson;
                    int nZeroInt = AppPreferences.getZeroInt();
                    theBook.ScheduleAct(lessonArray, nZeroInt);
                } else {
                    // 执行行为
                    analytics.PracticeHolder.runAction(lesson);
                }

                if (analytics.PracticeHolder.getNoteBook().ShowSize() == 0) {
                    Toast.makeText(CiDaoApplication.getAppContext(), "No words", Toast.LENGTH_LONG).show();
                } else {
                    theBook.AllTmpToRockAndUpdateModifiedTime();
                    analytics.PracticeHolder.session.changed = true;

                    Intent intent = new Intent(this, ActivityRecite.class);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lesson);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", sceneIndex);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", themeColor);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 2);
                    overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
                }
            } else {
                AppUtils.showLongToast(String.format("关卡数据错误: %d", lesson));
            }
        }
    }

    public void startDialogPractice(int lesson) {
        startTalkGroup(lesson);
    }

    /**
     * Requires a network connection. The book code selects the raw resource
     * "translate_game_<code>_quiz"; the second-edition codes v2dj1 and v2dj2 are mapped to dj1 and
     * dj2 so they reuse those quizzes. The resource's quiz_text_list is an array of groups indexed
     * by stageIndex, and the chosen group's strings are sent to ActivityTranslateQuiz.
     */
    public void startTranslateQuiz(int stageIndex) {
        if (!DialogUtils.isNetworkAvailable(this)) {
            AppUtils.showLongToast("您需要联网，才能挑战BOSS。");
            return;
        }
        String strBookCode = CustomCardHelper.bookTitleToCode(AppUtils.getBookDirName());
        if (strBookCode.equals("v2dj1")) {
            strBookCode = "dj1";
        } else if (strBookCode.equals("v2dj2")) {
            strBookCode = "dj2";
        }

        ArrayList<String> quizDataList = new ArrayList<String>();
        String strResName = String.format("translate_game_%s_quiz", strBookCode);
        int quizResId = AppUtils.getRawResourceId(strResName);
        // getRawResourceId returns 0 when no resource of that name exists.
        if (quizResId == 0) {
            AppUtils.showLongToast("未获取到翻译数据");
            return;
        }
        String strQuiz = AppUtils.readRawResource(quizResId);

        try {
            JSONObject jsQuiz = new JSONObject(strQuiz);
            JSONArray jsArrayQuizList = jsQuiz.getJSONArray("quiz_text_list");
            // An index past the end of the list leaves quizDataList empty, and the check below
            // reports that with the same toast as a parse failure.
            if (stageIndex < jsArrayQuizList.length()) {
                JSONArray jsArrayQuizGroup = jsArrayQuizList.getJSONArray(stageIndex);
                for (int i = 0; i < jsArrayQuizGroup.length(); i++) {
                    // optString gives "" for a missing entry, so each slot in the group
                    // contributes exactly one string.
                    String strQuizItem = jsArrayQuizGroup.optString(i);
                    quizDataList.add(strQuizItem);
                }
            }
        } catch (JSONException e) {
            AppUtils.showLongToast("未获取到翻译数据");
            return;
        }
        if (quizDataList.isEmpty()) {
            AppUtils.showLongToast("未获取到翻译数据");
            return;
        }

        Intent intent = new Intent(this, ActivityTranslateQuiz.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TRANSLATE_BOOK_TAG", strBookCode);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", stageIndex);
        intent.putStringArrayListExtra("com.bradedex.xz_cidao.VAL_TRANSLATE_QUIZ_DATA", quizDataList);
        startActivity(intent);
    }

    // ========================Challenge Room================
    public String getChallengeLabel(int nQuizLevelIndex) {
        // The label is the same for every value; LessonDoneEvent calls this with the lesson's
        // schedule turn.
        return "闯关";
    }

    /**
     * Finds the icon by the tag "l<lesson>-switchChallengeModeView" (lesson 7 gives
     * "l7-switchChallengeModeView"). It shows the spell icon for keyboard mode and the choice icon
     * otherwise. That lesson's page must be attached, because the found view is used without a
     * null check.
     */
    public void updateChallengeModeIcon(final boolean bIsChallengeMode,final int nLesson){
        String strIconTag = String.format("l%d-switchChallengeModeView", nLesson);
        ImageView switchChallengeModeView = (ImageView) this.stagePager.findViewWithTag(strIconTag);
        if (bIsChallengeMode) {
            switchChallengeModeView.setImageResource(R.drawable.stage_challenge_mode_spell);
        }else{
            switchChallengeModeView.setImageResource(R.drawable.stage_challenge_mode_choice);
        }
    }

    /**
     * Recomputes the scene's medal level in the session first, so the value read back immediately
     * afterwards is the updated one.
     */
    public void refreshStageState() {
        // 重新计算场景状态
        analytics.PracticeHolder.session.updateMetalLevel(sceneIndex);
        updateProgressView(analytics.PracticeHolder.session.getMetalLevel(sceneIndex));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 2 (recite and challenge runs) is handled, and only when data is
        // present; a missing lesson extra defaults to 1. The LessonDoneEvent posted here also
        // reaches this activity's own onEvent handler.
        if ((requestCode == 2) && (data != null)) {
            int nLesson = data.getIntExtra("com.bradedex.xz_cidao.VAL_LESSON", 1);
            EventBus.getDefault().post(new AppEvents.LessonDoneEvent(nLesson));
            // Reveals the lesson label that onCreate may have hidden on a first visit.
            if (lessonTextView.getVisibility() != View.VISIBLE) {
                lessonTextView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_u3);

        // With no practice data held by PracticeHolder, the screen shows a toast and closes before
        // touching any view.
        if (analytics.PracticeHolder.isEmpty()) {
            AppUtils.showLongToast("欢迎回到最最日语");
            finish();
            return;
        }

        // A fresh start reads the scene and tap point from the intent and rejects a scene index at
        // or past the session's count; a restore uses the saved values as they are.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            sceneIndex = intent.getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
            shareViewLocation = intent.getIntArrayExtra("com.bradedex.xz_cidao.VAL_SHARE_VIEW_LOCATION");
            if (sceneIndex >= analytics.PracticeHolder.session.getCount()) {
                AppUtils.showLongToast("Invalid scene");
                finish();
                return;
            }
        } else {
            sceneIndex = savedInstanceState.getInt(SCENE_IDX_KEY);
            shareViewLocation = savedInstanceState.getIntArray(START_LOCATION_KEY);
        }

        // isKanaBook must be set before any click handler runs, because it selects between the
        // direct route and the menu route.
        isKanaBook = (DialogUtils.normalizeBookName(analytics.PracticeHolder.getNoteBook().GetBookName()).equals("日语五十音"));
        updateProgressView(analytics.PracticeHolder.session.getMetalLevel(sceneIndex));

        // The medal level is refreshed before findResumeLessonIndex reads the session to choose
        // the starting page.
        refreshStageState();
        int rememberLesson = findResumeLessonIndex();

        if (!AppPreferences.hasHint("hint_stage_learn")) {
            AppPreferences.setHint(true,"hint_stage_learn");
        }


        // themeColor is a resource id, which is why it goes through getColor for the background.
        themeColor = AppUtils.getBookColorRes(analytics.PracticeHolder.session.getBookName(), sceneIndex);
        mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
        mainLayout.setBackgroundColor(getResources().getColor(themeColor));
        stageImageView = (ImageView) findViewById(R.id.stageMainImageView);

        stageImageView.setImageDrawable(ContextCompat.getDrawable(this, AppUtils.getBookIconRes2x(analytics.PracticeHolder.session.getBookName(), sceneIndex)));

        String strSceneName = analytics.PracticeHolder.session.getDisplayName(sceneIndex);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(strSceneName);

        returnButton = (Button) findViewById(R.id.return_btn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        stagePager = (ViewPager) findViewById(R.id.stagePager);
        pagerAdapter = new StagePagerAdapter(getSupportFragmentManager());
        pagerAdapter.setStageIdx(sceneIndex);
        stagePager.setAdapter(pagerAdapter);

        // Only the current page and one page on each side stay attached, so tag lookups can reach
        // neighbouring pages but not pages farther away.
        stagePager.setOffscreenPageLimit(1);

        // Side padding and page margin, so a part of next and
        // previous pages will be showed
        int itemMargin = AppUtils.dpToPx(this, 28.0f);
        // 45 dp side padding with clipToPadding off lets neighbouring pages show at the edges, and
        // a 28 dp margin separates the pages.
        int sidePadding = AppUtils.dpToPx(this, 45f);
        stagePager.setPadding(sidePadding, 0, sidePadding, 0);
        stagePager.setPageMargin(itemMargin);
        stagePager.setClipToPadding(false);

        // Opens on the page chosen by findResumeLessonIndex; ViewPager clamps a value past the
        // last page.
        stagePager.setCurrentItem(rememberLesson);

        Toolbar toolbarActionBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbarActionBar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(strSceneName);
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Status bar colouring needs API 21 or later; the colour used is a darker shade of the
        // theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getResources().getColor(themeColor);
            int darkColor = AppUtils.darkenColor(color);
            Window window = getWindow();
            window.setStatusBarColor(darkColor);
        }

        // Fade in pager
        stagePager.setVisibility(View.INVISIBLE);

        // Set lesson label
        lessonTextView = (TextView) findViewById(R.id.lessonTextView);
        // The label opens video learning or the word list depending on lessonMode, which is
        // settled just below.
        lessonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVideoLearn();
            }
        });

        // Get lesson mode
        lessonMode = 1;
        // The kana book is parsed into the course-book holder, while other books clear the holder
        // before loadBook below.
        if (AppUtils.isKanaBookSelected()) {
            analytics.CourseBookHolder.getInstance().setSelectedLessonTag(0);
            analytics.CourseBookHolder.getInstance().parseBook(AppUtils.getBookDirName(), 0);
        } else {
            analytics.CourseBookHolder.getInstance().clear();
        }

        String strBookName = DialogUtils.normalizeBookName(analytics.PracticeHolder.getNoteBook().GetBookName());

        // Video mode requires the book to load, a non-negative chapter for this scene, and that
        // chapter to have items. If any of these fail, word mode (1) stays.
        if (analytics.CourseBookHolder.getInstance().loadBook(strBookName)) {
            int nGoodGroupIndex = analytics.CourseBookHolder.getInstance().getGoodIndexForScene(sceneIndex);
            if (nGoodGroupIndex >= 0) {
                Chapter currentGroupInfo = analytics.CourseBookHolder.getInstance().getVideoGood(nGoodGroupIndex);
                if (currentGroupInfo != null) {
                    if (currentGroupInfo.items.size() != 0) {
                        lessonMode = 0;
                    }
                }
            }
        }
        // The kana book always uses word mode, overriding the video check above.
        if (isKanaBook) {
            lessonMode = 1;
        }
        if (lessonMode == 0) {
            lessonTextView.setText("跟老师学");
        } else {
            lessonTextView.setText("单词");
        }

        // On the first page with no recorded learn hint, the label stays hidden until a lesson run
        // returns.
        if (rememberLesson == 0 && !AppPreferences.hasHint("hint_stage_learn")) {
            lessonTextView.setVisibility(View.GONE);
        }

        // EventBus throws if the same object registers twice, so any earlier registration is
        // removed first; unregistering an object that was never registered only logs a warning.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);



        AnalyticsReporterHolder.getInstance().trackFirstEvent("z1_first_pick_lesson");
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z3_reach_pick_lesson", "");
        AnalyticsReporterHolder.getInstance().trackNewUserEvent("z4_newuser_reach_lesson", "");
        // A SimpleDateFormat with no time zone set formats in the device's default time zone.
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String strTime = dateFormatGmt.format(Calendar.getInstance().getTime());
        AppUtils.logInfo(String.format("UserId %d, Bookname %s, SceneName %s, Time %s, System %d", analytics.SyncManagerHolder.getInstance().getUserId(), DialogUtils.normalizeBookName(analytics.PracticeHolder.getNoteBook().GetBookName()), analytics.PracticeHolder.session.getDisplayName(sceneIndex), strTime, Build.VERSION.SDK_INT));

        // The move transition's duration is set to the computed distance, so a farther start point
        // gives a longer enter animation. Each child transition gets a quadratic ease-in-out
        // curve.
        int reveal_radius = computeShareRevealRadius();
        TransitionSet transitionSet = (TransitionSet) TransitionInflater.from(this)
                .inflateTransition(android.R.transition.move);
        transitionSet.setDuration(reveal_radius);
        for (int i = 0; i < transitionSet.getTransitionCount(); i++) {
            transitionSet.getTransitionAt(i).setInterpolator(new EaseQuadInOutInterpolator());
        }
        // Used as the shared-element enter transition; the home button reverses it with
        // finishAfterTransition.
        getWindow().setSharedElementEnterTransition(transitionSet);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a destroyed activity stops receiving events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Redraws the lesson that has just finished, then the unlock state of the page after the
     * current one. Views are found by tags such as "l12-starLevelImageView". The star view must be
     * attached, while the button view may be missing. Afterwards the adapter is refreshed, the
     * medal level recomputed, the NoteBook saved, and a StageDataChangedEvent posted.
     */
    public void onEvent(AppEvents.LessonDoneEvent e) {
        int nLesson = e.lesson;
        String strStarTag = String.format("l%d-starLevelImageView", nLesson);
        String strChallengeTag = String.format("l%d-challengeBtnTag", nLesson);
        ImageView starLevelImageView = (ImageView) this.stagePager.findViewWithTag(strStarTag);
        TextView challengeBtnTextView = (TextView) this.stagePager.findViewWithTag(strChallengeTag);
        NoteBook theBook = analytics.PracticeHolder.getNoteBook();
        int nTurn = theBook.ScheduleTurn(theBook.LessonToIndex(nLesson));
        // Turns 0 to 3 select a star image; any other value leaves the current image unchanged.
        switch (nTurn) {
            case 0:
                starLevelImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.zz_star0));
                break;
            case 1:
                starLevelImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.zz_star1));
                break;
            case 2:
                starLevelImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.zz_star2));
                break;
            case 3:
                starLevelImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.zz_star3));
                break;
        }

        if (challengeBtnTextView != null)
            challengeBtnTextView.setText(getChallengeLabel(nTurn));

        // When both scene flags are set, this shows the rating text derived from the medal flags,
        // and shows the cup only at medal level 3. Both tagged views must be attached.
        if (isAllLessonsPassed()) {
            String strCupImageViewTag = String.format("dialogPracticeCupImageViewTag");
            String strSceneLevelDesTextviewTag = String.format("dialogPracticeSceneDesTextviewTag");
            ImageView theCupView = (ImageView) this.stagePager.findViewWithTag(strCupImageViewTag);
            TextView theDesviewView = (TextView) this.stagePager.findViewWithTag(strSceneLevelDesTextviewTag);
            int total = analytics.PracticeHolder.session.getMetalFlags(sceneIndex);
            int nStatus = analytics.PracticeHolder.session.getMetalLevel(sceneIndex);
            theDesviewView.setText(AppUtils.getRatingText(total));
            if (nStatus == 3) {
                theCupView.setVisibility(View.VISIBLE);
            } else {
                theCupView.setVisibility(View.GONE);
            }
        }

        // The next lesson is taken relative to the page on screen, not to the finished lesson:
        // with page 2 showing, the lesson at page 3 is checked.
        int nViewPos = this.stagePager.getCurrentItem();
        int next = nViewPos;
        next++;

        //Set locked next lesson
        ArrayList<Integer> lessons = analytics.PracticeHolder.session.getLessons(sceneIndex);
        // Once the learn hint is recorded, the first lesson's button is always shown.
        if (AppPreferences.hasHint("hint_stage_learn") && lessons.size() > 0) {
            int nFirstLesson = lessons.get(0);
            String strFirstStarTag = String.format("l%d-challengeBtnTag", nFirstLesson);
            TextView firstChallengeBtnTextView = (TextView) this.stagePager.findViewWithTag(strFirstStarTag);
            if (firstChallengeBtnTextView != null) firstChallengeBtnTextView.setVisibility(View.VISIBLE);
        }

        if (next < lessons.size() ) {
            int nNextLesson = lessons.get(next);
            String strChallengeViewTag = String.format("l%d-challengeBtnTag", nNextLesson);
            String strLockTag = String.format("l%d-lockTag", nNextLesson);
            String strUnlockTag = String.format("l%d-unlockTag", nNextLesson);
            TextView nextChallengeBtnTextView = (TextView) this.stagePager.findViewWithTag(strChallengeViewTag);
            ViewGroup lockView = (ViewGroup) this.stagePager.findViewWithTag(strLockTag);
            ViewGroup unlockView = (ViewGroup) this.stagePager.findViewWithTag(strUnlockTag);

            int nCurrentLesson = lessons.get(nViewPos);
            int nCurrentTurn = theBook.ScheduleTurn(theBook.LessonToIndex(nCurrentLesson));
            // If the current lesson has any turns, the next one is shown unlocked; its button
            // stays hidden before the hint exists and is otherwise labelled from its own turn. A
            // current lesson at turn 0 keeps the next one locked with its button visible. The next
            // page's lock, unlock and button views must be attached.
            if (nCurrentTurn > 0) {
                lockView.setVisibility(View.GONE);
                unlockView.setVisibility(View.VISIBLE);
                if (!AppPreferences.hasHint("hint_stage_learn")) {
                    nextChallengeBtnTextView.setVisibility(View.GONE);
                }else{
                    int turn = getScheduleTurn(nNextLesson);
                    nextChallengeBtnTextView.setText(getChallengeLabel(turn));
                    nextChallengeBtnTextView.setVisibility(View.VISIBLE);
                }
            } else {
                lockView.setVisibility(View.VISIBLE);
                unlockView.setVisibility(View.GONE);
                nextChallengeBtnTextView.setVisibility(View.VISIBLE);
            }
        } else if (analytics.PracticeHolder.session.isLastSceneDone()) {
            String strChallengeViewTag = String.format("dialogPracticeChallengeBtnTag");
            String strLockTag = String.format("dialogPracticeLockTag");
            String strUnlockTag = String.format("dialogPracticeUnlockTag");
            TextView practiceChallengeBtnTextView = (TextView) this.stagePager.findViewWithTag(strChallengeViewTag);
            ViewGroup lockView = (ViewGroup) this.stagePager.findViewWithTag(strLockTag);
            ViewGroup unlockView = (ViewGroup) this.stagePager.findViewWithTag(strUnlockTag);
            lockView.setVisibility(View.GONE);
            unlockView.setVisibility(View.VISIBLE);
            practiceChallengeBtnTextView.setVisibility(View.VISIBLE);
        }
        // Asks the adapter to refresh its pages after the direct view edits above.
        pagerAdapter.notifyDataSetChanged();

        refreshStageState();
        // The NoteBook is saved after each finished lesson.
        analytics.PracticeHolder.getNoteBook().jBookSave();

        EventBus.getDefault().post(new AppEvents.StageDataChangedEvent());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button plays the shared-element return transition instead of a plain
                // finish.
                finishAfterTransition();
                return true;
            default:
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

        // Registers this screen as the application's current activity on each resume.
        CiDaoApplication.setCurrentActivity(this);
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);

        // The pager stays invisible from onCreate until the first resume, where it fades in with
        // stage_appear; later resumes find it visible and skip this step.
        if (stagePager.getVisibility() == View.INVISIBLE) {  // 使用淡入效果
            Animation an = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.stage_appear);
            stagePager.setAnimation(an);
            stagePager.setVisibility(View.VISIBLE);
        }

        // The flag is cleared before any early return, so one ResumeRefreshEvent triggers at most
        // one check.
        if (needRefreshOnResume) {
            needRefreshOnResume = false;

            final int nViewPos = stagePager.getCurrentItem();
            final int next = nViewPos + 1;


            // There is nothing to advance on the trailing page past the last lesson.
            if (stagePager.getCurrentItem() >= analytics.PracticeHolder.session.getLessonCount(sceneIndex)) {
                return;
            }


            // Auto-advance requires three or more turns on the current lesson, plus either an open
            // next lesson (turn 0) or, with the last scene done, the page right after the last
            // lesson. In the condition, && binds tighter than ||. Example: with 5 lessons, on page
            // 4 and the last scene done, next is 5, which equals the count, so the pager slides to
            // the trailing page.
            if (analytics.PracticeHolder.session.getScheduleTurn(sceneIndex, stagePager.getCurrentItem()) >= 3) {
                if ((next < analytics.PracticeHolder.session.getLessonCount(sceneIndex)) && isLessonOpen(next) ||
                        (analytics.PracticeHolder.session.isLastSceneDone() && next == analytics.PracticeHolder.session.getLessonCount(sceneIndex))) {
                    // 延迟600毫秒后缓动到下一课

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Posting through the bus after 600 ms routes the scroll through
                            // onEvent(ScrollToLessonEvent) to scrollToLessonIfIdle, which skips it
                            // if the user is dragging.
                            EventBus.getDefault().post(new AppEvents.ScrollToLessonEvent(next));
                        }
                    }, 600);
                }


            }


        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can restore the scene and tap point without the intent.
        outState.putInt(SCENE_IDX_KEY, sceneIndex);
        outState.putIntArray(START_LOCATION_KEY, shareViewLocation);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //============公用闯关=============
    public void startAiDialog(int nSceneIndex) {
        // Requires a network connection. ai_dialog_book_map holds an array of scene tags for each
        // book code, and the tag at nSceneIndex is sent to ActivityTranslateQuiz. A book code
        // missing from the map makes getJSONArray throw, which is reported with the same toast as
        // a blank tag.
        if (!DialogUtils.isNetworkAvailable(this)) {
            AppUtils.showLongToast("您需要联网，才能挑战BOSS。");
            return;
        }
        String strBookCode = CustomCardHelper.bookTitleToCode(AppUtils.getBookDirName());
        // Second-edition codes reuse the first-edition entries, as in startTranslateQuiz.
        if (strBookCode.equals("v2dj1")) {
            strBookCode = "dj1";
        } else if (strBookCode.equals("v2dj2")) {
            strBookCode = "dj2";
        }

        String strSceneTag = "";
        String strBookSceneMapJson = AppUtils.readRawResource(R.raw.ai_dialog_book_map);
        try {
            JSONObject jsonObject = new JSONObject(strBookSceneMapJson);
            JSONArray jsScenesArray = jsonObject.getJSONArray(strBookCode);
            if (nSceneIndex < jsScenesArray.length()) {
                strSceneTag = jsScenesArray.optString(nSceneIndex);
            }
        } catch (JSONException e) {
            AppUtils.showLongToast("未获取到剧本数据");
            return;
        }
        if (AppUtils.isBlank(strSceneTag)) {
            AppUtils.showLongToast("未获取到剧本数据");
            return;
        }

        Intent intent = new Intent(this, ActivityTranslateQuiz.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_AI_DIALOG_SCENE_TAG", strSceneTag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", nSceneIndex);
        startActivity(intent);
    }

    /**
     * Offers three scene-level entries, each suffixed with "（已完成）" when done: the translate
     * challenge (scene flag 0), the speaking challenge (flag 1), and the share check-in (stored in
     * preferences per course and stage).
     */
    public void showStageMenu(final int stageIndex) {
        List<String> menuTitles = new ArrayList<String>();
        boolean bTranslateQuizPassed = analytics.PracticeHolder.session.hasFlag(sceneIndex, 0);
        boolean bAiDialogQuizPassed = analytics.PracticeHolder.session.hasFlag(sceneIndex, 1);
        int nCourseId = AppUtils.getCourseId(DialogUtils.normalizeBookName(analytics.PracticeHolder.getNoteBook().GetBookName()));
        boolean bShareCheckinPlayed = AppPreferences.isStageBossShared(nCourseId,stageIndex);
        menuTitles.add("翻译挑战" + (bTranslateQuizPassed ? "（已完成）" : ""));
        menuTitles.add("口语挑战" + (bAiDialogQuizPassed ? "（已完成）" : ""));
        menuTitles.add("通关打卡" + (bShareCheckinPlayed ? "（已完成）" : ""));

        // toArray fills the pre-sized array, giving MaterialDialog the String[] it accepts.
        String[] menuItems = new String[menuTitles.size()];
        menuItems = menuTitles.toArray(menuItems);

        new MaterialDialog.Builder(this)
                .items(menuItems)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                startTranslateQuiz(stageIndex);
                                break;
                            case 1:
                                startAiDialog(stageIndex);
                                break;
                            case 2:
                                showShareCheckinDialog(stageIndex);
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * lessonIndex goes to startWordsPractice, which reads it as a scene index, and to
     * startDialogPractice, which uses it as the position part of a talkGroupByLesson key.
     */
    public void showLessonMenu(final int lessonIndex)
    {
        new MaterialDialog.Builder(this)
                .items("本课单词", "对话练习")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                startWordsPractice(lessonIndex);
                                break;
                            case 1:
                                startDialogPractice(lessonIndex);
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * The entry point shared by the kana routes and the challenge request and retry events.
     */
    public void startChallengeLesson(int nLesson) {
        launchChallengeRoom(nLesson);
    }

    /**
     * The kana book goes straight to the challenge room. Other books show one dialog per star
     * count: 0, 1 and 2 stars offer difficulty 1, 2 or 3. The start button runs with bCheckSuccess
     * true and 模拟训练 with false; any other score opens the simulated-challenge menu.
     */
    public void handleStageTap(final int nLesson,final int nScore){
        if (isKanaBook) { // 直接进入新闯关
            startChallengeLesson(nLesson);
        } else { //非假名课程
            switch (nScore){
                case 0:
                    new MaterialDialog.Builder(this)
                            .title("一星闯关（难度一）")
                            .content("本难度下，将简单考察您对单词语音及词义的掌握。通关后可以获得一星评价。")
                            .positiveText("开始闯关")
                            .neutralText("模拟训练")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    startChallengeMode(nLesson,1,true);
                                }

                                @Override
                                public void onNeutral(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    startChallengeMode(nLesson,1,false);
                                }
                            })
                            .show();
                    break;
                case 1:
                    new MaterialDialog.Builder(this)
                            .title("二星闯关（难度二）")
                            .content("本难度下，将集中考察您对单词词义的掌握。通关后可以获得二星评价。")
                            .positiveText("开始闯关")
                            .neutralText("模拟训练")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    startChallengeMode(nLesson,2,true);
                                }

                                @Override
                                public void onNeutral(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    startChallengeMode(nLesson,2,false);
                                }
                            })
                            .show();
                    break;
                case 2:
                    new MaterialDialog.Builder(this)
                            .title("三星闯关（难度三）")
                            .content("本难度下，将无任何提示，您需要借助无任何辅助的罗马音输入法，接受严格的，关于单词语音及词义的考察。通关后可以获得三星评价。")
                            .positiveText("开始闯关")
                            .neutralText("模拟训练")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    startChallengeMode(nLesson,3,true);
                                }

                                @Override
                                public void onNeutral(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    startChallengeMode(nLesson,3,false);
                                }
                            })
                            .show();
                    break;
                default:
                    showSimulateChallengeMenu(nLesson);
                    break;
            }

        }
    }

    /**
     * Skips the dialogs: the stored hard-mode preference selects level 3, otherwise level 2,
     * always with bCheckSuccess false. This means no always_challenge_succ tag and words mode 0.
     */
    public void routeStageChallenge(final int nLesson, final int nScore){
        if(isKanaBook){
            startChallengeLesson(nLesson);
        }else{
            boolean isChallengeMode = AppPreferences.isHardChallengeMode();
            if(isChallengeMode){
                startChallengeMode(nLesson,3,false);
            }else{
                startChallengeMode(nLesson,2,false);
            }
        }
    }

    /**
     * Unlike launchComplexChallenge, this sends no method list and no requires string. nLesson 0
     * reuses whatever the NoteBook already shows; a positive value schedules that one lesson, and
     * a negative one is handed to PracticeHolder.runAction. It stops with a toast when there is no
     * schedule or no words.
     */
    public void launchChallengeRoom(int nLesson) {
        NoteBook theBook = analytics.PracticeHolder.getNoteBook();

        if (theBook.ScheduleSize() == 0) {
            Toast.makeText(CiDaoApplication.getAppContext(), "No schedule found", Toast.LENGTH_LONG).show();
            return;
        }

        if (nLesson != 0) {
            if (nLesson > 0) {
                // 根据课程编号生成排课
                int[] lessonArray = new int[1];
                lessonArray[0] = nLesson;
                int nZeroInt = AppPreferences.getZeroInt();
                theBook.ScheduleAct(lessonArray, nZeroInt);
            } else {
                // 执行行为
                analytics.PracticeHolder.runAction(nLesson);
            }
        }

        if (analytics.PracticeHolder.getNoteBook().ShowSize() == 0) {
            Toast.makeText(CiDaoApplication.getAppContext(), "No words", Toast.LENGTH_LONG).show();
        } else {
            theBook.BookShuffle();

            theBook.AllTmpToRockAndUpdateModifiedTime();
            analytics.PracticeHolder.session.changed = true;

            Intent intent = new Intent(this, ActivityComplexChallenge.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", nLesson);
            intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", sceneIndex);
            intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", themeColor);
            intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 2, as with the other lesson runs, so the return path updates the stars
            // in the same way.
            startActivityForResult(intent, 2);
            overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        }
    }
    //=============事件监听器==============
    public void onEvent(ReciteRequestEvent e) {
        // Recite requests, lesson-selected events and recite retries all end up in startRecite.
        startRecite(e.lesson);
    }

    public void onEvent(ComplexChallengeRequestEvent e) {
        // Both a new challenge request and a retry open the challenge room directly, with no
        // difficulty dialog.
        startChallengeLesson(e.lesson);
    }

    public void onEvent(ComplexChallengeRetryEvent e) {
        startChallengeLesson(e.lesson);
    }

    public void onEvent(AppEvents.LessonSelectedEvent2 e) {
        startRecite(e.lesson);
    }

    public void onEvent(AppEvents.ReciteRetryEvent e) {
        startRecite(e.lesson);
    }

    public void onEvent(AppEvents.ScrollToLessonEvent e) {
        // Scroll requests, including the delayed one from onResume, only take effect when the
        // pager is not being dragged.
        scrollToLessonIfIdle(e.position);
    }

    public void onEvent(AppEvents.LessonPassedEvent e) {
        int sceneId = e.sceneIndex;
        int lessonIndex = e.lessonIndex;
        AppUtils.getCourseId(AppUtils.getBookDirName());
        // The lesson's flag is set on this activity's scene the first time only; a repeated event
        // changes nothing.
        boolean isPassed = analytics.PracticeHolder.session.hasFlag(sceneIndex, lessonIndex);
        if (!isPassed) {
            analytics.PracticeHolder.session.setFlag(sceneIndex, lessonIndex);
            // The NoteBook is saved only when it reports changes.
            if (analytics.PracticeHolder.getNoteBook().IfChanged()) analytics.PracticeHolder.getNoteBook().jBookSave();

            String strCupImageViewTag = String.format("dialogPracticeCupImageViewTag");
            String strSceneLevelDesTextviewTag = String.format("dialogPracticeSceneDesTextviewTag");
            ImageView theCupView = (ImageView) this.stagePager.findViewWithTag(strCupImageViewTag);
            TextView theDesviewView = (TextView) this.stagePager.findViewWithTag(strSceneLevelDesTextviewTag);

            // The trailing page's rating text and cup must be attached. With flags 0 and 1 both
            // set, it shows the rating and posts StageDataChangedEvent; otherwise it shows 未通关 and
            // hides the cup.
            if (isAllLessonsPassed()){
                int total = analytics.PracticeHolder.session.getMetalFlags(sceneIndex);
                int nStatus = analytics.PracticeHolder.session.getMetalLevel(sceneIndex);
                theDesviewView.setText(AppUtils.getRatingText(total));
                if(nStatus == 3) {
                    theCupView.setVisibility(View.VISIBLE);
                }else {
                    theCupView.setVisibility(View.GONE);
                }
                EventBus.getDefault().post(new AppEvents.StageDataChangedEvent());
            }else{
                theDesviewView.setText("未通关");
                theCupView.setVisibility(View.GONE);
            }


        }
    }

    public void onEvent(AppEvents.CheckInEvent e){
        String strCheckinTarget = e.checkinTarget;
        String strBookName = DialogUtils.normalizeBookName(analytics.PracticeHolder.getNoteBook().GetBookName());
        // The check-in target is stored per course id, derived from the normalised book name as
        // elsewhere in the class.
        int nCourseId = AppUtils.getCourseId(strBookName);
        AppPreferences.setCheckinTarget(nCourseId, strCheckinTarget);
        AppUtils.showLongToast("打卡完成。");
    }

    public void onEvent(AppEvents.ResumeRefreshEvent e) {
        // Only raises the flag; the actual check waits for the next onResume.
        needRefreshOnResume = true;
    }


    public void onEvent(AppEvents.ChallengeModeEvent e){
        final boolean bIsChallengeMode = e.isChallengeMode;
        final int nLesson = e.lesson;
        // Applies a mode change made elsewhere to this lesson's icon and confirms it with a toast.
        updateChallengeModeIcon(bIsChallengeMode, nLesson);
        if (bIsChallengeMode) {
            AppUtils.showLongToast("「输入法闯关」已开启");
        }else{
            AppUtils.showLongToast("「选择题闯关」已开启");
        }
    }
}

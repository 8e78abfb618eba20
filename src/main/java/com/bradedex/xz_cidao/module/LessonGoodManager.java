/*
 * Acts as a static catalog of purchasable lessons and lesson packages, keyed by integer good ids.
 * Switch tables map each id to a title, icon, price image, trial videos, valid days, player height
 * and the raw JSON resource that describes it. loadPackages, loadSingleLesson and loadSingleGood
 * parse those resources into Parcelable VideoPackage objects and attach Teacher and
 * StudentEvaluation entries. Ownership read from SyncManagerHolder decides what
 * loadRecommendPackages offers. Buying runs from showPayDialog into PurchaseTask and
 * onPurchaseResult, which share the static pendingPackage and selectedPayType fields, so opening a
 * second dialog before a task finishes replaces the package that task reads.
 */
package com.bradedex.xz_cidao.module;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.alipay.AlipayPayer;
import com.bradedex.xz_cidao.ui.ActivityDirectVideoFullscreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import events.AppEvents.ProductPaidEvent;
import events.AppEvents.PurchaseSuccessEvent;
import analytics.ConfigHolder;
import analytics.PaymentHolder;
import analytics.SyncManagerHolder;

public class LessonGoodManager {
    /**
     * Tag values are matched against single pieces of a good's '#'-separated tag string by the
     * has...Tag helpers below. A piece must equal the constant exactly, so "hot" matches but
     * "hotsale" does not.
     */
    public static final String HOT_TAG = "hot";
    public static final String RECOMMEND_TAG = "recommend";
    public static final String PACKAGE_GOOD_TAG = "package_good";
    public static final String SINGLE_GOOD_TAG = "single_good";
    public static final String PRESALE_TAG = "presale";
    /**
     * Numeric video ids handed to VideoItem inside launchVideoPlayList. Each constant's name only
     * restates its value, so changing the value without the name leaves a misleading name.
     */
    public static final int VIDEO_ID_2731 = 2731;
    public static final int VIDEO_ID_5910 = 5910;
    public static final int VIDEO_ID_2733 = 2733;
    public static final int VIDEO_ID_2734 = 2734;
    public static final int VIDEO_ID_2735 = 2735;
    public static final int VIDEO_ID_974 = 974;
    public static final int VIDEO_ID_2736 = 2736;
    public static final int VIDEO_ID_1356 = 1356;
    public static final int VIDEO_ID_3254 = 3254;
    public static final int VIDEO_ID_8018 = 8018;
    public static final int VIDEO_ID_7535 = 7535;
    public static final int VIDEO_ID_3253 = 3253;
    public static final int VIDEO_ID_4017 = 4017;
    public static final int VIDEO_ID_3672 = 3672;
    public static final int VIDEO_ID_12092 = 12092;
    public static final int VIDEO_ID_12972 = 12972;
    public static final int VIDEO_ID_13539 = 13539;
    public static final int VIDEO_ID_11315 = 11315;
    public static final int VIDEO_ID_13992 = 13992;
    public static final int VIDEO_ID_13992_ALT = 13992;
    public static final int VIDEO_ID_14853 = 14853;
    public static final int VIDEO_ID_15549 = 15549;
    public static final int VIDEO_ID_2728 = 2728;
    public static final int VIDEO_ID_2729 = 2729;
    public static final int VIDEO_ID_2730 = 2730;
    public static final int VIDEO_ID_2732 = 2732;
    public static final int VIDEO_ID_2737 = 2737;
    public static final int VIDEO_ID_2738 = 2738;
    public static final int VIDEO_ID_2739 = 2739;
    public static final int VIDEO_ID_2740 = 2740;
    public static final int VIDEO_ID_15872 = 15872;
    public static final int VIDEO_ID_2756 = 2756;
    public static final int VIDEO_ID_2757 = 2757;
    public static final int VIDEO_ID_2758 = 2758;
    public static final int VIDEO_ID_2759 = 2759;
    public static final int VIDEO_ID_2618 = 2618;
    public static final int VIDEO_ID_2619 = 2619;
    public static final int VIDEO_ID_2617 = 2617;
    public static final int VIDEO_ID_2182 = 2182;

    /**
     * The single-lesson goods whose ownership is checked. getOwnedGoodIds and getUnownedGoodIds
     * walk this list in order, so their results keep this order. It holds the same nineteen ids
     * that isSingleGood accepts, and the two must be edited together.
     */
    public static List<Integer> GOOD_IDS;
    static {
        // The list is filled in a local variable and only published once it is complete and
        // wrapped.
        ArrayList<Integer> goodIds = new ArrayList<>();
        goodIds.add(9);
        goodIds.add(69);
        goodIds.add(168);
        goodIds.add(143);
        goodIds.add(179);
        goodIds.add(226);
        goodIds.add(180);
        goodIds.add(181);
        goodIds.add(227);
        goodIds.add(229);
        goodIds.add(230);
        goodIds.add(231);
        goodIds.add(232);
        goodIds.add(236);
        goodIds.add(237);
        goodIds.add(100);
        goodIds.add(126);
        goodIds.add(240);
        goodIds.add(241);
        // Wrapping makes add or remove calls on GOOD_IDS throw UnsupportedOperationException, so
        // callers that need a changeable list must copy it first, as getOwnedGoodIds and
        // getUnownedGoodIds do.
        GOOD_IDS = Collections.unmodifiableList(goodIds);
    }

    /**
     * Outside code cannot call this constructor; instance methods such as loadPackages and
     * findPackage are reached through getInstance.
     */
    private LessonGoodManager() {
    }

    public static boolean isHiddenGood(int good_id){
        return false;
    }

    /**
     * Accepts only package ids. None of them is in isSingleGood, so an id is never both a course
     * good and a single good here. Any other id, including the single lessons, returns false.
     */
    public static boolean isCourseGood(int good_id){
        switch (good_id) {
            case 243:
            case 242:
            case 216:
            case 217:
            case 212:
            case 206:
            case 208:
            case 210:
            case 174:
            case 175:
            case 177:
            case 170:
            case 171:
            case 172:
            case 184:
            case 185:
            case 219:
            case 220:
            case 221:
            case 222:
            case 200:
            case 202:
            case 228:
            case 233:
            case 234:
            case 235:
                return true;
        }
        return false;
    }

    /**
     * Splits the tag string on '#' and checks for an exact "hot" piece. Example: "hot#recommend"
     * splits into ["hot", "recommend"] and returns true; "recommend" alone returns false.
     */
    public static boolean hasHotTag(String tag){
        // A null or empty tag has no pieces, so it returns false before split is reached, which
        // would throw on null.
        if (TextUtils.isEmpty(tag)) return false;
        // '#' has no special meaning as a regex, so it splits literally. Trailing empty pieces
        // such as the one from "hot#" are dropped by String.split.
        String[] tags = tag.split("#");
        List<String> tag_list = Arrays.asList(tags);
        if (tag_list.contains(HOT_TAG)) return true;
        return false;
    }

    /**
     * Same parsing as hasHotTag, looking for the "package_good" piece. Example:
     * "recommend#package_good" returns true.
     */
    public static boolean hasPackageGoodTag(String tag){
        if (TextUtils.isEmpty(tag)) return false;
        String[] tags = tag.split("#");
        List<String> tag_list = Arrays.asList(tags);
        if (tag_list.contains(PACKAGE_GOOD_TAG)) return true;
        return false;
    }

    //判断商品是否有预售标签
    public static boolean hasPresaleTag(String tag){
        // Null or empty tag strings are reported as having no presale tag. Otherwise the string is
        // split on '#' and must contain an exact "presale" piece.
        if (TextUtils.isEmpty(tag)) return false;
        String[] tags = tag.split("#");
        List<String> tag_list = Arrays.asList(tags);
        if (tag_list.contains(PRESALE_TAG)) return true;
        return false;
    }

    /**
     * loadRecommendPackages keeps only packages whose tag passes this check. Example: a package
     * tagged "package_good#recommend" is kept; one tagged "package_good" is dropped.
     */
    public static boolean hasRecommendTag(String tag){
        if (TextUtils.isEmpty(tag)) return false;
        String[] tags = tag.split("#");
        List<String> tag_list = Arrays.asList(tags);
        if (tag_list.contains(RECOMMEND_TAG)) return true;
        return false;
    }

    /**
     * A fixed list mixing single-lesson and package ids. Every id not listed returns false. Among
     * the single lessons, 226, 227, 236, 237, 240 and 241 are left out.
     */
    public static boolean isRecommendableGood(int goodId){
        switch (goodId){
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
            case 212:
            case 179: // 新版标准日本语中级下
            case 180: // N2考级辅导
            case 185:
            case 206:
            case 208:
            case 210:
            case 184:
            case 9:
            case 69:
            case 170:
            case 168:
            case 143:
            case 100:
            case 126:
            case 233:
            case 234:
            case 235:
            case 181: // N1考级辅导
            case 177:
            case 174:
            case 172:
            case 200:
            case 202:
            case 229: // 综合日语1
            case 230: // 综合日语2
            case 231: // 综合日语3
            case 232: // 综合日语4
                return true;
        }
        return false;
    }

    /**
     * Accepts the same nineteen ids as GOOD_IDS. loadCourseDetails uses this test to pick the
     * single or package section of the details resource, so an id added here moves its class
     * details to the single sections.
     */
    public static boolean isSingleGood(int good_id){
        switch (good_id){
            case 179: // 新版标准日本语中级下
            case 180: // N2考级辅导
            case 181: // N1考级辅导
            case 229: // 综合日语1
            case 230: // 综合日语2
            case 231: // 综合日语3
            case 232: // 综合日语4
            case 226: // N3培养计划
            case 227: // 高考日语备考辅导
            case 100: // 大家日本语1
            case 126: // 大家日本语2
            case 9: // 日语五十音
            case 168: // 标日初级下
            case 69: // 标日初级上
            case 143: // 标日中级上
            case 236: // 大地日语初级1
            case 237: // 大地日语初级2
            case 240: // 考研日语
            case 241: // 写作日语
                return true;
        }
        return false;
    }

    /**
     * loadSingleGood sets the tag to "single_good" when its data has no package_tag, so goods
     * built there pass this check unless their own tag says otherwise.
     */
    public static boolean hasSingleGoodTag(String tag){
        if (TextUtils.isEmpty(tag)) return false;
        String[] tags = tag.split("#");
        List<String> tag_list = Arrays.asList(tags);
        if (tag_list.contains(SINGLE_GOOD_TAG)) return true;
        return false;
    }

    /**
     * Forwards the listed ids to launchVideoPlayList and does nothing for any other id. Every id
     * listed here has a play list in launchVideoPlayList. Id 229 is in neither, so its trial does
     * not play.
     */
    public static void playTrialVideo(int goodId, Activity activity){
        switch (goodId){
            case 215:
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 240:
            case 242:
            case 243:
            case 226:
            case 184:
            case 185:
            case 212:
            case 206:
            case 208:
            case 210:
            case 174:
            case 177:
            case 170:
            case 172:
            case 100:
            case 126:
            case 179: // 新版标准日本语中级下
            case 180: // N2考级辅导
            case 181: // N1考级辅导
            case 200:
            case 202:
            case 241: // 写作日语
            case 9:
            case 69:
            case 168:
            case 143:
                LessonGoodManager.launchVideoPlayList(goodId, activity);
                break;
            // 227 takes the same action as the group above; it is only listed under its own label.
            case 227:
                LessonGoodManager.launchVideoPlayList(goodId, activity);
                break;
        }
        return;
    }
    /**
     * Builds a play list for one good and opens ActivityDirectVideoFullscreen with it. Packages
     * mostly pair a course clip with an exam clip, and some single lessons have only one clip.
     * Unknown ids return at the default branch without starting anything. Example: 212 builds two
     * items, VIDEO_ID_5910 then VIDEO_ID_2759, under the title "套餐介绍".
     */
    public static void launchVideoPlayList(int goodId, Activity activity) {
        VideoPlayList playList = null;
        switch(goodId) {
            case 143: // 标日中级上
                // items is declared inside the first case, but a switch body is one scope, so the
                // later cases reuse it by plain assignment. Moving this case below another would
                // need the declaration moved with it.
                ArrayList<VideoItem> items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2736));
                items.add(new VideoItem("课程试听", VIDEO_ID_1356));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 69: // 标日初级上
                items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2617));
                items.add(new VideoItem("课程试听", VIDEO_ID_2182));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 9: // 日语五十音
                items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2618));
                items.add(new VideoItem("课程试听", VIDEO_ID_2619));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 168: // 标日初级下
                items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2737));
                items.add(new VideoItem("课程试听", VIDEO_ID_5910));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 179: // 新版标准日本语中级下
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_3254));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 180: // N2考级辅导
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_3253));
                playList = new VideoPlayList( "课程试听", 0, items);
                break;
            case 181: // N1考级辅导
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_4017));
                playList = new VideoPlayList( "课程试听", 0, items);
                break;
            case 212:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_5910));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 210:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_974));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 208:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_3254));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 206:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_1356));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 202:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_2182));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 200:
                items = new ArrayList<>();
                items.add(new VideoItem("套餐试听", VIDEO_ID_2734));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 174:
                items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2738));
                items.add(new VideoItem("套餐试听", VIDEO_ID_2734));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 177:
                items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2731));
                items.add(new VideoItem("套餐试听", VIDEO_ID_2732));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 170:
                items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2729));
                items.add(new VideoItem("套餐试听", VIDEO_ID_2728));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 172:
                items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2740));
                items.add(new VideoItem("套餐试听", VIDEO_ID_2182));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 100: // 大家日本语1
                items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2733));
                items.add(new VideoItem("课程试听", VIDEO_ID_2734));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 126: // 大家日本语2
                items = new ArrayList<>();
                items.add(new VideoItem("课程介绍", VIDEO_ID_2735));
                items.add(new VideoItem("课程试听", VIDEO_ID_974));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 184:
                items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2757));
                items.add(new VideoItem("课程试听", VIDEO_ID_2732));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 227: // 高考日语备考辅导
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_8018));
                playList = new VideoPlayList("课程试听", 0, items);
                break;
            case 236: // 大地日语初级1
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_13992));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 237: // 大地日语初级2
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_14853));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 230: // 综合日语2
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_12092));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 231: // 综合日语3
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_12972));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 232: // 综合日语4
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_13539));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 240: // 考研日语
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_15549));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 241: // 写作日语
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_15872));
                playList = new VideoPlayList("课程介绍", 0, items);
                break;
            case 242:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_13992));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 233:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_11315));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 234:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_11315));
                items.add(new VideoItem("考级试听", VIDEO_ID_2759));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 235:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_11315));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 226: // N3培养计划
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_7535));
                playList = new VideoPlayList("课程试听", 0, items);
                break;
            case 222:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_5910));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 221:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_974));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 220:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_3254));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 219:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_1356));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 216:
                items = new ArrayList<>();
                items.add(new VideoItem("套餐试听", VIDEO_ID_2734));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 215:
                items = new ArrayList<>();
                items.add(new VideoItem("功能简介", VIDEO_ID_3672));
                playList = new VideoPlayList("内容介绍", 0, items);
                break;
            case 217:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_2182));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 185:
                items = new ArrayList<>();
                items.add(new VideoItem("套餐介绍", VIDEO_ID_2756));
                items.add(new VideoItem("课程试听", VIDEO_ID_2732));
                items.add(new VideoItem("考级试听", VIDEO_ID_2758));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            case 243:
                items = new ArrayList<>();
                items.add(new VideoItem("课程试听", VIDEO_ID_2182));
                items.add(new VideoItem("考研试听", VIDEO_ID_15549));
                playList = new VideoPlayList("套餐介绍", 0, items);
                break;
            // Ids without a play list return here, so an activity is only started for the ids
            // handled above.
            default:
                return;
        }


        if (playList != null) {
            // The list travels in the intent under a fixed key, and the three extras after it are
            // all zero. The receiving activity must read the same key strings.
            Intent intent = new Intent(activity, ActivityDirectVideoFullscreen.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", 0);
            activity.startActivity(intent);
        }

    }


    /**
     * Parcelable model of a sellable good, either a package or a single lesson. It is filled from
     * JSON by loadPackages, loadSingleLesson or loadSingleGood. Fields the source data lacks stay
     * null or zero. For example, loadSingleGood never sets the v2 lists, so descriptionImgs,
     * teachers' details and similar fields come from defaults there.
     */
    public static class VideoPackage implements Parcelable {
        public String tag;
        public String latestPrice;
        public String oldPrice;
        public String goodName;
        public String info;
        public String include;
        public String description;
        public String timeCost;
        public int status;
        public int goodId;
        public ArrayList<String> descriptionImgs;
        public String tasteImage;
        public ArrayList<String> infoCourses;
        public int registerNum;
        public int lessonNum;
        public String validTime;
        public ArrayList<String> fitPoints;
        public String service;
        public ArrayList<String> classInfoTitles;
        public ArrayList<String> detailImgs;
        public String learnMethodImage;
        /**
         * These ratios are only set when the matching v2 keys exist; otherwise they stay 0.0f.
         */
        public float descriptionLastRatio;
        public float detailLastRatio;
        public float learnMethodRatio;
        /**
         * These lists start non-null because the Parcel constructor reads into them with
         * readTypedList, which fills an existing list rather than creating one.
         */
        public ArrayList<Teacher> teachers = new ArrayList<>();
        public ArrayList<StudentEvaluation> evaluations = new ArrayList<>();
        public String image;

        public String detailTitle1;
        public String detailTitle2;
        public String detailTitle3;
        public String priceImage;

        //商品内包含的所有id，不参与序列化
        public ArrayList<Integer> goodIds;
        /**
         * loadSingleLesson sets this with optString, giving "" when the key is absent, while
         * loadPackages leaves it null in that case. Code reading it should handle both.
         */
        public String trainingPlan;

        /**
         * Leaves every field at its default. The JSON loaders fill the fields after construction.
         */
        public VideoPackage() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Parcel has no field names,
         * so adding, removing or reordering a field on one side without the other shifts every
         * later read.
         */
        protected VideoPackage(Parcel in) {
            this.tag = in.readString();
            this.latestPrice = in.readString();
            this.oldPrice = in.readString();
            this.goodName = in.readString();
            this.info = in.readString();
            this.include = in.readString();
            this.description = in.readString();
            this.timeCost = in.readString();
            this.status = in.readInt();
            this.goodId = in.readInt();
            this.descriptionImgs = in.createStringArrayList();
            this.tasteImage = in.readString();
            this.infoCourses = in.createStringArrayList();
            this.registerNum = in.readInt();
            this.lessonNum = in.readInt();
            this.validTime = in.readString();
            this.fitPoints = in.createStringArrayList();
            this.service = in.readString();
            this.classInfoTitles = in.createStringArrayList();
            this.detailImgs = in.createStringArrayList();
            this.learnMethodImage = in.readString();
            this.descriptionLastRatio = in.readFloat();
            this.detailLastRatio = in.readFloat();
            this.learnMethodRatio = in.readFloat();
            // Fills the lists created by the field initializers, using the nested classes'
            // CREATORs. Both lists must be written with writeTypedList for this to line up.
            in.readTypedList(teachers, Teacher.CREATOR);
            in.readTypedList(evaluations, StudentEvaluation.CREATOR);
            this.image = in.readString();
            this.priceImage = in.readString();
            this.detailTitle1 = in.readString();
            this.detailTitle2 = in.readString();
            this.detailTitle3 = in.readString();
            // goodIds is not in the parcel, so an unparcelled package always has an empty id list,
            // never its original ids. It is set here because no read consumes a slot for it.
            this.goodIds = new ArrayList<>();
            this.trainingPlan = in.readString();
        }

        /**
         * Writes the fields in the order the Parcel constructor reads them, skipping goodIds.
         * trainingPlan comes last on both sides, after the three detail titles.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.tag);
            dest.writeString(this.latestPrice);
            dest.writeString(this.oldPrice);
            dest.writeString(this.goodName);
            dest.writeString(this.info);
            dest.writeString(this.include);
            dest.writeString(this.description);
            dest.writeString(this.timeCost);
            dest.writeInt(this.status);
            dest.writeInt(this.goodId);
            dest.writeStringList(this.descriptionImgs);
            dest.writeString(this.tasteImage);
            dest.writeStringList(this.infoCourses);
            dest.writeInt(this.registerNum);
            dest.writeInt(this.lessonNum);
            dest.writeString(this.validTime);
            dest.writeStringList(this.fitPoints);
            dest.writeString(this.service);
            dest.writeStringList(this.classInfoTitles);
            dest.writeStringList(this.detailImgs);
            dest.writeString(this.learnMethodImage);
            dest.writeFloat(this.descriptionLastRatio);
            dest.writeFloat(this.detailLastRatio);
            dest.writeFloat(this.learnMethodRatio);
            dest.writeTypedList(this.teachers);
            dest.writeTypedList(this.evaluations);
            dest.writeString(this.image);
            dest.writeString(this.priceImage);
            dest.writeString(this.detailTitle1);
            dest.writeString(this.detailTitle2);
            dest.writeString(this.detailTitle3);
            dest.writeString(this.trainingPlan);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android rebuilds VideoPackage objects from intents and bundles through this creator,
         * which hands the parcel to the protected constructor.
         */
        public static final Creator<VideoPackage> CREATOR = new Creator<VideoPackage>() {
            @Override
            public VideoPackage createFromParcel(Parcel source) {
                return new VideoPackage(source);
            }

            @Override
            public VideoPackage[] newArray(int size) {
                return new VideoPackage[size];
            }
        };
    }





    /**
     * Created lazily by getInstance and then reused for the life of the process. The class keeps
     * no per-instance fields, so the object only gives access to the instance methods.
     */
    private static LessonGoodManager instance = null;

    /**
     * Creates the object on the first call and returns the same one after that.
     */
    public static LessonGoodManager getInstance() {
        if (instance == null) {
            instance = new LessonGoodManager();
        }
        return instance;
    }
    /**
     * Returns the display title for a single-lesson id. Any other id, including package ids,
     * yields "" rather than null, so callers can use the result without a null check.
     */
    public static String getGoodTitle(int sale_id){
        String title = "";
        switch (sale_id){
            case 9:
                title = "日语五十音";
                break;
            case 69:
                title = "新版标准日本语初级上";
                break;
            case 168:
                title = "新版标准日本语初级下";
                break;
            case 143:
                title = "新版标准日本语中级上";
                break;
            case 179:
                title = "新版标准日本语中级下";
                break;
            case 180:
                title = "N2考级辅导";
                break;
            case 181:
                title = "N1考级辅导";
                break;
            case 226:
                title = "N3培养计划";
                break;
            case 227:
                title = "高考日语备考辅导";
                break;
            case 100:
                title = "大家日本语1";
                break;
            case 126:
                title = "大家日本语2";
                break;
            case 236:
                title = "大地日语初级1";
                break;
            case 237:
                title = "大地日语初级2";
                break;
            case 229:
                title = "综合日语1";
                break;
            case 230:
                title = "综合日语2";
                break;
            case 231:
                title = "综合日语3";
                break;
            case 232:
                title = "综合日语4";
                break;
            case 240:
                title = "考研日语";
                break;
            case 241:
                title = "写作日语";
                break;
            default:
                break;
        }
        return title;
    }
    /**
     * Plain title and content pair read from the class details resource by loadCourseDetails.
     */
    public static class ClassInfoDetail{
        public String title;
        public String content;
    }

    /**
     * Reads the class details resource and returns the entries of one of four sections, chosen by
     * whether the id is a single good and whether it is an exam good. It never returns null: an
     * empty resource, a missing section or a malformed entry all lead to an empty or shortened
     * list.
     */
    public static List<ClassInfoDetail> loadCourseDetails(int sale_id){
        List<ClassInfoDetail> lists = new ArrayList<>();

        // The whole resource is read and parsed on every call; nothing is cached between calls.
        String data = AppUtils.readRawResource(R.raw.sale_class_detail_infos);
        if (TextUtils.isEmpty(data)){
            return lists;
        }

        try {
            JSONObject obj = new JSONObject(data);
            JSONArray jarray;
            // Example: 180 is both single and exam, so it reads "testSingleClassInfoDetail". 174
            // is neither, so it reads "normalPackageClassInfoDetail". getJSONArray throws if the
            // chosen section is missing, which the catch below turns into an empty list.
            boolean isExamClass = isExamGood(sale_id);
            if (isSingleGood(sale_id)){
                if (isExamClass){
                    jarray = obj.getJSONArray("testSingleClassInfoDetail");
                }else {
                    jarray = obj.getJSONArray("normalSingleClassInfoDetail");
                }
            }else {
                if (isExamClass){
                    jarray = obj.getJSONArray("testPackageClassInfoDetail");
                }else {
                    jarray = obj.getJSONArray("normalPackageClassInfoDetail");
                }
            }

            // A present but empty section returns an empty list, the same as an empty resource.
            if (jarray.length() < 0 || jarray.length() ==0){
                return lists;
            }


            for (int i = 0; i < jarray.length(); i ++){
                // The cast assumes each array element is a JSON object; any other element type
                // throws ClassCastException, which the catch below does not handle.
                JSONObject dataobj = (JSONObject) jarray.get(i);
                ClassInfoDetail info = new ClassInfoDetail();
                // getString throws JSONException if either key is missing. The catch then returns
                // only the entries added before the bad one.
                info.title = dataobj.getString("title");
                info.content = dataobj.getString("content");
                lists.add(info);
            }

        } catch (JSONException e) {
            // The exception is only logged; the caller still receives the list built so far.
            e.printStackTrace();
        }

        return lists;
    }

    /**
     * Maps an id to its list icon drawable. Unknown ids return 0, which is not a valid resource
     * id, so callers must test for 0 before using it.
     */
    public static int getGoodIcon(int sale_id){
        int resid = 0;
        switch (sale_id){
            case 198:
                resid = R.drawable.ic_class_good_img_fifty;
                break;
            case 233:
                resid = R.drawable.ic_video_package_good_img_zhry_0_n4;
                break;
            case 234:
                resid = R.drawable.ic_video_package_good_img_zhry_0_n2;
                break;
            case 235:
                resid = R.drawable.ic_video_package_good_img_zhry_0_n1;
                break;
            case 228:
                resid = R.drawable.ic_video_package_good_img_0_gaokao;
                break;
            case 9:
                resid = R.drawable.ic_video_single_good_img_fifty;
                break;
            case 69:
                resid = R.drawable.ic_video_single_good_img_brcj1;
                break;
            case 168:
                resid = R.drawable.ic_video_single_good_img_brcj2;
                break;
            case 143:
                resid = R.drawable.ic_video_single_good_img_brzj1;
                break;
            case 185:
                resid = R.drawable.ic_video_package_good_img_br_0_n1;
                break;
            case 236:
                resid = R.drawable.ic_video_single_good_img_ddcj1;
                break;
            case 237:
                resid = R.drawable.ic_video_single_good_img_ddcj2;
                break;
            case 174:
                resid = R.drawable.ic_video_package_good_img_dj_rumen_n4;
                break;
            case 219:
                resid = R.drawable.ic_video_package_good_img_br_n4_n1;
                break;
            case 170:
                resid = R.drawable.ic_video_package_good_img_dj_0_n4;
                break;
            case 172:
                resid = R.drawable.ic_video_package_good_img_br_rumen_n4;
                break;
            case 240:
                resid = R.drawable.ic_video_single_good_img_kaoyan_exam;
                break;
            case 241:
                resid = R.drawable.ic_video_single_good_img_misc_writing;
                break;
            case 199:
                resid = R.drawable.ic_class_package_good_img_fifty;
                break;
            case 229:
                resid = R.drawable.ic_video_single_good_img_zhry1;
                break;
            case 230:
                resid = R.drawable.ic_video_single_good_img_zhry2;
                break;
            case 231:
                resid = R.drawable.ic_video_single_good_img_zhry3;
                break;
            case 232:
                resid = R.drawable.ic_video_single_good_img_zhry4;
                break;
            case 179:
                resid = R.drawable.ic_video_single_good_img_brzj2;
                break;
            case 126:
                resid = R.drawable.ic_video_single_good_img_dajia2;
                break;
            case 100:
                resid = R.drawable.ic_video_single_good_img_dajia1;
                break;
            case 180:
                resid = R.drawable.ic_video_single_good_img_exam_n2;
                break;
            case 181:
                resid = R.drawable.ic_video_single_good_img_exam_n1;
                break;
            case 217:
                resid = R.drawable.ic_video_package_good_img_br_rumen_n1;
                break;
            case 208:
                resid = R.drawable.ic_video_package_good_img_br_n3_n2;
                break;
            case 184:
                resid = R.drawable.ic_video_package_good_img_br_0_n2;
                break;
            case 216:
                resid = R.drawable.ic_video_package_good_img_dj_rumen_n1;
                break;
            case 210:
                resid = R.drawable.ic_video_package_good_img_dj_n5_n2;
                break;
            case 242:
                resid = R.drawable.ic_video_package_good_img_ddry_0_n4;
                break;
            case 226:
                resid = R.drawable.ic_video_single_good_img_try_n3;
                break;
            case 212:
                resid = R.drawable.ic_video_package_good_img_br_n5_n2;
                break;
            case 177:
                resid = R.drawable.ic_video_package_good_img_br_0_n4;
                break;
            case 220:
                resid = R.drawable.ic_video_package_good_img_br_n3_n1;
                break;
            case 200:
                resid = R.drawable.ic_video_package_good_img_dj_rumen_n2;
                break;
            case 222:
                resid = R.drawable.ic_video_package_good_img_br_n5_n1;
                break;
            case 206:
                resid = R.drawable.ic_video_package_good_img_br_n4_n2;
                break;
            case 202:
                resid = R.drawable.ic_video_package_good_img_br_rumen_n2;
                break;
            case 243:
                resid = R.drawable.ic_video_package_good_img_br_0_kaoyan;
                break;
            case 221:
                resid = R.drawable.ic_video_package_good_img_dj_n5_n1;
                break;
            case 227:
                resid = R.drawable.ic_video_single_good_img_gaokao;
                break;
        }
        return resid;
    }

    /**
     * Maps an id to its price drawable. Several ids share one image; for example, 170, 172, 174,
     * 177, 233 and 242 all map to the rumen_n4 image.
     */
    public static int getPriceImage(int sale_id){
        // Ids without a case keep R.drawable.empty, so unlike getGoodIcon this never returns 0.
        int idx = R.drawable.empty;
        switch (sale_id){
            case 126:
            case 100:
                idx = R.drawable.ic_video_package_price_img_brcj1;
                break;
            case 210:
                idx = R.drawable.ic_video_package_price_img_n5_n2;
                break;
            case 222:
            case 221:
                idx = R.drawable.ic_video_package_price_img_n5_n1;
                break;
            case 220:
                idx = R.drawable.ic_video_package_price_img_br_n3_n1;
                break;
            case 200:
            case 184:
            case 202:
                idx = R.drawable.ic_video_package_price_img_br_0_n2;
                break;
            case 180:
                idx = R.drawable.ic_video_package_price_img_n2_exam;
                break;
            case 208:
                idx = R.drawable.ic_video_package_price_img_br_n3_n2;
                break;
            case 206:
                idx = R.drawable.ic_video_package_price_img_br_n4_n2;
                break;
            case 185:
            case 216:
            case 217:
                idx = R.drawable.ic_video_package_price_img_br_0_n1;
                break;
            case 236:
                idx = R.drawable.ic_video_package_price_img_ddcj1;
                break;
            case 237:
                idx = R.drawable.ic_video_package_price_img_ddcj2;
                break;
            case 212:
                idx = R.drawable.ic_video_package_price_img_n5_n2;
                break;
            case 181:
                idx = R.drawable.ic_video_package_price_img_n1_exam;
                break;
            case 219:
                idx = R.drawable.ic_video_package_price_img_br_n4_n1;
                break;
            case 174:
            case 172:
                idx = R.drawable.ic_video_package_price_img_rumen_n4;
                break;
            case 177:
            case 170:
                idx = R.drawable.ic_video_package_price_img_rumen_n4;
                break;
            case 233:
                idx = R.drawable.ic_video_package_price_img_rumen_n4;
                break;
            case 234:
                idx = R.drawable.ic_video_package_price_img_br_0_n2;
                break;
            case 228:
                idx = R.drawable.ic_video_package_price_img_0_gaokao;
                break;
            case 240:
                idx = R.drawable.ic_video_package_price_img_kaoyan_exam;
                break;
            case 243:
                idx = R.drawable.ic_video_package_price_img_br_0_kaoyan;
                break;
            case 241:
                idx = R.drawable.ic_video_package_price_img_misc_writing;
                break;
            case 242:
                idx = R.drawable.ic_video_package_price_img_rumen_n4;
                break;
            case 227:
                idx = R.drawable.ic_video_package_price_img_gaokao;
                break;
            case 226:
                idx = R.drawable.ic_video_package_price_img_try_n3;
                break;
            case 235:
                idx = R.drawable.ic_video_package_price_img_br_0_n1;
                break;
            case 229:
                idx = R.drawable.ic_video_package_price_img_zhry1;
                break;
            case 230:
                idx = R.drawable.ic_video_package_price_img_zhry2;
                break;
            case 231:
                idx = R.drawable.ic_video_package_price_img_zhry3;
                break;
            case 232:
                idx = R.drawable.ic_video_package_price_img_zhry4;
                break;
        }
        return idx;
    }

    /**
     * Returns a height for the player: 27 converted through AppUtils.dpToPx for single lessons,
     * and 39 in landscape or 42 otherwise for packages. Any other id returns 70 without passing
     * through dpToPx.
     */
    public static int getPlayerHeight(int good_id, boolean isLandScape, Context context){
        int height = 70;
        switch(good_id){
            case 9:
            case 69:
            case 100:
            case 126:
            case 143:
            case 168:
            case 179:
            case 180:
            case 181:
            case 229:
            case 230:
            case 231:
            case 232:
                height = AppUtils.dpToPx(context, 27);
                break;
            case 174:
            case 177:
            case 170:
            case 172:
            case 200:
            case 184:
            case 185:
            case 219:
            case 220:
            case 221:
            case 222:
            case 216:
            case 217:
            case 208:
            case 212:
            case 210:
            case 206:
            case 202:
            case 233:
            case 234:
            case 235:
                // Only packages depend on orientation; the single-lesson height is the same in
                // both.
                if (isLandScape){
                    height = AppUtils.dpToPx(context, 39);
                }else {
                    height = AppUtils.dpToPx(context, 42);
                }
                break;
        }
        return height;
    }

    /**
     * Builds drawable names by appending 0 to size-1 to a prefix. Example: index 1 gives
     * "ic_video_learn_method_basic_detail_sub_0" through "..._24", 25 names. Any index other than
     * 0 or 1, including negative ones, uses the exam prefix with 35 names.
     */
    public static ArrayList<String> getLearnMethodImageNames(int index){
        ArrayList<String> names = new ArrayList<>();
        String name = "ic_video_learn_method_fifty_yin_detail_sub_";
        int size = 25;
        switch (index){
            case 0:
                break;
            case 1:
                name = "ic_video_learn_method_basic_detail_sub_";
                break;
            default:
                name = "ic_video_learn_method_exam_detail_sub_";
                size = 35;
                break;
        }
        // Names are only built here; whether each drawable exists is checked by whoever resolves
        // them.
        for (int i = 0; i < size; i ++){
            names.add(name + i);
        }
        return names;
    }

    /**
     * Index 0 and 1 have fixed ratios; every other index returns 4.
     */
    public static float getAspectRatio(int index) {
        float ratio = 4;
        switch (index){
            case 0:
                ratio = 16.744186f;
                break;
            case 1:
                ratio = 18.461538f; //240/13
                break;
        }
        return ratio;
    }

    /**
     * Index 2 and every unlisted index both return the same "能力考高分攻略" text, so the case for 2 does
     * not change the result.
     */
    public static String getGoodSubtitle(int index){
        String title_ = "能力考高分攻略";
        switch (index){
            case 0:
                title_ = "五十音小白指南";
                break;
            case 1:
                title_ = "基础课程学习地图";
                break;
            case 2:
                title_ = "能力考高分攻略";
                break;
        }
        return title_;
    }

    /**
     * Fixed set of exam ids covering both single lessons and packages. loadCourseDetails uses it
     * with isSingleGood to choose between the test and normal sections.
     */
    public static boolean isExamGood(int good_id){
        switch(good_id){
            case 180:
            case 181:
            case 200:
            case 202:
            case 206:
            case 208:
            case 210:
            case 212:
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
            case 226:
            case 227:
            case 234:
            case 185:
            case 235:
            case 184:
                return true;
        }
        return false;
    }
    /**
     * Returns, in GOOD_IDS order, the single-lesson ids the current user does not own according to
     * SyncManagerHolder. loadRecommendPackages returns nothing when this list is empty.
     */
    public static ArrayList<Integer> getUnownedGoodIds(){
        ArrayList<Integer> unownedGoodIds = new ArrayList<>();
        Integer goodId;
        for (int i = 0 ; i < GOOD_IDS.size(); i++){
            goodId = GOOD_IDS.get(i);
            if (!SyncManagerHolder.getInstance().hasGoodId(goodId)){
                unownedGoodIds.add(goodId);
            }
        }
        // The Object cast makes remove search for the value 198 rather than remove the element at
        // index 198, which would throw on a list this short.
        unownedGoodIds.remove((Object)198);
        return unownedGoodIds;
    }

    /**
     * Returns the valid days for an id, or 0 for any unlisted id. Example: 229 returns 90 and 185
     * returns 720.
     */
    public static int getValidDays(int goodId){
        int days = 0;
        switch (goodId){
            case 9:
            case 69:
            case 100:
            case 126:
            case 143:
            case 168:
            case 179:
            case 180:
            case 229:
            case 230:
            case 231:
            case 232:
            case 236:
            case 237:
            case 240:
            case 241:
                days = 90;
                break;
            case 170:
            case 172:
            case 174:
            case 177:
            case 208:
            case 233:
            case 242:
                days = 180;
                break;
            case 181:
                days = 240;
                break;
            case 206:
                days = 270;
                break;
            case 210:
            case 212:
                days = 360;
                break;
            case 226:
            case 227:
                days = 365;
                break;
            case 184:
            case 200:
            case 202:
            case 220:
            case 234:
                days = 450;
                break;
            case 219:
                days = 540;
                break;
            case 221:
            case 222:
                days = 600;
                break;
            case 185:
            case 216:
            case 217:
            case 235:
            case 243:
                days = 720;
                break;
        }
        return days;
    }

    /**
     * Mirror of getUnownedGoodIds. Each GOOD_IDS id lands in exactly one of the two lists,
     * assuming hasGoodId gives the same answer for both calls.
     */
    public static ArrayList<Integer> getOwnedGoodIds(){
        ArrayList<Integer> ownedGoodIds = new ArrayList<>();
        Integer goodId;
        for (int i = 0 ; i < GOOD_IDS.size(); i++){
            goodId = GOOD_IDS.get(i);
            if (SyncManagerHolder.getInstance().hasGoodId(goodId)){
                ownedGoodIds.add(goodId);
            }
        }
        return ownedGoodIds;
    }

    /**
     * Maps an id to the raw JSON resource listing its packages. Several ids share one file; for
     * example, 9, 170, 177, 184, 185 and 228 all read video_package_fifty. Ids such as 180, 181,
     * 226, 227, 230 and 241 return 0, which makes loadPackages switch to loadSingleGood.
     */
    public static int getPackageRawRes(int good_id){
        int resid = 0;
        switch (good_id){
            case 9:
            case 170:
            case 177:
            case 184:
            case 185:
            case 228:
                resid = R.raw.video_package_fifty;
                break;
            case 69:
            case 172:
            case 202:
            case 217:
                resid = R.raw.video_package_brcj1;
                break;
            case 100:
            case 174:
            case 200:
            case 216:
                resid = R.raw.video_package_dj1;
                break;
            case 126:
            case 210:
            case 221:
                resid = R.raw.video_package_dj2;
                break;
            case 143:
            case 206:
            case 219:
                resid = R.raw.video_package_brzj1;
                break;
            case 168:
            case 212:
            case 222:
                resid = R.raw.video_package_brcj2;
                break;
            case 179:
            case 208:
            case 220:
                resid = R.raw.video_package_brzj2;
                break;
            case 229:
            case 233:
            case 234:
            case 235:
                resid = R.raw.video_package_zhry1;
                break;
            case 236:
            case 242:
                resid = R.raw.video_package_ddcj1;
                break;
            case 237:
                resid = R.raw.video_package_ddcj2;
                break;
            case 240:
            case 243:
                resid = R.raw.video_package_kaoyan;
                break;
        }
        return resid;
    }

    /**
     * Loads every package from the file belonging to this id and returns the first one whose
     * goodId equals it, or null. Example: 170 parses all of video_package_fifty and keeps only the
     * entry with package_good_id 170. Because loadPackages can drop entries, a missing entry also
     * returns null.
     */
    public VideoPackage findPackage(int good_id){
        List<VideoPackage> videoPackages = loadPackages(good_id);
        VideoPackage videoPackage = null;
        for (VideoPackage package_good : videoPackages){
            if (package_good != null && package_good.goodId == good_id) {
                videoPackage = package_good;
                break;
            }
        }
        return videoPackage;
    }
    /**
     * Parses one entry from the single-lesson resource, keyed by the id in decimal text. It
     * returns null when the resource is empty, the key is missing, or any required field fails to
     * parse, so callers must check for null.
     */
    public VideoPackage loadSingleLesson(int good_id){
        String dataSource = AppUtils.readRawResource(R.raw.video_package_single_lesson);
        // Example: id 179 looks up the key "179".
        String key = String.format("%d", good_id);
        VideoPackage package_good = null;

        if (TextUtils.isEmpty(dataSource)){
            return package_good;
        }

        try {
            JSONObject dataObj = new JSONObject(dataSource);
            if (!dataObj.has(key)) {
                return package_good;
            }
            // The package is created only after the key is known to exist, so a missing key
            // returns null rather than an empty object.
            package_good = new VideoPackage();
            JSONObject obj = dataObj.getJSONObject(key);


            package_good.goodId = obj.getInt("package_good_id");
            package_good.tag = obj.getString("package_tag");
            package_good.latestPrice = obj.getString("package_latest_price");
            package_good.oldPrice = obj.getString("package_old_price");
            package_good.goodName = obj.getString("package_good_name");
            package_good.info = obj.getString("package_info");
            package_good.include = obj.getString("package_include");
            package_good.description = obj.getString("package_description");
            package_good.timeCost = obj.getString("package_time_cost");
            // Flattens each entry into its good_id followed by its good_id_list. Example:
            // [{"good_id":69,"good_id_list":[70,71]}] gives [69, 70, 71]. Duplicates are kept.
            JSONArray good_ids = obj.getJSONArray("package_good_ids");
            ArrayList<Integer> ids = new ArrayList<>();
            for (int j = 0; j < good_ids.length(); j++){
                JSONObject idobj = good_ids.getJSONObject(j);
                int goodid = idobj.getInt("good_id");
                ids.add(goodid);
                JSONArray same_good_ids = idobj.getJSONArray("good_id_list");
                for (int ss = 0; ss < same_good_ids.length(); ss ++){
                    ids.add(same_good_ids.getInt(ss));
                }
            }
            package_good.goodIds = ids;
            // Everything in v2 is optional as a block. Without it, descriptionImgs, detailImgs,
            // fitPoints, infoCourses and classInfoTitles stay null rather than empty, and teachers
            // and evaluations keep their empty initial lists.
            if (obj.has("v2")) {
                JSONObject v2_package_data = obj.getJSONObject("v2");

                ArrayList<String> descriptions = new ArrayList<>();
                if (v2_package_data.has("package_description_imgs")) {
                    JSONArray descriptions_arr = v2_package_data.getJSONArray("package_description_imgs");
                    for (int k = 0; k < descriptions_arr.length(); k++) {
                        descriptions.add(descriptions_arr.getString(k));
                    }
                }
                // Assigned even when the key is absent, so with v2 present this list is empty
                // rather than null.
                package_good.descriptionImgs = descriptions;

                if (v2_package_data.has("package_description_last_ratio")) {
                    float last_ratio = (float) v2_package_data.getDouble("package_description_last_ratio");
                    package_good.descriptionLastRatio = last_ratio;
                }

                ArrayList<String> detailImgs = new ArrayList<>();
                if (v2_package_data.has("package_detail_imgs")) {
                    JSONArray detail_arr = v2_package_data.getJSONArray("package_detail_imgs");
                    for (int k = 0; k < detail_arr.length(); k++) {
                        detailImgs.add(detail_arr.getString(k));
                    }
                }
                package_good.detailImgs = detailImgs;
                if (v2_package_data.has("package_detail_last_ratio")) {
                    float last_ratio = (float) v2_package_data.getDouble("package_detail_last_ratio");
                    package_good.detailLastRatio = last_ratio;
                }

                if (v2_package_data.has("package_learn_method_image")) {
                    package_good.learnMethodImage = v2_package_data.getString("package_learn_method_image");
                }

                if (v2_package_data.has("package_learn_method_ratio")) {
                    float learn_ratio = (float) v2_package_data.getDouble("package_learn_method_ratio");
                    package_good.learnMethodRatio = learn_ratio;
                }

                // Unlike the keys guarded by has(), this key and the other unguarded v2 reads
                // below are required. If one is missing, JSONException is thrown and the whole
                // lesson comes back null.
                package_good.service = v2_package_data.getString("package_service");


                package_good.classInfoTitles = new ArrayList<>();
                // Class detail titles come from a separate resource, chosen by this package's own
                // goodId rather than by the id that was asked for.
                List<ClassInfoDetail> details = LessonGoodManager.loadCourseDetails(package_good.goodId);
                for (int ll = 0; ll < details.size(); ll ++){
                    package_good.classInfoTitles.add(details.get(ll).title);
                }

                // Teachers are picked from the flattened goodIds, so ids listed only in a
                // good_id_list still count.
                package_good.teachers = loadTeachers(package_good.goodIds);

                package_good.fitPoints = new ArrayList<>();
                JSONArray fits = v2_package_data.getJSONArray("package_fit_point");
                for (int m = 0; m < fits.length(); m++) {
                    package_good.fitPoints.add(fits.getString(m));
                }

                package_good.evaluations = new ArrayList<>();
                JSONArray student_evaluations = v2_package_data.getJSONArray("package_evaluations");
                for (int m = 0; m < student_evaluations.length(); m++) {
                    JSONObject single_evaluation = student_evaluations.getJSONObject(m);
                    LessonGoodManager.StudentEvaluation evaluation = new LessonGoodManager.StudentEvaluation();
                    evaluation.avatar = single_evaluation.getString("avatar");
                    evaluation.name = single_evaluation.getString("name");
                    evaluation.gender = single_evaluation.getInt("gender");
                    evaluation.content = single_evaluation.getString("content");
                    evaluation.course = single_evaluation.getString("course");
                    package_good.evaluations.add(evaluation);
                }

                // These four keys are required once v2 exists; a missing one fails the whole
                // entry.
                package_good.validTime = v2_package_data.getString("package_info_valid_time");
                package_good.lessonNum = v2_package_data.getInt("package_info_lesson_num");
                package_good.tasteImage = v2_package_data.getString("package_taste_image");
                package_good.image = v2_package_data.getString("package_image");
                package_good.priceImage = v2_package_data.getString("package_price_image");
                if (v2_package_data.has("package_detail_title1")){
                    package_good.detailTitle1 = v2_package_data.getString("package_detail_title1");
                }
                if (v2_package_data.has("package_detail_title2")){
                    package_good.detailTitle2 = v2_package_data.getString("package_detail_title2");
                }
                if (v2_package_data.has("package_detail_title3")) {
                    package_good.detailTitle3 = v2_package_data.getString("package_detail_title3");
                }

                package_good.infoCourses = new ArrayList<>();
                if (v2_package_data.has("package_info_courses")) {
                    JSONArray content = v2_package_data.getJSONArray("package_info_courses");
                    for (int m = 0; m < content.length(); m++) {
                        package_good.infoCourses.add(content.getString(m));
                    }
                }

                // The key is spelled "regester" and must match the data as written.
                package_good.registerNum = v2_package_data.getInt("package_info_regester_num");
            }

            // optString yields "" when training_plan is absent, so here trainingPlan is never null
            // after a successful parse.
            package_good.trainingPlan = obj.optString("training_plan");

        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse failure discards the partly filled package and returns null.
            return null;
        }
        return package_good;
    }

    private void onPackagesLoaded(List<VideoPackage> packages) {
    }

    /**
     * Returns the packages for an id. Ids with a package resource parse its "package_list" array;
     * ids without one, where getPackageRawRes gives 0, go to loadSingleGood. The result is never
     * null. A JSON error stops parsing and returns the packages added so far, so one bad entry
     * hides every entry after it.
     */
    public List<VideoPackage> loadPackages(int good_id){
        List<VideoPackage> packages = new ArrayList<>();

        // 0 means no package resource is mapped for this id.
        int rawres = getPackageRawRes(good_id);
        if (rawres == 0){
            return loadSingleGood(good_id);
        }
        String dataSource = AppUtils.readRawResource(rawres);
        if (TextUtils.isEmpty(dataSource)){
            return packages;
        }

        try {
            JSONObject dataObj = new JSONObject(dataSource);
            // A missing "package_list" throws and returns the empty list.
            JSONArray goods_array = dataObj.getJSONArray("package_list");
            // scene_logic 为 training_plan_only 时，只加载含有 training_plan 字段的数据
            boolean hasCustomLogic = "training_plan_only".equals(dataObj.optString("scene_logic"));
            // Entries are kept in file order, which is the order findPackage scans and callers
            // display.
            for (int kk = 0; kk < goods_array.length(); kk++){
                JSONObject obj = goods_array.getJSONObject(kk);

                VideoPackage package_good = new VideoPackage();
                package_good.goodId = obj.getInt("package_good_id");
                package_good.tag = obj.getString("package_tag");
                package_good.latestPrice = obj.getString("package_latest_price");
                package_good.oldPrice = obj.getString("package_old_price");
                package_good.goodName = obj.getString("package_good_name");
                package_good.info = obj.getString("package_info");
                package_good.include = obj.getString("package_include");
                package_good.description = obj.getString("package_description");
                package_good.timeCost = obj.getString("package_time_cost");
                // Same flattening as in loadSingleLesson: each good_id is followed by its
                // good_id_list.
                JSONArray good_ids = obj.getJSONArray("package_good_ids");
                ArrayList<Integer> ids = new ArrayList<>();
                for (int j = 0; j < good_ids.length(); j++){
                    JSONObject idobj = good_ids.getJSONObject(j);
                    int goodid = idobj.getInt("good_id");
                    ids.add(goodid);
                    JSONArray same_good_ids = idobj.getJSONArray("good_id_list");
                    for (int ss = 0; ss < same_good_ids.length(); ss ++){
                        ids.add(same_good_ids.getInt(ss));
                    }
                }
                package_good.goodIds = ids;
                // Without v2, the list fields stay null, as in loadSingleLesson.
                if (obj.has("v2")) {
                    JSONObject v2_package_data = obj.getJSONObject("v2");

                    ArrayList<String> descriptions = new ArrayList<>();
                    if (v2_package_data.has("package_description_imgs")) {
                        JSONArray descriptions_arr = v2_package_data.getJSONArray("package_description_imgs");
                        for (int k = 0; k < descriptions_arr.length(); k++) {
                            descriptions.add(descriptions_arr.getString(k));
                        }
                    }
                    package_good.descriptionImgs = descriptions;

                    if (v2_package_data.has("package_description_last_ratio")) {
                        float last_ratio = (float) v2_package_data.getDouble("package_description_last_ratio");
                        package_good.descriptionLastRatio = last_ratio;
                    }

                    ArrayList<String> detailImgs = new ArrayList<>();
                    if (v2_package_data.has("package_detail_imgs")) {
                        JSONArray detail_arr = v2_package_data.getJSONArray("package_detail_imgs");
                        for (int k = 0; k < detail_arr.length(); k++) {
                            detailImgs.add(detail_arr.getString(k));
                        }
                    }
                    package_good.detailImgs = detailImgs;
                    if (v2_package_data.has("package_detail_last_ratio")) {
                        float last_ratio = (float) v2_package_data.getDouble("package_detail_last_ratio");
                        package_good.detailLastRatio = last_ratio;
                    }

                    if (v2_package_data.has("package_learn_method_image")) {
                        package_good.learnMethodImage = v2_package_data.getString("package_learn_method_image");
                    }

                    if (v2_package_data.has("package_learn_method_ratio")) {
                        float learn_ratio = (float) v2_package_data.getDouble("package_learn_method_ratio");
                        package_good.learnMethodRatio = learn_ratio;
                    }

                    // Required once v2 exists; a missing key here throws and ends parsing of the
                    // whole file, not just this entry.
                    package_good.service = v2_package_data.getString("package_service");


                    package_good.classInfoTitles = new ArrayList<>();
                    List<ClassInfoDetail> details = LessonGoodManager.loadCourseDetails(package_good.goodId);
                    for (int ll = 0; ll < details.size(); ll ++){
                        package_good.classInfoTitles.add(details.get(ll).title);
                    }

                    // loadTeachers reads its own resource on every call, so a file with many
                    // packages reads it once per package.
                    package_good.teachers = loadTeachers(package_good.goodIds);

                    package_good.fitPoints = new ArrayList<>();
                    JSONArray fits = v2_package_data.getJSONArray("package_fit_point");
                    for (int m = 0; m < fits.length(); m++) {
                        package_good.fitPoints.add(fits.getString(m));
                    }

                    package_good.evaluations = new ArrayList<>();
                    JSONArray student_evaluations = v2_package_data.getJSONArray("package_evaluations");
                    for (int m = 0; m < student_evaluations.length(); m++) {
                        JSONObject single_evaluation = student_evaluations.getJSONObject(m);
                        StudentEvaluation evaluation = new StudentEvaluation();
                        evaluation.avatar = single_evaluation.getString("avatar");
                        evaluation.name = single_evaluation.getString("name");
                        evaluation.gender = single_evaluation.getInt("gender");
                        evaluation.content = single_evaluation.getString("content");
                        evaluation.course = single_evaluation.getString("course");
                        package_good.evaluations.add(evaluation);
                    }

                    package_good.validTime = v2_package_data.getString("package_info_valid_time");
                    package_good.lessonNum = v2_package_data.getInt("package_info_lesson_num");
                    package_good.tasteImage = v2_package_data.getString("package_taste_image");
                    package_good.image = v2_package_data.getString("package_image");
                    package_good.priceImage = v2_package_data.getString("package_price_image");
                    if (v2_package_data.has("package_detail_title1")){
                        package_good.detailTitle1 = v2_package_data.getString("package_detail_title1");
                    }
                    if (v2_package_data.has("package_detail_title2")){
                        package_good.detailTitle2 = v2_package_data.getString("package_detail_title2");
                    }
                    if (v2_package_data.has("package_detail_title3")) {
                        package_good.detailTitle3 = v2_package_data.getString("package_detail_title3");
                    }

                    package_good.infoCourses = new ArrayList<>();
                    if (v2_package_data.has("package_info_courses")) {
                        JSONArray content = v2_package_data.getJSONArray("package_info_courses");
                        for (int m = 0; m < content.length(); m++) {
                            package_good.infoCourses.add(content.getString(m));
                        }
                    }

                    package_good.registerNum = v2_package_data.getInt("package_info_regester_num");
                }
                // scene_logic 为 training_plan_only 时过滤掉不含 training_plan 的商品
                if (obj.has("training_plan")) {
                    // Unlike loadSingleLesson, trainingPlan stays null when the key is absent and
                    // the scene logic does not filter.
                    package_good.trainingPlan = obj.optString("training_plan", "");
                } else {
                    if (hasCustomLogic) {
                        // 不包含 training_plan 时忽略该商品，直接进入下一次循环
                        continue;
                    }
                }

                // An entry reaches this line when it has training_plan, or when scene_logic is not
                // "training_plan_only".
                packages.add(package_good);
            }

            onPackagesLoaded(packages);

        } catch (JSONException e) {
            // The exception is logged, and the packages already added are still returned.
            e.printStackTrace();
        }

        return packages;
    }

    /**
     * 基于用户已有的商品，根据推荐计划推荐给用户对应的套餐
     */
    public ArrayList<VideoPackage> loadRecommendPackages(){
        // Chooses one package file from the user's ownership and book directory, then keeps only
        // packages tagged "recommend". Example: a user owning only 9, whose book name matches none
        // of the checks, hits the branch for owning 9 but not 69, loads the packages for 69 from
        // video_package_brcj1, and keeps the recommend-tagged ones.
        ArrayList<VideoPackage> videoPackages = new ArrayList<>();
        ArrayList<Integer> ownLessons = getOwnedGoodIds();
        ArrayList<Integer> unOwnLessons = getUnownedGoodIds();
        // When the user owns every GOOD_IDS id, there is nothing left to recommend. The null test
        // never triggers for the list built in getUnownedGoodIds.
        if (unOwnLessons == null || unOwnLessons.size() == 0){
            return videoPackages;
        }

        List<VideoPackage> recommendPackages = null;
        // The branches are tested in order and the first match wins, so the three book-name checks
        // take priority over every ownership-count rule. Each check also requires the matching id
        // to be unowned.
        if (unOwnLessons.contains(100) && (AppUtils.getBookDirName().equals("大家日本语1") || AppUtils.getBookDirName().equals("大家的日语第二版1"))){
            recommendPackages = loadPackages(100);
        }else if (unOwnLessons.contains(236) && AppUtils.getBookDirName().equals("大地日语初级1")){
            recommendPackages = loadPackages(236);
        }else if (unOwnLessons.contains(229) && AppUtils.getBookDirName().contains("综合日语")){
            recommendPackages = loadPackages(229);
        }else if (ownLessons.size() == 0){
            recommendPackages = loadPackages(9);
        }else if (ownLessons.size() == 1 && ownLessons.contains(9) && unOwnLessons.contains(69)){
            recommendPackages = loadPackages(69);
        }else if (ownLessons.size() == 1 && ownLessons.contains(69)){
            recommendPackages = loadPackages(168);
        }else if (ownLessons.size() == 1 && ownLessons.contains(100)){
            recommendPackages = loadPackages(126);
        }else if (ownLessons.size() == 2 && ownLessons.contains(9) && ownLessons.contains(69)){
            recommendPackages = loadPackages(168);
        }else if (ownLessons.size() == 2 && ownLessons.contains(69) && ownLessons.contains(168)){
            recommendPackages = loadPackages(143);
        }else if (ownLessons.size() == 2 && ownLessons.contains(100) && ownLessons.contains(126)){
            recommendPackages = loadPackages(143);
        }else if (ownLessons.size() == 3 && ownLessons.contains(9) && ownLessons.contains(69) && ownLessons.contains(168)){
            recommendPackages = loadPackages(143);
        }else if (ownLessons.size() == 3 && ownLessons.contains(9) && ownLessons.contains(100) && ownLessons.contains(126)){
            recommendPackages = loadPackages(143);
        }

        // No branch matched, so nothing is recommended.
        if (recommendPackages == null){
            return videoPackages;
        }

        // The tag must contain an exact "recommend" piece. A null tag is treated as having no
        // tags.
        for (VideoPackage videoPackage : recommendPackages){
            if (LessonGoodManager.hasRecommendTag(videoPackage.tag)){
                videoPackages.add(videoPackage);
            }
        }

        return videoPackages;
    }

    /**
     * Loads the packages for an id, but asks for 69 through 9's file when the user does not own 9.
     * The returned list is always a new ArrayList the caller may change.
     */
    public ArrayList<VideoPackage> loadPackagesWithFallback(int goodId){
        ArrayList<VideoPackage> newPackages = new ArrayList<>();
        // Example: goodId 69 while hasGoodId(9) is false loads the packages for 9
        // (video_package_fifty). Any other id, or 69 once 9 is owned, is used unchanged.
        int finalGoodId = (69 == goodId && !(SyncManagerHolder.getInstance().hasGoodId(9))) ? 9 : goodId;
        List<VideoPackage> packages = loadPackages(finalGoodId);
        if (packages == null) {
            return newPackages;
        }
        newPackages.addAll(packages);
        return newPackages;
    }

    /**
     * Builds one package from the "total_good" object of the resource that AppUtils maps the id
     * to. The result is an empty list when no resource is mapped, the data is empty, or parsing
     * fails, and at most one package otherwise.
     */
    public List<VideoPackage> loadSingleGood(int good_id){
        List<VideoPackage> packages = new ArrayList<>();
        // A 0 result means no resource exists for this id, so an empty list is returned before
        // anything is read.
        int rawResId = AppUtils.getRawResIdByCode(good_id);
        if (rawResId == 0){
            return packages;
        }
        String dataSource = AppUtils.readRawResource(rawResId);
        if (TextUtils.isEmpty(dataSource)){
            return packages;
        }

        try {
            JSONObject dataObj = new JSONObject(dataSource);
            JSONObject obj = dataObj.getJSONObject("total_good");
            VideoPackage videoPackage = new VideoPackage();
            videoPackage.goodId = obj.getInt("good_id");
            // Both prices come from the same good_price value, so a single good never shows a
            // separate old price.
            videoPackage.latestPrice = obj.getString("good_price");
            videoPackage.oldPrice = obj.getString("good_price");
            videoPackage.goodName = obj.getString("good_name");
            videoPackage.info = "";
            // A missing package_tag gives "single_good", so hasSingleGoodTag is true for such
            // goods.
            if (obj.has("package_tag")) {
                videoPackage.tag = obj.getString("package_tag");
            } else {
                videoPackage.tag = "single_good";
            }
            if (obj.has("package_include")) {
                videoPackage.include = obj.getString("package_include");
            } else {
                // Without package_include, the include text is the good name wrapped in 《》.
                // Example: a name X gives "《X》".
                videoPackage.include = "《" + obj.getString("good_name") + "》";
            }
            videoPackage.description = obj.getString("good_sale_description");
            videoPackage.timeCost = "";
            // Only the flat good_id_list is read here. The good's own good_id is not added to
            // goodIds unless the list contains it.
            JSONArray idArray = obj.getJSONArray("good_id_list");
            ArrayList<Integer> ids = new ArrayList<>();
            for (int i = 0; i < idArray.length(); i++) {
                ids.add(idArray.getInt(i));
            }
            videoPackage.goodIds = ids;
            packages.add(videoPackage);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return packages;
    }

    /**
     * Parcelable teacher card loaded by loadTeachers from the teacher info resource and shown by
     * showTeacherDetail.
     */
    public static class Teacher implements Parcelable{

        public String name;
        public String avatar;
        public String avatar2;
        public String feature;
        public String detail;

        public Teacher(){

        }

        /**
         * Reads the five strings in the same order writeToParcel writes them.
         */
        protected Teacher(Parcel in) {
            this.name = in.readString();
            this.avatar = in.readString();
            this.avatar2 = in.readString();
            this.feature = in.readString();
            this.detail = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.avatar);
            dest.writeString(this.avatar2);
            dest.writeString(this.feature);
            dest.writeString(this.detail);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
            @Override
            public Teacher createFromParcel(Parcel source) {
                return new Teacher(source);
            }

            @Override
            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };
    }

    /**
     * Fields default to "" and 0, so an evaluation built but not filled by the loaders still has
     * non-null strings. Unparcelling replaces them with whatever was written, which may be null.
     */
    public static class StudentEvaluation implements Parcelable{
        public String name = "";
        public String course = "";
        public int gender = 0;
        public String content = "";
        public String avatar = "";

        public StudentEvaluation(){

        }

        /**
         * The parcel order is name, gender, content, avatar, course, which differs from the field
         * order. Both sides must keep this exact order.
         */
        protected StudentEvaluation(Parcel in) {
            this.name = in.readString();
            this.gender = in.readInt();
            this.content = in.readString();
            this.avatar = in.readString();
            this.course = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeInt(this.gender);
            dest.writeString(this.content);
            dest.writeString(this.avatar);
            dest.writeString(this.course);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<StudentEvaluation> CREATOR = new Creator<StudentEvaluation>() {
            @Override
            public StudentEvaluation createFromParcel(Parcel source) {
                return new StudentEvaluation(source);
            }

            @Override
            public StudentEvaluation[] newArray(int size) {
                return new StudentEvaluation[size];
            }
        };
    }

    /**
     * Picks teacher keys by which good ids are present, then reads those keys from the teacher
     * resource. Each key is added at most once, always in the order tutor_one to tutor_six.
     * Example: [181] gives tutor_two and tutor_three; [100] gives tutor_four and tutor_six.
     */
    public ArrayList<Teacher> loadTeachers(ArrayList<Integer> goods){
        ArrayList<Teacher> teachers;
        teachers = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        Set<Integer> goodSet = new HashSet<>();
        // The set removes duplicates from the flattened id list and makes each contains check
        // constant time. A null list would throw here.
        goodSet.addAll(goods);

        // One id can add several keys. 180, for instance, adds both tutor_three and tutor_four.
        if (goodSet.contains(9) || goodSet.contains(69) || goodSet.contains(143) || goodSet.contains(236) || goodSet.contains(237) || goodSet.contains(179)){
            keys.add("tutor_one");
        }
        if (goodSet.contains(181)){
            keys.add("tutor_two");
        }
        if (goodSet.contains(181) || goodSet.contains(180) || goodSet.contains(240) || goodSet.contains(241) || goodSet.contains(227)){
            keys.add("tutor_three");
        }
        if (goodSet.contains(100) || goodSet.contains(126) || goodSet.contains(180)){
            keys.add("tutor_four");
        }
        if (goodSet.contains(168)){
            keys.add("tutor_five");
        }
        if (goodSet.contains(100) || goodSet.contains(126) || goodSet.contains(226) || goodSet.contains(229) || goodSet.contains(230) || goodSet.contains(231) || goodSet.contains(232)){
            keys.add("tutor_six");
        }

        // The resource is read again on every call; nothing is cached between packages.
        String dataSource = AppUtils.readRawResource(R.raw.video_teacher_info);
        try {
            JSONObject obj = new JSONObject(dataSource);
            for (int i = 0; i < keys.size(); i++) {
                // A missing key or field throws, and the empty catch below keeps only the teachers
                // added before it.
                JSONObject tObj = obj.getJSONObject(keys.get(i));
                Teacher teacher = new Teacher();
                teacher.name = tObj.getString("name");
                teacher.avatar = tObj.getString("avatar");
                teacher.avatar2 = tObj.getString("avatar2");
                teacher.feature = tObj.getString("feature");
                teacher.detail = tObj.getString("detail");
                teachers.add(teacher);
            }
        }catch (JSONException e){

        }

        // Returns the teachers parsed so far; JSON errors are swallowed without logging.
        return teachers;
    }

    /**
     * Non-static inner class, so creating one needs an enclosing LessonGoodManager instance, such
     * as the one from getInstance.
     */
    public class GoodBundle {
        public int goodId;
        public String title;
        public String description;
        public ArrayList<Integer> goodIds;
    }

    // 支付方式：0 为微信支付，1 为支付宝
    private static final int PAY_TYPE_WXPAY = 0;
    private static final int PAY_TYPE_ALIPAY = 1;

    /**
     * Shared by every pay dialog. It starts as Alipay and is reset to Alipay on cancel and on
     * dismiss, so each new dialog opens with Alipay selected.
     */
    private static int selectedPayType = PAY_TYPE_ALIPAY;
    /**
     * Set by showPayDialog and read later by PurchaseTask and onPurchaseResult. It is not cleared
     * after a purchase, so it keeps the last package shown.
     */
    private static VideoPackage pendingPackage = null;
    /**
     * Shows the order dialog for a package on the current activity and wires the pay-type toggles,
     * cancel and purchase. Purchase checks for WeChat when that type is chosen, then starts a
     * PurchaseTask with the package's goodId. Returns without showing anything if there is no
     * current activity, though pendingPackage has already been replaced.
     */
    public static void showPayDialog(VideoPackage videoPackage) {
        pendingPackage = videoPackage;
        Activity currentActivity = CiDaoApplication.getCurrentActivity();
        if(currentActivity == null) return;
        Dialog payDialog = new Dialog(currentActivity);
        payDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        payDialog.setContentView(R.layout.dialog_pay_order);
        final TextView orderGoodName = (TextView)payDialog.findViewById(R.id.orderGoodName_TextView);
        final TextView orderGoodPrice = (TextView)payDialog.findViewById(R.id.orderGoodPrice_TextView);
        final RelativeLayout alipayButton = (RelativeLayout)payDialog.findViewById(R.id.alipayButton_RelativeLayout);
        final RelativeLayout wxpayButton = (RelativeLayout)payDialog.findViewById(R.id.wxpayButton_RelativeLayout);
        final ImageView aliCheckedIcon = (ImageView)payDialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxCheckedIcon = (ImageView)payDialog.findViewById(R.id.wxCheckedIcon_ImageView);
        final TextView cancelButton = (TextView)payDialog.findViewById(R.id.cancelButton);
        final TextView purchaseButton = (TextView)payDialog.findViewById(R.id.purchaseButton);
        // This local shadows the static field. The purchase listener below captures this copy,
        // while PurchaseTask reads the static field, so the two differ if another dialog is opened
        // before the task runs.
        VideoPackage pendingPackage = LessonGoodManager.pendingPackage;
        orderGoodName.setText(pendingPackage.goodName);
        orderGoodPrice.setText(String.format("¥%s", pendingPackage.latestPrice));
        // The check icons are set from the shared field so the dialog opens showing the current
        // selection.
        if(selectedPayType == PAY_TYPE_ALIPAY) {
            wxCheckedIcon.setVisibility(View.GONE);
            aliCheckedIcon.setVisibility(View.VISIBLE);
        }else if(selectedPayType == PAY_TYPE_WXPAY){
            aliCheckedIcon.setVisibility(View.GONE);
            wxCheckedIcon.setVisibility(View.VISIBLE);
        }
        alipayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selectedPayType = PAY_TYPE_ALIPAY;
                wxCheckedIcon.setVisibility(View.GONE);
                aliCheckedIcon.setVisibility(View.VISIBLE);
            }
        });
        wxpayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selectedPayType = PAY_TYPE_WXPAY;
                aliCheckedIcon.setVisibility(View.GONE);
                wxCheckedIcon.setVisibility(View.VISIBLE);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancel restores the Alipay default before closing, then calls ConfigHolder.stop.
                // Purchase does not call stop.
                selectedPayType = PAY_TYPE_ALIPAY;
                payDialog.dismiss();
                ConfigHolder.getInstance().stop();
            }
        });
        purchaseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The dialog closes before the checks. selectedPayType is read right after
                // dismiss() in this handler, while the dismiss listener that resets it runs as a
                // posted callback, so the user's choice is still in place when it is read.
                payDialog.dismiss();
                Activity currentActivity = CiDaoApplication.getCurrentActivity();
                if(currentActivity == null) return;
                // WeChat pay needs the WeChat app. Without it, a message is shown and no task
                // starts. Alipay has no such check.
                if ((selectedPayType == PAY_TYPE_WXPAY)
                        && !(WXAPIFactory.createWXAPI(currentActivity, null).isWXAppInstalled())){
                    DialogUtils.showMessage("您还未安装微信", "", false, currentActivity);
                    return;
                }
                if(selectedPayType == PAY_TYPE_WXPAY || (selectedPayType == PAY_TYPE_ALIPAY)){
                    new PurchaseTask(currentActivity, selectedPayType).execute(pendingPackage.goodId);
                }
            }
        });
        // Back and outside taps do not close the dialog, so only cancel or purchase ends it.
        payDialog.setCancelable(false);
        // Every way of closing the dialog resets the selection to Alipay, so a choice does not
        // carry into the next dialog.
        payDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedPayType = PAY_TYPE_ALIPAY;
            }
        });
        payDialog.show();
    }

    /**
     * Shows the contact dialog from AppUtils with the "AL" argument on the current activity, and
     * does nothing when no activity is current.
     */
    public static void openAlipayPage() {
        Activity currentActivity = CiDaoApplication.getCurrentActivity();
        if(currentActivity == null) return;
        AppUtils.showContactDialog(currentActivity, "AL");
    }

    /**
     * Runs the server-side purchase request off the UI thread and shows a non-cancelable progress
     * dialog while it runs. On success it hands the static pendingPackage to onPurchaseResult; on
     * failure it shows an error message chosen from the last network error code.
     */
    public static class PurchaseTask extends AsyncTask<Integer, String, Boolean> {
        /**
         * Overwritten from requestState in doInBackground before onPostExecute reads it, so the
         * initial true is never used.
         */
        boolean succeeded = true;
        int goodId = 0;
        int requestGoodId = 0;
        private ProgressDialog progressDialog = null;
        int payType;
        /**
         * The progress dialog is built here on the calling thread, with the passed context, so the
         * task must be created where a dialog can be made.
         */
        public PurchaseTask(Context context, int payType) {
            super();
            this.payType = payType;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Both ids get the single parameter, so the request passes the same value twice. Only
            // params[0] is used.
            requestGoodId = goodId = params[0];
            String orderPrice = pendingPackage.latestPrice;
            boolean[] requestState = new boolean[1];
            // requestState is a one-element out parameter that the sync call fills. Its value, not
            // the return value, decides in onPurchaseResult whether a payment channel starts.
            boolean result = SyncManagerHolder.getInstance().shouldPurchase(requestGoodId, goodId, orderPrice, requestState);
            // 网络状态码为 2 时重试一次
            if(!result && NetworkUtils.getLastErrorCode() == 2 ){
                result = SyncManagerHolder.getInstance().shouldPurchase(requestGoodId, goodId, orderPrice, requestState);
            }
            // Taken after the optional retry, so it reflects the last attempt.
            succeeded = requestState[0];
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is dismissed before any result handling, so it closes on both
            // success and failure.
            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                // Uses the static pendingPackage, not the package captured when the dialog was
                // built.
                onPurchaseResult(pendingPackage, succeeded, payType);
            }
            else {
                Activity currentActivity = CiDaoApplication.getCurrentActivity();
                if(currentActivity == null) return;
                String networkMessage = NetworkUtils.getLastErrorMessage();
                int networkState = NetworkUtils.getLastErrorCode();
                // Code 100 gets its own message asking to upgrade; every other code shows a
                // generic error with AppUtils' formatted details.
                if (networkState == 100) {
                    DialogUtils.showMessage("商品已下架，请升级到最新版再购买", "", false, currentActivity);
                } else {
                    String message = AppUtils.formatErrorMessage(networkState, networkMessage);
                    DialogUtils.showMessage("通信错误，请稍候重试", message, false, currentActivity);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Expects a decimal string as the first value; anything else throws
            // NumberFormatException on the UI thread.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Shows the progress dialog on the UI thread before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {
            if (progressDialog != null)
                progressDialog.show();
        }
    }

    /**
     * If the flag from the sync call is false, it posts PurchaseSuccessEvent and ProductPaidEvent
     * for the good through EventBus and starts no payment. Otherwise it starts the WeChat or
     * Alipay payment with the good id, user id, name and latest price.
     */
    private static void onPurchaseResult(VideoPackage video_package, boolean succeeded, int payType) {
        if (!succeeded){
            EventBus.getDefault().post(new PurchaseSuccessEvent(video_package.goodId));
            EventBus.getDefault().post(new ProductPaidEvent(video_package.goodId));
        } else{
            // A payType matching neither constant does nothing.
            switch (payType){
                case PAY_TYPE_WXPAY: {
                    Activity currentActivity = CiDaoApplication.getCurrentActivity();
                    // Only the WeChat branch needs an activity. Without one it returns silently,
                    // and no payment or event happens.
                    if(currentActivity == null) return;
                    PaymentHolder.getInstance().payForGold(
                            video_package.goodId,
                            SyncManagerHolder.getInstance().getUserId(),
                            video_package.goodName,
                            video_package.latestPrice,
                            currentActivity
                    );
                    break;
                }
                case PAY_TYPE_ALIPAY:{
                    AlipayPayer.payForGold(
                            video_package.goodId,
                            SyncManagerHolder.getInstance().getUserId(),
                            video_package.goodName,
                            video_package.latestPrice
                    );
                    break;
                }
            }
        }
    }

    /**
     * 显示老师详情对话框
     */
    public static void showTeacherDetail(LessonGoodManager.Teacher teacher) {
        // Shows a dialog with the teacher's name, detail text and, when the avatar name resolves
        // to a drawable, that image. Tapping outside the card closes it, and back or outside taps
        // also cancel it. Returns without showing anything if no activity is current.
        Activity currentActivity = CiDaoApplication.getCurrentActivity();
        if(currentActivity == null) return;
        final Dialog dialog = new Dialog(currentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater context = LayoutInflater.from(currentActivity);
        View contentView = context.inflate(R.layout.dialog_teacher_detail, null);

        // The root view fills the dialog, so a tap on the area around the card reaches this
        // listener and closes the dialog.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(contentView);
        // A transparent window background lets the root view act as the outer area around the
        // card.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        CardView card = (CardView) dialog.findViewById(R.id.card);
        // The empty listener makes the card consume its own taps, so tapping the card does not
        // reach the root listener and close the dialog.
        card.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

            }
        });
        TextView nameTextView = dialog.findViewById(R.id.teacherNameTextView);
        final TextView teacherInfoTextView = dialog.findViewById(R.id.teacherInfoTextView);
        final ImageView avatarImageView = dialog.findViewById(R.id.teacherAvatarImageView);
        nameTextView.setText(teacher.name);
        teacherInfoTextView.setText(teacher.detail);
        // getDrawableId gives 0 for an unknown name; then the image view keeps whatever the layout
        // sets.
        if (AppUtils.getDrawableId(teacher.avatar) != 0){
            avatarImageView.setImageResource(AppUtils.getDrawableId(teacher.avatar));
        }

        // Like the card, the avatar consumes its taps so they do not dismiss the dialog.
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Back and outside taps close the dialog in addition to the root tap handler.
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Throws RuntimeException unless the package files for 69 and 9 give exactly the expected ids
     * in the expected order. For 69 that is 217, 202, 172; for 9 it is 185, 228, 184, 177.
     * Reordering or filtering entries in those files, including by the training_plan_only logic,
     * breaks this check.
     */
    private void validateRecommendPackages() {
        List<VideoPackage> brPackages = loadPackages(69);

        List<VideoPackage> dajiaPackages = loadPackages(9);
        // Example: if the 69 file gains a fourth entry, size() is 4 and the exception is thrown
        // before any ids are compared.
        if (brPackages.size() != 3
                || brPackages.get(0).goodId != 217
                || brPackages.get(1).goodId != 202
                || brPackages.get(2).goodId != 172) {
            throw new RuntimeException("getRecommendVideoPackage: br base to zero base replace fail: missing video package");
        }

        // Both checks throw the same message, so the text alone does not say which file failed.
        if (dajiaPackages.size() != 4
                || dajiaPackages.get(0).goodId != 185
                || dajiaPackages.get(1).goodId != 228
                || dajiaPackages.get(2).goodId != 184
                || dajiaPackages.get(3).goodId != 177) {
            throw new RuntimeException("getRecommendVideoPackage: br base to zero base replace fail: missing video package");
        }
    }



}

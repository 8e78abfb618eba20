/*
 * Keeps the home screen's custom cards as one JSON string in AppPreferences, an object whose
 * "customItems" array holds entries with item_type, mainTitle, subTitle, card_tag and an optional
 * extraData. The add*Card methods build a card payload, mark its tag as pushed so it is offered
 * only once, and post it on EventBus. saveCustomCard turns such a payload into a stored entry at
 * the front of the list. loadCustomCards turns unexpired entries of custom types into QuestData by
 * combining buildCardForType defaults, stored titles and applyCardStyle; saveCards writes such a
 * list back. pruneExpiredCards drops outdated entries from storage.
 */
package com.bradedex.xz_cidao.tool;

import android.text.TextUtils;

import com.bradedex.xz_cidao.R;

import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomCardHelper {
    /**
     * These style names are the values accepted for "card_ui_style" in a card's extraData;
     * applyCardStyle matches them to pick drawables that override the per-type defaults.
     */
    private static final String DEFAULT_STYLE = "default";
    private static final String SALE_STYLE = "sale";
    private static final String SALE_PRESALE_STYLE = "sale_presale";
    private static final String SALE_FORMALSALE_STYLE = "sale_formalsale";
    private static final String WEIXIN_CLASS_STYLE = "weixin_class";
    private static final String APPLY_PROGRESS_STYLE = "apply_progress";
    private static final String LIVE_CLASS_STYLE = "live_class";
    private static final String LETTER_STYLE = "letter";
    /**
     * Used both as the pushed-flag key and as the stored card_tag, so one string tracks the card
     * in both places.
     */
    public static final String FIFTY_V5_QUEST_TAG = "class_quest_fifty_v5_40003"; //五十音v5入门引导卡

    /**
     * Maps a server card_type string to the numeric item type used in storage and by
     * buildCardForType; an unknown string gives 0, which isCustomCardType rejects, so such a card
     * is saved but never loaded.
     */
    public static int cardTypeToItemType(String type) {
        switch (type) {
            case "apply_training_plan": return 24;
            case "live_class_v2": return 27;
            case "live_calendar": return 26;
            case "class_service": return 25;
            case "user_guide": return 23;
            case "contact_service": return 22;
            case "live_class": return 21;
            case "sale": return 18;
            case "web_page": return 19;
            case "misc_info": return 14;
            case "weixin_class": return 15;
            case "mission_card": return 28;
            case "translate_game": return 29;
            case "fifty_v5_guide": return 30;
            default: return 0;
        }
    }

    /**
     * Turns a notebook title into the short code that matchesBookCode compares against; any title
     * not listed gives "nothing".
     */
    public static String bookTitleToCode(String bookTitle){
        switch (bookTitle) {
            case "大地日语初级1": return "ddcj1";
            case "大地日语初级2": return "ddcj2";
            case "大地日语中级1": return "ddzj1";
            case "大地日语中级2": return "ddzj2";
            case "新版标准日本语初级上": return "brcj1";
            case "新版标准日本语初级下": return "brcj2";
            case "新版标准日本语中级上": return "brzj1";
            case "新版标准日本语中级下": return "brzj2";
            case "综合日语1": return "zhry1";
            case "综合日语2": return "zhry2";
            case "综合日语3": return "zhry3";
            case "综合日语4": return "zhry4";
            case "日语五十音": return "fifty";
            case "大家日本语1": return "dj1";
            case "大家日本语2": return "dj2";
            case "大家的日语第二版1": return "v2dj1";
            case "大家的日语第二版2": return "v2dj2";
            case "新编日语1修订本": return "xb1";
            case "新编日语2修订本": return "xb2";
            case "新编日语3修订本": return "xb3";
            case "新编日语4修订本": return "xb4";
            case "N5考试基础词汇": return "n5";
            case "N4考试基础词汇": return "n4";
            case "N3考试基础词汇": return "n3";
            case "N2考试基础词汇": return "n2";
            case "N1考试基础词汇": return "n1";
            case "N3考试800核心词汇": return "n3w8";
            case "N2考试800核心词汇": return "n2w8";
            case "N1考试800核心词汇": return "n1w8";
            case "高考日语词汇": return "gkry";
            default: return "nothing";
        }
    }

    /**
     * Rewrites storage only when at least one entry was dropped, so an unchanged list causes no
     * write. On a JSONException the stored string is left untouched.
     */
    public static void pruneExpiredCards() {
        try {
            String customItemsString = AppPreferences.getCustomItems();
            if (TextUtils.isEmpty(customItemsString)) { //没有自定义卡片，无需处理
                return;
            }

            // The stored string must be a JSON object with a "customItems" array; a missing key
            // throws and ends the pass through the catch below.
            JSONObject customCardsData = new JSONObject(customItemsString);
            JSONArray customCardArray = customCardsData.getJSONArray("customItems");
            JSONArray newCards = new JSONArray();
            for (int i = 0; i < customCardArray.length(); i++) {
                JSONObject cardObject = customCardArray.getJSONObject(i);
                JSONObject cardExtra = cardObject.optJSONObject("extraData");
                // Mission cards (28) and translate-game cards (29) are removed as soon as their
                // last valid day has passed, with no grace period.
                if (cardObject.optInt("item_type") == 28) { //任务卡特殊处理
                    if (isNotExpired(cardExtra.optString("last_valid_day"))) {
                        newCards.put(cardObject);
                    }
                    else {
                        // Clearing the pushed flag for the tag allows the same card to be pushed
                        // again later; mission cards also have files named with their card_alias
                        // prefix deleted.
                        AppPreferences.setSmallCardPushed(false, cardObject.optString("card_tag")); //从推送记录中删除
                        AppUtils.deleteFilesWithPrefix(cardExtra.optString("card_alias")); //删除遗留的任务卡文件

                    }
                }
                else if (cardObject.optInt("item_type") == 29) { //翻译游戏特殊处理
                    if (isNotExpired(cardExtra.optString("last_valid_day"))) {
                        newCards.put(cardObject);
                    }
                    else {
                        AppPreferences.setSmallCardPushed(false, cardObject.optString("card_tag")); //从推送记录中删除
                    }
                }
                else {
                    // Every other type stays stored for seven days past its last valid day,
                    // although loadCustomCards already hides it once that day passes.
                    if (isValidWithinWeek(cardExtra.optString("last_valid_day"))) {
                        newCards.put(cardObject);
                    }
                }
            }

            // Entries are only ever removed in the loop, so a shorter new array is the sign that
            // something changed.
            if (newCards.length() < customCardArray.length()) {
                JSONObject newCardExtra = new JSONObject();
                newCardExtra.put("customItems", newCards);
                AppPreferences.setCustomItems(newCardExtra.toString());
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Gives each item type its default title, removable count, icon (progress) and background
     * (state). count is 5 or 6 here, the same values applyCardStyle derives from card_can_remove,
     * where 5 means removable. Types without a case get the generic icon and background and no
     * name.
     */
    public static QuestData buildCardForType(int cardType) {
        QuestData data = new QuestData();
        data.category = cardType;
        switch (cardType) {
            // Types 21 and 27 share one look, as do 15 and 24 further down, so two card_type
            // strings render alike.
            case 21:
            case 27: { // 直播课开始啦
                data.name = "直播课开始啦";
                data.count = 5;
                data.progress = R.drawable.main_live_class_icon;
                data.state = R.drawable.main_live_class_bg;
                data.enabled = false;
                break;
            }
            case 18: { // 优惠来袭
                data.name = "优惠来袭";
                data.count = 5;
                data.progress = R.drawable.main_sale_group_icon;
                data.state = R.drawable.main_sale_group_bg;
                data.enabled = true;
                break;
            }
            case 15:
            case 24: { // 微信班开课啦
                data.name = "微信班开课啦";
                data.count = 5;
                data.progress = R.drawable.main_weixin_class_icon;
                data.state = R.drawable.main_weixin_class_bg;
                data.enabled = true;
                break;
            }
            case 28: { // 任务卡
                data.name = "任务卡";
                data.count = 5;
                data.progress = R.drawable.main_mission_card_icon;
                data.state = R.drawable.main_mission_card_bg;
                data.enabled = false;
                break;
            }
            case 29: { // 翻译游戏
                data.name = "翻译游戏";
                data.count = 5;
                data.progress = R.drawable.main_translate_game_icon;
                data.state = R.drawable.main_translate_game_bg;
                data.enabled = false;
                break;
            }
            case 30: { // 五十音入门引导
                data.name = "免费日语入门";
                data.count = 5;
                data.progress = R.drawable.main_user_guide_icon;
                data.state = R.drawable.main_user_guide_bg;
                data.enabled = false;
                break;
            }
            case 20: {
                data.name = "我的班级信息";
                data.count = 6;
                data.progress = R.drawable.main_apply_class_progress_icon;
                data.state = R.drawable.main_apply_class_progress_bg;
                data.enabled = false;
                break;
            }
            case 23:{ // 视频指导
                data.name = "视频指导";
                data.count = 5;
                data.progress = R.drawable.main_user_guide_icon;
                data.state = R.drawable.main_user_guide_bg;
                data.enabled = true;
                break;
            }
            case 22:{ // 加客服微信
                data.name = "加客服微信";
                data.description = "发送验证码，进入社群";
                data.count = 5;
                data.progress = R.drawable.main_contact_service_icon;
                data.state = R.drawable.main_contact_service_bg;
                data.enabled = true;
                break;
            }
            case 25: { // 私房课服务
                data.name = "私房课服务";
                data.count = 5;
                data.progress = R.drawable.main_class_service_icon;
                data.state = R.drawable.main_class_service_bg;
                data.enabled = true;
                break;
            }
            case 26: {
                data.name = "直播课安排";
                data.count = 5;
                data.progress = R.drawable.main_live_calendar_icon;
                data.state = R.drawable.main_live_calendar_bg;
                data.enabled = true;
                break;
            }
            case 13: {
                data.name = "每日打卡";
                data.count = 5;
                data.progress = R.drawable.main_everyday_signin_icon;
                data.state = R.drawable.main_everyday_signin_bg;
                data.enabled = true;
                break;
            }
            case 16: { // 加入微信群学习
                data.name = "加入微信群学习";
                data.count = 5;
                data.progress = R.drawable.main_weixin_group_icon;
                data.state = R.drawable.main_weixin_group_bg;
                data.enabled = false;
                break;
            }
            // Type 17 sets only count, so name, drawables and enabled keep whatever QuestData
            // starts with.
            case 17: {
                data.count = 4;
                break;
            }
            case 10: { // 五十音图
                data.name = "五十音图";
                data.count = 6;
                data.progress = R.drawable.main_fifty_yin_tu_icon;
                data.state = R.drawable.main_fifty_yin_bg;
                data.enabled = true;
                break;
            }

            case 11: { // 自选复习
                data.name = "自选复习";
                data.count = 6;
                data.progress = R.drawable.main_self_review_icon;
                data.state = R.drawable.main_self_review_bg;
                data.enabled = false;
                break;
            }
            case 12: { // 离线语音下载
                data.name = "离线语音下载";
                data.count = 6;
                data.progress = R.drawable.main_download_voice_icon;
                data.state = R.drawable.main_voice_download_bg;
                data.enabled = false;
                break;
            }
            default: {
                data.count = 5;
                data.progress = R.drawable.main_all_fit_icon;
                data.state = R.drawable.main_all_fit_bg;
                data.enabled = false;
                break;
            }
        }
        return data;
    }

    /**
     * Scans the cards returned by loadCustomCards, so only unexpired custom-type entries are
     * found; the tag is compared with imageUrl because loading stores card_tag there.
     */
    public static boolean hasCard(int type, String tag) {
        boolean hasCard = false;
        ArrayList<QuestData> cards = loadCustomCards();
        if (cards != null && cards.size() > 0) {
            for (QuestData card : cards) {
                if (type == card.category) {
                    if (tag.equals(card.imageUrl)) {
                        hasCard = true;
                        break;
                    }
                }
            }
        }

        return hasCard;
    }

    /**
     * Returns an empty list when nothing is stored; on a JSONException it returns the cards built
     * before the failure.
     */
    public static ArrayList<QuestData> loadCustomCards() {
        ArrayList<QuestData> cards = new ArrayList<>();
        try {
            String customItemsString = AppPreferences.getCustomItems();
            if (TextUtils.isEmpty(customItemsString)) {
                return cards;
            }

            JSONObject items = new JSONObject(customItemsString);
            JSONArray itemsArray = items.getJSONArray("customItems");
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject itemObject = itemsArray.getJSONObject(i);
                int itemType = itemObject.optInt("item_type");
                String mainTitle = itemObject.optString("mainTitle");
                String subTitle = itemObject.optString("subTitle");
                String tag = itemObject.optString("card_tag");
                JSONObject extraData = itemObject.optJSONObject("extraData");

                // Only the exact last valid day is used here, without the seven-day grace
                // pruneExpiredCards allows, so an entry can stay stored yet not be shown.
                boolean isNotExpired = isNotExpired(extraData.optString("last_valid_day"));
                if (isNotExpired && isCustomCardType(itemType)) { //卡片在有效期内
                    QuestData data = buildCardForType(itemType);
                    // Stored text overrides the type defaults only when non-empty, so an empty
                    // mainTitle keeps the name from buildCardForType.
                    if (!TextUtils.isEmpty(mainTitle)) {
                        data.name = mainTitle;
                    }
                    if (!TextUtils.isEmpty(subTitle)) {
                        data.description = subTitle;
                    }
                    if (!TextUtils.isEmpty(tag)) {
                        data.imageUrl = tag;
                    }
                    // Keeping extraData on the card lets saveCards write it back and lets
                    // applyCardStyle read the style keys.
                    data.extra = extraData;
                    // Runs after the defaults are built so that a card_ui_style or card_can_remove
                    // in extraData wins over the per-type values.
                    applyCardStyle(data);
                    cards.add(data);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cards;
    }

    /**
     * Any value of 1 or more always passes; below that Math.random gives a number in [0, 1), so
     * 0.3 passes on about 30% of calls and a negative value never passes.
     */
    public static boolean isWithinProbability(double probability) {
        //概率比1大，100%返回
        if (probability >= 1) {
            return true;
        }
        double randomNum = Math.random();
        return probability >= randomNum;
    }

    /**
     * The code is "all", "nonfifty" or a list of book codes checked by substring. For example,
     * with the current notebook mapped to "fifty", "fifty;" matches and "nonfifty" does not; an
     * unknown title maps to "nothing", which "all" still matches.
     */
    public static boolean matchesBookCode(String code) {
        String currentBookCode = CustomCardHelper.bookTitleToCode(AppPreferences.getLastNotebookName());
        switch (code) {
            case "all": { //匹配所有书
                return true;
            }
            case "nonfifty": { //匹配五十音之外的所有书
                return !currentBookCode.equals("fifty");
            }
            default: { //匹配特定书
                return code.contains(currentBookCode);
            }
        }
    }

    /**
     * Empty means no limit and returns true; otherwise true when today's yyyyMMdd string sorts at
     * or after dateLimit.
     */
    public static boolean isBeforeLimitDate(String dateLimit) {
        if (TextUtils.isEmpty(dateLimit)) {
            return true; //返回有效
        }
        String todayString = AppUtils.getTodayString();
        return todayString.compareTo(dateLimit) >= 0;
    }

    /**
     * An empty date means no deadline. Dates are fixed-width yyyyMMdd strings, so string
     * comparison orders them by day, and the last valid day itself still counts as valid.
     */
    public static boolean isNotExpired(String lastValidDay) {
        if (TextUtils.isEmpty(lastValidDay)) {  //没有设置截止日期，返回未过期
            return true;
        }
        String todayString = AppUtils.getTodayString();
        return todayString.compareTo(lastValidDay) <= 0;
    }

    /**
     * Shifts the given yyyyMMdd date forward seven days before the expiry check, so a card whose
     * last valid day is D stays until D+7 inclusive.
     */
    private static boolean isValidWithinWeek(String date) {
        String weekLater = AppUtils.shiftDate("yyyyMMdd", date, 7);
        return isNotExpired(weekLater);
    }

    /**
     * The item types that may be stored, loaded and saved as custom cards; 10 to 13 and 17 have
     * looks in buildCardForType but are dropped by saveCards and loadCustomCards.
     */
    public static boolean isCustomCardType(int itemType) {
        switch (itemType) {
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                return true;
            default:
                return false;
        }
    }

    /**
     * Counts stored mission cards (type 28) whose last valid day has not passed; a JSONException
     * keeps the count reached so far.
     */
    public static boolean hasEnoughMissionCards() {
        boolean result = false;
        int validMissionCardCount = 0;
        try {
            String customItemsString = AppPreferences.getCustomItems();
            if (!TextUtils.isEmpty(customItemsString)) {
                JSONObject items = new JSONObject(customItemsString);
                JSONArray itemsArray = items.getJSONArray("customItems");
                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject itemObject = itemsArray.getJSONObject(i);
                    JSONObject cardExtra = itemObject.optJSONObject("extraData");

                    if (itemObject.optInt("item_type") == 28) {
                        if (isNotExpired(cardExtra.optString("last_valid_day"))) {
                            validMissionCardCount++;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Ten or more unexpired mission cards counts as enough.
        if (validMissionCardCount >= 10) {
            result = true;
        }

        return result;
    }

    /**
     * Empty defaults to Android; otherwise a case-insensitive substring test, so "iOS,Android"
     * gives true.
     */
    public static boolean isAndroidTarget(String targetPlatform) {
        if (TextUtils.isEmpty(targetPlatform)) { //默认为android
            return true;
        }
        else {
            String lowerCaseTarget = targetPlatform.toLowerCase();
            return lowerCaseTarget.contains("android");
        }
    }

    /**
     * Empty returns true and any length other than 15 returns false; a 15-character value returns
     * true only when today's date string sorts before it.
     */
    public static boolean isValidImei(String imeiString) {
        if (TextUtils.isEmpty(imeiString)) { //默认为有效
            return true;
        }
        if (imeiString.length() != 15) { //判断字符数为15
            return false;
        }
        else {
            String todayString = AppUtils.getTodayString();
            return todayString.compareTo(imeiString) < 0;
        }
    }

    /**
     * Renames the payload keys to the stored ones (main_title to mainTitle, sub_title to subTitle)
     * and puts the new entry first. No duplicate check is made here; the add*Card methods avoid
     * repeats through their pushed flags.
     */
    public static void saveCustomCard(JSONObject data) {
        try {
            String cardTag = data.optString("card_tag");
            String cardType = data.optString("card_type");
            String mainTitle = data.optString("main_title");
            String subTitle = data.optString("sub_title");
            JSONObject cardExtra = data.optJSONObject("extraData");
            // An unrecognised card_type is stored with item_type 0, which loading skips.
            int cardItemType = cardTypeToItemType(cardType);
            JSONObject newItem = new JSONObject();
            newItem.put("card_tag", cardTag);
            newItem.put("item_type", cardItemType);
            newItem.put("mainTitle", mainTitle);
            newItem.put("subTitle", subTitle);
            // extraData is optional when saving, so a stored entry may lack it.
            if (cardExtra != null) {
                newItem.put("extraData", cardExtra);
            }

            String customItemsString = AppPreferences.getCustomItems();
            JSONObject customCards = null;
            JSONArray customCardArray = null;
            // With nothing stored yet, a fresh wrapper object and empty array are created so the
            // code below handles both cases the same way.
            if (TextUtils.isEmpty(customItemsString)) {
                customCards = new JSONObject();
                customCardArray = new JSONArray();
                customCards.put("customItems", customCardArray);
            }
            else {
                customCards = new JSONObject(customItemsString);
                customCardArray = customCards.getJSONArray("customItems");
            }

            //新卡放在首位
            JSONArray newCardArray = new JSONArray();
            // The new card is put first and the old entries copied after it in order, so the
            // newest card leads the list.
            newCardArray.put(newItem);
            for (int i = 0; i < customCardArray.length(); i++) {
                JSONObject cardObject = customCardArray.getJSONObject(i);
                newCardArray.put(cardObject);
            }
            customCards.put("customItems", newCardArray);
            String result = customCards.toString();
            AppPreferences.setCustomItems(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //add to-do cards
    public static void addFiftyV5GuideCard() {
        // Each method below sets the pushed flag before building the payload, so a second call
        // returns early, and posts a CustomCardEvent rather than writing storage itself.
        if (AppPreferences.isSmallCardPushed(FIFTY_V5_QUEST_TAG)) {
            return; //卡片已经推送到首页，忽略
        }

        AppPreferences.setSmallCardPushed(true, FIFTY_V5_QUEST_TAG);
        JSONObject data = new JSONObject();
        try {
            JSONObject extraData = new JSONObject();
            // The guide card stays valid for seven days from today.
            extraData.put("last_valid_day", AppUtils.shiftDate("yyyyMMdd", AppUtils.getTodayString(), 7));
            data.put("card_type", "fifty_v5_guide");
            data.put("card_tag", CustomCardHelper.FIFTY_V5_QUEST_TAG);
            data.put("main_title", "日语新手必看");
            data.put("sub_title", "打好基础，免费入门");
            data.put("extraData", extraData);
            EventBus.getDefault().post(new AppEvents.CustomCardEvent(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void addClassServiceCard(int purchasedGoodId, String teacherWechat, List<String> batchTypes) {
        // A non-positive good id means nothing was bought, so no card is made.
        if (purchasedGoodId <= 0) {
            return;
        }

        // The fixed locale keeps the tag the same on every device; good id 42 gives
        // "class_service_good_42".
        String cardTag = String.format(Locale.CHINA, "class_service_good_%d", purchasedGoodId); //卡片标记
        if (AppPreferences.isSmallCardPushed(cardTag)) { //卡片已经推送过了,不再重复推送
            return;
        }
        AppPreferences.setSmallCardPushed(true, cardTag);

        JSONObject data = new JSONObject();
        try {
            JSONObject extraData = new JSONObject();
            // This card is valid through tomorrow, one day after today.
            extraData.put("last_valid_day", AppUtils.shiftDate("yyyyMMdd", AppUtils.getTodayString(), 1));
            extraData.put("purchase_good_id", purchasedGoodId);
            // The list of batch types is copied into a JSON array inside extraData.
            extraData.put("batch_type_list", new JSONArray(batchTypes));
            extraData.put("tail_verify_info", teacherWechat);
            data.put("card_type", "class_service");
            data.put("card_tag", cardTag);
            data.put("main_title", "私房课服务");
            data.put("sub_title", "点击查看班级安排");
            data.put("extraData", extraData);
            EventBus.getDefault().post(new AppEvents.CustomCardEvent(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //add to-do cards
    public static void addContactServiceCard(int purchasedGoodId, String wechatNumber, String keyword) {
        // The tag is built from the good id, so each purchased good gets at most one contact card.
        if (purchasedGoodId <= 0) {
            return;
        }
        String subTitle = "发送验证码，进入社群";
        // The keyword picks the subtitle; any other keyword keeps the default text.
        if (keyword.equals("联系客服")) {
            subTitle = "发送验证码，获得服务";
        }

        String cardTag =String.format(Locale.CHINA, "contact_service_good_%d", purchasedGoodId); //卡片标记
        if (AppPreferences.isSmallCardPushed(cardTag)) { //卡片已经推送过了,不再重复推送
            return;
        }
        AppPreferences.setSmallCardPushed(true, cardTag);

        JSONObject data = new JSONObject();
        try {
            JSONObject extraData = new JSONObject();
            extraData.put("last_valid_day", AppUtils.shiftDate("yyyyMMdd", AppUtils.getTodayString(), 1));
            extraData.put("purchase_good_id", purchasedGoodId);
            extraData.put("tail_verify_info", wechatNumber);
            extraData.put("keyword", keyword);
            data.put("card_type", "contact_service");
            data.put("card_tag", cardTag);
            data.put("main_title", "加客服微信");
            data.put("sub_title", subTitle);
            data.put("extraData", extraData);
            EventBus.getDefault().post(new AppEvents.CustomCardEvent(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushed only for logged-in users whose current notebook is the one with code "fifty", and
     * only once.
     */
    public static void addUserGuideCard(){
        if (SyncManagerHolder.getInstance().isNeedLogin()) {
            return;
        }

        // "fifty;" matches through the substring rule in matchesBookCode, so only a current code
        // contained in it passes.
        boolean isMatched = matchesBookCode("fifty;"); //仅对五十音推送
        if (!isMatched) {
            return;
        }

        if (AppPreferences.isSmallCardPushed("fifty_v1_user_guide")) { //卡片已经推送到首页，忽略
            return;
        }
        AppPreferences.setSmallCardPushed(true, "fifty_v1_user_guide");
        JSONObject data = new JSONObject();

        try {
            JSONObject extraData = new JSONObject();
            extraData.put("last_valid_day", AppUtils.shiftDate("yyyyMMdd", AppUtils.getTodayString(), 1));
            extraData.put("title", "视频指南");
            extraData.put("url", AppPreferences.toHostUrl("http://download.appvendor.example/good_data/zzvdata/event/new_user_guide/fifty_v1/encode/038a25c528a87d166ddee4d9976c1e15.dat"));
            data.put("card_type", "user_guide");
            data.put("card_tag", "fifty_v1_user_guide");
            data.put("main_title", "视频指南");
            data.put("sub_title", "如何进行学习？");
            data.put("extraData", extraData);
            EventBus.getDefault().post(new AppEvents.CustomCardEvent(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole stored list with the given cards, keeping their order and dropping any of
     * a non-custom type.
     */
    public static void saveCards(ArrayList<QuestData> cards) {
        try {
            JSONObject customCards = new JSONObject();
            JSONArray customCardArray = new JSONArray();
            for (int i = 0; i < cards.size(); i++) {
                QuestData card = cards.get(i);
                int cardType = card.category;
                if (isCustomCardType(cardType)) {
                    JSONObject newItem = new JSONObject();
                    newItem.put("item_type", cardType);
                    newItem.put("mainTitle", card.name);
                    newItem.put("subTitle", card.description);
                    // imageUrl holds the card tag on loaded cards, so writing it back as card_tag
                    // keeps the round trip with loadCustomCards.
                    newItem.put("card_tag", card.imageUrl);
                    JSONObject extra = card.extra;
                    if (extra != null) {
                        newItem.put("extraData", extra);
                    }

                    customCardArray.put(newItem);
                }
            }

            customCards.put("customItems", customCardArray);
            String result = customCards.toString();
            AppPreferences.setCustomItems(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the card in place from its extraData; nothing happens when the card or its extraData
     * is null.
     */
    public static void applyCardStyle(QuestData card) {
        if (card != null && card.extra != null) {
            try {
                if (card.extra.has("card_can_remove")) {
                    boolean cardCanRemove = card.extra.getBoolean("card_can_remove");
                    // Removable cards get count 5 and fixed ones 6; without the key, the count
                    // from buildCardForType stays.
                    card.count = cardCanRemove ? 5 : 6;
                }

                if (card.extra.has("card_ui_style")) {
                    String style = card.extra.getString("card_ui_style");
                    // Both keys share one try, so a value that cannot be read as a boolean skips
                    // the style step too.
                    switch (style) {
                        case CustomCardHelper.DEFAULT_STYLE: {
                            card.progress = R.drawable.main_all_fit_icon;
                            card.state = R.drawable.main_all_fit_bg;
                            card.enabled = false;
                            break;
                        }
                        case CustomCardHelper.LIVE_CLASS_STYLE: {
                            card.progress = R.drawable.main_live_class_icon;
                            card.state = R.drawable.main_live_class_bg;
                            card.enabled = false;
                            break;
                        }
                        case CustomCardHelper.SALE_STYLE: {
                            card.progress = R.drawable.main_sale_group_icon;
                            card.state = R.drawable.main_sale_group_bg;
                            card.enabled = true;
                            break;
                        }
                        case CustomCardHelper.SALE_PRESALE_STYLE: {
                            card.progress = R.drawable.main_sale_presale_icon;
                            card.state = R.drawable.main_sale_presale_bg;
                            card.enabled = true;
                            break;
                        }
                        case CustomCardHelper.SALE_FORMALSALE_STYLE: {
                            card.progress = R.drawable.main_sale_formalsale_icon;
                            card.state = R.drawable.main_sale_formalsale_bg;
                            card.enabled = true;
                            break;
                        }
                        case CustomCardHelper.WEIXIN_CLASS_STYLE: {
                            card.progress = R.drawable.main_weixin_class_icon;
                            card.state = R.drawable.main_weixin_class_bg;
                            card.enabled = true;
                            break;
                        }
                        case CustomCardHelper.APPLY_PROGRESS_STYLE: {
                            card.progress = R.drawable.main_apply_class_progress_icon;
                            card.state = R.drawable.main_apply_class_progress_bg;
                            card.enabled = false;
                            break;
                        }
                        case CustomCardHelper.LETTER_STYLE: {
                            card.progress = R.drawable.main_letter_icon;
                            card.state = R.drawable.main_letter_bg;
                            card.enabled = true;
                            break;
                        }
                        // An unknown style keeps the drawables and enabled flag from
                        // buildCardForType.
                        default: {
                            break;
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

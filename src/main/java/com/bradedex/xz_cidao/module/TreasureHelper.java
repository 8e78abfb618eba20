/*
 * Builds the user's treasure cards from data held by SyncManagerHolder and BadgeCatalog.
 * buildCards assembles them in a fixed order: a course card from owned course ids, a service
 * expiry card from a stored date string, then one card per earned badge group. buildCourseCard
 * derives its title by marking which ids in two ordered level maps are owned and reading the level
 * labels at the ends of the owned run. findCard and getCardByGroup rebuild the whole list on every
 * call and return the first card whose id matches.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import analytics.SyncManagerHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//分两类：非法宝物，回音石
public class TreasureHelper {
    public static final int NONE_LEVEL = -1;
    public static final int LEVEL_ZERO = 0;
    public static final int LEVEL_ONE = 1;

    public static final String LABEL_FIRST = "非法宝物";
    public static final String LABEL_SECOND = "回音石";

    /**
     * Each key is a course id, and its value is the pair of level labels that course spans.
     * Insertion order matters because buildCourseCard lines up positions in its presence string
     * with the order of values(). Both maps hold the same labels at each position, so the first
     * map's values serve either one.
     */
    private static LinkedHashMap<Integer, String[]> grammarLevels;
    private static LinkedHashMap<Integer, String[]> grammarLevelsAlt;

    static {
        grammarLevels = new LinkedHashMap<>();
        grammarLevels.put(9, new String[]{"0", "入门"});
        grammarLevels.put(69, new String[]{"入门","N5"});
        grammarLevels.put(168, new String[]{"N5","N4"});
        grammarLevels.put(143, new String[]{"N4","N3"});
        grammarLevels.put(179, new String[]{"N3","准N2"});
        grammarLevels.put(180, new String[]{"准N2","N2"});
        grammarLevels.put(181, new String[]{"N2","N1"});

        grammarLevelsAlt = new LinkedHashMap<>();
        grammarLevelsAlt.put(9, new String[]{"0", "入门"});
        grammarLevelsAlt.put(229, new String[]{"入门","N5"});
        grammarLevelsAlt.put(230, new String[]{"N5","N4"});
        grammarLevelsAlt.put(231, new String[]{"N4","N3"});
        grammarLevelsAlt.put(232, new String[]{"N3","准N2"});
        grammarLevelsAlt.put(180, new String[]{"准N2","N2"});
        grammarLevelsAlt.put(181, new String[]{"N2","N1"});
    }

    /**
     * Null results are skipped. Group cards follow in the iteration order of the map returned by
     * BadgeCatalog.groupEarnedIds.
     */
    public static ArrayList<TreasureCard> buildCards(){
        ArrayList<TreasureCard> cards = new ArrayList<>();
        // The course card is built only when at least one of these ids is owned.
        int[] requireTicketOwn = new int[]{
                69, 168,
                143, 179,
                180, 181
        };
        TreasureCard cardFirst = buildCourseCard(grammarLevels, grammarLevelsAlt, requireTicketOwn);
        if (cardFirst!= null) cards.add(cardFirst);

        TreasureCard cardSecond = buildServiceExpiryCard();
        if (cardSecond != null) cards.add(cardSecond);

        Map<Integer, ArrayList<Integer>> groups = BadgeCatalog.groupEarnedIds();

        if (groups.size() == 0) return cards;

        for (Integer group : groups.keySet()) {
            TreasureCard card = buildGroupCard(group, groups.get(group));
            if (card != null) {
                cards.add(card);
            }
        }

        return cards;
    }

    /**
     * Returns null after printing the stack trace when the text does not match year-month-day
     * hour:minute:second.
     */
    public static Date parseDate(String dateString) {
        Date targetDate = null;
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            targetDate = format.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return targetDate;
    }

    public static TreasureCard buildServiceExpiryCard(){
        String date = SyncManagerHolder.getInstance()
                .getLocalPhone();
        TreasureCard card;
        // The text comes from getLocalPhone. An empty value, the zero placeholder compared here,
        // or unparsable text all mean there is no card.
        if (!TextUtils.isEmpty(date) && !date.equals("0000-00-00 00:00:00")) {
            if (parseDate(date) == null) {
                return null;
            } else {
                String subtitle = String.format("%s 服务到期", date);
                // Uses id 1, the same id the course card gets.
                card = new TreasureCard(1, "时间沙漏",  subtitle);
                return card;
            }
        } else {
            return null;
        }
    }

    /**
     * Maps each id in a triple to its lowest member, for example 6011 to 6010. Ids outside the
     * listed triples give -1.
     */
    private static int canonicalGroupId(int id) {
        switch(id) {
            case 5007:
            case 5008:
            case 5009:
                return 5007;
            case 6010:
            case 6011:
            case 6012:
                return 6010;
            case 6013:
            case 6014:
            case 6015:
                return 6013;
            case 6016:
            case 6017:
            case 6018:
                return 6016;
            case 6020:
            case 6021:
            case 6022:
                return 6020;
            case 6023:
            case 6024:
            case 6025:
                return 6023;
            case 6026:
            case 6027:
            case 6028:
                return 6026;
            default:
                break;
        }
        return -1;
    }

    /**
     * Returns null in four cases: nothing is owned; id 9 is owned while the stage is 1; no id in
     * arrayOwn is owned; or no level id and no gaokao id 227 is owned.
     */
    public static TreasureCard buildCourseCard(LinkedHashMap<Integer, String[]> grammarLevels,
                                               LinkedHashMap<Integer, String[]> grammarLevelsAlt,
                                               int[] arrayOwn) {
        //非法宝物
        ArrayList<Integer> questIds = SyncManagerHolder.getInstance()
                .loadGoodIds();
        if (questIds.isEmpty()) return null;
        if (questIds.contains(9) && SyncManagerHolder.getInstance().getStage() == 1) {
            return null;
        }

        if (arrayOwn != null && arrayOwn.length > 0) {
            boolean hasTicket = false;
            for (int id : arrayOwn) {
                if (questIds.contains(id)) {
                    hasTicket = true;
                    break;
                }
            }
            if (!hasTicket) {
                return null;
            }
        }

        //宝物名称，组织方式为“n1 ~ n2 类型（综日，复合）”
        List<Integer> idsList = new ArrayList<>(grammarLevels.keySet());
        // Writes one character per key of grammarLevels: '1' if that id is owned, a space if not.
        // Owning 69, 168 and 143 gives " 111   ".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < idsList.size(); i++) {
            int id = idsList.get(i);
            if (questIds.contains(id)) {
                builder.append("1");
            } else {
                builder.append(" ");
            }
        }

        //check has gaokao
        boolean hasGaokao = false;
        if (questIds.contains(227)) {
            hasGaokao = true;
        }

        //whether has MainCourse
        boolean hasMainCourse = false;
        if (questIds.contains(69) ||
            questIds.contains(168) ||
            questIds.contains(143) ||
            questIds.contains(179)) {
            hasMainCourse = true;
        }

        //whether has AltCourse
        boolean hasAltCourse = false;
        if (questIds.contains(229) ||
                questIds.contains(230) ||
                questIds.contains(231) ||
                questIds.contains(232)) {
            hasAltCourse = true;
        }

        List<Integer> idsListAlt = new ArrayList<>(grammarLevelsAlt.keySet());
        StringBuilder builderAlt = new StringBuilder();
        // Stays empty unless an alt course id is owned. In that case it has no '1', and the main
        // string wins the comparison below.
        if (hasAltCourse) {
            for (int i = 0; i < idsListAlt.size(); i++) {
                int id = idsListAlt.get(i);
                if (questIds.contains(id)) {
                    builderAlt.append("1");
                } else {
                    builderAlt.append(" ");
                }
            }
        }

        if (builder.indexOf("1") < 0 && builderAlt.indexOf("1") < 0 && !hasGaokao) {
            return null;
        }

        //取拥有级别更多的一组
        String idsString = builder.toString().trim();
        String idsStringAlt = builderAlt.toString().trim();
        String subString = "";

        // The string with more '1's wins, and a tie keeps the main map. Choosing the alt map adds
        // the 综日 suffix.
        if (idsString.replaceAll(" ","").length() < idsStringAlt.replaceAll(" ","").length()) {
            subString = "综日";
            idsString = idsStringAlt;
            builder = builderAlt;
        }

        int startIndex = 0;
        int endIndex = 0;
        String treasureName = "";

        //出现空洞则不显示由哪些到哪些
        if (!idsString.contains(" ") && idsString.length() >= 1) {
            // The trimmed string has no inner space here, so the owned levels form one run. The
            // run's ends in the untrimmed builder pick the labels: for " 111   ", start 1 and end
            // 3 give "入门" and "N3". If the run has a gap, treasureName stays empty.
            List list = new ArrayList<>(grammarLevels.values());
            startIndex = builder.indexOf("1");
            endIndex = builder.lastIndexOf("1");
            String startString = ((String[]) list.get(startIndex))[0];
            String endString = ((String[]) list.get(endIndex))[1];

            treasureName = String.format("%s\uff5e%s%s", startString,
                    endString, subString);
        }

        //判断是否复合，高考与非高考的分类
        if (hasMainCourse && hasAltCourse) {
            // Owning both a main and an alt level id marks the plan as composite.
            treasureName+= "复合";
        } else if (hasGaokao) {
            if (questIds.size() == 1) {
                treasureName = "高考日语";
            } else if ("0\uff5eN4".equals(treasureName) && questIds.contains(226)){
                treasureName = "零基础高考日语";
            } else {
                treasureName+= "复合";
            }
        }
        // This suffix is appended in every case.
        treasureName+="《培养计划》";

        //获得原因
        List<String> reasonList = new ArrayList<>();
        // These four benefits are always listed. Gaokao ownership and ids 180 or 181 add more.
        reasonList.add("全程学习规划");
        reasonList.add("全程班级管理");
        reasonList.add("一对一答疑");
        reasonList.add("兴趣直播辅导");

        String gift = "";
        if (hasGaokao) {
            reasonList.add("高考冲刺，作文指导");
            gift = "高分奖学金";
        }

        if (questIds.contains(181) ||
                questIds.contains(180)) {
            reasonList.add("专项备考辅导");
            // If gaokao already set a gift, owning 180 or 181 changes it to the general 奖学金. The
            // gift, if any, closes the list.
            gift = TextUtils.isEmpty(gift)?
                    "过级奖学金": "奖学金";
        }

        if (!TextUtils.isEmpty(gift)) {
            reasonList.add(gift);
        }

        // Numbers each reason from 1 with "、" and puts one reason per line, with no trailing
        // newline.
        StringBuilder builderReason = new StringBuilder();
        for (int i = 0;i<reasonList.size();i++) {
            String reason  = reasonList.get(i);
            if (i != 0) {
                builderReason.append("\n");
            }
            builderReason.append(i+1).append("、").append(reason);
        }

        String subtitle = String.format("我花了大价钱，购得了这件宝物，以后，这些教学服务，我都能参加了。\n\n%s", builderReason.toString());
        return new TreasureCard(1, treasureName, subtitle);
    }

    /**
     * Uses the same triples as canonicalGroupId; any other id gets the generic room name.
     */
    private static String getRoomName(int questId) {
        switch (questId) {
            case 5007:
            case 5008:
            case 5009:
                return "五十音开口说 语音室";
            case 6010:
            case 6011:
            case 6012:
                return "标日初级上基础朗读A 语音室";
            case 6013:
            case 6014:
            case 6015:
                return "标日初级上基础朗读B 语音室";
            case 6016:
            case 6017:
            case 6018:
                return "标日初级上基础朗读C 语音室";
            case 6020:
            case 6021:
            case 6022:
                return "标日初级下基础朗读A 语音室";
            case 6023:
            case 6024:
            case 6025:
                return "标日初级下基础朗读B 语音室";
            case 6026:
            case 6027:
            case 6028:
                return "标日初级下基础朗读C 语音室";
            default:
                return "语音室";
        }
    }

    /**
     * Every id that getKind recognizes maps to kind 0, so this returns "回音石" for those ids and ""
     * otherwise.
     */
    public static String getTreasureName(int questId) {
        String name = "";
        if (isValidKind(questId)) {
            int index = getKind(questId);
            name = getKindName(index);
        }
        return name;
    }

    /**
     * Rebuilds all cards, then returns the first one whose id matches. The course and expiry cards
     * both use id 1, so id 1 finds the course card when it exists. Group cards use their kind as
     * id.
     */
    public static TreasureCard findCard(Integer groupId) {
        ArrayList<TreasureCard> allCards = buildCards();

        for (TreasureCard card : allCards) {
            if (card.id == groupId) {
                return card;
            }
        }
        return null;
    }

    /**
     * The title is the id count plus the kind name, so three ids give "3星回音石". Each item's count
     * field receives canonicalGroupId of its id, not a tally.
     */
    private static TreasureCard buildGroupCard(Integer groupId, ArrayList<Integer> questIds) {
        if (questIds == null || questIds.size() == 0) return null;
        int kind = getKind(groupId);
        if (kind == TreasureHelper.NONE_LEVEL) return null;
        String title = String.format("%d星%s", questIds.size(),
                getKindName(kind));

        TreasureCard card = new TreasureCard(kind, title);
        for (Integer questId : questIds) {
            card.addItem(questId, getRoomName(questId), canonicalGroupId(questId));
        }
        return card;
    }

    /**
     * getKind yields only 0 or NONE_LEVEL. A known group id therefore searches for id 0, which
     * finds the first group card. An unknown id returns null without building any cards.
     */
    public static TreasureCard getCardByGroup(Integer groupId) {
        int kind = getKind(groupId);

        TreasureCard card = null;
        if (kind != TreasureHelper.NONE_LEVEL) {
            card = findCard(kind);
        }
        return card;
    }

    /**
     * The listed ids, including 50075007, give kind 0; all others give NONE_LEVEL.
     */
    private static int getKind(int id) {
        int kind = TreasureHelper.NONE_LEVEL;
        switch(id) {
            case 50075007:
            case 5007:
            case 5008:
            case 5009:
            case 6010:
            case 6011:
            case 6012:
            case 6013:
            case 6014:
            case 6015:
            case 6016:
            case 6017:
            case 6018:
            case 6020:
            case 6021:
            case 6022:
            case 6023:
            case 6024:
            case 6025:
            case 6026:
            case 6027:
            case 6028:
                kind = 0;
                break;
            default:
                break;
        }
        return kind;
    }

    /**
     * Any kind other than LEVEL_ZERO, NONE_LEVEL included, gets the first label.
     */
    private static String getKindName(int kind) {
        if (kind != LEVEL_ZERO) {
            return "非法宝物";
        }
        return "回音石";
    }

    public static boolean isValidKind(int id) {
        return getKind(id)!= TreasureHelper.NONE_LEVEL;
    }
}

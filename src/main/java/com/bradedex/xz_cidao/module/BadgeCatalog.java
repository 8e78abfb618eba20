/*
 * Holds a fixed catalog of badges keyed by integer id and turns the ids returned by
 * SyncManagerHolder.getInstance().getLocalIdList() into BadgeInfo results ready for display. The
 * static initializer fills BADGES once, and all later reads of it go through hasBadge and
 * getBadge. groupEarnedIds sorts the synced ids into buckets using groupOf, so related task ids
 * share one group key while other ids stay in a bucket of their own. buildBadgeList turns every
 * bucket into one badge through createGroupBadge, and buildBadgeFor does the same for the bucket
 * that one task id falls into. The user-facing text is built from getTier, tierName, getGroupName
 * and getTaskName.
 */
package com.bradedex.xz_cidao.module;

import analytics.SyncManagerHolder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static and there is no instance state, so callers use the class directly and
 * never need an object of it.
 */
public class BadgeCatalog {


    /**
     * These are compile-time constants assigned from literals, which lets them serve as case
     * labels in the switch statements below as well as keys of BADGES. In the static block, each
     * family of entries uses three neighbouring ids with tiers 2, 1 and 0. The constants are
     * listed in mixed order, and the order carries no meaning.
     */
    public static final int ID_5013 = 5013;
    public static final int ID_100003 = 100003;
    public static final int ID_5233 = 5233;
    public static final int ID_5412 = 5412;
    public static final int ID_5018 = 5018;
    public static final int ID_100002 = 100002;
    public static final int ID_5232 = 5232;
    public static final int ID_5411 = 5411;
    public static final int ID_5017 = 5017;
    public static final int ID_100001 = 100001;
    public static final int ID_5231 = 5231;
    public static final int ID_5423 = 5423;
    public static final int ID_5016 = 5016;
    public static final int ID_110003 = 110003;
    public static final int ID_5243 = 5243;
    public static final int ID_5422 = 5422;
    public static final int ID_6012 = 6012;
    public static final int ID_110002 = 110002;
    public static final int ID_5242 = 5242;
    public static final int ID_5421 = 5421;
    public static final int ID_6011 = 6011;
    public static final int ID_110001 = 110001;
    public static final int ID_5241 = 5241;
    public static final int ID_5433 = 5433;
    public static final int ID_6010 = 6010;
    public static final int ID_110012 = 110012;
    public static final int ID_5253 = 5253;
    public static final int ID_5432 = 5432;
    public static final int ID_6015 = 6015;
    public static final int ID_110011 = 110011;
    public static final int ID_5252 = 5252;
    public static final int ID_5431 = 5431;
    public static final int ID_6014 = 6014;
    public static final int ID_110010 = 110010;
    public static final int ID_5251 = 5251;
    public static final int ID_5443 = 5443;
    public static final int ID_6013 = 6013;
    public static final int ID_120003 = 120003;
    public static final int ID_5263 = 5263;
    public static final int ID_5442 = 5442;
    public static final int ID_6018 = 6018;
    public static final int ID_120002 = 120002;
    public static final int ID_5262 = 5262;
    public static final int ID_5441 = 5441;
    public static final int ID_6017 = 6017;
    public static final int ID_120001 = 120001;
    public static final int ID_5261 = 5261;
    public static final int ID_5453 = 5453;
    public static final int ID_6016 = 6016;
    public static final int ID_130003 = 130003;
    public static final int ID_5273 = 5273;
    public static final int ID_5452 = 5452;
    public static final int ID_5022 = 5022;
    public static final int ID_130002 = 130002;
    public static final int ID_5272 = 5272;
    public static final int ID_5451 = 5451;
    public static final int ID_5021 = 5021;
    public static final int ID_130001 = 130001;
    public static final int ID_5271 = 5271;
    public static final int ID_5463 = 5463;
    public static final int ID_5020 = 5020;
    public static final int ID_160003 = 160003;
    public static final int ID_5293 = 5293;
    public static final int ID_5462 = 5462;
    public static final int ID_5025 = 5025;
    public static final int ID_160002 = 160002;
    public static final int ID_5292 = 5292;
    public static final int ID_5461 = 5461;
    public static final int ID_5024 = 5024;
    public static final int ID_160001 = 160001;
    public static final int ID_5291 = 5291;
    public static final int ID_5023 = 5023;
    public static final int ID_170003 = 170003;
    public static final int ID_5313 = 5313;
    public static final int ID_5028 = 5028;
    public static final int ID_170002 = 170002;
    public static final int ID_5312 = 5312;
    public static final int ID_5027 = 5027;
    public static final int ID_170001 = 170001;
    public static final int ID_5311 = 5311;
    public static final int ID_5026 = 5026;
    public static final int ID_180003 = 180003;
    public static final int ID_5317 = 5317;
    public static final int ID_6022 = 6022;
    public static final int ID_180002 = 180002;
    public static final int ID_5316 = 5316;
    public static final int ID_6021 = 6021;
    public static final int ID_180001 = 180001;
    public static final int ID_5315 = 5315;
    public static final int ID_6020 = 6020;
    public static final int ID_190003 = 190003;
    public static final int ID_5323 = 5323;
    public static final int ID_6025 = 6025;
    public static final int ID_190002 = 190002;
    public static final int ID_5322 = 5322;
    public static final int ID_5002 = 5002;
    public static final int ID_6024 = 6024;
    public static final int ID_190001 = 190001;
    public static final int ID_5321 = 5321;
    public static final int ID_5001 = 5001;
    public static final int ID_6023 = 6023;
    public static final int ID_200003 = 200003;
    public static final int ID_5333 = 5333;
    public static final int ID_5000 = 5000;
    public static final int ID_6028 = 6028;
    public static final int ID_200002 = 200002;
    public static final int ID_5332 = 5332;
    public static final int ID_5006 = 5006;
    public static final int ID_6027 = 6027;
    public static final int ID_200001 = 200001;
    public static final int ID_5331 = 5331;
    public static final int ID_5005 = 5005;
    public static final int ID_6026 = 6026;
    public static final int ID_210003 = 210003;
    public static final int ID_5343 = 5343;
    public static final int ID_5004 = 5004;
    public static final int ID_5032 = 5032;
    public static final int ID_210002 = 210002;
    public static final int ID_5342 = 5342;
    public static final int ID_5009 = 5009;
    public static final int ID_5031 = 5031;
    public static final int ID_210001 = 210001;
    public static final int ID_5341 = 5341;
    public static final int ID_5008 = 5008;
    public static final int ID_5030 = 5030;
    public static final int ID_90023 = 90023;
    public static final int ID_5353 = 5353;
    public static final int ID_5007 = 5007;
    public static final int ID_40003 = 40003;
    public static final int ID_90022 = 90022;
    public static final int ID_5352 = 5352;
    public static final int ID_5052 = 5052;
    public static final int ID_40002 = 40002;
    public static final int ID_90021 = 90021;
    public static final int ID_5351 = 5351;
    public static final int ID_5051 = 5051;
    public static final int ID_40001 = 40001;
    public static final int ID_110017 = 110017;
    public static final int ID_5363 = 5363;
    public static final int ID_5050 = 5050;
    public static final int ID_50003 = 50003;
    public static final int ID_110016 = 110016;
    public static final int ID_5362 = 5362;
    public static final int ID_5055 = 5055;
    public static final int ID_50002 = 50002;
    public static final int ID_110015 = 110015;
    public static final int ID_5361 = 5361;
    public static final int ID_5054 = 5054;
    public static final int ID_50001 = 50001;
    /**
     * The eight-digit constants such as this one are returned only by groupOf and read by
     * getGroupName. None of them is a key in BADGES, so hasBadge is false for them and getBadge
     * returns null.
     */
    public static final int ID_50075007 = 50075007;
    public static final int ID_5373 = 5373;
    public static final int ID_5053 = 5053;
    public static final int ID_60003 = 60003;
    public static final int ID_50505050 = 50505050;
    public static final int ID_5372 = 5372;
    public static final int ID_5058 = 5058;
    public static final int ID_60002 = 60002;
    public static final int ID_50605060 = 50605060;
    public static final int ID_5371 = 5371;
    public static final int ID_5057 = 5057;
    public static final int ID_60001 = 60001;
    public static final int ID_50105010 = 50105010;
    public static final int ID_5383 = 5383;
    public static final int ID_5056 = 5056;
    public static final int ID_70003 = 70003;
    public static final int ID_50205020 = 50205020;
    public static final int ID_5382 = 5382;
    public static final int ID_5062 = 5062;
    public static final int ID_70002 = 70002;
    public static final int ID_50305030 = 50305030;
    public static final int ID_5381 = 5381;
    public static final int ID_5061 = 5061;
    public static final int ID_70001 = 70001;
    public static final int ID_50905090 = 50905090;
    public static final int ID_5393 = 5393;
    public static final int ID_5060 = 5060;
    public static final int ID_80003 = 80003;
    public static final int ID_5213 = 5213;
    public static final int ID_5392 = 5392;
    public static final int ID_5012 = 5012;
    public static final int ID_80002 = 80002;
    public static final int ID_5212 = 5212;
    public static final int ID_5391 = 5391;
    public static final int ID_5011 = 5011;
    public static final int ID_80001 = 80001;
    public static final int ID_5211 = 5211;
    public static final int ID_5403 = 5403;
    public static final int ID_5010 = 5010;
    public static final int ID_90003 = 90003;
    public static final int ID_5223 = 5223;
    public static final int ID_5402 = 5402;
    public static final int ID_5015 = 5015;
    public static final int ID_90002 = 90002;
    public static final int ID_5222 = 5222;
    public static final int ID_5401 = 5401;
    public static final int ID_5014 = 5014;
    public static final int ID_90001 = 90001;
    public static final int ID_5221 = 5221;
    public static final int ID_5413 = 5413;
    /**
     * The whole catalog is assigned once in the static block as an unmodifiable wrapper over a
     * HashMap. Any put or remove through this reference throws UnsupportedOperationException, so
     * entries can only be changed by editing the static block.
     */
    private static Map<Integer, BadgeInfo> BADGES;
    // Combined tier of a badge group: 2 if the tiers average at least 2, 1 if at least 1, else 0; -1 for no badges.
    public static int getTier(ArrayList<Integer> badgeIds) {
        // The -1 for a null or empty list has no label of its own, because tierName maps every
        // value other than 1 and 2 to the bronze label. createGroupBadge and buildBadgeFor never
        // pass an empty list here, since they return before reaching this call.
        if (badgeIds == null || badgeIds.size() == 0)
            return -1;
        // The divisor counts every element, including ids with no catalog entry and repeated ids.
        // An unknown id adds 0 to the total but still raises the thresholds, which pulls the
        // result down.
        int cnt = badgeIds.size();
        int total = 0;
        for (int i = 0; i < cnt; ++i) {
            int id = badgeIds.get(i);
            // Ids that are not in the catalog are skipped here rather than dereferenced, because
            // getBadge would return null for them.
            if (BadgeCatalog.hasBadge(id))
                total += BadgeCatalog.getBadge(id).tier;
        }
        // Comparing total against multiples of cnt rounds the average tier down without using
        // division. With tiers 2, 2 and 1, total is 5 and cnt is 3: 5 < 6 but 5 >= 3, so the
        // result is 1. Catalog tiers never exceed 2, so a result of 2 needs every id to be a known
        // tier-2 badge.
        if (total >= 2 * cnt)
            return 2;
        else if (total >= cnt)
            return 1;
        else
            return 0;
    }
    /**
     * Produces one BadgeInfo for each bucket in groupEarnedIds. A bucket holding one id yields
     * that id's shared catalog entry, and a larger bucket yields a newly built group badge. The
     * result is an empty list, never null, when nothing has been earned.
     */
    public static ArrayList<BadgeInfo> buildBadgeList() {
        ArrayList<BadgeInfo> result = new ArrayList<BadgeInfo>();
        // The buckets are recomputed from the synced id list on every call and are not cached. A
        // change in that list shows up on the next call.
        Map<Integer, ArrayList<Integer>> groupMap = groupEarnedIds();
        if (groupMap.size() == 0)
            return result;
        // The map is a HashMap, so the order of the resulting badges follows its iteration order,
        // which is unspecified. Callers that need a stable order must sort the returned list.
        for (int index : groupMap.keySet()) {
            BadgeInfo newBadge = createGroupBadge(index, groupMap.get(index));
            // createGroupBadge returns null only for a null or empty list. groupEarnedIds never
            // stores such a list, so this check guards against other inputs to that method.
            if (newBadge != null)
                result.add(newBadge);
        }
        return result;
    }
    /**
     * Builds a map from group key to the earned ids in that group, keeping the order of the synced
     * list. For example, the synced list [5010, 5013, 40002] gives {50105010: [5010, 5013], 40002:
     * [40002]}. An id with no catalog entry is left out entirely.
     */
    public static Map<Integer, ArrayList<Integer>> groupEarnedIds() {
        Map<Integer, ArrayList<Integer>> groupMap = new HashMap<Integer, ArrayList<Integer>>();
        // The list comes from the shared SyncManagerHolder instance. This method only reads it: it
        // neither copies nor changes the list.
        ArrayList<Integer> earnedIds = SyncManagerHolder.getInstance().getLocalIdList();
        for (int i = 0; i < earnedIds.size(); ++i) {
            Integer id = earnedIds.get(i);
            // Only catalogued ids are grouped, so an unknown id creates no bucket. A null element
            // is skipped as well, because the HashMap behind BADGES reports no mapping for a null
            // key.
            if (BadgeCatalog.hasBadge(id)) {
                // Ids that groupOf does not list map to themselves, so each one becomes a key of
                // its own. A repeated id lands twice in the same bucket and counts twice in
                // createGroupBadge and getTier.
                int index = BadgeCatalog.groupOf(earnedIds.get(i));
                // The first id of a group creates the bucket, and later ids are appended to it.
                // Every stored list therefore holds at least one element.
                if (!groupMap.containsKey(index)) {
                    ArrayList<Integer> newList = new ArrayList<Integer>();
                    newList.add(id);
                    groupMap.put(index, newList);
                } else
                    groupMap.get(index).add(id);
            }
        }
        return groupMap;
    }
    /**
     * Returns the shared catalog object or null for an unknown id. Most callers check hasBadge
     * first. The entry is not copied, so callers receive the same instance each time.
     */
    public static BadgeInfo getBadge(Integer id) { return BADGES.get(id); }
    /**
     * Turns one bucket into a BadgeInfo. The id passed in is the bucket key and becomes the badge
     * id when a group badge is built. The report lists each catalogued member by its task name and
     * tier label, followed by a closing line with the combined tier and the group name plus the
     * member count.
     */
    public static BadgeInfo createGroupBadge(Integer id, ArrayList<Integer> ids) {
        // Returns null for a missing or empty list instead of building a badge with a count of
        // zero.
        if (ids == null || ids.size() == 0)
            return null;
        if (ids.size() == 1 && BadgeCatalog.hasBadge(ids.get(0)))
            return BadgeCatalog.getBadge(ids.get(0));
        // The header line is followed by one indented line per catalogued member, appended through
        // string concatenation in the loop.
        String report = "我的任务成绩单：\n";
        for (int i = 0; i < ids.size(); ++i) {
            Integer taskId = ids.get(i);
            // Uncatalogued ids are left out of the report lines but still count in ids.size() for
            // the name and in getTier.
            if (hasBadge(taskId))
                report += String.format("\t\t%s %s等级\n",
                        BadgeCatalog.getTaskName(taskId),
                        tierName(BadgeCatalog.getBadge(taskId).tier));
        }
        // The count is the bucket size, including repeats and uncatalogued ids. For a key outside
        // any group, getGroupName returns an empty string, so a bucket holding a repeated
        // ungrouped id is named by its count and suffix alone.
        String name = String.format("%s%d段", BadgeCatalog.getGroupName(id), ids.size());
        // The tier is computed once and used both as the tier of the returned badge and as the
        // label in the report's last line. For example, members with tiers 0 and 1 give a total of
        // 1 against a count of 2, which falls below both thresholds and yields 0, the bronze
        // label.
        int l = BadgeCatalog.getTier(ids);
        report += String.format("我的勋章升级到：\n\t\t%s%s勋章",
                BadgeCatalog.tierName(l), name);
        // The group badge keeps the bucket key as its id. The name does not include the tier
        // label, while buildBadgeFor puts the tier label into its group name.
        return new BadgeInfo(id, l, name, report);
    }
    /**
     * Gives the display name for each group key that groupOf returns. These names combine with a
     * member count to form the names of group badges.
     */
    protected static String getGroupName(int id) {
        switch (id) {
            case BadgeCatalog.ID_50105010:
                return "标日初上达人";
            case BadgeCatalog.ID_50205020:
                return "标日初下达人";
            case BadgeCatalog.ID_50305030:
                return "标日中上达人";
            case BadgeCatalog.ID_50505050:
                return "大家一达人";
            case BadgeCatalog.ID_50605060:
                return "大家二达人";
            case BadgeCatalog.ID_50075007:
                return "口语达人";
            case BadgeCatalog.ID_50905090:
                return "单词达人";
        }
        // Any id that is not a group key gets an empty name. This includes ungrouped ids that act
        // as their own bucket keys.
        return "";
    }
    // Maps a task badge id to the id of the group it is merged into; ids outside any group map to themselves.
    protected static int groupOf(int id) {
        // Every id listed here also has a catalog entry. Changing a case moves earned ids between
        // buckets and therefore changes both the counts and the combined tiers of group badges.
        switch (id) {
            case BadgeCatalog.ID_5007:
            case BadgeCatalog.ID_5008:
            case BadgeCatalog.ID_5009:
            case BadgeCatalog.ID_6010:
            case BadgeCatalog.ID_6011:
            case BadgeCatalog.ID_6012:
            case BadgeCatalog.ID_6013:
            case BadgeCatalog.ID_6014:
            case BadgeCatalog.ID_6015:
            case BadgeCatalog.ID_6016:
            case BadgeCatalog.ID_6017:
            case BadgeCatalog.ID_6018:
            case BadgeCatalog.ID_6020:
            case BadgeCatalog.ID_6021:
            case BadgeCatalog.ID_6022:
            case BadgeCatalog.ID_6023:
            case BadgeCatalog.ID_6024:
            case BadgeCatalog.ID_6025:
            case BadgeCatalog.ID_6026:
            case BadgeCatalog.ID_6027:
            case BadgeCatalog.ID_6028:
                return BadgeCatalog.ID_50075007;
            case BadgeCatalog.ID_5010:
            case BadgeCatalog.ID_5011:
            case BadgeCatalog.ID_5012:
            case BadgeCatalog.ID_5013:
            case BadgeCatalog.ID_5014:
            case BadgeCatalog.ID_5015:
            case BadgeCatalog.ID_5016:
            case BadgeCatalog.ID_5017:
            case BadgeCatalog.ID_5018:
                return BadgeCatalog.ID_50105010;
            case BadgeCatalog.ID_5020:
            case BadgeCatalog.ID_5021:
            case BadgeCatalog.ID_5022:
            case BadgeCatalog.ID_5023:
            case BadgeCatalog.ID_5024:
            case BadgeCatalog.ID_5025:
            case BadgeCatalog.ID_5026:
            case BadgeCatalog.ID_5027:
            case BadgeCatalog.ID_5028:
                return BadgeCatalog.ID_50205020;
            case BadgeCatalog.ID_5030:
            case BadgeCatalog.ID_5031:
            case BadgeCatalog.ID_5032:
                return BadgeCatalog.ID_50305030;
            case BadgeCatalog.ID_5050:
            case BadgeCatalog.ID_5051:
            case BadgeCatalog.ID_5052:
            case BadgeCatalog.ID_5053:
            case BadgeCatalog.ID_5054:
            case BadgeCatalog.ID_5055:
            case BadgeCatalog.ID_5056:
            case BadgeCatalog.ID_5057:
            case BadgeCatalog.ID_5058:
                return BadgeCatalog.ID_50505050;
            case BadgeCatalog.ID_5060:
            case BadgeCatalog.ID_5061:
            case BadgeCatalog.ID_5062:
                return BadgeCatalog.ID_50605060;
            case BadgeCatalog.ID_5211:
            case BadgeCatalog.ID_5212:
            case BadgeCatalog.ID_5213:
            case BadgeCatalog.ID_5221:
            case BadgeCatalog.ID_5222:
            case BadgeCatalog.ID_5223:
            case BadgeCatalog.ID_5231:
            case BadgeCatalog.ID_5232:
            case BadgeCatalog.ID_5233:
            case BadgeCatalog.ID_5241:
            case BadgeCatalog.ID_5242:
            case BadgeCatalog.ID_5243:
            case BadgeCatalog.ID_5251:
            case BadgeCatalog.ID_5252:
            case BadgeCatalog.ID_5253:
            case BadgeCatalog.ID_5261:
            case BadgeCatalog.ID_5262:
            case BadgeCatalog.ID_5263:
            case BadgeCatalog.ID_5271:
            case BadgeCatalog.ID_5272:
            case BadgeCatalog.ID_5273:
            case BadgeCatalog.ID_5291:
            case BadgeCatalog.ID_5292:
            case BadgeCatalog.ID_5293:
            case BadgeCatalog.ID_5311:
            case BadgeCatalog.ID_5312:
            case BadgeCatalog.ID_5313:
            case BadgeCatalog.ID_5315:
            case BadgeCatalog.ID_5316:
            case BadgeCatalog.ID_5317:
            case BadgeCatalog.ID_5321:
            case BadgeCatalog.ID_5322:
            case BadgeCatalog.ID_5323:
            case BadgeCatalog.ID_5331:
            case BadgeCatalog.ID_5332:
            case BadgeCatalog.ID_5333:
            case BadgeCatalog.ID_5341:
            case BadgeCatalog.ID_5342:
            case BadgeCatalog.ID_5343:
            case BadgeCatalog.ID_5351:
            case BadgeCatalog.ID_5352:
            case BadgeCatalog.ID_5353:
            case BadgeCatalog.ID_5361:
            case BadgeCatalog.ID_5362:
            case BadgeCatalog.ID_5363:
            case BadgeCatalog.ID_5371:
            case BadgeCatalog.ID_5372:
            case BadgeCatalog.ID_5373:
            case BadgeCatalog.ID_5381:
            case BadgeCatalog.ID_5382:
            case BadgeCatalog.ID_5383:
            case BadgeCatalog.ID_5391:
            case BadgeCatalog.ID_5392:
            case BadgeCatalog.ID_5393:
            case BadgeCatalog.ID_5401:
            case BadgeCatalog.ID_5402:
            case BadgeCatalog.ID_5403:
            case BadgeCatalog.ID_5411:
            case BadgeCatalog.ID_5412:
            case BadgeCatalog.ID_5413:
            case BadgeCatalog.ID_5421:
            case BadgeCatalog.ID_5422:
            case BadgeCatalog.ID_5423:
            case BadgeCatalog.ID_5431:
            case BadgeCatalog.ID_5432:
            case BadgeCatalog.ID_5433:
            case BadgeCatalog.ID_5441:
            case BadgeCatalog.ID_5442:
            case BadgeCatalog.ID_5443:
            case BadgeCatalog.ID_5451:
            case BadgeCatalog.ID_5452:
            case BadgeCatalog.ID_5453:
            case BadgeCatalog.ID_5461:
            case BadgeCatalog.ID_5462:
            case BadgeCatalog.ID_5463:
                return BadgeCatalog.ID_50905090;
        }
        // Returning the id itself means ungrouped badges form single-id buckets whose key equals
        // the badge id. buildBadgeFor relies on this when it looks up taskId directly in the
        // bucket map.
        return id;
    }
    /**
     * Converts a tier to its display label: 2 gives the gold label, 1 gives silver and 0 gives
     * bronze.
     */
    public static String tierName(int tier) {
        switch (tier) {
            case 2:
                return "金制";
            case 1:
                return "银制";
            case 0:
                return "铜制";
        }
        // Any other tier, including the -1 that getTier returns for an empty list, falls back to
        // the bronze label. A bad tier therefore never produces a missing label.
        return "铜制";
    }
    /**
     * Describes the badge a single task id contributes, given everything synced so far. An earned
     * ungrouped id gives a badge named after its own catalog entry. Any other id gives the current
     * state of its group. The result is null when nothing has been synced or when neither the id
     * nor its group has been earned.
     */
    public static BadgeInfo buildBadgeFor(int taskId) {
        // The buckets are rebuilt from the synced list on every call. This method is expected to
        // run after the task's id has reached that list.
        Map<Integer, ArrayList<Integer>> groupMap = groupEarnedIds();
        if (groupMap.size() == 0)
            return null;
        // An earned id outside any group is its own bucket key, so it takes this branch. The
        // lookup below dereferences the catalog entry directly without a hasBadge check.
        if (groupMap.containsKey(taskId)) {
            // The badge keeps the catalog tier. Its name is the tier label followed by the catalog
            // name and a fixed suffix, and the report is that same name with a fixed prefix.
            int l = BadgeCatalog.getBadge(taskId).tier;
            String report = String.format("%s%s勋章", tierName(l), BadgeCatalog.getBadge(taskId).name);
            return new BadgeInfo(taskId, l, report, String.format("获得%s", report));
        }
        // For a grouped task, the bucket is found through the group key. The task id itself does
        // not need to be in the synced list, because any earned member of the same group is enough
        // to produce a result.
        int index = groupOf(taskId);
        // Only groups with at least one earned member produce a badge. Otherwise the method falls
        // through to return null.
        if (groupMap.containsKey(index)) {
            ArrayList<Integer> gids = groupMap.get(index);
            // The combined tier averages all earned members of the group. For example, if the
            // bucket is [5010, 5013] with tiers 0 and 0, the total is 0 against a count of 2,
            // which yields 0 and the bronze label.
            int gid = getTier(gids);
            // Unlike createGroupBadge, this name contains the tier label, the group name, the
            // member count and a closing suffix. It is used both as the badge name and inside the
            // report text.
            String name = String.format("%s%s%d段勋章", tierName(gid), BadgeCatalog.getGroupName(index), gids.size());
            return new BadgeInfo(index, gid, name, String.format("升级为：%s", name));
        }
        // This is reached when the synced list has entries but neither the task id's own bucket
        // nor its group's bucket exists.
        return null;
    }
    /**
     * Gives the per-task label shown on each report line in createGroupBadge. Ids in the same
     * triplet share a label, so different tiers of one task read the same.
     */
    public static String getTaskName(int task) {
        switch (task) {
            case BadgeCatalog.ID_5010:
            case BadgeCatalog.ID_5011:
            case BadgeCatalog.ID_5012:
            case BadgeCatalog.ID_5020:
            case BadgeCatalog.ID_5021:
            case BadgeCatalog.ID_5022:
            case BadgeCatalog.ID_5050:
            case BadgeCatalog.ID_5051:
            case BadgeCatalog.ID_5052:
            case BadgeCatalog.ID_5060:
            case BadgeCatalog.ID_5061:
            case BadgeCatalog.ID_5062:
                return "单词特训A";
            case BadgeCatalog.ID_5013:
            case BadgeCatalog.ID_5014:
            case BadgeCatalog.ID_5015:
            case BadgeCatalog.ID_5023:
            case BadgeCatalog.ID_5024:
            case BadgeCatalog.ID_5025:
            case BadgeCatalog.ID_5053:
            case BadgeCatalog.ID_5054:
            case BadgeCatalog.ID_5055:
                return "单词特训B";
            case BadgeCatalog.ID_5016:
            case BadgeCatalog.ID_5017:
            case BadgeCatalog.ID_5018:
            case BadgeCatalog.ID_5026:
            case BadgeCatalog.ID_5027:
            case BadgeCatalog.ID_5028:
            case BadgeCatalog.ID_5056:
            case BadgeCatalog.ID_5057:
            case BadgeCatalog.ID_5058:
                return "单词特训C";
            // This triplet belongs to a different group than the first case block but returns the
            // same label. Both therefore show identically in report lines.
            case BadgeCatalog.ID_5030:
            case BadgeCatalog.ID_5031:
            case BadgeCatalog.ID_5032:
                return "单词特训A";
            case BadgeCatalog.ID_5007:
            case BadgeCatalog.ID_5008:
            case BadgeCatalog.ID_5009:
                return "开口说";
            case BadgeCatalog.ID_6010:
            case BadgeCatalog.ID_6011:
            case BadgeCatalog.ID_6012:
                return "标日初级上基础朗读A";
            case BadgeCatalog.ID_6013:
            case BadgeCatalog.ID_6014:
            case BadgeCatalog.ID_6015:
                return "标日初级上基础朗读B";
            case BadgeCatalog.ID_6016:
            case BadgeCatalog.ID_6017:
            case BadgeCatalog.ID_6018:
                return "标日初级上基础朗读C";
            case BadgeCatalog.ID_6020:
            case BadgeCatalog.ID_6021:
            case BadgeCatalog.ID_6022:
                return "标日初级下基础朗读A";
            case BadgeCatalog.ID_6023:
            case BadgeCatalog.ID_6024:
            case BadgeCatalog.ID_6025:
                return "标日初级下基础朗读B";
            case BadgeCatalog.ID_6026:
            case BadgeCatalog.ID_6027:
            case BadgeCatalog.ID_6028:
                return "标日初级下基础朗读C";
            case BadgeCatalog.ID_5211:
            case BadgeCatalog.ID_5212:
            case BadgeCatalog.ID_5213:
                return "标日初级上单词专练";
            case BadgeCatalog.ID_5221:
            case BadgeCatalog.ID_5222:
            case BadgeCatalog.ID_5223:
                return "标日初级下单词专练";
            case BadgeCatalog.ID_5231:
            case BadgeCatalog.ID_5232:
            case BadgeCatalog.ID_5233:
                return "标日中级上单词专练";
            case BadgeCatalog.ID_5241:
            case BadgeCatalog.ID_5242:
            case BadgeCatalog.ID_5243:
                return "标日中级下单词专练";
            case BadgeCatalog.ID_5251:
            case BadgeCatalog.ID_5252:
            case BadgeCatalog.ID_5253:
                return "大家日语1单词专练";
            case BadgeCatalog.ID_5261:
            case BadgeCatalog.ID_5262:
            case BadgeCatalog.ID_5263:
                return "大家日语2单词专练";
            case BadgeCatalog.ID_5271:
            case BadgeCatalog.ID_5272:
            case BadgeCatalog.ID_5273:
                return "高考日语单词专练";
            case BadgeCatalog.ID_5291:
            case BadgeCatalog.ID_5292:
            case BadgeCatalog.ID_5293:
                return "N4单词专练";
            case BadgeCatalog.ID_5311:
            case BadgeCatalog.ID_5312:
            case BadgeCatalog.ID_5313:
                return "N2单词专练";
            case BadgeCatalog.ID_5315:
            case BadgeCatalog.ID_5316:
            case BadgeCatalog.ID_5317:
                return "N2重点单词专练";
            case BadgeCatalog.ID_5321:
            case BadgeCatalog.ID_5322:
            case BadgeCatalog.ID_5323:
                return "N1单词专练";
            case BadgeCatalog.ID_5331:
            case BadgeCatalog.ID_5332:
            case BadgeCatalog.ID_5333:
                return "新编日语1单词专练";
            case BadgeCatalog.ID_5341:
            case BadgeCatalog.ID_5342:
            case BadgeCatalog.ID_5343:
                return "新编日语2单词专练";
            case BadgeCatalog.ID_5351:
            case BadgeCatalog.ID_5352:
            case BadgeCatalog.ID_5353:
                return "新编日语3单词专练";
            case BadgeCatalog.ID_5361:
            case BadgeCatalog.ID_5362:
            case BadgeCatalog.ID_5363:
                return "新编日语4单词专练";
            case BadgeCatalog.ID_5371:
            case BadgeCatalog.ID_5372:
            case BadgeCatalog.ID_5373:
                return "综合日语1单词专练";
            case BadgeCatalog.ID_5381:
            case BadgeCatalog.ID_5382:
            case BadgeCatalog.ID_5383:
                return "综合日语2单词专练";
            case BadgeCatalog.ID_5391:
            case BadgeCatalog.ID_5392:
            case BadgeCatalog.ID_5393:
                return "综合日语3单词专练";
            case BadgeCatalog.ID_5401:
            case BadgeCatalog.ID_5402:
            case BadgeCatalog.ID_5403:
                return "综合日语4单词专练";
            case BadgeCatalog.ID_5411:
            case BadgeCatalog.ID_5412:
            case BadgeCatalog.ID_5413:
                return "大地日语初级上单词专练";
            case BadgeCatalog.ID_5421:
            case BadgeCatalog.ID_5422:
            case BadgeCatalog.ID_5423:
                return "大地日语初级下单词专练";
            case BadgeCatalog.ID_5431:
            case BadgeCatalog.ID_5432:
            case BadgeCatalog.ID_5433:
                return "大地日语中级上单词专练";
            case BadgeCatalog.ID_5441:
            case BadgeCatalog.ID_5442:
            case BadgeCatalog.ID_5443:
                return "大地日语中级下单词专练";
            case BadgeCatalog.ID_5451:
            case BadgeCatalog.ID_5452:
            case BadgeCatalog.ID_5453:
                return "大家的日语第二版1单词专练";
            case BadgeCatalog.ID_5461:
            case BadgeCatalog.ID_5462:
            case BadgeCatalog.ID_5463:
                return "大家的日语第二版2单词专练";
        }
        // Every id without a case, including all ungrouped catalog ids, gets this generic label.
        // createGroupBadge only prints these labels for buckets with more than one id.
        return "教材任务";
    }
    /**
     * This is the membership test used before getBadge. It is false for group keys and for any id
     * missing from the static block.
     */
    public static boolean hasBadge(Integer id) { return BADGES.containsKey(id); }

    static {
        // The entries are built into a local HashMap that is wrapped only at the end, so BADGES is
        // never visible half-filled. The static initializer runs once when the class is
        // initialized, before any static method here can read the map.
        Map<Integer, BadgeInfo> tempBadges = new HashMap<Integer, BadgeInfo>();
        // Each entry's first constructor argument repeats its key. The constructor's second
        // argument becomes the tier field that getTier and buildBadgeFor read, and the third
        // becomes the name field. In this block the tier is always 0, 1 or 2.
        tempBadges.put(BadgeCatalog.ID_5002, new BadgeInfo(BadgeCatalog.ID_5002, 2, "日语入门", "我完成了日语入门任务，获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5001, new BadgeInfo(BadgeCatalog.ID_5001, 1, "日语入门", "我完成了日语入门任务，并获得超过500枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5000, new BadgeInfo(BadgeCatalog.ID_5000, 0, "日语入门", "我完成了日语入门任务，并获得超过300枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5006, new BadgeInfo(BadgeCatalog.ID_5006, 2, "小书法家", "我完成了假名强化任务，并获得超过600枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5005, new BadgeInfo(BadgeCatalog.ID_5005, 1, "小书法家", "我完成了假名强化任务，并获得超过500枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5004, new BadgeInfo(BadgeCatalog.ID_5004, 0, "小书法家", "我完成了假名强化任务，并获得超过400枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5009, new BadgeInfo(BadgeCatalog.ID_5009, 2, "口语达人1段", "我完成了开口说任务，并获得超过1500枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5008, new BadgeInfo(BadgeCatalog.ID_5008, 1, "口语达人1段", "我完成了开口说任务，并获得超过1400枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5007, new BadgeInfo(BadgeCatalog.ID_5007, 0, "口语达人1段", "我完成了开口说任务，并获得超过1200枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5052, new BadgeInfo(BadgeCatalog.ID_5052, 2, "大家一达人1段", "我完成了大家日本语1第一阶段单词特训任务，并获得超过1200枚，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5051, new BadgeInfo(BadgeCatalog.ID_5051, 1, "大家一达人1段", "我完成了大家日本语1第一阶段单词特训任务，并获得超过1100枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5050, new BadgeInfo(BadgeCatalog.ID_5050, 0, "大家一达人1段", "我完成了大家日本语1第一阶段单词特训任务，并获得超过900枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5055, new BadgeInfo(BadgeCatalog.ID_5055, 2, "大家一达人1段", "我完成了大家日本语1第二阶段单词特训任务，并获得超过1100枚，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5054, new BadgeInfo(BadgeCatalog.ID_5054, 1, "大家一达人1段", "我完成了大家日本语1第二阶段单词特训任务，并获得超过1000枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5053, new BadgeInfo(BadgeCatalog.ID_5053, 0, "大家一达人1段", "我完成了大家日本语1第二阶段单词特训任务，并获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5058, new BadgeInfo(BadgeCatalog.ID_5058, 2, "大家一达人1段", "我完成了大家日本语1第三阶段单词特训任务，并获得超过900枚，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5057, new BadgeInfo(BadgeCatalog.ID_5057, 1, "大家一达人1段", "我完成了大家日本语1第三阶段单词特训任务，并获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5056, new BadgeInfo(BadgeCatalog.ID_5056, 0, "大家一达人1段", "我完成了大家日本语1第三阶段单词特训任务，并获得超过600枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5062, new BadgeInfo(BadgeCatalog.ID_5062, 2, "大家二达人1段", "我完成了大家日本语2第一阶段单词特训任务，并获得超过1200枚，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5061, new BadgeInfo(BadgeCatalog.ID_5061, 1, "大家二达人1段", "我完成了大家日本语2第一阶段单词特训任务，并获得超过1100枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5060, new BadgeInfo(BadgeCatalog.ID_5060, 0, "大家二达人1段", "我完成了大家日本语2第一阶段单词特训任务，并获得超过900枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5012, new BadgeInfo(BadgeCatalog.ID_5012, 2, "标日初上达人1段", "我完成了新版标准日本语初级上第一阶段单词特训任务，并获得超过1300枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5011, new BadgeInfo(BadgeCatalog.ID_5011, 1, "标日初上达人1段", "我完成了新版标准日本语初级上第一阶段单词特训任务，并获得超过1200枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5010, new BadgeInfo(BadgeCatalog.ID_5010, 0, "标日初上达人1段", "我完成了新版标准日本语初级上第一阶段单词特训任务，并获得超过1000枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5015, new BadgeInfo(BadgeCatalog.ID_5015, 2, "标日初上达人1段", "我完成了新版标准日本语初级上第二阶段单词特训任务，并获得超过1300枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5014, new BadgeInfo(BadgeCatalog.ID_5014, 1, "标日初上达人1段", "我完成了新版标准日本语初级上第二阶段单词特训任务，并获得超过1200枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5013, new BadgeInfo(BadgeCatalog.ID_5013, 0, "标日初上达人1段", "我完成了新版标准日本语初级上第二阶段单词特训任务，并获得超过1000枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5018, new BadgeInfo(BadgeCatalog.ID_5018, 2, "标日初上达人1段", "我完成了新版标准日本语初级上第三阶段单词特训任务，并获得超过1000枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5017, new BadgeInfo(BadgeCatalog.ID_5017, 1, "标日初上达人1段", "我完成了新版标准日本语初级上第三阶段单词特训任务，并获得超过900枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5016, new BadgeInfo(BadgeCatalog.ID_5016, 0, "标日初上达人1段", "我完成了新版标准日本语初级上第三阶段单词特训任务，并获得超过700枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6012, new BadgeInfo(BadgeCatalog.ID_6012, 2, "口语达人1段", "我完成了新版标准日本语初级上第一阶段基础朗读任务，并获得超过1100枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6011, new BadgeInfo(BadgeCatalog.ID_6011, 1, "口语达人1段", "我完成了新版标准日本语初级上第一阶段基础朗读任务，并获得超过1000枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6010, new BadgeInfo(BadgeCatalog.ID_6010, 0, "口语达人1段", "我完成了新版标准日本语初级上第一阶段基础朗读任务，并获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6015, new BadgeInfo(BadgeCatalog.ID_6015, 2, "口语达人1段", "我完成了新版标准日本语初级上第二阶段基础朗读任务，并获得超过1100枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6014, new BadgeInfo(BadgeCatalog.ID_6014, 1, "口语达人1段", "我完成了新版标准日本语初级上第二阶段基础朗读任务，并获得超过1000枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6013, new BadgeInfo(BadgeCatalog.ID_6013, 0, "口语达人1段", "我完成了新版标准日本语初级上第二阶段基础朗读任务，并获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6018, new BadgeInfo(BadgeCatalog.ID_6018, 2, "口语达人1段", "我完成了新版标准日本语初级上第三阶段基础朗读任务，并获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6017, new BadgeInfo(BadgeCatalog.ID_6017, 1, "口语达人1段", "我完成了新版标准日本语初级上第三阶段基础朗读任务，并获得超过700枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6016, new BadgeInfo(BadgeCatalog.ID_6016, 0, "口语达人1段", "我完成了新版标准日本语初级上第三阶段基础朗读任务，并获得超过500枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5022,new BadgeInfo(BadgeCatalog.ID_5022, 2, "标日初下达人1段", "我完成了新版标准日本语初级下第一阶段单词特训任务，并获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5021,new BadgeInfo(BadgeCatalog.ID_5021, 1, "标日初下达人1段", "我完成了新版标准日本语初级下第一阶段单词特训任务，并获得超过700枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5020,new BadgeInfo(BadgeCatalog.ID_5020, 0, "标日初下达人1段", "我完成了新版标准日本语初级下第一阶段单词特训任务，并获得超过500枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5025,new BadgeInfo(BadgeCatalog.ID_5025, 2, "标日初下达人1段", "我完成了新版标准日本语初级下第二阶段单词特训任务，并获得超过900枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5024,new BadgeInfo(BadgeCatalog.ID_5024, 1, "标日初下达人1段", "我完成了新版标准日本语初级下第二段单词特训任务，并获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5023,new BadgeInfo(BadgeCatalog.ID_5023, 0, "标日初下达人1段", "我完成了新版标准日本语初级下第二阶段单词特训任务，并获得超过600枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5028,new BadgeInfo(BadgeCatalog.ID_5028, 2, "标日初下达人1段", "我完成了新版标准日本语初级下第三阶段单词特训任务，并获得超过900枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5027,new BadgeInfo(BadgeCatalog.ID_5027, 1, "标日初下达人1段", "我完成了新版标准日本语初级下第三阶段单词特训任务，并获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5026,new BadgeInfo(BadgeCatalog.ID_5026, 0, "标日初下达人1段", "我完成了新版标准日本语初级下第三阶段单词特训任务，并获得超过600枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6022, new BadgeInfo(BadgeCatalog.ID_6022, 2, "口语达人1段", "我完成了新版标准日本语初级下第一阶段基础朗读任务，并获得超过900枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6021, new BadgeInfo(BadgeCatalog.ID_6021, 1, "口语达人1段", "我完成了新版标准日本语初级下第一阶段基础朗读任务，并获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6020, new BadgeInfo(BadgeCatalog.ID_6020, 0, "口语达人1段", "我完成了新版标准日本语初级下第一阶段基础朗读任务，并获得超过600枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6025, new BadgeInfo(BadgeCatalog.ID_6025, 2, "口语达人1段", "我完成了新版标准日本语初级下第二阶段基础朗读任务，并获得超过900枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6024, new BadgeInfo(BadgeCatalog.ID_6024, 1, "口语达人1段", "我完成了新版标准日本语初级下第二阶段基础朗读任务，并获得超过800枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6023, new BadgeInfo(BadgeCatalog.ID_6023, 0, "口语达人1段", "我完成了新版标准日本语初级下第二阶段基础朗读任务，并获得超过600枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6028, new BadgeInfo(BadgeCatalog.ID_6028, 2, "口语达人1段", "我完成了新版标准日本语初级下第三阶段基础朗读任务，并获得超过1000枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6027, new BadgeInfo(BadgeCatalog.ID_6027, 1, "口语达人1段", "我完成了新版标准日本语初级下第三阶段基础朗读任务，并获得超过900枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_6026, new BadgeInfo(BadgeCatalog.ID_6026, 0, "口语达人1段", "我完成了新版标准日本语初级下第三阶段基础朗读任务，并获得超过700枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5032,new BadgeInfo(BadgeCatalog.ID_5032, 2, "标日中上达人1段", "我完成了新版标准日本语中级上第一阶段单词特训任务，并获得超过1500枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5031,new BadgeInfo(BadgeCatalog.ID_5031, 1, "标日中上达人1段", "我完成了新版标准日本语中级上第一阶段单词特训任务，并获得超过1400枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5030,new BadgeInfo(BadgeCatalog.ID_5030, 0, "标日中上达人1段", "我完成了新版标准日本语中级上第一阶段单词特训任务，并获得超过1200枚金币，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_40003, new BadgeInfo(BadgeCatalog.ID_40003, 2, "日语入门毕业", "我完成了日语入门班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_40002, new BadgeInfo(BadgeCatalog.ID_40002, 1, "日语入门毕业", "我完成了日语入门班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_40001, new BadgeInfo(BadgeCatalog.ID_40001, 0, "日语入门毕业", "我完成了日语入门班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_50003, new BadgeInfo(BadgeCatalog.ID_50003, 2, "标日初上毕业", "我完成了标日初级上班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_50002, new BadgeInfo(BadgeCatalog.ID_50002, 1, "标日初上毕业", "我完成了标日初级上班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_50001, new BadgeInfo(BadgeCatalog.ID_50001, 0, "标日初上毕业", "我完成了标日初级上班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_60003, new BadgeInfo(BadgeCatalog.ID_60003, 2, "标日初下毕业", "我完成了标日初级下班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_60002, new BadgeInfo(BadgeCatalog.ID_60002, 1, "标日初下毕业", "我完成了标日初级下班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_60001, new BadgeInfo(BadgeCatalog.ID_60001, 0, "标日初下毕业", "我完成了标日初级下班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_70003, new BadgeInfo(BadgeCatalog.ID_70003, 2, "标日中上毕业", "我完成了标日中级上班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_70002, new BadgeInfo(BadgeCatalog.ID_70002, 1, "标日中上毕业", "我完成了标日中级上班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_70001, new BadgeInfo(BadgeCatalog.ID_70001, 0, "标日中上毕业", "我完成了标日中级上班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_80003, new BadgeInfo(BadgeCatalog.ID_80003, 2, "标日中下毕业", "我完成了标日中级下班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_80002, new BadgeInfo(BadgeCatalog.ID_80002, 1, "标日中下毕业", "我完成了标日中级下班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_80001, new BadgeInfo(BadgeCatalog.ID_80001, 0, "标日中下毕业", "我完成了标日中级下班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_90003, new BadgeInfo(BadgeCatalog.ID_90003, 2, "N2毕业", "我完成了N2班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_90002, new BadgeInfo(BadgeCatalog.ID_90002, 1, "N2毕业", "我完成了N2班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_90001, new BadgeInfo(BadgeCatalog.ID_90001, 0, "N2毕业", "我完成了N2班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_100003, new BadgeInfo(BadgeCatalog.ID_100003, 2, "N1毕业", "我完成了N1班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_100002, new BadgeInfo(BadgeCatalog.ID_100002, 1, "N1毕业", "我完成了N1班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_100001, new BadgeInfo(BadgeCatalog.ID_100001, 0, "N1毕业", "我完成了N1班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_110003, new BadgeInfo(BadgeCatalog.ID_110003, 2, "TryN3毕业", "我完成了TryN3班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_110002, new BadgeInfo(BadgeCatalog.ID_110002, 1, "TryN3毕业", "我完成了TryN3班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_110001, new BadgeInfo(BadgeCatalog.ID_110001, 0, "TryN3毕业", "我完成了TryN3班级学习任务，并获得铜制评价，这是我获得的勋章。"));

        tempBadges.put(BadgeCatalog.ID_110012, new BadgeInfo(BadgeCatalog.ID_110012, 2, "高考日语毕业", "我完成了高考日语班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_110011, new BadgeInfo(BadgeCatalog.ID_110011, 1, "高考日语毕业", "我完成了高考日语班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_110010, new BadgeInfo(BadgeCatalog.ID_110010, 0, "高考日语毕业", "我完成了高考日语班级学习任务，并获得铜制评价，这是我获得的勋章。"));

        tempBadges.put(BadgeCatalog.ID_120003, new BadgeInfo(BadgeCatalog.ID_120003, 2, "大家的日语第二版1毕业", "我完成了大家的日语第二版1班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_120002, new BadgeInfo(BadgeCatalog.ID_120002, 1, "大家的日语第二版1毕业", "我完成了大家的日语第二版1班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_120001, new BadgeInfo(BadgeCatalog.ID_120001, 0, "大家的日语第二版1毕业", "我完成了大家的日语第二版1班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_130003, new BadgeInfo(BadgeCatalog.ID_130003, 2, "大家的日语第二版2毕业", "我完成了大家的日语第二版2班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_130002, new BadgeInfo(BadgeCatalog.ID_130002, 1, "大家的日语第二版2毕业", "我完成了大家的日语第二版2班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_130001, new BadgeInfo(BadgeCatalog.ID_130001, 0, "大家的日语第二版2毕业", "我完成了大家的日语第二版2班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_160003, new BadgeInfo(BadgeCatalog.ID_160003, 2, "综合日语1毕业", "我完成了综合日语1班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_160002, new BadgeInfo(BadgeCatalog.ID_160002, 1, "综合日语1毕业", "我完成了综合日语1班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_160001, new BadgeInfo(BadgeCatalog.ID_160001, 0, "综合日语1毕业", "我完成了综合日语1班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_170003, new BadgeInfo(BadgeCatalog.ID_170003, 2, "综合日语2毕业", "我完成了综合日语2班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_170002, new BadgeInfo(BadgeCatalog.ID_170002, 1, "综合日语2毕业", "我完成了综合日语2班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_170001, new BadgeInfo(BadgeCatalog.ID_170001, 0, "综合日语2毕业", "我完成了综合日语2班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_180003, new BadgeInfo(BadgeCatalog.ID_180003, 2, "综合日语3毕业", "我完成了综合日语3班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_180002, new BadgeInfo(BadgeCatalog.ID_180002, 1, "综合日语3毕业", "我完成了综合日语3班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_180001, new BadgeInfo(BadgeCatalog.ID_180001, 0, "综合日语3毕业", "我完成了综合日语3班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_190003, new BadgeInfo(BadgeCatalog.ID_190003, 2, "综合日语4毕业", "我完成了综合日语4班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_190002, new BadgeInfo(BadgeCatalog.ID_190002, 1, "综合日语4毕业", "我完成了综合日语4班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_190001, new BadgeInfo(BadgeCatalog.ID_190001, 0, "综合日语4毕业", "我完成了综合日语4班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_200003, new BadgeInfo(BadgeCatalog.ID_200003, 2, "大地初级1毕业", "我完成了大地初级1班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_200002, new BadgeInfo(BadgeCatalog.ID_200002, 1, "大地初级1毕业", "我完成了大地初级1班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_200001, new BadgeInfo(BadgeCatalog.ID_200001, 0, "大地初级1毕业", "我完成了大地初级1班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_210003, new BadgeInfo(BadgeCatalog.ID_210003, 2, "大地初级2毕业", "我完成了大地初级2班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_210002, new BadgeInfo(BadgeCatalog.ID_210002, 1, "大地初级2毕业", "我完成了大地初级2班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_210001, new BadgeInfo(BadgeCatalog.ID_210001, 0, "大地初级2毕业", "我完成了大地初级2班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_90023, new BadgeInfo(BadgeCatalog.ID_90023, 2, "考研日语毕业", "我完成了考研日语班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_90022, new BadgeInfo(BadgeCatalog.ID_90022, 1, "考研日语毕业", "我完成了考研日语班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_90021, new BadgeInfo(BadgeCatalog.ID_90021, 0, "考研日语毕业", "我完成了考研日语班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_110017, new BadgeInfo(BadgeCatalog.ID_110017, 2, "写作日语毕业", "我完成了写作日语班级学习任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_110016, new BadgeInfo(BadgeCatalog.ID_110016, 1, "写作日语毕业", "我完成了写作日语班级学习任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_110015, new BadgeInfo(BadgeCatalog.ID_110015, 0, "写作日语毕业", "我完成了写作日语班级学习任务，并获得铜制评价，这是我获得的勋章。"));
        // Every id from here to the end of the block maps to the same group key in groupOf.
        // Earning badges from several of these triplets adds members to one group badge and raises
        // its count.
        tempBadges.put(BadgeCatalog.ID_5213,new BadgeInfo(BadgeCatalog.ID_5213, 2, "单词达人1段", "我完成了新版标准日本语初级上单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5212,new BadgeInfo(BadgeCatalog.ID_5212, 1, "单词达人1段", "我完成了新版标准日本语初级上单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5211,new BadgeInfo(BadgeCatalog.ID_5211, 0, "单词达人1段", "我完成了新版标准日本语初级上单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5223,new BadgeInfo(BadgeCatalog.ID_5223, 2, "单词达人1段", "我完成了新版标准日本语初级下单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5222,new BadgeInfo(BadgeCatalog.ID_5222, 1, "单词达人1段", "我完成了新版标准日本语初级下单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5221,new BadgeInfo(BadgeCatalog.ID_5221, 0, "单词达人1段", "我完成了新版标准日本语初级下单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5233,new BadgeInfo(BadgeCatalog.ID_5233, 2, "单词达人1段", "我完成了新版标准日本语中级上单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5232,new BadgeInfo(BadgeCatalog.ID_5232, 1, "单词达人1段", "我完成了新版标准日本语中级上单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5231,new BadgeInfo(BadgeCatalog.ID_5231, 0, "单词达人1段", "我完成了新版标准日本语中级上单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5243,new BadgeInfo(BadgeCatalog.ID_5243, 2, "单词达人1段", "我完成了新版标准日本语中级下单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5242,new BadgeInfo(BadgeCatalog.ID_5242, 1, "单词达人1段", "我完成了新版标准日本语中级下单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5241,new BadgeInfo(BadgeCatalog.ID_5241, 0, "单词达人1段", "我完成了新版标准日本语中级下单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5253, new BadgeInfo(BadgeCatalog.ID_5253, 2, "单词达人1段", "我完成了大家日语1单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5252, new BadgeInfo(BadgeCatalog.ID_5252, 1, "单词达人1段", "我完成了大家日语1单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5251, new BadgeInfo(BadgeCatalog.ID_5251, 0, "单词达人1段", "我完成了大家日语1单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5263,new BadgeInfo(BadgeCatalog.ID_5263, 2, "单词达人1段", "我完成了大家日语2单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5262,new BadgeInfo(BadgeCatalog.ID_5262, 1, "单词达人1段", "我完成了大家日语2单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5261,new BadgeInfo(BadgeCatalog.ID_5261, 0, "单词达人1段", "我完成了大家日语2单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5273, new BadgeInfo(BadgeCatalog.ID_5273, 2, "单词达人1段", "我完成了高考日语单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5272, new BadgeInfo(BadgeCatalog.ID_5272, 1, "单词达人1段", "我完成了高考日语单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5271, new BadgeInfo(BadgeCatalog.ID_5271, 0, "单词达人1段", "我完成了高考日语单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5293,new BadgeInfo(BadgeCatalog.ID_5293, 2, "单词达人1段", "我完成了N4单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5292,new BadgeInfo(BadgeCatalog.ID_5292, 1, "单词达人1段", "我完成了N4单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5291,new BadgeInfo(BadgeCatalog.ID_5291, 0, "单词达人1段", "我完成了N4单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5313,new BadgeInfo(BadgeCatalog.ID_5313, 2, "单词达人1段", "我完成了N2单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5312,new BadgeInfo(BadgeCatalog.ID_5312, 1, "单词达人1段", "我完成了N2单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5311, new BadgeInfo(BadgeCatalog.ID_5311, 0, "单词达人1段", "我完成了N2单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5317, new BadgeInfo(BadgeCatalog.ID_5317, 2, "单词达人1段", "我完成了N2重点单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5316, new BadgeInfo(BadgeCatalog.ID_5316, 1, "单词达人1段", "我完成了N2重点单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5315, new BadgeInfo(BadgeCatalog.ID_5315, 0, "单词达人1段", "我完成了N2重点单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5323,new BadgeInfo(BadgeCatalog.ID_5323, 2, "单词达人1段", "我完成了N1单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5322, new BadgeInfo(BadgeCatalog.ID_5322, 1, "单词达人1段", "我完成了N1单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5321, new BadgeInfo(BadgeCatalog.ID_5321, 0, "单词达人1段", "我完成了N1单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5333, new BadgeInfo(BadgeCatalog.ID_5333, 2, "单词达人1段", "我完成了新编日语1单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5332, new BadgeInfo(BadgeCatalog.ID_5332, 1, "单词达人1段", "我完成了新编日语1单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5331, new BadgeInfo(BadgeCatalog.ID_5331, 0, "单词达人1段", "我完成了新编日语1单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5343,new BadgeInfo(BadgeCatalog.ID_5343, 2, "单词达人1段", "我完成了新编日语2单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5342, new BadgeInfo(BadgeCatalog.ID_5342, 1, "单词达人1段", "我完成了新编日语2单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5341, new BadgeInfo(BadgeCatalog.ID_5341, 0, "单词达人1段", "我完成了新编日语2单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5353,new BadgeInfo(BadgeCatalog.ID_5353, 2, "单词达人1段", "我完成了新编日语3单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5352, new BadgeInfo(BadgeCatalog.ID_5352, 1, "单词达人1段", "我完成了新编日语3单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5351, new BadgeInfo(BadgeCatalog.ID_5351, 0, "单词达人1段", "我完成了新编日语3单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5363,new BadgeInfo(BadgeCatalog.ID_5363, 2, "单词达人1段", "我完成了新编日语4单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5362, new BadgeInfo(BadgeCatalog.ID_5362, 1, "单词达人1段", "我完成了新编日语4单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5361, new BadgeInfo(BadgeCatalog.ID_5361, 0, "单词达人1段", "我完成了新编日语4单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5373,new BadgeInfo(BadgeCatalog.ID_5373, 2, "单词达人1段", "我完成了综合日语1单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5372, new BadgeInfo(BadgeCatalog.ID_5372, 1, "单词达人1段", "我完成了综合日语1单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5371, new BadgeInfo(BadgeCatalog.ID_5371, 0, "单词达人1段", "我完成了综合日语1单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5383,new BadgeInfo(BadgeCatalog.ID_5383, 2, "单词达人1段", "我完成了综合日语2单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5382, new BadgeInfo(BadgeCatalog.ID_5382, 1, "单词达人1段", "我完成了综合日语2单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5381, new BadgeInfo(BadgeCatalog.ID_5381, 0, "单词达人1段", "我完成了综合日语2单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5393,new BadgeInfo(BadgeCatalog.ID_5393, 2, "单词达人1段", "我完成了综合日语3单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5392, new BadgeInfo(BadgeCatalog.ID_5392, 1, "单词达人1段", "我完成了综合日语3单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5391, new BadgeInfo(BadgeCatalog.ID_5391, 0, "单词达人1段", "我完成了综合日语3单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5403,new BadgeInfo(BadgeCatalog.ID_5403, 2, "单词达人1段", "我完成了综合日语4单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5402, new BadgeInfo(BadgeCatalog.ID_5402, 1, "单词达人1段", "我完成了综合日语4单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5401, new BadgeInfo(BadgeCatalog.ID_5401, 0, "单词达人1段", "我完成了综合日语4单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5413, new BadgeInfo(BadgeCatalog.ID_5413, 2, "单词达人1段", "我完成了大地日语初级上单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5412, new BadgeInfo(BadgeCatalog.ID_5412, 1, "单词达人1段", "我完成了大地日语初级上单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5411, new BadgeInfo(BadgeCatalog.ID_5411, 0, "单词达人1段", "我完成了大地日语初级上单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5423, new BadgeInfo(BadgeCatalog.ID_5423, 2, "单词达人1段", "我完成了大地日语初级下单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5422, new BadgeInfo(BadgeCatalog.ID_5422, 1, "单词达人1段", "我完成了大地日语初级下单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5421, new BadgeInfo(BadgeCatalog.ID_5421, 0, "单词达人1段", "我完成了大地日语初级下单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5433, new BadgeInfo(BadgeCatalog.ID_5433, 2, "单词达人1段", "我完成了大地日语中级上单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5432, new BadgeInfo(BadgeCatalog.ID_5432, 1, "单词达人1段", "我完成了大地日语中级上单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5431, new BadgeInfo(BadgeCatalog.ID_5431, 0, "单词达人1段", "我完成了大地日语中级上单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5443, new BadgeInfo(BadgeCatalog.ID_5443, 2, "单词达人1段", "我完成了大地日语中级下单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5442, new BadgeInfo(BadgeCatalog.ID_5442, 1, "单词达人1段", "我完成了大地日语中级下单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5441, new BadgeInfo(BadgeCatalog.ID_5441, 0, "单词达人1段", "我完成了大地日语中级下单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5453, new BadgeInfo(BadgeCatalog.ID_5453, 2, "单词达人1段", "我完成了大家的日语第二版1单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5452, new BadgeInfo(BadgeCatalog.ID_5452, 1, "单词达人1段", "我完成了大家的日语第二版1单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5451, new BadgeInfo(BadgeCatalog.ID_5451, 0, "单词达人1段", "我完成了大家的日语第二版1单词任务，并获得铜制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5463, new BadgeInfo(BadgeCatalog.ID_5463, 2, "单词达人1段", "我完成了大家的日语第二版2单词任务，并获得金制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5462, new BadgeInfo(BadgeCatalog.ID_5462, 1, "单词达人1段", "我完成了大家的日语第二版2单词任务，并获得银制评价，这是我获得的勋章。"));
        tempBadges.put(BadgeCatalog.ID_5461, new BadgeInfo(BadgeCatalog.ID_5461, 0, "单词达人1段", "我完成了大家的日语第二版2单词任务，并获得铜制评价，这是我获得的勋章。"));

        // Wrapping without copying keeps tempBadges as the backing map. It stays unchanged only
        // because no other reference to it escapes this block.
        BADGES = Collections.unmodifiableMap(tempBadges);
    }
}

package server;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The server stand-in's accounts, points, quests, messages, Q&A and AI script state, and the commands that act on them. */
final class Backend {
    static final int DAY = 86400;

    static final class Quest {
        int id, day, gain, open, deadline, start, version;
        final Set<Integer> steps = new LinkedHashSet<>();
    }

    static final class User {
        int id, gender, points, likes, totalLikes, reputation = 100;
        String email, password, name, phone = "", tag, asrKey;
        String doneTag, curTag;
        final Set<Integer> goods = new LinkedHashSet<>();
        final Set<Integer> missions = new LinkedHashSet<>();
        final Set<String> scenes = new LinkedHashSet<>(), rewardedDays = new LinkedHashSet<>();
        final Map<Integer, Quest> quests = new LinkedHashMap<>();
        final Set<Integer> achieved = new LinkedHashSet<>(), abandoned = new LinkedHashSet<>();
        final List<Map<String, Object>> gifts = new ArrayList<>();
        final Set<Integer> likedMsgs = new LinkedHashSet<>();
        final List<String> likedBy = new ArrayList<>();
        final Map<Integer, String> classKeys = new HashMap<>();
        final Map<Integer, Exam> exams = new HashMap<>();
    }

    /** A timed paper the user started: its auth key and time limit, and whether it was handed in. */
    static final class Exam {
        String key;
        int limit;
        boolean done;
        // the last answer handed in for the page (any page type) and its grade, which get_question_page returns
        String answer = "", grade = "";
    }

    static final class Msg {
        int id, userId, voiceId, length, likes, eval, evalLength;
        String group, time, text = "", evalPath = "";
        boolean banned;
        int line = -1, event;
    }

    /** nextStep is the state the app lists: 0 待回答, 1 answered, 2 待完善 (the teacher asks for more), 3 等待老师回复, 4 已解决. */
    static final class QuizQuestion {
        int id, userId, tag, nextStep, step = 1;
        String data, updated;
        boolean closed, deleted;
        /** A photo_review answer handed to the teachers (the app's reply status 10): not the user's own question. */
        boolean review;
        final List<String> comments = new ArrayList<>();
        /** The teacher's latest reply {content, kind, teacher_name, time}; kind "reject" asks the asker for more. */
        Map<String, Object> reply;
    }

    final Map<String, Object> seed;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final Map<Integer, QuizQuestion> quiz = new LinkedHashMap<>();
    final Map<String, String> checkCodes = new HashMap<>(), verified = new HashMap<>();
    final List<String> feedback = new ArrayList<>(), stats = new ArrayList<>();
    final List<Map<String, Object>> socialMsgs = new ArrayList<>();
    final Map<String, String> asrTasks = new HashMap<>();
    int nextId = 1000, nextTag = 1;
    /** Uploaded files by path under /store/. */
    final Map<String, byte[]> store = new HashMap<>();
    /** The class applications per batch: each applicant's result, in order. */
    final Map<String, Map<Integer, Map<String, Object>>> applications = new HashMap<>();
    /** Until when (epoch seconds) an upload path under /store/ takes a file; paths not listed have no limit. */
    final Map<String, Integer> uploadDeadlines = new HashMap<>();

    Backend(Map<String, Object> seed) {
        this.seed = seed;
    }

    // ---- helpers ----

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The zone the app reads its times in (AppUtils.parseDateTime). */
    static final ZoneId APP_ZONE = ZoneId.of("Asia/Shanghai");

    /** Now as the app writes its times ("yyyyMMdd-HHmmss" in APP_ZONE), so that they compare as text. */
    static String stamp() {
        return LocalDateTime.now(APP_ZONE).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
    }

    static String time(int t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t * 1000L));
    }

    static int num(Map<String, String> p, String k, int def) {
        String v = p.get(k);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int num(Object v, int def) {
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    /**
     * Undoes the app's parameter encoding (FileDownloader.encode and the like): Base64 of the UTF-8
     * bytes. A value that is not such Base64 of readable text is taken as sent.
     */
    static String dec(String v) {
        if (v == null) return "";
        try {
            String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(v))).toString();
            for (char c : s.toCharArray()) if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') return v;
            return s;
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return v;
        }
    }

    static String urlDec(String v) {
        try {
            return v == null ? "" : URLDecoder.decode(v, "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("stat", "succ");
        return m;
    }

    static Map<String, Object> fail(String msg, int code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("stat", "fail");
        m.put("msg", msg);
        m.put("code", String.valueOf(code));
        return m;
    }

    static String xml(Map<String, Object> m) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ans>");
        if (!m.containsKey("code")) m.put("code", "0");
        if (!m.containsKey("msg")) m.put("msg", "");
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String v = String.valueOf(e.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            b.append('<').append(e.getKey()).append('>').append(v).append("</").append(e.getKey()).append('>');
        }
        return b.append("</ans>").toString();
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String name) {
        Object v = seed.get(name);
        return v == null ? new ArrayList<>() : (List<Map<String, Object>>) v;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> conf() {
        return (Map<String, Object>) seed.get("server");
    }

    int confNum(String k) {
        return num(conf().get(k), 0);
    }

    Map<String, Object> find(String list, String key, Object value) {
        for (Map<String, Object> m : list(list)) {
            if (String.valueOf(m.get(key)).equals(String.valueOf(value))) return m;
        }
        return null;
    }

    // ---- accounts and sessions ----

    User userOf(String sid) {
        Integer id = sid == null ? null : sessions.get(sid);
        return id == null ? null : byId(id);
    }

    User byId(int id) {
        for (User u : users.values()) if (u.id == id) return u;
        return null;
    }

    String register(Map<String, String> p) {
        String email = dec(p.get("email")), password = dec(p.get("password"));
        if (email.isEmpty() || password.isEmpty()) return xml(fail("email and password are required", 3));
        if (users.containsKey(email)) return xml(fail("account already exists", 4));
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.password = password;
        u.name = dec(p.get("username"));
        u.gender = "1".equals(dec(p.get("user_gender"))) ? 1 : 0;
        u.tag = String.valueOf(u.id);
        u.asrKey = Integer.toHexString((email + u.id).hashCode());
        u.points = confNum("new_user_point");
        for (Map<String, Object> g : list("gifts")) {
            Map<String, Object> gift = new LinkedHashMap<>(g);
            gift.put("user_gift_id", nextId++);
            u.gifts.add(gift);
        }
        users.put(email, u);
        return xml(ok());
    }

    Map<String, Object> login(String cmd, Map<String, String> p, String sid, String base) {
        User u = users.get(p.get("user_email"));
        if (u == null || !u.password.equals(dec(p.get("user_passwd")))) return fail("Incorrect username or password", 18);
        sessions.put(sid, u.id);
        Map<String, Object> r = ok();
        String home = base + "/store/" + u.tag + "/";
        if (cmd.equals("sync_login_u1") || u.curTag == null) u.curTag = "t" + nextTag++;
        String current = u.curTag;
        String old = u.doneTag == null ? current : u.doneTag;
        r.put("sync_home_lang_nbk_dir", home);
        r.put("current_tag", current);
        r.put("old_tag", old);
        r.put("default_hash_file_url", base + "/public/default_hash.compress");
        r.put("public_redir_base", base + "/public/redir/");
        r.put("user_tag", u.tag);
        r.put("user_name", u.name);
        r.put("user_phone", u.phone);
        r.put("user_gender", u.gender);
        r.put("current_point", u.points);
        r.put("positive_show_ad", false);
        r.put("purchased_good_id_list", new ArrayList<>(u.goods));
        r.put("user_completed_mission_id_list", new ArrayList<>(u.missions));
        r.put("user_asr_auth_key", u.asrKey);
        @SuppressWarnings("unchecked")
        Map<String, Object> sc = new LinkedHashMap<>((Map<String, Object>) seed.get("server_config"));
        sc.put("push_data_base_url", base + "/push/");
        r.put("server_config", sc);
        questLists(u, r);
        if (cmd.equals("sync_login_u1")) {
            List<Map<String, Object>> gifts = new ArrayList<>();
            for (Map<String, Object> g : u.gifts) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("user_gift_id", g.get("user_gift_id"));
                m.put("gift_name", g.get("gift_name"));
                m.put("gift_reason", g.get("gift_reason"));
                m.put("user_gift_reason", g.get("user_gift_reason"));
                gifts.add(m);
            }
            r.put("user_gift_list", gifts);
            Map<String, Object> put = new LinkedHashMap<>();
            Map<String, Object> get = new LinkedHashMap<>();
            List<String> names = new ArrayList<>();
            names.add("watch.compress");
            for (Object n : (List<?>) conf().get("notebooks")) names.add(String.valueOf(n));
            for (String n : names) {
                String path = URLEncoder.encode(n, StandardCharsets.UTF_8).replace("+", "%20");
                put.put(n, home + current + "/" + path);
                if (!old.equals(current) && store.get(u.tag + "/" + old + "/" + n) != null) get.put(n, home + old + "/" + path);
            }
            r.put("put_files_signed_url_map", put);
            if (!old.equals(current)) r.put("get_files_signed_url_map", get);
        }
        return r;
    }

    void questLists(User u, Map<String, Object> r) {
        List<Map<String, Object>> active = new ArrayList<>();
        for (Quest q : u.quests.values()) active.add(questFields(q, new LinkedHashMap<>(), true));
        r.put("user_active_quest_detail_list", active);
        r.put("user_achieve_quest_id_list", new ArrayList<>(u.achieved));
        r.put("user_abandon_quest_id_list", new ArrayList<>(u.abandoned));
    }

    Map<String, Object> questFields(Quest q, Map<String, Object> r, boolean detail) {
        r.put("quest_id", q.id);
        r.put("quest_day_steps", q.day);
        r.put("quest_gain_point", q.gain);
        r.put("int_quest_open_time", q.open);
        r.put("int_quest_deadline_time", q.deadline);
        r.put("int_quest_start_time", q.start);
        r.put("quest_version_code", q.version);
        if (detail) {
            Map<String, Object> s = find("quests", "quest_id", q.id);
            if (s != null && s.get("class_info") != null) r.put("class_info", Json.write(s.get("class_info")));
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("record_step", q.day);
            rec.put("step_record", new ArrayList<>(q.steps));
            r.put("reward_record", Json.write(rec));
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> days(Map<String, Object> s) {
        Object d = s.get("daily_list");
        return d == null ? new ArrayList<>() : (List<Map<String, Object>>) d;
    }

    String dayDetail(Map<String, Object> s, int day) {
        List<Map<String, Object>> d = days(s);
        return d.isEmpty() ? "" : Json.write(d.get(Math.min(Math.max(day, 0), d.size() - 1)));
    }

    // ---- the sync endpoint ----

    static final Set<String> XML_CMDS = Set.of("open_scene", "open_scene_list", "increase_heart", "change_password", "get_point",
            "set_user_info", "get_user_info", "sync_point", "daily_check", "daily_keep_promise", "star_reward", "metal_reward",
            "star_and_metal_reward", "share_reward", "review_reward", "mission_reward");

    /** Answers one sync command; returns the reply body. */
    String sync(String cmd, Map<String, String> p, String sid, String base) {
        boolean asXml = XML_CMDS.contains(cmd);
        Map<String, Object> r;
        if (cmd.equals("sync_login_u1") || cmd.equals("zz_point_login_u1")) {
            r = login(cmd, p, sid, base);
        } else {
            User u = userOf(sid);
            if (u == null) r = fail("need login", 2);
            else {
                r = command(cmd, p, u, base);
                if (r == null) r = fail("unknown cmd " + cmd, 1);
            }
        }
        if (asXml) {
            r.putIfAbsent("cmd", cmd);
            return xml(r);
        }
        return Json.write(r);
    }

    boolean pay(User u, int cost) {
        if (cost < 0 || u.points < cost) return false;
        u.points -= cost;
        return true;
    }

    Quest quest(User u, Map<String, String> p) {
        return u.quests.get(num(p, "quest_id", -1));
    }

    Map<String, Object> command(String cmd, Map<String, String> p, User u, String base) {
        Map<String, Object> r = ok();
        int t = now();
        switch (cmd) {
            case "finish_nbk_sync_u1": {
                String current = u.curTag;
                if (u.doneTag != null) {
                    for (String f : p.getOrDefault("files", "").split(":")) {
                        if (!f.isEmpty()) keepFile(u.tag + "/" + u.doneTag + "/" + f, u.tag + "/" + current + "/" + f);
                    }
                }
                u.doneTag = current;
                stats.add(dec(p.get("json_stat")));
                return r;
            }
            case "get_point":
                r.put("current_point", u.points);
                return r;
            case "sync_point":
                u.points += Math.max(0, num(p, "offline_point", 0));
                r.put("current_point", u.points);
                return r;
            case "increase_heart": {
                int cost = confNum("heart_cost");
                r.put("cmd_result", pay(u, cost) ? "succ" : "fail");
                r.put("cost_point", cost);
                r.put("current_point", u.points);
                return r;
            }
            case "open_scene": {
                String book = dec(p.get("bookname")), idx = p.getOrDefault("sceneIdx", "");
                int cost = u.scenes.contains(book + "#" + idx) ? 0 : sceneCost(book, idx);
                boolean done = pay(u, cost);
                if (done) u.scenes.add(book + "#" + idx);
                r.put("cmd_result", done ? "succ" : "fail");
                r.put("sceneIdx", idx);
                r.put("bookname", book);
                r.put("cost_point", cost);
                r.put("current_point", u.points);
                return r;
            }
            case "open_scene_list": {
                String book = dec(p.get("bookname"));
                List<String> idxs = new ArrayList<>();
                for (Object o : (List<?>) Json.obj(dec(p.get("scene_info"))).get("scene_list")) {
                    if (!u.scenes.contains(book + "#" + o)) idxs.add(String.valueOf(o));
                }
                int cost = 0;
                for (String i : idxs) cost += sceneCost(book, i);
                boolean done = pay(u, cost);
                if (done) for (String i : idxs) u.scenes.add(book + "#" + i);
                r.put("cmd_result", done ? "succ" : "fail");
                r.put("bookname", book);
                r.put("cost_point", cost);
                r.put("current_point", u.points);
                return r;
            }
            case "change_password":
                if (!u.password.equals(dec(p.get("old_password")))) return fail("Incorrect username or password", 18);
                u.password = dec(p.get("new_password"));
                return r;
            case "set_user_info":
                u.name = dec(p.get("user_name"));
                u.phone = p.getOrDefault("user_phone", "");
                u.gender = num(p, "user_gender", u.gender);
                return r;
            case "get_user_info":
                r.put("user_name", u.name);
                r.put("user_phone", u.phone);
                r.put("user_gender", u.gender);
                return r;
            case "daily_check":
            case "daily_keep_promise":
            case "share_reward":
            case "review_reward": {
                String today = new SimpleDateFormat("yyyyMMdd").format(new Date()) + cmd;
                return reward(r, u, u.rewardedDays.add(today) ? confNum(cmd + "_point") : 0);
            }
            case "star_reward":
                return reward(r, u, Math.max(0, num(p, "star_level", 0) - num(p, "old_star_level", 0)) * confNum("star_point"));
            case "metal_reward":
                return reward(r, u, Math.max(0, num(p, "metal_level", 0) - num(p, "old_metal_level", 0)) * confNum("metal_point"));
            case "star_and_metal_reward":
                return reward(r, u, Math.max(0, num(p, "star_level", 0) - num(p, "old_star_level", 0)) * confNum("star_point")
                        + Math.max(0, num(p, "metal_level", 0) - num(p, "old_metal_level", 0)) * confNum("metal_point"));
            case "mission_reward": {
                int mid = num(p, "mission_id", 0);
                Map<String, Object> m = find("missions", "mission_id", mid);
                int inc = m == null || u.missions.contains(mid) ? 0 : num(m.get("reward_point"), 0);
                if (m != null) u.missions.add(mid);
                return reward(r, u, inc);
            }
            case "user_open_gift": {
                Map<String, Object> gift = null;
                for (Map<String, Object> g : u.gifts) if (num(g.get("user_gift_id"), -1) == num(p, "user_gift_id", -2)) gift = g;
                if (gift == null) return fail("no such gift", 6);
                u.gifts.remove(gift);
                u.points += num(gift.get("point"), 0);
                r.put("current_point", u.points);
                r.put("purchased_good_id_list", new ArrayList<>(u.goods));
                return r;
            }
            case "direct_cost_point": {
                int cost = num(p, "cost_point", 0);
                // a negative cost is a reward (the AI dialog's evaluation, the translation round): credited
                if (cost < 0) u.points -= cost;
                r.put("cmd_result", cost < 0 || pay(u, cost) ? "succ" : "fail");
                r.put("user_point", u.points);
                r.put("cost_point", cost);
                return r;
            }
            case "request_reward_advance":
            case "small_card_message_reading_reward":
            case "match_group_like_gain_point": {
                String key = cmd.equals("request_reward_advance") ? p.getOrDefault("reward_type", "") : cmd;
                int inc = confNum("reward_" + key);
                u.points += inc;
                r.put("reward_point", inc);
                r.put("user_point", u.points);
                return r;
            }
            case "confirm_user_should_purchase":
                r.put("should_purchase", !owns(u, num(p, "total_good_id", -1)) && !owns(u, num(p, "good_id", -1)));
                return r;
            case "get_good_price": {
                Map<String, Object> g = find("goods", "good_id", num(p, "good_id", -1));
                if (g == null) return fail("no such good", 7);
                r.put("should_purchase", !owns(u, num(g.get("good_id"), -1)));
                r.put("good_price", String.valueOf(g.get("price")));
                return r;
            }
            case "get_video_url_of_vdata":
            case "get_video_url_by_quest": {
                Map<String, Object> v = find("videos", "vdata_id", num(p, "vdata_id", -1));
                if (v == null) return fail("no such video", 8);
                int good = num(v.get("good_id"), 0);
                if (good != 0 && !owns(u, good)) return fail("video not purchased", 9);
                r.put("is_user_visible", "true");
                r.put("vdata_url", base + "/" + v.get("file"));
                return r;
            }
            case "get_class_good_info": {
                Map<String, Object> c = find("classes", "good_id", num(p, "good_id", -1));
                if (c == null) return fail("no such class good", 7);
                r.put("good_price", String.valueOf(c.get("good_price")));
                r.put("good_name", c.get("good_name"));
                Map<String, Object> cls = new LinkedHashMap<>();
                for (Object o : (List<?>) c.get("classes")) {
                    @SuppressWarnings("unchecked") Map<String, Object> k = (Map<String, Object>) o;
                    cls.put(String.valueOf(k.get("key")), k);
                }
                r.put("class_info", cls);
                int good = num(c.get("good_id"), -1);
                if (owns(u, good) && u.classKeys.containsKey(good)) {
                    Map<String, Object> uc = new LinkedHashMap<>();
                    uc.put("class_key", u.classKeys.get(good));
                    Map<?, ?> k = (Map<?, ?>) cls.get(u.classKeys.get(good));
                    uc.put("user_class_open_time", k == null ? "" : String.valueOf(k.get("open_time")));
                    r.put("user_class_info", uc);
                }
                return r;
            }
            case "should_user_purchase_class": {
                Map<String, Object> c = find("classes", "good_id", num(p, "good_id", -1));
                boolean full = false;
                if (c != null) for (Object o : (List<?>) c.get("classes")) {
                    Map<?, ?> k = (Map<?, ?>) o;
                    if (!String.valueOf(k.get("key")).equals(p.get("class_key")) && num(k.get("num"), 0) >= num(k.get("limit"), 0)) full = true;
                }
                u.classKeys.put(num(p, "good_id", -1), p.getOrDefault("class_key", ""));
                r.put("is_class_full", full);
                r.put("should_purchase", !owns(u, num(p, "good_id", -1)));
                return r;
            }
            case "is_class_sale_open": {
                Map<String, Object> c = find("classes", "good_id", num(p, "good_id", -1));
                r.put("is_sale_open", c != null && Boolean.TRUE.equals(c.get("sale_open")));
                return r;
            }
            case "report_scene_purchase":
            case "get_scene_info": {
                Map<String, Object> s = find("scenes", "scene_key", p.get("scene_key"));
                if (s != null && s.get("class_nickname") != null) s = cashBack(s, u);
                r.put("scene_info", s == null ? null : Json.write(s));
                return r;
            }
            case "decipher_card_name": {
                Map<String, Object> c = find("cards", "card_name", dec(p.get("card_name")));
                if (c == null) return fail("unknown card", 10);
                r.put("card_alias", c.get("card_alias"));
                r.put("card_data", Json.write(c.get("card_data")));
                r.put("valid_days", c.get("valid_days"));
                r.put("card_type", c.get("card_type"));
                return r;
            }
            case "user_apply_class": {
                String batch = dec(p.get("batch_nickname"));
                Map<String, Object> b = find("class_batches", "batch_nickname", batch);
                if (b == null) return fail("no such batch", 24);
                stats.add("apply " + batch + " " + dec(p.get("leader_apply_info")));
                r.put("apply_result", Json.write(applyClass(u, b, base)));
                return r;
            }
            case "good_sign": {
                // the pay SDK's order, signed over its fields: WeChat's PayReq fields for wxpay, else Alipay's order string
                Map<String, Object> order = new TreeMap<>(Json.obj(dec(p.get("good_sign_info"))));
                order.put("good_type", p.getOrDefault("good_type", ""));
                order.put("out_trade_no", u.tag + "-" + nextId++);
                StringBuilder fields = new StringBuilder();
                order.forEach((k, v) -> fields.append(fields.length() == 0 ? "" : "&").append(k).append('=').append(v));
                String sign = StubServer.hex("SHA-1", (fields + u.asrKey).getBytes(StandardCharsets.UTF_8));
                stats.add("good_sign " + fields);
                // WeChat Pay issues the prepay id from its own unified order and expects a sign
                // made with the merchant's key over these request fields. Here prepayid is this
                // server's out_trade_no, and noncestr and sign both come from a SHA-1 of the order
                // fields plus the user's asrKey.
                if ("wxpay".equals(order.get("pay_channel"))) {
                    Map<String, Object> req = new LinkedHashMap<>();
                    req.put("appid", conf().get("wechat_app_id"));
                    req.put("partnerid", conf().get("wechat_partner_id"));
                    req.put("prepayid", order.get("out_trade_no"));
                    req.put("noncestr", sign.substring(0, 16));
                    req.put("timestamp", String.valueOf(t));
                    req.put("package", "Sign=WXPay");
                    req.put("sign", sign);
                    r.put("response", Json.write(req));
                } else {
                    // Alipay's order strings carry URL-encoded values, a sign_type and an RSA
                    // signature made with the app's private key. This one joins the raw key-sorted
                    // fields and appends the SHA-1 hex as sign.
                    r.put("response", fields + "&sign=" + sign);
                }
                return r;
            }
            case "fix_sync_problem": {
                // the 404 fix: the previous sync's copy of that file is dropped, so the next login offers no download of it
                String name = p.getOrDefault("cloud_name", "");
                if (!"nbk_sync_404_fix".equals(p.get("problem_key"))) return fail("unknown problem " + p.get("problem_key"), 1);
                if (!name.equals("watch.compress") && !((List<?>) conf().get("notebooks")).contains(name)) return fail("no such sync file " + name, 25);
                if (u.doneTag != null) store.remove(u.tag + "/" + u.doneTag + "/" + name);
                return r;
            }
            case "get_live_event_info": {
                Map<String, Object> e = find("live_events", "id", num(p, "live_event_id", -1));
                if (e == null) return fail("no such live event", 11);
                r.putAll(e);
                r.put("stat", "succ");
                String at = stamp();
                r.put("live_event_stat", at.compareTo(String.valueOf(e.get("start_time"))) < 0 ? 0 : at.compareTo(String.valueOf(e.get("end_time"))) < 0 ? 1 : 2);
                return r;
            }
            case "get_live_play_url":
            case "getsig": {
                Map<String, Object> e = find("live_events", "room_id", p.get("roomid")), l = new LinkedHashMap<>(), d = new LinkedHashMap<>();
                l.put("errorCode", e == null ? 404 : 0);
                l.put("errorInfo", e == null ? "no such live room" : "");
                d.put("roomid", p.getOrDefault("roomid", ""));
                if (cmd.equals("getsig")) {
                    d.put("userid", p.getOrDefault("userid", ""));
                    d.put("usersig", StubServer.hex("SHA-1", (u.asrKey + p.get("userid") + p.get("roomid") + p.get("key")).getBytes(StandardCharsets.UTF_8)));
                } else {
                    d.put("push_url", base + "/live/push/" + p.get("roomid"));
                }
                d.put("play_url", base + "/live/" + p.get("roomid") + ".m3u8");
                l.put("data", d);
                return l;
            }
            case "send_live_room_group_message": {
                Msg m = newMsg(u, p.getOrDefault("group_tag", ""), 0, 0);
                m.text = dec(p.get("message"));
                return r;
            }
            // ---- quests ----
            case "get_current_quest_list":
                questLists(u, r);
                return r;
            case "take_quest_v2": {
                int id = num(p, "quest_id", -1);
                Map<String, Object> s = find("quests", "quest_id", id);
                if (s == null) return fail("no such quest", 12);
                int good = num(s.get("good_id"), 0);
                if (good != 0 && !owns(u, good)) return fail("quest not purchased", 9);
                Quest q = u.quests.get(id);
                if (q == null) {
                    if (!pay(u, num(s.get("price"), 0))) return fail("not enough points", 13);
                    q = giveQuest(u, s, t);
                }
                // the version served: the seed's own when it names one (a quest older than the app's file), else the app's
                q.version = s.containsKey("version_code") ? num(s.get("version_code"), 0) : num(p, "quest_version_code", 0);
                questFields(q, r, false);
                if (s.get("class_info") != null) {
                    r.put("class_info", Json.write(s.get("class_info")));
                    r.put("preset_class_step_detail", dayDetail(s, q.day));
                }
                return r;
            }
            case "give_up_quest":
                if (u.quests.remove(num(p, "quest_id", -1)) == null) return fail("quest not taken", 14);
                u.abandoned.add(num(p, "quest_id", -1));
                return r;
            case "reset_quest":
            case "upgrade_quest_version": {
                Quest q = quest(u, p);
                if (q == null) return fail("quest not taken", 14);
                if (cmd.equals("reset_quest")) {
                    q.day = q.gain = 0;
                    q.steps.clear();
                    q.start = q.open = t;
                    q.deadline = t + num(find("quests", "quest_id", q.id).get("deadline_days"), 7) * DAY;
                } else {
                    q.day = num(p, "new_step", q.day);
                    q.version = num(p, "new_quest_version_code", q.version);
                }
                return questFields(q, r, false);
            }
            case "gain_quest_step_reward_v2": {
                Quest q = quest(u, p);
                if (q == null) return fail("quest not taken", 14);
                int step = num(p, "step_idx", -1), inc = 0;
                if (q.steps.add(step)) inc = stepReward(q, step);
                q.gain += inc;
                u.points += inc;
                r.put("quest_gain_point", q.gain);
                r.put("reward_point", inc);
                r.put("user_point", u.points);
                return r;
            }
            case "quest_set_auto_grade_question_page_answer": {
                if ("exam".equals(p.get("question_page_type"))) {
                    Exam e = u.exams.get(num(p, "question_page_id", -1));
                    if (e == null || e.done || !e.key.equals(p.get("auth_key"))) return fail("question page state error", 110);
                    e.done = true;
                }
                Exam handedIn = u.exams.computeIfAbsent(num(p, "question_page_id", -1), k -> new Exam());
                handedIn.answer = dec(p.get("user_answer"));
                handedIn.grade = p.getOrDefault("user_answer_grade_point", "0");
                Quest q = quest(u, p);
                int inc = Math.max(0, num(p, "user_answer_grade_point", 0));
                u.points += inc;
                if (q != null) {
                    q.steps.add(num(p, "step_idx", -1));
                    q.gain += inc;
                }
                r.put("quest_gain_point", q == null ? inc : q.gain);
                r.put("reward_point", inc);
                r.put("user_point", u.points);
                r.put("user_answer_stat", dec(p.get("user_answer")).isEmpty() ? "empty" : "graded");
                // each photo_review answer goes to the teachers as a quiz question, named back by its quiz_key
                Map<String, Object> quizIds = new LinkedHashMap<>();
                for (Object o : p.containsKey("quiz_data") ? (List<?>) Json.parse(dec(p.get("quiz_data"))) : new ArrayList<>()) {
                    Map<String, Object> review = Json.obj(String.valueOf(o)), content = new LinkedHashMap<>();
                    content.put("question", review.get("text"));
                    content.put("hints", review.get("photo_review_image_urls"));
                    QuizQuestion quizQuestion = ask(u, Json.write(content), t);
                    quizQuestion.review = true;
                    quizIds.put(String.valueOf(review.get("quiz_key")), quizQuestion.id);
                }
                r.put("quiz_id_list", quizIds);
                return r;
            }
            case "finish_today_quest":
            case "all_finish_today_quest": {
                Quest q = quest(u, p);
                if (q == null) return fail("quest not taken", 14);
                if (num(p, "local_quest_day", q.day) != q.day) return fail("quest day mismatch", 15);
                int inc = 0;
                if (cmd.equals("all_finish_today_quest")) {
                    int n = stepCount(q);
                    for (int i = 0; i < n; i++) if (q.steps.add(i)) inc += stepReward(q, i);
                    q.gain += inc;
                    u.points += inc;
                    r.put("reward_point", inc);
                    r.put("user_point", u.points);
                }
                // a seeded quest's push_data (its infolist of cards) comes with each of its days' finish
                Map<String, Object> s = find("quests", "quest_id", q.id);
                if (s != null && s.get("push_data") != null) r.put("push_data", s.get("push_data"));
                nextDay(q, t - t % DAY + DAY);
                return questFields(q, r, false);
            }
            case "move_to_next_day_quest":
            case "move_to_next_day_quest_free": {
                Quest q = quest(u, p);
                if (q == null) return fail("quest not taken", 14);
                int cost = cmd.endsWith("free") ? 0 : num(p, "cost_point", 0);
                boolean moved = cmd.endsWith("free") ? owns(u, num(p, "good_id", -1)) : pay(u, cost);
                // finish_today_quest has moved the quest to its next day, opening tomorrow: a speed-up opens that day now
                if (moved && q.open > t) q.open = t;
                else if (moved) nextDay(q, t);
                r.put("move_result", moved ? "succ" : "fail");
                questFields(q, r, false);
                r.put("user_point", u.points);
                r.put("cost_point", cost);
                return r;
            }
            case "postpone_quest_deadline": {
                Quest q = quest(u, p);
                if (q == null) return fail("quest not taken", 14);
                int cost = num(p, "cost_point", 0);
                boolean done = pay(u, cost);
                if (done) q.deadline += num(p, "day", 0) * DAY;
                r.put("cmd_result", done ? "succ" : "fail");
                questFields(q, r, false);
                r.put("user_point", u.points);
                r.put("cost_point", cost);
                return r;
            }
            case "revive_quest": {
                Quest q = quest(u, p);
                if (q == null) return fail("quest not taken", 14);
                int cost = num(p, "revive_price", 0);
                boolean done = q.deadline < t && pay(u, cost);
                if (done) {
                    q.open = t;
                    q.deadline = t + num(find("quests", "quest_id", q.id).get("deadline_days"), 7) * DAY;
                }
                r.put("revive_result", done ? "succ" : "fail");
                questFields(q, r, false);
                r.put("user_point", u.points);
                r.put("cost_point", done ? cost : 0);
                return r;
            }
            case "finish_quest_and_get_reward_v3":
            case "achieve_quest": {
                int id = num(p, "quest_id", -1);
                Quest q = u.quests.get(id);
                Map<String, Object> s = find("quests", "quest_id", id);
                if (q == null || s == null) return fail("quest not taken", 14);
                if (q.day < num(s.get("day_count"), days(s).size())) return fail("quest not finished", 16);
                int inc = u.achieved.add(id) ? num(s.get("reward_point"), 0) : 0;
                u.quests.remove(id);
                u.points += inc;
                r.put("reward_point", inc);
                r.put(cmd.equals("achieve_quest") ? "current_point" : "user_point", u.points);
                r.put("special_mission_id", num(s.get("special_mission_id"), 0));
                r.put("reward_good_id", 0);
                return r;
            }
            case "read_class_info_and_step":
            case "read_preset_class_step": {
                Map<String, Object> s = find("quests", "quest_id", num(p, "preset_class_id", -1));
                if (s == null || s.get("class_info") == null) return fail("no such class", 12);
                r.put("class_info", Json.write(s.get("class_info")));
                r.put("preset_class_step_detail", dayDetail(s, num(p, "preset_class_step", 0)));
                return r;
            }
            case "do_quest_key": {
                Map<String, Object> s = find("quests", "quest_key", p.get("quest_key"));
                if (s == null) return fail("invalid quest key", 17);
                r.put("quest_key", s.get("quest_key"));
                r.put("qr_code_url", base + "/qr/" + s.get("quest_key"));
                r.put("detail", String.valueOf(s.get("title")));
                return r;
            }
            case "get_question_page": {
                Map<String, Object> page = find("question_pages", "question_page_id", num(p, "question_page_id", -1));
                if (page == null) return fail("no such question page", 12);
                r.putAll(page);
                r.put("stat", "succ");
                r.put("put_img_urls", expiring(putUrls(base, u, "img", num(page.get("img_cnt"), 0)), t + confNum("upload_url_ttl")));
                r.put("put_mp3_urls", expiring(putUrls(base, u, "mp3", num(page.get("mp3_cnt"), 0)), t + confNum("upload_url_ttl")));
                Exam handedIn = u.exams.get(num(p, "question_page_id", -1));
                if (handedIn != null && !handedIn.answer.isEmpty()) {
                    // "2": handed in (the app reads "1" as 弃考 and "3" as 超时)
                    r.put("user_answer_stat", "2");
                    r.put("user_answer", handedIn.answer);
                    r.put("user_answer_grade_point", handedIn.grade);
                }
                return r;
            }
            case "start_answer_question_page": {
                Exam e = u.exams.computeIfAbsent(num(p, "question_page_id", -1), k -> new Exam());
                if (e.done) return fail("question page already submitted", 119);
                e.key = p.get("auth_key");
                e.limit = num(p, "page_time_limit", 0);
                r.put("start_time", t);
                r.put("end_time", t + e.limit);
                return r;
            }
            // ---- group voice rooms ----
            case "post_group_voice":
            case "post_group_match_part_voice": {
                // the rooms' rule: below 90 the account is banned from sending
                if (u.reputation < 90) return fail("user banned", 106);
                Msg m = newMsg(u, p.getOrDefault("group_tag", ""), num(p, "user_voice_id", 0), num(p, "voice_length", 0));
                if (cmd.equals("post_group_match_part_voice")) {
                    // the part's lines are what others read back as its text; the likes given with it count at once
                    Map<String, Object> match = Json.obj(dec(p.get("json_match_data")));
                    m.event = num(p, "event_id", 0);
                    m.text = Json.write(match.get("role_data"));
                    like(u, ((Map<?, ?>) match.get("like_detail")).get("msg_list"));
                } else {
                    m.eval = 1;
                    // the app sends its score of the take as a fraction ("0.9"); the mark is in percent
                    m.evalPath = "teacher/" + (Double.parseDouble(p.getOrDefault("asr_rating", "0")) * 100 >= confNum("teacher_good_rating") ? "good" : "again") + ".wav";
                    m.evalLength = 2;
                }
                voiceFields(r, u, base);
                r.put("msg_id", m.id);
                r.put("msg_time", m.time);
                return r;
            }
            case "fresh_current_voice_url":
                voiceFields(r, u, base);
                return r;
            case "get_group_msgs":
            case "get_group_msgs_from_teacher":
            case "get_group_eval_msgs_v2":
            case "get_my_group_teacher_eval_msgs": {
                String g = p.get("group_tag");
                List<Map<String, Object>> out = new ArrayList<>();
                for (Msg m : msgs) {
                    if (m.banned || m.event != 0) continue;
                    if (!cmd.equals("get_my_group_teacher_eval_msgs") && !m.group.equals(g)) continue;
                    if (cmd.equals("get_my_group_teacher_eval_msgs") && m.userId != u.id) continue;
                    if (!cmd.equals("get_group_msgs") && m.eval == 0) continue;
                    out.add(msgJson(m));
                }
                r.put(cmd.equals("get_group_eval_msgs_v2") ? "eval_msgs" : "msgs", out);
                if (cmd.equals("get_group_msgs")) {
                    voiceFields(r, u, base);
                    likeFields(r, u);
                    // -1: this user has sent no voice in the group yet (the app may send one)
                    if (msgs.stream().noneMatch(m -> m.userId == u.id && m.group.equals(g) && m.event == 0)) {
                        r.put("user_group_like_num", -1);
                    }
                    r.put("user_group_reputation", u.reputation);
                    // 1: teachers review this group's voices (post_group_voice adds a review to each)
                    r.put("group_eval_stat", 1);
                    Map<String, Object> room = find("talk_rooms", "group_tag", g);
                    if (room != null) {
                        r.put("asr_tag", room.get("asr_tag"));
                        r.put("asr_text", room.get("asr_text"));
                        r.put("asr_level", room.get("asr_level"));
                    }
                }
                return r;
            }
            case "get_group_match_message_with_my_part": {
                String g = p.get("group_tag");
                int ev = num(p, "event_id", 0);
                List<Map<String, Object>> out = new ArrayList<>();
                for (Msg m : msgs) {
                    if (m.banned || !m.group.equals(g) || m.event != ev) continue;
                    if (m.userId == u.id) r.put("my_msg", msgJson(m));
                    else out.add(msgJson(m));
                }
                r.put("msgs", out);
                voiceFields(r, u, base);
                // one upload url per script line: the app takes the url of a line by its index
                r.put("put_role_urls", putUrls(base, u, "role", "true".equals(p.get("is_put")) ? num(p, "line_cnt", 0) : 0));
                likeFields(r, u);
                r.put("user_group_reputation", u.reputation);
                r.put("group_eval_stat", out.size());
                return r;
            }
            case "get_today_group_match_event": {
                Map<String, Object> room = find("talk_rooms", "group_tag", p.get("group_tag"));
                if (room == null) return fail("no match event today", 11);
                r.put("url", base + "/" + room.get("match_start"));
                List<String> urls = new ArrayList<>();
                for (Object o : (List<?>) room.get("match_end")) urls.add(base + "/" + o);
                r.put("urls", urls);
                return r;
            }
            case "user_like_group_msgs":
            case "user_like_match_group_msgs": {
                like(u, Json.obj(dec(p.get("like_detail"))).get("msg_list"));
                likeFields(r, u);
                return r;
            }
            case "user_ban_group_msg":
            case "user_ban_match_group_msg": {
                int cost = num(p, "price", 0);
                Msg target = null;
                for (Msg m : msgs) if (m.id == num(p, "msg_id", -1)) target = m;
                if (target == null) return fail("no such message", 12);
                if (!pay(u, cost)) return fail("not enough points", 13);
                target.banned = true;
                r.put("user_point", u.points);
                r.put("cost_point", cost);
                return r;
            }
            case "get_user_group_like_num":
                likeFields(r, u);
                return r;
            case "get_user_like_detail": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (String n : u.likedBy) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("user_name", n);
                    out.add(m);
                }
                r.put("user_like_detail", out);
                return r;
            }
            // ---- Q&A ----
            case "get_my_quiz_question_list":
            case "get_my_quiz_questions": {
                List<Map<String, Object>> open = new ArrayList<>(), closed = new ArrayList<>();
                String before = p.get("before_question_update_time");
                for (QuizQuestion q : quiz.values()) {
                    if (q.userId != u.id || q.deleted) continue;
                    if (before != null && !before.isEmpty() && q.updated.compareTo(before) >= 0) continue;
                    (q.closed ? closed : open).add(quizJson(q));
                }
                if (cmd.equals("get_my_quiz_questions")) {
                    open.addAll(closed);
                    r.put("my_questions", open);
                } else {
                    r.put("my_unclosed_questions", open);
                    r.put("my_closed_questions", closed);
                    r.put("unclosed_question_limit", confNum("unclosed_question_limit"));
                    r.put("cost_point", confNum("quiz_cost_point"));
                    r.put("quiz_auth", u.asrKey);
                }
                return r;
            }
            case "get_quiz_question_post_auth": {
                int n = num(p, "img_cnt", 0);
                List<String> keys = new ArrayList<>();
                // a photo is named in the question by its key and served under /quiz_question/questions/
                for (int i = 0; i < n; i++) keys.add(u.tag + "_" + (nextId + i) + ".jpg");
                List<String> urls = new ArrayList<>();
                for (String k : keys) urls.add(base + "/store/quiz/" + k);
                nextId += n;
                r.put("put_img_urls", urls);
                r.put("put_img_keys", keys);
                return r;
            }
            case "post_quiz_question": {
                int open = 0;
                for (QuizQuestion q : quiz.values()) if (q.userId == u.id && !q.closed && !q.deleted && !q.review) open++;
                int cost = num(p, "cost_point", 0);
                if (open >= confNum("unclosed_question_limit") || !pay(u, cost)) {
                    r.put("post_result", "fail");
                    r.put("user_point", u.points);
                    return r;
                }
                QuizQuestion q = ask(u, dec(p.get("question_msg_data")), t);
                q.tag = num(p, "question_tag", 0);
                r.put("post_result", "succ");
                r.put("question_info", quizJson(q));
                r.put("user_point", u.points);
                return r;
            }
            case "update_quiz_question":
            case "close_quiz_question":
            case "delete_quiz_question":
            case "insert_user_comment":
            case "get_quiz_question_detail": {
                QuizQuestion q = quiz.get(num(p, "question_id", -1));
                if (q == null || q.deleted) return fail("no such question", 12);
                if (!cmd.equals("get_quiz_question_detail") && !cmd.equals("insert_user_comment") && q.userId != u.id)
                    return fail("not your question", 19);
                if (!cmd.equals("get_quiz_question_detail")) {
                    q.updated = time(t);
                }
                if (cmd.equals("update_quiz_question")) {
                    q.data = dec(p.get("question_msg_data"));
                    q.tag = num(p, "question_tag", q.tag);
                    q.step++;
                    // a question the teacher asked more of, once completed, waits for the teacher again
                    if (q.nextStep == 2) q.nextStep = 3;
                } else if (cmd.equals("close_quiz_question")) {
                    q.closed = true;
                    q.nextStep = 4;
                } else if (cmd.equals("delete_quiz_question")) {
                    q.deleted = true;
                } else if (cmd.equals("insert_user_comment")) {
                    q.comments.add(dec(p.get("comment_msg_data")));
                    q.step++;
                    if (!q.closed) q.nextStep = 3;
                }
                r.put("question_info", quizJson(q));
                return r;
            }
            // ---- AI ----
            case "ai_dialog_logic":
                return ai(p, u, base);
            case "ai_translate_quiz": {
                String text = dec(p.get("text")), trans = dec(p.get("trans")), mode = p.getOrDefault("mode", "");
                if (mode.equals("service") || mode.equals("status")) {
                    r.put("service", conf().get("translate_service"));
                    r.put("content", "");
                    return r;
                }
                // the reference translation of a quiz sentence is the dictionary entry that translates it;
                // the guidance is its dictionary words (else its reading), and a reply's break data its words'
                Map<String, Object> d = find("dictionary", "trans", text);
                String answer = d == null ? "" : String.valueOf(d.get("text")), reading = d == null ? "" : String.valueOf(d.get("kana"));
                StringBuilder words = new StringBuilder(), notes = new StringBuilder();
                for (Map<String, Object> w : list("dictionary")) {
                    if (answer.contains(String.valueOf(w.get("text"))) && !answer.equals(w.get("text"))) {
                        words.append(w.get("text")).append(' ');
                        notes.append(w.get("text")).append('（').append(w.get("kana")).append("，").append(w.get("part")).append("）：").append(w.get("trans")).append('\n');
                    }
                }
                String knowledge = d == null ? "没有这句的参考翻译" : notes.length() > 0 ? notes.toString().trim() : "整句读作：" + reading;
                Map<String, Object> resp = new LinkedHashMap<>();
                resp.put("break_data", breakData(answer));
                if (mode.equals("v2_eval")) {
                    int same = 0;
                    for (char c : answer.toCharArray()) if (trans.indexOf(c) >= 0) same++;
                    int point = answer.isEmpty() ? 0 : 100 * same / answer.length();
                    resp.put("eval_point", point);
                    resp.put("eval_reason", answer.isEmpty() ? "没有这句的参考翻译" : "与参考翻译相同的字占" + point + "%");
                    resp.put("correct_translate", answer);
                    resp.put("support_info", knowledge);
                } else if (mode.equals("v2_guide")) {
                    resp.put("text_translate_example", answer);
                    resp.put("translate_knowledge", knowledge);
                    resp.put("translate_method", answer.isEmpty() ? knowledge : "照参考翻译的读音「" + reading + "」逐词译出");
                } else if (mode.equals("v2_hint")) {
                    resp.put("word_hint_text", words.toString().trim());
                    resp.put("word_hint_text_break_data", breakData(words.toString().trim()));
                    resp.put("text_translate_hint", answer.isEmpty() ? knowledge : "参考翻译共" + answer.length() + "个字，读音以「" + reading.charAt(0) + "」开头");
                } else if (mode.equals("dict")) {
                    Map<String, Object> w = find("dictionary", "text", text);
                    answer = w == null ? "没有查到：" + text : gloss(w);
                }
                r.put("src", text);
                r.put("content", answer);
                r.put("ai_resp", resp);
                return r;
            }
            default:
                return null;
        }
    }

    /**
     * A class application's result: refused for a batch whose good the user doesn't own or outside
     * its apply period; else the batch's class (its quest id), the students so far, its group's QR
     * and the join deadline the app reckons (the last apply day's end plus join_delay_time). A
     * repeat answers the class given before.
     */
    Map<String, Object> applyClass(User u, Map<String, Object> b, String base) {
        Map<Integer, Map<String, Object>> applied = applications.computeIfAbsent(String.valueOf(b.get("batch_nickname")), k -> new LinkedHashMap<>());
        if (applied.containsKey(u.id)) return applied.get(u.id);
        int good = num(b.get("require_purchase_good_id"), 0);
        String now = stamp(), last = String.valueOf(b.get("last_valid_day"));
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("success", false);
        if (good != 0 && !owns(u, good)) a.put("error_message", "报名前请先购买课程");
        else if (now.compareTo(String.valueOf(b.get("apply_start_time"))) < 0 || now.compareTo(last + "-235959") > 0) a.put("error_message", "不在报名时间内");
        else {
            LocalTime delay = LocalTime.parse(String.valueOf(b.getOrDefault("join_delay_time", "090000")), DateTimeFormatter.ofPattern("HHmmss"));
            a.put("success", true);
            a.put("class_id", b.get("quest_id"));
            a.put("name", b.get("title"));
            a.put("student_number", applied.size() + 1);
            a.put("qr_code_url", base + "/push/class/qr_" + b.get("quest_id") + ".png");
            a.put("image_url", a.get("qr_code_url"));
            a.put("deadline", LocalDateTime.parse(last + "235959", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    .plusSeconds(delay.toSecondOfDay()).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
            applied.put(u.id, a);
            // the class's quest is the applicant's, opening on the class's first day
            int id = num(b.get("quest_id"), -1), first = (int) LocalDate.parse(String.valueOf(b.get("first_valid_time")),
                    DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(APP_ZONE).toEpochSecond();
            Map<String, Object> quest = find("quests", "quest_id", id);
            if (!u.quests.containsKey(id) && quest != null) giveQuest(u, quest, Math.max(now(), first));
        }
        return a;
    }

    /** The quest s, new to u from `open` (an abandoned one taken again is no longer abandoned). */
    Quest giveQuest(User u, Map<String, Object> s, int open) {
        Quest q = new Quest();
        q.id = num(s.get("quest_id"), -1);
        q.start = q.open = open;
        q.deadline = open + num(s.get("deadline_days"), 7) * DAY;
        u.quests.put(q.id, q);
        u.abandoned.remove(q.id);
        return q;
    }

    Map<String, Object> reward(Map<String, Object> r, User u, int inc) {
        u.points += inc;
        r.put("increase_point", inc);
        r.put("current_point", u.points);
        return r;
    }

    boolean owns(User u, int goodId) {
        if (u.goods.contains(goodId)) return true;
        Map<String, Object> g = find("goods", "good_id", goodId);
        if (g == null || g.get("parts") == null) return false;
        for (Object o : (List<?>) g.get("parts")) if (!u.goods.contains(num(o, -1))) return false;
        return !((List<?>) g.get("parts")).isEmpty();
    }

    /**
     * A cash-back panel's scene info: purchase_count counts the accounts owning one of the goods its class's intro
     * supports (support_cash_back_goods); an owner is in the presale list if the intro is_presale, else the formal-sale one.
     */
    Map<String, Object> cashBack(Map<String, Object> scene, User u) {
        Map<?, ?> data = (Map<?, ?>) find("class_batches", "batch_nickname", scene.get("class_nickname")).get("scene_data");
        int buyers = 0;
        boolean buyer = false, presale = Boolean.TRUE.equals(data.get("is_presale"));
        for (User a : users.values()) {
            for (Object g : (List<?>) data.get("support_cash_back_goods")) {
                if (!owns(a, num(g, -1))) continue;
                buyers++;
                buyer |= a == u;
                break;
            }
        }
        Map<String, Object> info = new LinkedHashMap<>(scene);
        info.put("purchase_count", buyers);
        info.put("is_user_in_presale_list", buyer && presale);
        info.put("is_user_in_formalsale_list", buyer && !presale);
        return info;
    }

    int sceneCost(String book, String idx) {
        for (Map<String, Object> s : list("scenes")) {
            if (book.equals(s.get("bookname")) && idx.equals(String.valueOf(s.get("sceneIdx")))) return num(s.get("cost_point"), 0);
        }
        return confNum("scene_cost");
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> stepsOf(Quest q) {
        Map<String, Object> s = find("quests", "quest_id", q.id);
        List<Map<String, Object>> d = s == null ? new ArrayList<>() : days(s);
        if (d.isEmpty()) return new ArrayList<>();
        return (List<Map<String, Object>>) d.get(Math.min(q.day, d.size() - 1)).get("step_list");
    }

    int stepCount(Quest q) {
        return stepsOf(q).isEmpty() ? headerSteps(q) : stepsOf(q).size();
    }

    /** A quest without a daily_list gives its steps a day in step_count: one number for every day, or a list of one a day. */
    int headerSteps(Quest q) {
        Object n = find("quests", "quest_id", q.id).get("step_count");
        List<?> perDay = n instanceof List ? (List<?>) n : null;
        return perDay == null ? num(n, 0) : num(perDay.get(Math.min(q.day, perDay.size() - 1)), 0);
    }

    /**
     * The coins that a step credits, as its row shows them (the app's QuestManager.getRewardPointOf): a day's first
     * step 5, or 20 when it is a tap or share step (a class quest's one-entry share table resolves both to
     * TYPE_TAP_PROGRESS; no quest without a daily_list starts a day with one in the app's files); a later step its
     * reward_point, or for a quest without a daily_list its step_reward (the reward_point of the app's own file).
     */
    int stepReward(Quest q, int step) {
        List<Map<String, Object>> st = stepsOf(q);
        if (step < 0 || step >= stepCount(q)) return 0;
        if (step == 0) return !st.isEmpty() && Set.of("tap", "share").contains(st.get(0).get("main_type")) ? 20 : 5;
        return num(st.isEmpty() ? find("quests", "quest_id", q.id).get("step_reward") : st.get(step).get("reward_point"), 0);
    }

    void nextDay(Quest q, int open) {
        q.day++;
        q.open = open;
        q.steps.clear();
    }

    void keepFile(String from, String to) {
        byte[] b = store.get(from);
        if (b != null) store.putIfAbsent(to, b);
    }

    Msg newMsg(User u, String group, int voiceId, int length) {
        Msg m = new Msg();
        m.id = nextId++;
        m.userId = u.id;
        m.group = group;
        m.voiceId = voiceId;
        m.length = length;
        m.time = time(now());
        msgs.add(m);
        return m;
    }

    Map<String, Object> msgJson(Msg m) {
        Map<String, Object> r = new LinkedHashMap<>();
        User w = byId(m.userId);
        r.put("msg_id", m.id);
        r.put("user_id", m.userId);
        r.put("user_gender", w == null ? 0 : w.gender);
        r.put("user_voice_id", m.voiceId);
        r.put("user_name", w == null ? "" : w.name);
        r.put("msg_time", m.time);
        r.put("msg_text", m.text);
        r.put("voice_length", m.length);
        r.put("msg_type", m.event == 0 ? 0 : 1);
        r.put("msg_like", m.likes);
        r.put("group_tag", m.group);
        if (m.eval != 0) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("eval_stat", m.eval);
            e.put("eval_path", m.evalPath);
            e.put("voice_length", m.evalLength);
            Map<String, Object> misc = new LinkedHashMap<>();
            misc.put(String.valueOf(confNum("teacher_id")), e);
            r.put("msg_misc", Json.write(misc));
        } else {
            r.put("msg_misc", "{}");
        }
        return r;
    }

    void voiceFields(Map<String, Object> r, User u, String base) {
        int id = nextId++;
        r.put("next_user_voice_id", id);
        r.put("next_user_voice_url", base + "/store/voice/" + u.tag + "/" + id + ".mp3");
    }

    void like(User u, Object msgList) {
        for (Object o : (List<?>) msgList) {
            int id = num(((Map<?, ?>) o).get("msg_id"), -1);
            for (Msg m : msgs) {
                if (m.id == id && u.likedMsgs.add(id)) {
                    m.likes++;
                    User w = byId(m.userId);
                    w.likes++;
                    w.totalLikes++;
                    w.likedBy.add(u.name);
                }
            }
        }
    }

    void likeFields(Map<String, Object> r, User u) {
        r.put("user_group_like_num", u.likes);
        r.put("user_total_group_like_num", u.totalLikes);
    }

    List<String> putUrls(String base, User u, String kind, int n) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(base + "/store/" + kind + "/" + u.tag + "/" + (nextId++));
        return l;
    }

    List<String> expiring(List<String> urls, int until) {
        for (String url : urls) uploadDeadlines.put(url.substring(url.indexOf("/store/") + "/store/".length()), until);
        return urls;
    }

    boolean uploadExpired(String path) {
        Integer until = uploadDeadlines.get(path);
        return until != null && now() > until;
    }

    /** A new question of the user's to the teachers, with its content JSON, listed from now. */
    QuizQuestion ask(User u, String data, int t) {
        QuizQuestion q = new QuizQuestion();
        q.id = nextId++;
        q.userId = u.id;
        q.data = data;
        q.updated = time(t);
        quiz.put(q.id, q);
        return q;
    }

    Map<String, Object> quizJson(QuizQuestion q) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("question_id", q.id);
        r.put("user_id", q.userId);
        r.put("question_tag", q.tag);
        r.put("question_msg_data", q.data);
        r.put("question_next_step", q.nextStep);
        r.put("msg_data_step", q.step);
        r.put("question_update_time", q.updated);
        r.put("question_status", q.closed ? 2 : 1);
        r.put("question_comments", q.comments);
        // the app sets 10 apart (not unsolved, its photos as paths, no owner actions)
        r.put("question_reply_status", q.review ? 10 : 0);
        User w = byId(q.userId);
        r.put("user_name", w == null ? "" : w.name);
        r.put("teacher_reply", q.reply);
        return r;
    }

    // ---- AI: answers from the seeded script of the scene that the request names ----

    @SuppressWarnings("unchecked")
    List<Object> aiLines(String scene, String key) {
        Map<String, Object> s = find("ai_scripts", "scene_tag", scene);
        return s == null ? null : (List<Object>) s.get(key);
    }

    /** The script's user line that shares the most characters with what the user said. */
    static String closest(List<Object> lines, String said) {
        String best = "";
        int bestSame = -1;
        for (Object line : lines) {
            int same = 0;
            for (char c : String.valueOf(line).toCharArray()) if (said.indexOf(c) >= 0) same++;
            if (same > bestSame) {
                bestSame = same;
                best = String.valueOf(line);
            }
        }
        return best;
    }

    /** A dictionary entry as a lookup answers it: reading, part of speech, meaning. */
    static String gloss(Map<String, Object> w) {
        return w.get("kana") + " " + w.get("part") + " " + w.get("trans");
    }

    /**
     * The app's break data of a text: per line, "start-length:Hkana" (hex) for each dictionary word found, longest first,
     * and "start-length" for the text between two words, so that the segments number the line's tokens as the app does.
     */
    String breakData(String text) {
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (out.length() > 0) out.append('\n');
            StringBuilder spans = new StringBuilder();
            int from = 0;
            for (int i = 0; i < line.length(); ) {
                Map<String, Object> word = null;
                for (Map<String, Object> w : list("dictionary")) {
                    String t = String.valueOf(w.get("text"));
                    if (!"文".equals(w.get("part")) && line.startsWith(t, i) && (word == null || t.length() > String.valueOf(word.get("text")).length())) word = w;
                }
                if (word == null) {
                    i++;
                    continue;
                }
                int len = String.valueOf(word.get("text")).length();
                gap(spans, line, from, i);
                if (spans.length() > 0) spans.append(';');
                spans.append(Integer.toHexString(i)).append('-').append(Integer.toHexString(len)).append(":H").append(word.get("kana"));
                i += len;
                from = i;
            }
            if (spans.length() > 0) gap(spans, line, from, line.length());
            out.append(spans);
        }
        return out.toString().trim().isEmpty() ? "" : out.toString();
    }

    /** Text between words is a segment without reading where the app numbers it as a token (DialogLine.containsJapanese). */
    static void gap(StringBuilder spans, String line, int from, int to) {
        if (!line.substring(from, to).matches("(?s).*[\\u3040-\\u30FF\\uFF65-\\uFF9F\\u4E00-\\u9FA50-9].*")) return;
        if (spans.length() > 0) spans.append(';');
        spans.append(Integer.toHexString(from)).append('-').append(Integer.toHexString(to - from));
    }

    Map<String, Object> ai(Map<String, String> p, User u, String base) {
        if (!u.password.equals(p.getOrDefault("hash_key", "")) && !p.containsKey("free_sign_auth")) return fail("ai auth failed", 20);
        Map<String, Object> req = Json.obj(dec(p.get("text")));
        String scene = dec(p.get("scene_tag"));
        String sub = String.valueOf(req.get("sub_cmd")), mode = String.valueOf(req.get("mode"));
        Map<String, Object> r = ok();
        r.put("break_data", "");
        switch (sub) {
            case "ai_role_play": {
                Map<?, ?> c = (Map<?, ?>) req.get("content");
                if (mode.equals("role_play_ai_dict_phrase")) {
                    Map<String, Object> w = find("dictionary", "text", c.get("word"));
                    r.put("ai_resp", w == null ? "" : gloss(w));
                    return r;
                }
                List<Object> lines = aiLines(scene, "lines"), userLines = aiLines(scene, "user_lines");
                if (lines == null || userLines == null) return fail("no script for scene " + scene, 1);
                String line;
                if (mode.equals("role_play_correct_voice")) {
                    Map<String, Object> resp = new LinkedHashMap<>();
                    resp.put("possible_user_asr_text", String.valueOf(c.get("user_sentence")));
                    resp.put("correct", closest(userLines, String.valueOf(c.get("user_sentence"))));
                    r.put("ai_resp", Json.write(resp));
                    r.put("break_data", breakData(String.valueOf(c.get("user_sentence"))));
                } else if (mode.equals("role_play_eval_all_v2")) {
                    // a target counts as met when one of the user's lines says it (its final 。 aside)
                    Map<String, Object> resp = new LinkedHashMap<>();
                    for (int i = 1; i <= 3; i++) {
                        String target = String.valueOf(c.get("target" + i)).replaceAll("。$", "");
                        boolean met = false;
                        for (Object said : (List<?>) c.get("user_lines")) met |= !target.isEmpty() && String.valueOf(said).contains(target);
                        resp.put("target_" + i, met);
                    }
                    r.put("ai_resp", Json.write(resp));
                } else if (mode.equals("role_play_improve")) {
                    // a line that says one of the script's user lines is praised, another gets the closest one;
                    // the break data is the user's line's
                    String said = String.valueOf(c.get("user_sentence"));
                    line = closest(userLines, said);
                    r.put("ai_resp", line.replace("。", "").equals(said.replace("。", "")) ? "很好！" : line);
                    r.put("break_data", breakData(said));
                } else if (mode.equals("role_play_hint_next")) {
                    // the user line that answers the AI's last line
                    int at = Math.max(0, lines.indexOf(String.valueOf(c.get("lastAI_line"))));
                    line = String.valueOf(userLines.get(Math.min(at, userLines.size() - 1)));
                    r.put("ai_resp", line);
                    r.put("break_data", breakData(line));
                } else {
                    // the AI's line after as many user lines as the dialog holds
                    int said = 0;
                    for (Object m : (List<?>) c.get("dialog")) said += "user".equals(((Map<?, ?>) m).get("role")) ? 1 : 0;
                    line = String.valueOf(lines.get(Math.min(said, lines.size() - 1)));
                    r.put("ai_resp", line);
                    r.put("break_data", breakData(line));
                    r.put("ai_finish", said >= lines.size() - 1);
                }
                r.putIfAbsent("ai_finish", false);
                int from = num(req.get("line_start"), 0), to = num(req.get("line_end"), -1);
                r.put("put_urls", putUrls(base, u, "ai_voice", Math.max(0, to - from + 1)));
                return r;
            }
            case "talk_voice_upload_auth":
                r.put("put_urls", putUrls(base, u, "ai_voice", Math.max(0, num(req.get("line_end"), -1) - num(req.get("line_start"), 0) + 1)));
                return r;
            case "talk_voice_asr": {
                String task = "task" + nextId++;
                asrTasks.put(task, u.tag + "#" + num(req.get("user_line_idx"), 0));
                r.put("task_id", task);
                // a second recognition, in the language the app asks for besides Japanese
                String task2 = String.valueOf(req.getOrDefault("iso_lang2", "")).isEmpty() ? "" : "task" + nextId++;
                if (!task2.isEmpty()) asrTasks.put(task2, asrTasks.get(task));
                r.put("task_id2", task2);
                return r;
            }
            case "talk_voice_asr_check": {
                String owner = asrTasks.get(String.valueOf(req.get("task_id")));
                if (owner == null) return fail("no such asr task", 21);
                String text = recognise(lastUpload(u, "ai_voice"));
                r.put("asr_text", text);
                r.put("asr_text2", asrTasks.containsKey(String.valueOf(req.get("task_id2"))) ? text : "");
                r.put("action", text.isEmpty() ? "retry" : "finish");
                return r;
            }
            case "ai_text_tts":
                r.put("audio_url", base + "/tts/" + Math.abs(String.valueOf(req.get("read_text")).hashCode()) + ".wav");
                return r;
            case "dialog_text_translate": {
                // into Japanese: the entry whose translation the text is; else the entry's translation
                boolean toJa = "ja".equals(req.get("to_lang"));
                Map<String, Object> d = find("dictionary", toJa ? "trans" : "text", req.get("src_text"));
                r.put("trans", d == null ? String.valueOf(req.get("src_text")) : String.valueOf(d.get(toJa ? "text" : "trans")));
                return r;
            }
            case "dictV2": {
                // block is the tapped word, tag_text its break-data item; the bubble shows the word and its reading itself
                Map<String, Object> d = find("dictionary", "text", req.get("block"));
                r.put("content", d == null ? "" : d.get("part") + "：" + d.get("trans"));
                return r;
            }
            case "service":
                r.put("double_voice_support", conf().get("double_voice_support"));
                r.put("is_close_free_voice_chat", 0);
                return r;
            default:
                return fail("unknown sub_cmd " + sub, 1);
        }
    }

    /** The last file that user uploaded under /store/KIND/TAG/ (bytes), or null. */
    byte[] lastUpload(User u, String kind) {
        for (int id = nextId; id >= 1000; id--) {
            byte[] b = store.get(kind + "/" + u.tag + "/" + id);
            if (b != null) return b;
        }
        return null;
    }

    /** Speech recognition stand-in: a text upload is read as what was said; audio is not recognised. */
    static String recognise(byte[] b) {
        if (b == null || b.length == 0) return "";
        String s = new String(b, StandardCharsets.UTF_8);
        for (char c : s.toCharArray()) if (c == 0xFFFD || (c < 0x20 && c != '\n' && c != '\r' && c != '\t')) return "";
        return s.trim();
    }

    // ---- password reset (/sync/app/), XML ----

    String forget(Map<String, String> p) {
        String cmd = p.getOrDefault("cmd", ""), email = urlDec(p.get("email"));
        User u = users.get(email);
        if (u == null) return xml(fail("no such account", 38));
        switch (cmd) {
            case "cdapp_iforget_password":
                // The six-digit code is only kept in checkCodes, and no mail carries it to the
                // account. So cdverify_check_code can pass only for a caller that reads that map.
                checkCodes.put(email, String.format("%06d", Math.abs((email + nextId++).hashCode()) % 1000000));
                verified.remove(email);
                return xml(ok());
            case "cdverify_check_code":
                if (!urlDec(p.get("check_code")).equals(checkCodes.get(email))) return xml(fail("wrong check code", 41));
                verified.put(email, checkCodes.remove(email));
                return xml(ok());
            case "cdchange_password":
                if (verified.remove(email) == null) return xml(fail("check code not verified", 41));
                u.password = urlDec(p.get("password"));
                return xml(ok());
            default:
                return xml(fail("unknown cmd " + cmd, 1));
        }
    }

    // ---- social endpoint (/zzsync/social/), JSON ----

    String social(Map<String, String> p, String sid) {
        User u = userOf(sid);
        if (u == null) return Json.write(fail("need login", 2));
        String cmd = p.getOrDefault("cmd", "");
        Map<String, Object> r = ok();
        switch (cmd) {
            case "get_topic_list":
                r.put("topic_list", list("topics"));
                break;
            case "get_messages": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> m : socialMsgs) if (num(m.get("topic_id"), -1) == num(p, "topic_id", -2)) out.add(m);
                r.put("msgs", out);
                break;
            }
            case "post_message": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("topic_id", num(p, "topic_id", 0));
                m.put("msg_id", nextId++);
                m.put("user_id", u.id);
                m.put("msg", urlDec(p.get("msg")));
                m.put("up_num", 0);
                m.put("down_num", 0);
                m.put("msg_time", time(now()));
                m.put("comment_num", 0);
                m.put("user_name", u.name);
                m.put("gold_badge_num", 0);
                m.put("silver_badge_num", 0);
                m.put("bronze_badge_num", 0);
                m.put("user_head_img_url", "");
                socialMsgs.add(m);
                r.put("msg_id", String.valueOf(m.get("msg_id")));
                break;
            }
            case "post_text_comment":
            case "vote_up":
            case "vote_down": {
                Map<String, Object> m = null;
                for (Map<String, Object> x : socialMsgs) if (num(x.get("msg_id"), -1) == num(p, "msg_id", -2)) m = x;
                if (m == null) return Json.write(fail("no such message", 12));
                String k = cmd.equals("vote_up") ? "up_num" : cmd.equals("vote_down") ? "down_num" : "comment_num";
                m.put(k, num(m.get(k), 0) + 1);
                if (cmd.equals("post_text_comment")) r.put("comment_id", nextId++);
                break;
            }
            case "increase_user_reputation_with_reason":
                u.reputation += num(p, "reputation_change", 0);
                break;
            case "quest_badge_for_user":
                stats.add("badge " + u.tag + " " + p.get("badge_alias"));
                break;
            case "get_user_badges":
                r.put("gold_badge_detail", "");
                r.put("silver_badge_detail", "");
                r.put("bronze_badge_detail", "");
                break;
            case "get_user_page_infos": {
                User w = byId(num(p, "quest_user_id", -1));
                if (w == null) return Json.write(fail("no such user", 12));
                r.put("user_id", w.id);
                r.put("user_name", w.name);
                Map<String, Object> si = new LinkedHashMap<>();
                si.put("user_social_infos", String.valueOf(w.gender));
                si.put("user_head_img_url", "");
                r.put("user_social_infos", si);
                Map<String, Object> gi = new LinkedHashMap<>();
                gi.put("user_reputation", w.reputation);
                gi.put("gold_badge_num", 0);
                gi.put("silver_badge_num", 0);
                gi.put("bronze_badge_num", 0);
                gi.put("gold_badge_detail", "");
                gi.put("silver_badge_detail", "");
                gi.put("bronze_badge_detail", "");
                r.put("user_game_infos", gi);
                break;
            }
            default:
                return Json.write(fail("unknown cmd " + cmd, 1));
        }
        return Json.write(r);
    }
}

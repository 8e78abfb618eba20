/*
 * Models one chat bubble, typed by the user or produced by the AI, and converts it to and from
 * JSON. An AI reply's message object carries a mode that picks one of three layouts. Each layout
 * fills the evaluation, example and hint texts, and builds the example through buildAnnotatedText.
 * That method also records highlight ranges and per-character grouped ranges, which callers read
 * through the getters afterwards.
 */
package app.chat;

import android.text.TextUtils;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;

import java.util.ArrayList;
import java.util.List;

import analytics.SyncManagerHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
	// AI聊天机器人
    public String hintText; // 提示信息
    public String exampleText; // 例句
    public String evalText;
    public int avatarResId;
    public boolean isAi;
    public String text;
    public JSONObject messageObj;
    public String src;
    /**
     * Raw span strings from every buildAnnotatedText call; entries are only ever appended.
     */
    private List<String> spans = new ArrayList<>();
    /**
     * Entries are {start, length, 1}, with start counted in characters of the plain text plus the
     * offset. They accumulate across calls on the same message.
     */
    private ArrayList<int[]> highlightRanges = new ArrayList<>();
    /**
     * Holds one entry per highlighted character: {index, index + 1, colour, covering range
     * indices...}.
     */
    private ArrayList<int[]> groupedRanges = new ArrayList<>();

    private static final int[] MALE_AVATARS = {
            R.drawable.v1_user_avatar_male_1,
            R.drawable.v1_user_avatar_male_2,
            R.drawable.v1_user_avatar_male_3,
            R.drawable.v1_user_avatar_male_4,
            R.drawable.v1_user_avatar_male_5,
            R.drawable.v1_user_avatar_male_6,
            R.drawable.v1_user_avatar_male_7,
            R.drawable.v1_user_avatar_male_8,
            R.drawable.v1_user_avatar_male_9,
            R.drawable.v1_user_avatar_male_10
    };
    private static final int[] FEMALE_AVATARS = {
            R.drawable.v1_user_avatar_female_1,
            R.drawable.v1_user_avatar_female_2,
            R.drawable.v1_user_avatar_female_3,
            R.drawable.v1_user_avatar_female_4,
            R.drawable.v1_user_avatar_female_5,
            R.drawable.v1_user_avatar_female_6,
            R.drawable.v1_user_avatar_female_7,
            R.drawable.v1_user_avatar_female_8,
            R.drawable.v1_user_avatar_female_9,
            R.drawable.v1_user_avatar_female_10
    };

    /**
     * The stored seed modulo 10 picks the picture, so a given seed always gives the same avatar;
     * for example, seed 23 gives the fourth entry. Local version 1 selects the male set and any
     * other value the female set.
     */
    private int pickAvatarResId() {
        int avatarId = AppPreferences.getRandomSeed();
        if (SyncManagerHolder.getInstance().getLocalVersion() == 1) {
            return MALE_AVATARS[avatarId % MALE_AVATARS.length];
        } else {
            return FEMALE_AVATARS[avatarId % FEMALE_AVATARS.length];
        }
    }

    private void applyEvalMode(JSONObject json) {
        messageObj = json;
        String translate = json.optString("correct_translate");
        String breakData = json.optString("break_data");
        evalText = String.format("评分：%s分\n评分理由：%s\n", json.optString("eval_point"), json.optString("eval_reason"));
        // Callers pass offset 5, the length of the five-character label prepended here, so
        // highlight positions line up with the displayed string.
        exampleText = String.format("%s%s", "翻译举例：", buildAnnotatedText(5, translate, breakData));
        hintText = String.format("指导：%s", json.optString("support_info"));

        isAi = true;
        avatarResId = R.drawable.ic_ai_avatar;
    }

    private void applyExampleMode(JSONObject json) {
        messageObj = json;
        String translate = json.optString("text_translate_example");
        String breakData = json.optString("break_data");
        evalText = "";
        exampleText  = String.format("%s%s", "翻译举例：", buildAnnotatedText(5, translate, breakData));
        hintText = String.format("\n翻译知识点：\n%s\n\n翻译思路：\n%s", json.optString("translate_knowledge"), json.optString("translate_method"));

        isAi = true;
        avatarResId = R.drawable.ic_ai_avatar;
    }

    private void applyHintMode(JSONObject json) {
        messageObj = json;
        String translate = json.optString("word_hint_text");
        String breakData = json.optString("word_hint_text_break_data");
        evalText = String.format("翻译提示：%s", json.optString("text_translate_hint"));
        exampleText  = String.format("%s%s", "提示词汇：", buildAnnotatedText(5, translate, breakData));
        hintText = "";

        isAi = true;
        avatarResId = R.drawable.ic_ai_avatar;
    }

    public ArrayList<int[]> getHighlightRanges() {
        return this.highlightRanges;
    }

    public List<String> getSpans() {
        return this.spans;
    }

    public ArrayList<int[]> getGroupedRanges() { return this.groupedRanges; }

    /**
     * Break data holds one line per text line, each made of ';'-separated spans of the form
     * 'start-length[:tip]' in hex, relative to that line. Plain text between spans is copied, and
     * each span is copied or wrapped in furigana. Every span adds a highlight range measured in
     * the unannotated text. Empty break data returns the text unchanged and records nothing.
     */
    public String buildAnnotatedText(int offset, String text, String breakData) {
        if (TextUtils.isEmpty(breakData)) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        String[] rawLines = breakData.split("\n");
        final String[] chatLines = text.split("\n");
        int lineStart = 0;


        for (int lineIndex = 0; lineIndex < chatLines.length; ++lineIndex) {
            // Text lines without a matching break line end the loop and are left out of the
            // result.
            if (lineIndex >= rawLines.length) break; // raw error
            String rawLine = rawLines[lineIndex];
            String chatLine = chatLines[lineIndex];
            String[] spans = rawLine.split(";");
            int offetIndex = 0;
            for (int i = 0; i < spans.length; ++i) {
                this.spans.add(spans[i]);
                String[] range = spans[i].split(":");
                String xxx = range[0];
                String[] animData = xxx.split("-");
                // A span such as '1a-3' means start 26 and length 3. A malformed hex field throws
                // NumberFormatException.
                int st = Integer.parseInt(animData[0], 16);
                int len = Integer.parseInt(animData[1], 16);

                if (st > offetIndex) {
                    result.append(chatLine.substring(offetIndex, st));
                }

                offetIndex = st + len;
                String words = chatLine.substring(st, st + len);

                // Every branch records the same entry {line start + start + offset, length, 1}. Only "H" tips
                // change the output text.
                if (range.length > 1) {
                    String tips = range[1];
                    if (tips.startsWith("H")) {
                        // The reading is the tip after 'H', up to the first comma, with
                        // underscores turned into spaces; for example, tip 'Hab_c,x' gives reading
                        // 'ab c'.
                        String roby = tips.substring(1).split(",")[0].replace("_", " ");
                        result.append(FuriganaUtils.buildFurigana(200, roby, words));
                        this.highlightRanges.add(new int[] {lineStart + st + offset, len, 1});
                    } else {
                        result.append(words);
                        this.highlightRanges.add(new int[] {lineStart + st + offset, len, 1});
                    }
                } else {
                    result.append(words);
                    this.highlightRanges.add(new int[] {lineStart + st + offset, len, 1});
                }
            }
            if (offetIndex < chatLine.length()) {
                result.append(chatLine.substring(offetIndex));
            }
            if (lineIndex < chatLines.length - 1) {
                result.append("\n");
            }
            // Moves past this line and its newline, so later ranges count from the start of the
            // whole text; for lines 'ab' and 'cde', the second line starts at 3.
            lineStart += chatLine.length() + 1;
        }

        // 生成分割后的区间数据
        ArrayList<ArrayList<Integer>> processingRangeDict = new ArrayList<>();

        // Creates one list per character position across the text plus the offset. Range positions
        // past the end are dropped when the ranges are filled in below.
        for(int i = 0; i < text.length() + offset; i ++) {
            processingRangeDict.add(new ArrayList<>());
        }
        // Stores, at each position, the index of every highlight range that covers it, in range
        // order.
        for (int ihl = 0; ihl < this.highlightRanges.size(); ++ihl) {
            int[] data = this.highlightRanges.get(ihl);
            int start = data[0];
            int len = data[1];
            for (int i = start; i < start + len; ++i) {
                if (i < processingRangeDict.size()) {
                    processingRangeDict.get(i).add(ihl);
                }
            }
        }
        ArrayList<int[]> processingRanges = new ArrayList<>();
        // Example: ranges 0 {5,2,1} and 1 {6,3,1} give [5,6,1,0], [6,7,3,0,1], [7,8,2,1] and
        // [8,9,2,1]. A lone range gets colour 1 or 2 by index parity, and overlapping ranges get 3
        // with every covering index listed.
        for(int i = 0; i < processingRangeDict.size(); i ++) {
            ArrayList<Integer> list = processingRangeDict.get(i);
            if (list.size() > 0) {
                int color = (list.get(0)) % 2 + 1;
                int[] data = new int[list.size() + 3];
                data[0] = i;
                data[1] = i + 1;
                if (list.size() == 1) {
                    data[2] = color;
                    data[3] = list.get(0);
                } else {
                    data[2] = 3;
                    for (int j = 0; j < list.size(); ++j) {
                        data[3 + j] = list.get(j);
                    }
                }
                processingRanges.add(data);
            }
        }
        // Replaces the previous grouping. It is still built from every highlight range recorded so
        // far, including those from earlier calls.
        this.groupedRanges = processingRanges;

        return result.toString();
    }

    public void setAiText(String text) {
        setAiMessage(text, null);
    }

    public void setAiMessage(String text, String src) {
        // Only a src of exactly 'teacher' selects the teacher avatar; null, blank or any other
        // value gives the AI avatar.
        boolean isTeacherMessage = !AppUtils.isBlank(src) && "teacher".equals(src);
        this.src = src;
        this.text = text;
        this.isAi = true;
        this.avatarResId = isTeacherMessage ? R.drawable.ic_translate_quiz_teacher : R.drawable.ic_ai_avatar;
    }

    /**
     * An unknown or missing mode leaves the message unchanged, and 'guide' uses the example
     * layout. optString returns an empty string for a missing key, so the switch never sees null.
     */
    public void applyMode(JSONObject json) {
        String mode = json.optString("mode");

        switch (mode) {
            case "eval":
                applyEvalMode(json);
                break;
            case "guide":
                applyExampleMode(json);
                break;
            case "hint":
                applyHintMode(json);
                break;
        }
    }

    public void fromJson(JSONObject json) {
        String text = json.optString("text");
        JSONObject messageObj = json.optJSONObject("message_obj");
        boolean isAI = json.optBoolean("isAI");
        String src = json.optString("src");

        // An AI entry with blank text skips setAiMessage, so text and src stay unset and isAi
        // becomes true only through applyMode.
        if (isAI) {
            if (!AppUtils.isBlank(text)) {
                setAiMessage(text, src);
            }
            if (messageObj != null) applyMode(messageObj);
        } else {
            setUserText(text);
        }
    }

    /**
     * The avatar is derived from the seed again on each load, because it is not stored in the
     * JSON.
     */
    public void setUserText(String text) {
        this.text = text;
        this.isAi = false;
        this.avatarResId = pickAvatarResId();
    }

    /**
     * Writes the keys that fromJson reads. Blank text is omitted, putOpt skips a null src, and the
     * derived texts and ranges are not saved. A JSONException is printed and the partly filled
     * object is returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("isAI", isAi);
            obj.putOpt("src", src);
            if (!AppUtils.isBlank(text)) {
                obj.putOpt("text", text);
            }
            if (messageObj != null) {
                obj.putOpt("message_obj", messageObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}

/*
 * Holds one chat line, from the AI or the user, plus an optional suggested answer and its
 * evaluation, and turns each text into tokens for display. parseBreakData and
 * parsePossibleBreakData split a text by its break data into token and reading lists kept in step.
 * The display-text, token and span methods then read those lists per jpMode: 0 shows the raw text,
 * 1 puts spaces between tokens and 2 builds furigana text. Tokens exist only after a non-empty
 * break string is parsed, so the init methods or setters must run before the getters. EvalTargets
 * turns the stored evaluation JSON into three target flags and a feedback string, and toJson and
 * fromJson round-trip the persisted fields.
 */
package com.bradedex.xz_cidao.module.AiDialog;

import android.text.TextUtils;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.SyncManagerHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogLine {
    public String breakData;
    public String text;
    public boolean isAi;
    private List<String> breakSegments; // breakData split by ";"
    public String hint = "";
    public int counter = 0;

    public String src;
    public String roleName;
    public int avatarRes;
    public boolean isDialog;
    public String translation;
    public String voicePath;
    public String voiceUrl;
    public String improveText;
    public String evalResult;

    /**
     * Parallel to textTokens: parseBreakData pairs every token it adds with exactly one entry
     * here, a kana reading or an empty string, so index i of both lists describes the same token.
     */
    private List<String> textTokens = new ArrayList<>();
    private List<String> tokenAnnotations = new ArrayList<>();

    // 可能的回答
    public String possibleText;
    public String possibleBreakData;
    public int state;
    private List<String> possibleBreakSegments;
    /**
     * Filled by parsePossibleBreakData with the same pairing as textTokens and tokenAnnotations.
     */
    private List<String> possibleTokens = new ArrayList<>();
    private List<String> possibleAnnotations = new ArrayList<>();

    // 评估内容
    public String evalText;
    /**
     * Ten drawables each for female and male avatars; pickAvatar takes the random seed modulo the
     * array length to choose one.
     */
    private final static int AVATARS_FEMALE[] = {
            R.drawable.v1_user_avatar_female_1,
            R.drawable.v1_user_avatar_female_2,
            R.drawable.v1_user_avatar_female_3,
            R.drawable.v1_user_avatar_female_4,
            R.drawable.v1_user_avatar_female_5,
            R.drawable.v1_user_avatar_female_6,
            R.drawable.v1_user_avatar_female_7,
            R.drawable.v1_user_avatar_female_8,
            R.drawable.v1_user_avatar_female_9,
            R.drawable.v1_user_avatar_female_10,
    };
    private final static int AVATARS_MALE[] = {
            R.drawable.v1_user_avatar_male_1,
            R.drawable.v1_user_avatar_male_2,
            R.drawable.v1_user_avatar_male_3,
            R.drawable.v1_user_avatar_male_4,
            R.drawable.v1_user_avatar_male_5,
            R.drawable.v1_user_avatar_male_6,
            R.drawable.v1_user_avatar_male_7,
            R.drawable.v1_user_avatar_male_8,
            R.drawable.v1_user_avatar_male_9,
            R.drawable.v1_user_avatar_male_10,
    };

    public boolean isError;

    /**
     * Null until setEvaluation receives a non-blank evaluation text or result.
     */
    public EvalTargets objectives;

    public boolean flagged;

    /**
     * Copied into objectives.levelId when setEvaluation runs, so it must be set before that call
     * to change the feedback text.
     */
    public String extraNote;

    /**
     * Reports whether any character falls in the kana ranges, the half-width katakana range or the
     * CJK ideograph range; the trailing 0-9 in the class also makes ASCII digits match, so a token
     * such as "12" counts as Japanese.
     */
    private boolean containsJapanese(String text) {
        Pattern japanesePattern = Pattern.compile(
                "[\\u3040-\\u30FF\\uFF65-\\uFF9F\\u4E00-\\u9FA50-9]"
        );
        Matcher matcher = japanesePattern.matcher(text);
        return matcher.find();
    }

    /**
     * The stored seed makes the choice repeatable; a seed of 23 gives index 3, the fourth
     * drawable, from the male list when the local version value is 1 and from the female list
     * otherwise.
     */
    private int pickAvatar() {
        int index = AppPreferences.getRandomSeed();
        if (SyncManagerHolder.getInstance().getLocalVersion() == 1) { // 男
            return AVATARS_MALE[index % AVATARS_MALE.length];
        } else {
            return AVATARS_FEMALE[index % AVATARS_FEMALE.length];
        }
    }

    /**
     * Each range is {start, length}, so {4, 3} covers indices 4, 5 and 6: the test is start <= i <
     * start + length.
     */
    private boolean isInRanges(int i, List<int[]> ranges) {
        for (int[] range : ranges) {
            int start = range[0];
            int end = range[1];
            if (i >= start && i < start + end) {
                return true;
            }
        }
        return false;
    }
    /**
     * Walks the tokens for jpMode while summing their lengths and records {offset, length, 1} for
     * each token that contains Japanese. In mode 1 the inserted space tokens advance the offset
     * too, so offsets match the spaced text: tokens ["私", " ", "は"] give {0,1,1} and {2,1,1}.
     */
    public ArrayList<int[]> getJapaneseSpans(int jpMode) {
        ArrayList<int[]> japaneseSpans = new ArrayList<>();
        int textStartIndex = 0;
        for (String token : getTextTokens(jpMode)) {
            boolean containJapanese = containsJapanese(token);
            if (containJapanese) {
                japaneseSpans.add(new int[]{textStartIndex, token.length(), 1});
            }
            textStartIndex += token.length();
        }
        return japaneseSpans;
    }

    public List<String> getBreakSegments() {
        return breakSegments;
    }

    /**
     * Produces one entry per covered character of the display text, shaped {i, i+1, kind, span
     * indices...}. First, m maps each character index to the indices of the spans from
     * getJapaneseSpans that cover it, clipped to the display text length.
     */
    public ArrayList<int[]> buildRubySpans(int jpMode) {
        ArrayList<int[]> japaneseSpans = getJapaneseSpans(jpMode);
        ArrayList<ArrayList<Integer>> m = new ArrayList<>();
        String displayText = getDisplayText(jpMode);
        for (int i = 0; i < displayText.length(); i++) {
            m.add(new ArrayList<>());
        }
        for (int i = 0; i < japaneseSpans.size(); i++) {
            int[] tok = japaneseSpans.get(i);
            int tokStart = tok[0];
            int tokEnd = tok[1];
            for (int j = tokStart; j < tokStart + tokEnd && j < m.size(); j++) {
                m.get(j).add(i);
            }
        }

        ArrayList<int[]> rubyResult = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            if (m.get(i).size() > 0) {
                // One covering span gives kind 1 or 2 from the parity of that span's index, so
                // neighbouring Japanese tokens alternate; several give kind 3 and list them all.
                // Span 0 over characters 0-1 and span 1 over character 2 yield {0,1,1,0},
                // {1,2,1,0} and {2,3,2,1}.
                int type = m.get(i).get(0);
                int[] rubySpan = new int[m.get(i).size() + 3];
                rubySpan[0] = i;
                rubySpan[1] = i + 1;
                if (m.get(i).size() == 1) {
                    rubySpan[2] = type % 2 + 1;
                    rubySpan[3] = m.get(i).get(0);
                } else {
                    rubySpan[2] = 3;
                    for (int j = 0; j < m.get(i).size(); j++) {
                        rubySpan[j + 3] = m.get(i).get(j);
                    }
                }
                rubyResult.add(rubySpan);
            }
        }
        return rubyResult;
    }

    /**
     * Modes 1 and 2 fall back to the raw text when no tokens were parsed, and any mode other than
     * 0, 1 or 2 yields an empty string.
     */
    public String getDisplayText(int jpMode) {
        String displayText = "";
        switch (jpMode) {
            case 0: // 汉字原始
                displayText = text;
                break;
            case 1: // 汉字分词
                if (textTokens.isEmpty()) {
                    displayText = text;
                } else {
                    displayText = String.join("", getTextTokens(1));
                }
                break;
            case 2: // 注音模式
                if (textTokens.isEmpty()) {
                    displayText = text;
                } else {
                    displayText = AppUtils.buildFuriganaText(textTokens, tokenAnnotations);
                }
                break;
        }
        return displayText;
    }
    /**
     * Mode 1 returns a new list with one space between neighbouring tokens, so ["A", "B", "C"]
     * becomes ["A", " ", "B", " ", "C"]; every other mode returns the internal list itself, so
     * changes a caller makes to it reach this object.
     */
    public List<String> getTextTokens(int jpMode) {
        List<String> textTokens = this.textTokens;
        if (jpMode == 1 && !this.textTokens.isEmpty()) {
            List<String> newTextTokens = new ArrayList<>();
            for (int i = 0; i < this.textTokens.size() - 1; i++) {
                newTextTokens.addAll(Arrays.asList(this.textTokens.get(i), " "));
            }
            newTextTokens.add(this.textTokens.get(this.textTokens.size() - 1));
            textTokens = newTextTokens;
        }
        return textTokens;
    }
    /**
     * The same offset walk as getJapaneseSpans, applied to the suggested answer's tokens.
     */
    public ArrayList<int[]> getPossibleJapaneseSpans(int jpMode) {
        ArrayList<int[]> japaneseSpans = new ArrayList<>();
        int textStartIndex = 0;
        for (String token : getPossibleTokens(jpMode)) {
            boolean containJapanese = containsJapanese(token);
            if (containJapanese) {
                japaneseSpans.add(new int[]{textStartIndex, token.length(), 1});
            }
            textStartIndex += token.length();
        }
        return japaneseSpans;
    }
    public List<String> getPossibleBreakSegments() {
        return possibleBreakSegments;
    }
    /**
     * Builds the same character map as buildRubySpans for the suggested answer, but a character
     * under a single span gets kind 4 when isInRanges places it in one of the {start, length}
     * ranges and 0 otherwise, with no alternation; characters under several spans still get kind
     * 3.
     */
    public ArrayList<int[]> buildPossibleRubySpans(int jpMode, List<int[]> ranges) {
        ArrayList<int[]> japaneseSpans = getPossibleJapaneseSpans(jpMode);
        ArrayList<ArrayList<Integer>> m = new ArrayList<>();
        String displayText = getPossibleDisplayText(jpMode);
        for (int i = 0; i < displayText.length(); i++) {
            m.add(new ArrayList<>());
        }
        for (int i = 0; i < japaneseSpans.size(); i++) {
            int[] tok = japaneseSpans.get(i);
            int tokStart = tok[0];
            int tokEnd = tok[1];
            for (int j = tokStart; j < tokStart + tokEnd && j < m.size(); j++) {
                m.get(j).add(i);
            }
        }

        ArrayList<int[]> rubyResult = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            if (m.get(i).size() > 0) {
                int type = m.get(i).get(0);
                int[] rubySpan = new int[m.get(i).size() + 3];
                rubySpan[0] = i;
                rubySpan[1] = i + 1;
                if (m.get(i).size() == 1) {
                    rubySpan[2] = isInRanges(i, ranges) ? 4 : 0;
                    rubySpan[3] = m.get(i).get(0);
                } else {
                    rubySpan[2] = 3;
                    for (int j = 0; j < m.get(i).size(); j++) {
                        rubySpan[j + 3] = m.get(i).get(j);
                    }
                }
                rubyResult.add(rubySpan);
            }
        }
        return rubyResult;
    }
    /**
     * Like getTextTokens: mode 1 copies the suggested answer's tokens with spaces between them,
     * and other modes return the internal list.
     */
    public List<String> getPossibleTokens(int jpMode) {
        List<String> possibleTokens = this.possibleTokens;
        if (jpMode == 1 && !this.possibleTokens.isEmpty()) {
            List<String> newTextTokens = new ArrayList<>();
            for (int i = 0; i < this.possibleTokens.size() - 1; i++) {
                newTextTokens.addAll(Arrays.asList(this.possibleTokens.get(i), " "));
            }
            newTextTokens.add(this.possibleTokens.get(this.possibleTokens.size() - 1));
            possibleTokens = newTextTokens;
        }
        return possibleTokens;
    }


    /**
     * Mirrors getDisplayText for possibleText and the suggestion's token lists.
     */
    public String getPossibleDisplayText(int jpMode) {
        String displayText = "";
        switch (jpMode) {
            case 0: // 汉字原始
                displayText = possibleText;
                break;
            case 1: // 汉字分词
                if (possibleTokens.isEmpty()) {
                    displayText = possibleText;
                } else {
                    displayText = String.join("", getPossibleTokens(1));
                }
                break;
            case 2: // 注音模式
                if (possibleTokens.isEmpty()) {
                    displayText = possibleText;
                } else {
                    displayText = AppUtils.buildFuriganaText(possibleTokens, possibleAnnotations);
                }
                break;
        }
        return displayText;
    }

    // 评估目标
    public static class EvalTargets {
        /**
         * Set only when the constructor got a non-blank result; it separates "not evaluated" from
         * "evaluated with no target met".
         */
        private boolean evaluated = false;

        private boolean target1Met;
        private boolean target2Met;
        private boolean target3Met;
        /**
         * Kept so getFeedback can fall back to the part of the evaluation text after its first
         * line.
         */
        private final String evalText;

        // 关卡信息
        public String levelId;

        /**
         * Reads target_1, target_2 and target_3 from the result JSON, a missing key counting as
         * false. Text that is not valid JSON still marks the line as evaluated, with all three
         * targets unmet.
         */
        public EvalTargets(String evalText, String evalResult) {
            this.evalText = evalText;
            if (AppUtils.isBlank(evalResult)) {
                // 未评估
                return;
            }
            evaluated = true;
            try {
                JSONObject jsonObject = new JSONObject(evalResult);
                target1Met = jsonObject.optBoolean("target_1");
                target2Met = jsonObject.optBoolean("target_2");
                target3Met = jsonObject.optBoolean("target_3");
            } catch (JSONException e) {
                target1Met = target2Met = target3Met = false;
            }
        }

        /**
         * Returns -1 before evaluation and otherwise 0 to 3; flags true, false, true give 2.
         */
        public int countMetTargets() {
            if (!evaluated) {
                return -1;
            }
            int met = 0;
            if (isTarget1Met()) {
                met++;
            }
            if (isTarget2Met()) {
                met++;
            }
            if (isTarget3Met()) {
                met++;
            }
            return met;
        }

        /**
         * An evaluated line gets a fixed message: praise when all three targets are met, with an
         * added suggestion to try a harder script when levelId begins with "level1-", and
         * encouragement otherwise. Without a result it returns the evaluation text after its first
         * newline, trimmed, so "Title\n  keep going " gives "keep going" and text with no newline
         * gives an empty string.
         */
        public String getFeedback() {
            if (evaluated) {
                if (allTargetsMet()) {
                    if (!TextUtils.isEmpty(levelId) && levelId.startsWith("level1-")) {
                        return "你完成了所有目标！你太棒了。试试挑战更难的剧本吧。";
                    }
                    return "你完成了所有目标！你太棒了。";
                }
                return "别灰心！检查一下，哪些话题没有聊。\n小提示，只有你说的话才能达成目标。";
            }
            if (AppUtils.isBlank(evalText)) {
                return "";
            }
            int index = evalText.indexOf('\n');
            String result = "";
            if (index != -1) {
                result = evalText.substring(index + 1);
            }
            return result.trim();
        }

        public boolean allTargetsMet() {
            return target1Met && target2Met && target3Met;
        }


        public boolean isEvaluated() {
            return evaluated;
        }

        public boolean isTarget1Met() {
            return target1Met;
        }

        public boolean isTarget2Met() {
            return target2Met;
        }

        public boolean isTarget3Met() {
            return target3Met;
        }

    }

    /**
     * Both helpers pass an empty break string, so parseBreakData returns at once and the token
     * lists stay as they were, empty on a new instance, which leaves modes 1 and 2 showing the raw
     * text.
     */
    public void initAiText(String text) {
        initAi("", text, "", null);
    }
    public void initAiTextWithBreaks(String roleName, String text) {
        initAi(roleName, text, "", null);
    }
    /**
     * Sets up an AI line with the fixed AI avatar; breakData must be non-null because
     * parseBreakData calls isEmpty on it.
     */
    public void initAi(String roleName, String text, String breakData, String voiceUrl) {
        this.roleName = roleName;
        this.text = text;
        this.breakData = breakData;
        this.isAi = true;
        this.avatarRes = R.drawable.ic_ai_avatar;
        this.isDialog = true;
        this.voiceUrl = voiceUrl;
        parseBreakData();
    }

    /**
     * Reparses at once; an empty value returns early and leaves the earlier tokens and
     * breakSegments untouched.
     */
    public void setBreakData(String breakData) {
        this.breakData = breakData;
        parseBreakData();
    }

    /**
     * Builds objectives only when at least one string is non-blank; otherwise any earlier
     * objectives object is kept. The level id is whatever extraNote holds at this moment.
     */
    public void setEvaluation(String evalText, String evalResult) {
        this.evalText = evalText;
        this.evalResult = evalResult;
        if (!AppUtils.isBlank(evalText) || !AppUtils.isBlank(evalResult)) {
            objectives = new EvalTargets(evalText, evalResult);
            objectives.levelId = extraNote;
        }
    }

    /**
     * Restores a line written by toJson. initAi or initUser runs first so the tokens are parsed
     * and the avatar chosen, then the fields it resets, such as roleName and voiceUrl, are
     * overwritten from the JSON. optString gives an empty string for a missing key, so the parse
     * methods never see null here, and extraNote is not read, so levelId comes from its current
     * value.
     */
    public void fromJson(JSONObject jsonObject) {
        String text = jsonObject.optString("text");
        String breakData = jsonObject.optString("breakData");
        boolean isAi = jsonObject.optBoolean("isAI");
        this.src = jsonObject.optString("src");
        if (isAi) {
            initAi("", text, breakData, null);
        } else {
            initUser("", text, breakData);
        }
        this.roleName = jsonObject.optString("roleName");
        this.isDialog = jsonObject.optBoolean("isDialog");
        this.translation = jsonObject.optString("translation");
        this.voicePath = jsonObject.optString("voicePath");
        this.voiceUrl = jsonObject.optString("voiceUrl");

        String improveText = jsonObject.optString("improveText");
        String evalText = jsonObject.optString("evalText");
        String evalResult = jsonObject.optString("evalResult");
        setEvaluation(evalText, evalResult);
        this.isError = jsonObject.optBoolean("isError");

        String possibleText = jsonObject.optString("possibleText");
        String possibleBreakData = jsonObject.optString("possibleBreakData");
        setPossibleAnswer(improveText, possibleText, possibleBreakData);
    }

    /**
     * Stores all three fields before parsing, because parsePossibleBreakData reads possibleText as
     * well as possibleBreakData.
     */
    public void setPossibleAnswer(String improveText, String possibleText, String possibleBreakData) {
        this.improveText = improveText;
        this.possibleText = possibleText;
        this.possibleBreakData = possibleBreakData;
        parsePossibleBreakData();
    }

    /**
     * User lines take their avatar from pickAvatar instead of the AI avatar, and the voice fields
     * are left as they are.
     */
    public void initUser(String roleName, String text, String breakData) {
        this.roleName = roleName;
        this.text = text;
        this.breakData = breakData;
        this.isAi = false;
        this.avatarRes = pickAvatar();
        this.isDialog = true;
        parseBreakData();
    }

    /**
     * Same set-up as initUser, plus the local voice path and the voice URL.
     */
    public void initUserWithVoice(String roleName, String text, String breakData, String voicePath, String voiceUrl) {
        this.roleName = roleName;
        this.text = text;
        this.breakData = breakData;
        this.isAi = false;
        this.avatarRes = pickAvatar();
        this.isDialog = true;
        this.voicePath = voicePath;
        this.voiceUrl = voiceUrl;
        parseBreakData();
    }
    // 获取是否被表扬过
    public boolean isPraised() {
        // A null improveText counts as not praised; only a leading "很好" counts as praise.
        return (improveText != null && improveText.startsWith("很好"));
    }
    /**
     * Both strings are split into lines paired by position, and lines beyond the shorter of the
     * two are dropped. Each break line is a ";"-separated list of "start-length[:annotation]"
     * segments, with start and length in hex relative to that line. Text before a segment and
     * after the last one becomes an unannotated token. For the line "私は学生" with
     * "0-1:Hわたし;2-2:Hがくせい" the tokens are "私", "は", "学生" with readings "わたし", "", "がくせい".
     */
    public void parseBreakData() {
        // An empty break string keeps the previous tokens and breakSegments; a null one would
        // throw here.
        if (breakData.isEmpty()) return;

        textTokens.clear();
        tokenAnnotations.clear();

        // String.split drops trailing empty strings, so blank lines at the end of either string
        // produce no tokens.
        String[] breakDataLines = breakData.split("\n");
        String[] textLines = text.split("\n");

        breakSegments = new ArrayList<>();

        for (int iLine = 0; iLine < textLines.length && iLine < breakDataLines.length; iLine++) {
            String bLine = breakDataLines[iLine];
            String tLine = textLines[iLine];

            // 如果当前 breakData 行为空，添加换行符并跳过
            if (bLine.isEmpty()) {
                // The paired text line itself is not added, and continue also skips the
                // end-of-line newline below, so such a line contributes exactly one "\n" token.
                textTokens.add("\n");
                tokenAnnotations.add("");
                continue;
            }

            String[] segments = bLine.split(";");
            int index = 0;

            for (String segment : segments) {
                // 保留原始 segment 到 breakSegments
                breakSegments.add(segment);

                // Segments must come in ascending order within the line. A start or end past the
                // line length throws StringIndexOutOfBoundsException, and a non-hex number throws
                // NumberFormatException.
                String[] parts = segment.split(":");

                String[] indices = parts[0].split("-");
                // Because both numbers are hex, "a-2" selects 2 characters starting at index 10.
                int s = Integer.parseInt(indices[0], 16);
                int l = Integer.parseInt(indices[1], 16);

                // A gap between the previous segment's end and this start becomes its own
                // unannotated token, so the joined tokens still equal the line.
                if (s > index) {
                    textTokens.add(tLine.substring(index, s));
                    tokenAnnotations.add("");
                }

                textTokens.add(tLine.substring(s, s + l));
                index = s + l;

                if (parts.length > 1) {
                    String annotation = parts[1];
                    // Only an annotation starting with "H" gives a reading: the text after "H" up
                    // to the first comma, with underscores turned into spaces, so "Hがく_せい,x" gives
                    // "がく せい".
                    if (annotation.startsWith("H")) {
                        String kana = annotation.substring(1).split(",")[0].replace("_", " ");
                        tokenAnnotations.add(kana);
                    } else {
                        tokenAnnotations.add("");
                    }
                } else {
                    tokenAnnotations.add("");
                }
            }

            // 如果当前行没有覆盖到句末，补上剩余部分
            if (index < tLine.length()) {
                textTokens.add(tLine.substring(index));
                tokenAnnotations.add("");
            }

            // 添加换行符，除了最后一行
            if (iLine < textLines.length - 1) {
                textTokens.add("\n");
                tokenAnnotations.add("");
            }
        }
    }

    /**
     * Same format as parseBreakData, including the handling of an empty break line.
     */
    public void parsePossibleBreakData() {
        // An empty value keeps the earlier suggestion tokens, and possibleText must be non-null
        // whenever this break string is not empty.
        if (possibleBreakData.isEmpty()) return;

        possibleTokens.clear();
        possibleAnnotations.clear();

        String[] breakDataLines = possibleBreakData.split("\n");
        String[] textLines = possibleText.split("\n");

        possibleBreakSegments = new ArrayList<>();

        for (int iLine = 0; iLine < textLines.length && iLine < breakDataLines.length; iLine++) {
            String bLine = breakDataLines[iLine];
            String tLine = textLines[iLine];

            if (bLine.isEmpty()) {
                possibleTokens.add("\n");
                possibleAnnotations.add("");
                continue;
            }

            String[] segments = bLine.split(";");
            int index = 0;

            for (String segment : segments) {
                possibleBreakSegments.add(segment);
                String[] parts = segment.split(":");

                String[] indices = parts[0].split("-");
                int s = Integer.parseInt(indices[0], 16);
                int l = Integer.parseInt(indices[1], 16);

                if (s > index) {
                    possibleTokens.add(tLine.substring(index, s));
                    possibleAnnotations.add("");
                }

                possibleTokens.add(tLine.substring(s, s + l));
                index = s + l;

                if (parts.length > 1) {
                    String annotation = parts[1];
                    if (annotation.startsWith("H")) {
                        String kana = annotation.substring(1).split(",")[0].replace("_", " ");
                        possibleAnnotations.add(kana);
                    } else {
                        possibleAnnotations.add("");
                    }
                } else {
                    possibleAnnotations.add("");
                }
            }

            // 如果当前行没有覆盖到句末，补上剩余部分
            if (index < tLine.length()) {
                possibleTokens.add(tLine.substring(index));
                possibleAnnotations.add("");
            }

            // 添加换行符，除了最后一行
            if (iLine < textLines.length - 1) {
                possibleTokens.add("\n");
                possibleAnnotations.add("");
            }
        }
    }

    /**
     * Writes the fields fromJson reads, under the same keys. putOpt skips null values, so a null
     * field is left out and comes back as an empty string. Avatar, extraNote and the token lists
     * are not stored: fromJson rebuilds tokens from breakData, and a user line gets a new avatar
     * from pickAvatar.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("isAI", isAi);
            jsonObject.putOpt("text", text);
            jsonObject.putOpt("breakData", breakData);
            jsonObject.putOpt("src", src);
            jsonObject.putOpt("roleName", roleName);
            jsonObject.putOpt("isDialog", isDialog);
            jsonObject.putOpt("translation", translation);
            jsonObject.putOpt("voicePath", voicePath);
            jsonObject.putOpt("voiceUrl", voiceUrl);
            jsonObject.putOpt("improveText", improveText);
            jsonObject.putOpt("evalText", evalText);
            jsonObject.putOpt("evalResult", evalResult);
            jsonObject.putOpt("isError", isError);
            jsonObject.putOpt("possibleText", possibleText);
            jsonObject.putOpt("possibleBreakData", possibleBreakData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}

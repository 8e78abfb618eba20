/*
 * Recognises a handwritten kana image with one of two ranker models, one for black strokes and one
 * for colour strokes, and grades the ranked candidates against the expected kana. classifyBlack or
 * classifyColor turn an image path into candidates and delete the temporary stroke image once
 * recognition has run. judge or judgeWithXPrefix then map the top two candidates to a RESULT_
 * code, and isAcceptedResult says which codes count as a pass.
 */
package com.bradedex.xz_cidao.module.JpKanaClassifier;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.List;

import app.strokes.StrokeImage;
import com.bradedex.xz_cidao.module.JpKanaClassifier.classifier.CandidateRanker;

public final class KanaClassifier {
    public static final double HIGH_CONFIDENCE = 0.75;    // 认为高置信度的阈值
    public static final double LOW_CONFIDENCE = 0.3;      // 低于此值认为置信度太低
    public static final double MID_CONFIDENCE = 0.4;      // 中等置信度阈值
    public static final double CONFIDENCE_MARGIN = 0.2;   // 认为两个结果接近的分数阈值
    
    private static final String BLACK_LABELS_FILE =
            "5000-blackv2-fifty-104x2-plus-long-p96x96-cdraw_labels.txt";
    private static final String BLACK_MODEL_FILE =
            "5000-blackv2-fifty-104x2-plus-long-p96x96-cdraw_model.tflite";

    private static final String COLOR_LABELS_FILE =
            "5000-colorv4.2-fifty-104x2-p96x96-cdraw_labels.txt";
    private static final String COLOR_MODEL_FILE =
            "5000-colorv4.2-fifty-104x2-p96x96-cdraw_model.tflite";

    public static final int IMAGE_SIZE = 96;               // 模型输入图片尺寸
    public static final int CROP_PADDING = 4;             // 图片四周留白的大小
    private static final int TOP_K = 5;
    public static final int LIMIT = 10;

    /**
     * Result codes returned by the judge methods; ClassifyResult.text holds a percentage for
     * RESULT_SCORED_WRONG, the recognised label for RESULT_OTHER_WRONG, and is empty otherwise.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_SIMILAR = 1;
    public static final int RESULT_SMALL_KANA = 2;
    public static final int RESULT_SCORED_WRONG = 3;
    public static final int RESULT_OTHER_WRONG = 4;

    // 识别为带x前缀的假名
    public static final int RESULT_X_PREFIX = 5;

    //识别分数不高或不包含期望结果
    public static final int RESULT_UNCLASSIFIED = 6;

    //识别结果为空
    public static final int RESULT_NO_RESULT = 7;
    public static final int RESULT_LOW_CONFIDENCE = 8;    //置信度太低
    public static final int RESULT_AMBIGUOUS = 9;         //前两个结果分数接近，其中之一为期望结果

    //字形相似的可认为是识别正确，可加入相似表
    private static final String[][] SIMILAR_GROUPS = {{"うラ","0.60"},
                                                {"りリ","0.60"},
                                                {"へヘ","0.44"},
                                                {"べベ","0.44"},
                                                {"ぺペ","0.44"}};

    /**
     * score defaults to 1.0, and the judge methods here never pass a score, so their results
     * always carry 1.0.
     */
    public static class ClassifyResult {
        public int code;
        public String text;
        public double score;

        public ClassifyResult(int code) {
            this.code = code;
            this.text = "";
            this.score = 1.0;
        }

        ClassifyResult(int code, String text) {
            this.code = code;
            this.text = text;
            this.score = 1.0;
        }

        ClassifyResult(int code, String text, float score) {
            this.code = code;
            this.text = text;
            this.score = score;
        }
    }

    private Context context;

    private CandidateRanker blackClassifier;
    private CandidateRanker colorClassifier;

    /**
     * Both rankers load in one try block: if the black one throws, the colour one is not
     * attempted. Any field left null makes classify return null for that mode.
     */
    public KanaClassifier(Context context) {
        this.context = context;
        try {
            blackClassifier = CandidateRanker.create(this.context,
                    BLACK_LABELS_FILE, BLACK_MODEL_FILE, TOP_K);
            colorClassifier = CandidateRanker.create(this.context,
                    COLOR_LABELS_FILE, COLOR_MODEL_FILE, TOP_K);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the path is null, when the stroke image or its bitmap cannot be made, or
     * when the needed ranker failed to load; otherwise returns that ranker's candidates for an
     * image built with IMAGE_SIZE and CROP_PADDING.
     */
    private List<CandidateRanker.Candidate> classify(String imagePath, boolean isColor) {
        if (imagePath == null) {
            return null;
        }
        StrokeImage bitmapHandler = StrokeImage.createStrokeImage(
                imagePath, IMAGE_SIZE,CROP_PADDING, isColor);
        if(bitmapHandler == null){
            return null;
        }
        Bitmap bmp = bitmapHandler.getBitmap();
        if (bmp == null) {
            return null;
        }

        CandidateRanker classifier = isColor ? colorClassifier : blackClassifier;
        if (classifier == null) {
            bitmapHandler.deleteFile();
            return null;
        }
        List<CandidateRanker.Candidate> results = classifier.recognize(bmp);

        // 识别结束，删除临时文件
        bitmapHandler.deleteFile();
        return results;
    }

    /**
     * Needs at least two candidates, taking index 0 as the highest. The checks run in a fixed
     * order and the first hit wins: OK, low confidence, ambiguous, similar group, scored wrong,
     * other wrong, else unclassified.
     */
    private ClassifyResult judgeBasic(String expected, List<CandidateRanker.Candidate> candidates) {
        if (candidates == null || candidates.size() < 2) {
            return new ClassifyResult(RESULT_NO_RESULT);
        }

        CandidateRanker.Candidate highest = candidates.get(0);
        CandidateRanker.Candidate second = candidates.get(1);

        if (highest.getLabel().equals(expected) &&
                highest.getScore() > HIGH_CONFIDENCE) {
            return new ClassifyResult(RESULT_OK);
        }

        if (highest.getScore() < LOW_CONFIDENCE) {
            return new ClassifyResult(RESULT_LOW_CONFIDENCE);
        }

        // Example: the top candidate at 0.55 has a wrong label and the second at 0.45 is the
        // expected one; both exceed 0.4 and differ by 0.10, which is under 0.2, so the result is
        // RESULT_AMBIGUOUS.
        if (highest.getScore() > MID_CONFIDENCE &&
                second.getScore() > MID_CONFIDENCE &&
                Math.abs(highest.getScore() - second.getScore()) < CONFIDENCE_MARGIN &&
                (highest.getLabel().equals(expected) || second.getLabel().equals(expected))) {
            return new ClassifyResult(RESULT_AMBIGUOUS);
        }

        // A group matches when its string contains the expected label and both top labels, and the
        // top score beats the group's threshold. With expected "う", top "ラ" at 0.65 and second
        // "う", the group "うラ" with threshold 0.60 gives RESULT_SIMILAR.
        for (String[] similarGroupData : SIMILAR_GROUPS) {
            String similarGroup = similarGroupData[0];
            double threshold = Double.parseDouble(similarGroupData[1]);
            if (similarGroup.contains(expected) &&
                    similarGroup.contains(highest.getLabel()) &&
                    similarGroup.contains(second.getLabel()) &&
                    threshold < highest.getScore()) {
                return new ClassifyResult(RESULT_SIMILAR);
            }
        }

        // Reached when the expected label is on top but scores at most 0.75; the score is
        // truncated to a whole percent, so 0.689 shows as "68".
        if (highest.getLabel().equals(expected)) {
            String displayText = String.format("%d",(int)(highest.getScore() * 100));
            return new ClassifyResult(RESULT_SCORED_WRONG, displayText);
        }

        if (highest.getScore() > HIGH_CONFIDENCE) {
            return new ClassifyResult(RESULT_OTHER_WRONG, highest.getLabel());
        }
        return new ClassifyResult(RESULT_UNCLASSIFIED);        //识别分数不高或两个分数接近或不包含期望结果
    }


    public List<CandidateRanker.Candidate> classifyBlack(String bitmapPath) {
        return classify(bitmapPath, false);
    }

    public List<CandidateRanker.Candidate> classifyColor(String bitmapPath) {
        return classify(bitmapPath, true);
    }

    /**
     * RESULT_SMALL_KANA and RESULT_AMBIGUOUS count as a pass, while RESULT_X_PREFIX does not.
     */
    public boolean isAcceptedResult(int classifyResult) {

        //视为识别通过的结果
        return  classifyResult == RESULT_OK ||
                classifyResult == RESULT_SIMILAR ||
                classifyResult == RESULT_SMALL_KANA||
                classifyResult == RESULT_AMBIGUOUS;
    }


    /**
     * Also recognises the expected label written with an "x" prefix. There are no low-confidence
     * or ambiguous checks, so after OK and the similar groups it goes straight to the scored-wrong
     * check.
     */
    public ClassifyResult judgeWithXPrefix(String expected, List<CandidateRanker.Candidate> candidates) {
        if (candidates == null || candidates.size() < 2) {
            return new ClassifyResult(RESULT_NO_RESULT);
        }

        CandidateRanker.Candidate highest = candidates.get(0);
        CandidateRanker.Candidate second = candidates.get(1);

        String xExpected = "x" + expected;

        if (highest.getLabel().equals(expected) &&
                highest.getScore() > HIGH_CONFIDENCE) {
            return new ClassifyResult(RESULT_OK);
        }

        for (String[] similarGroupData : SIMILAR_GROUPS) {
            String similarGroup = similarGroupData[0];
            double threshold = Double.parseDouble(similarGroupData[1]);
            if (similarGroup.contains(expected) &&
                    similarGroup.contains(highest.getLabel()) &&
                    similarGroup.contains(second.getLabel()) &&
                    threshold < highest.getScore()) {
                return new ClassifyResult(RESULT_SIMILAR);
            }
        }

        if (highest.getLabel().equals(expected)) {
            String displayText = String.format("%d",(int)(highest.getScore() * 100));
            return new ClassifyResult(RESULT_SCORED_WRONG, displayText);
        }

        // Above 0.75, a top label equal to xExpected gives RESULT_SMALL_KANA when expected
        // contains "ゃ" and RESULT_X_PREFIX otherwise; for example, expected "きゃ" with top "xきゃ" at
        // 0.8 gives RESULT_SMALL_KANA.
        if (highest.getScore() > HIGH_CONFIDENCE) {
            if(highest.getLabel().equals(xExpected)){
                if(expected.contains("ゃ")){
                    return new ClassifyResult(RESULT_SMALL_KANA);
                }else{
                    return new ClassifyResult(RESULT_X_PREFIX);
                }
            }else{
                return new ClassifyResult(RESULT_OTHER_WRONG, highest.getLabel());
            }
        }


        // At or below 0.75, the x-prefixed label on top with the plain expected label second also
        // gives RESULT_SMALL_KANA, whatever the expected text.
        if(highest.getLabel().equals(xExpected) && second.getLabel().equals(expected)){
            return new ClassifyResult(RESULT_SMALL_KANA);
        }

        return new ClassifyResult(RESULT_UNCLASSIFIED);           //识别分数不高或两个分数接近或不包含期望结果
    }

    /**
     * Delegates to judgeBasic, so this method never yields RESULT_SMALL_KANA or RESULT_X_PREFIX.
     */
    public  ClassifyResult judge(String expected, List<CandidateRanker.Candidate> candidates) {
        return judgeBasic(expected, candidates);
    }
}

/*
 * Holds one question's answers: graded text blocks keyed by block index, plus image files attached
 * to the question with small thumbnails. The JSON constructor reads the blocks and image paths,
 * decodes each image from disk, rotates it by its EXIF data and shrinks it, then sorts the blocks
 * by index. toJson writes the blocks and paths back under the same keys, so the object
 * round-trips. Thumbnails are not stored; they are rebuilt from the paths on the next parse.
 * AnswerBlock is the per-field record that getAnswer looks up.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAnswer {
    /**
     * One graded field of an answer. The JSON constructor uses opt getters, so a missing key gives
     * 0 for the index and an empty string for the text fields instead of throwing. The no-argument
     * constructor leaves the strings null for callers to fill.
     */
    public static class AnswerBlock {
        public int blockIdx;
        public String userAnswer;
        public String gradeStat;
        public String gradeText;

        public AnswerBlock(JSONObject obj) {
            blockIdx = obj.optInt("question_block_idx");
            userAnswer = obj.optString("user_answer");
            gradeStat = obj.optString("grade_stat");
            gradeText = obj.optString("grade_text");
        }

        /**
         * Writes the same four keys the JSON constructor reads. If put throws, the exception is
         * printed and null is returned.
         */
        public JSONObject toJson() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("question_block_idx", blockIdx);
                obj.put("user_answer", userAnswer);
                obj.put("grade_stat", gradeStat);
                obj.put("grade_text", gradeText);
                return obj;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public AnswerBlock() {
        }
    }

    public int questionIdx;
    /**
     * Sorted by blockIdx after JSON parsing. getAnswer does not rely on that order because it
     * scans every entry.
     */
    public ArrayList<AnswerBlock> answers = new ArrayList();

    /**
     * imagePaths and thumbnails are parallel lists: an entry goes into both only after its file
     * has been read, rotated and shrunk, so index i of one matches index i of the other.
     */
    public ArrayList<String> imagePaths = new ArrayList();
    public ArrayList<Bitmap> thumbnails = new ArrayList();

    /**
     * Linear scan that returns the first block whose blockIdx equals idx, or null when none
     * matches. With duplicate indexes, the earlier one in list order wins.
     */
    public AnswerBlock getAnswer(int idx) {
        for (int i = 0; i < answers.size(); i++) {
            AnswerBlock block = answers.get(i);
            if (block.blockIdx == idx) {
                return block;
            }
        }
        return null;
    }

    /**
     * One try covers the whole parse; an image that cannot be read is skipped on its own. Any other
     * failure keeps what was read before it and drops everything after.
     */
    public QuestionAnswer(JSONObject obj) {
        try {
            questionIdx = obj.optInt("question_idx");
            if (obj.has("answer_array")) {
                JSONArray array = obj.getJSONArray("answer_array");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject blockObj = array.getJSONObject(i);
                    AnswerBlock block = new AnswerBlock(blockObj);
                    answers.add(block);
                }
            }

            if (obj.has("imagePaths")) {
                JSONArray array = obj.getJSONArray("imagePaths");
                for (int i = 0; i < array.length(); i++) {
                    String imagePath = array.getString(i);
                    Bitmap bitmap = null;
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(imagePath);
                        bitmap = BitmapFactory.decodeStream(fis);
                        bitmap = AppUtils.rotateBitmapByExif(bitmap, imagePath);
                        // extractThumbnail scales and center-crops the rotated image to exactly 64
                        // by 64 pixels.
                        Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap, 64, 64);
                        imagePaths.add(imagePath);
                        thumbnails.add(thumbnailBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closing in finally releases the file whether decoding succeeded or
                        // threw.
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the outer try, so blocks read before a failure are still ordered. Example:
        // blocks with indexes 3, 1, 2 end up as 1, 2, 3.
        Collections.sort(answers, new Comparator<AnswerBlock>() {
            @Override
            public int compare(AnswerBlock object1, AnswerBlock object2) {
                return object1.blockIdx - object2.blockIdx;
            }
        });
    }

    /**
     * Empty answer for callers that build one field by field, as the text watcher in
     * QuestionPageAdapter2 does when the first text is typed for a question.
     */
    public QuestionAnswer() {
    }

    /**
     * Empty lists are left out rather than written as empty arrays. The constructor checks has()
     * before reading either key, so such output parses back to empty lists. Only paths are written
     * for images, not thumbnails. Returns null if a put fails.
     */
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("question_idx", questionIdx);

            if (answers.size() > 0) {
                JSONArray array = new JSONArray();
                obj.put("answer_array", array);
                for (int i = 0; i < answers.size(); i++) {
                    AnswerBlock block = answers.get(i);
                    array.put(block.toJson());
                }
            }

            if (imagePaths.size() > 0) {
                JSONArray array = new JSONArray();
                obj.put("imagePaths", array);
                for (int i = 0; i < imagePaths.size(); i++) {
                    array.put(imagePaths.get(i));
                }
            }

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}

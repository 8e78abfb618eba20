/*
 * Loads a course book from a JSON raw resource chosen by name. It holds the book's lessons, the
 * video goods (chapters) of one selected lesson and the whole-book purchase data in instance
 * fields, so one instance holds one book at a time. loadCurrentBook and loadBook take the
 * last-used lesson tag from AppPreferences and call parseBook, which empties the lists before
 * refilling them. The index helpers treat the items of all loaded chapters as one flat sequence:
 * they map a global item index to a chapter and to a position inside it, and sceneIndexMap maps a
 * scene index to a chapter position.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseBook {
    /**
     * A lesson entry from the book's lesson list; tag is the value that video goods are filtered
     * by, not a list position.
     */
    public class Lesson{
        public String name;
        public int tag;
    }

    private String bookName = "";
    /**
     * Tag of the lesson whose chapters are loaded; -1 means none is chosen yet, and parseBook then
     * picks the first lesson's tag if the book has a lesson list.
     */
    private int selectedLessonTag = -1;
    private ArrayList<Chapter> videoGoods = new ArrayList<Chapter>();
    /**
     * Maps each chapter's scene_idx to its position in videoGoods; a later chapter with the same
     * scene index overwrites the earlier entry.
     */
    private SparseIntArray sceneIndexMap = new SparseIntArray();
    private ArrayList<Lesson> lessons = new ArrayList<Lesson>();

    private String jsonVersion; // not used now
    private int teacherId;
    private String teacherName;
    private String teacherIntro;
    private String teacherPictureUrl;
    private int goodId;
    private String goodName;
    private String goodSaleDescription;
    private String goodSaleTitle;
    private int goodType;
    private ArrayList<Integer> goodIdList;

    private String goldPrice;
    private String goodPrice;


    /**
     * Linear search by tag, not by position; returns an empty string when no lesson carries the
     * tag.
     */
    private String getLessonName(int tag){
        for(Lesson lesson : lessons){
            if(tag == lesson.tag){
                return lesson.name;
            }
        }
        return "";
    }

    public boolean hasLessons(){
        return getLessonCount() > 0;
    }


    /**
     * The two named vocabulary books are excluded outright; any other name is selectable only when
     * a raw resource with that name resolves to a nonzero id.
     */
    public boolean isSelectableBook(String name){
        if("N2考试基础词汇".equals(name) || "N1考试基础词汇".equals(name))
            return false;
        else
            return AppUtils.getRawResIdByName(name) != 0;
    }

    /**
     * Returns false when no book name is stored, and leaves the current state untouched.
     */
    public boolean loadCurrentBook(){
        String bookName = AppPreferences.getLastNotebookName();
        if(TextUtils.isEmpty(bookName))
            return false;
        return loadBook(bookName);
    }

    public boolean loadBook(String name){
        // Skips reparsing only when the same book is loaded and its stored lesson tag is set and
        // still equals the selected one; otherwise the stored tag, possibly -1, becomes selected
        // and the book is parsed again.
        if (getBookName().equals(name)) {
            if (selectedLessonTag != -1 && selectedLessonTag == AppPreferences.getLastBookLesson(name)) {
                return true;
            }
        }

        selectedLessonTag = AppPreferences.getLastBookLesson(name);
        return parseBook(name, selectedLessonTag);
    }

    /**
     * Fills all fields from the named raw resource, keeping only video goods whose tag matches
     * lessonTag. When lessonTag is negative and there is no lesson list, every chapter is kept.
     * Returns false if the resource is missing or empty, or if a required JSON key is missing or
     * mistyped; in that last case clear() has already run, so the lists may be partly filled.
     */
    public boolean parseBook(String name, int lessonTag){
        int bookId = AppUtils.getRawResIdByName(name);
        if(bookId == 0)
            return false;

        String contents = AppUtils.readRawResource(bookId);
        if(TextUtils.isEmpty(contents)) {
            AppUtils.logDebug("Read content fail from res of book: " + name);
            return false;
        }
        // Only the lists are emptied here; name, teacher and purchase fields keep the previous
        // book's values until they are overwritten below.
        clear();
        JSONObject json;
        try {
            json = new JSONObject(contents);
            bookName = json.getString("book_name");
            jsonVersion = json.getString("json_version");
            teacherId = json.getInt("teacher_id");
            teacherName = json.getString("teacher_name");
            teacherIntro = json.getString("teacher_intro");
            teacherPictureUrl = json.getString("teacher_picture_url");
            // The lesson list is optional, and the key must match the resource exactly.
            if(json.has("lesson_catergory")){
                JSONArray lessonArray = json.getJSONArray("lesson_catergory");
                for(int i = 0; i < lessonArray.length(); i++){
                    JSONObject object = lessonArray.getJSONObject(i);
                    Lesson lesson = new Lesson();
                    lesson.name = object.optString("lesson_name");
                    lesson.tag = object.optInt("lesson_tag");
                    lessons.add(lesson);
                }
                // With no lesson chosen, the first lesson's tag is selected, except that two
                // particular book directories force tag 0; e.g. lessons tagged 3 and 4 with
                // lessonTag -1 select 3, or 0 in those directories.
                if(lessonTag < 0 && lessons.size() > 0) {
                    lessonTag = lessons.get(0).tag;
                    if ((AppUtils.getBookDirName().equals("大家日本语1")) || (AppUtils.getBookDirName().equals("大家日本语2"))) {
                        lessonTag = 0;
                    }
                    selectedLessonTag = lessonTag;
                }
            }
            JSONArray videoGoods = json.getJSONArray("video_goods");
            for(int i = 0; i < videoGoods.length(); i++){
                JSONObject object = videoGoods.getJSONObject(i);
                Chapter chapter = new Chapter();
                // A chapter without lesson_tag counts as lesson 0; when lessonTag is non-negative,
                // only chapters with a matching tag are kept.
                int tag = object.optInt("lesson_tag", 0);
                if(lessonTag >= 0 && lessonTag != tag){
                    continue;
                }
                chapter.goodId = object.getInt("good_id");
                chapter.goodName = object.getString("good_name");
                chapter.goodTitle = object.getString("good_title");
                chapter.goodPrice = object.getString("good_price");
                chapter.goodType = object.getInt("good_type");
                chapter.tryType = object.getInt("try_type");
                chapter.sceneIndex = object.getInt("scene_idx");

                chapter.itemImageNotes = new ArrayList<String>();
                if(object.has("item_image_note_list")) {
                    JSONArray imageNotes = object.getJSONArray("item_image_note_list");
                    for(int j=0; j<imageNotes.length(); j++) {
                        String note = imageNotes.getString(j);
                        chapter.itemImageNotes.add(note);
                    }
                }

                chapter.items = new ArrayList<LessonItem>();
                JSONArray items = object.getJSONArray("items");
                for(int j = 0; j < items.length(); j++){
                    JSONObject item = items.getJSONObject(j);
                    LessonItem lessonItem = new LessonItem();
                    lessonItem.name = item.getString("item_name");
                    lessonItem.note = item.getString("item_note");
                    lessonItem.duration = item.getString("duration");
                    lessonItem.resolutionMap = new HashMap<String, Integer>();
                    // Only the sd480 entry is read; a missing res object or sd480 key makes the
                    // whole parse fail.
                    JSONObject resolition = item.getJSONObject("res");
                    lessonItem.resolutionMap.put("sd480", resolition.getInt("sd480"));
                    chapter.items.add(lessonItem);
                }

                // The current size is recorded before the add, so the stored value equals the
                // chapter's index in videoGoods.
                sceneIndexMap.put(chapter.sceneIndex, this.videoGoods.size());
                this.videoGoods.add(chapter);
            }
            // total_good is required; it carries the whole-book purchase fields and its list of
            // good ids.
            JSONObject totalGood = json.getJSONObject("total_good");
            goodId = totalGood.getInt("good_id");
            goodType = totalGood.getInt("good_type");
            goodPrice = totalGood.getString("good_price");
            goldPrice = totalGood.getString("gold_price");
            this.goodName = totalGood.getString("good_name");
            goodSaleDescription = totalGood.getString("good_sale_description");
            goodSaleTitle = totalGood.getString("good_sale_title");

            JSONArray idList = totalGood.getJSONArray("good_id_list");
            goodIdList = new ArrayList<Integer>();
            for(int i = 0; i < idList.length(); i++){
                goodIdList.add(idList.getInt(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset; if the file
     * cannot be opened or read, it prints the stack trace and returns an empty string.
     */
    protected String readFile(String path){
        String fileContent = "";

        FileInputStream inputStream = null;

        try{
            File file = new File(path);
            inputStream = new FileInputStream(file);
            FileChannel channel = inputStream.getChannel();
            MappedByteBuffer buffer =
                    channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            fileContent = Charset.defaultCharset().decode(buffer).toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return fileContent;
    }

    /**
     * Changes only the field read by getCurrentLessonIndex and by the reload check in loadBook;
     * the loaded chapters stay as they are until parseBook runs.
     */
    public void setSelectedLessonTag(int selectedLessonTag) {
        this.selectedLessonTag = selectedLessonTag;
    }

    /**
     * Empties the three lists but leaves the name, teacher and purchase fields as they were.
     */
    public void clear(){
        videoGoods.clear();
        sceneIndexMap.clear();
        lessons.clear();
    }

    public String getBookName(){
        return bookName;
    }

    /**
     * Returns null for an index past the end; index here is a list position, unlike the tags used
     * elsewhere.
     */
    public Lesson getLesson(int index){
        if(index > lessons.size() - 1)
            return null;
        else
            return lessons.get(index);
    }

    /**
     * Returns the selected lesson tag, with -1 clamped to 0.
     */
    public int getCurrentLessonIndex(){
        return Math.max(selectedLessonTag, 0);
    }

    public Chapter getVideoGood(int index){
        if(index < 0 || videoGoods == null || videoGoods.size() <= index)
            return null;
        else
            return videoGoods.get(index);
    }

    /**
     * Adds up item counts chapter by chapter until itemIndex falls below the running total; with
     * chapters of 3 and 5 items, item 4 gives chapter 1 because the count reaches 8. An index
     * beyond all items returns 0.
     */
    public int getGoodIndexForItem(int itemIndex){
        int count = 0;
        for(int i = 0; i < videoGoods.size(); i++){
            count += videoGoods.get(i).items.size();
            if(itemIndex < count)
                return i;
        }
        return 0;
    }

    /**
     * Returns -1 for an unknown scene index, otherwise the chapter position stored by parseBook.
     */
    public int getGoodIndexForScene(int sceneIndex){
        int index = sceneIndexMap.indexOfKey(sceneIndex);
        return index < 0 ? -1 : sceneIndexMap.valueAt(index);
    }

    /**
     * Counts the items in chapters before goodIndex, which is the flat index of that chapter's
     * first item, and stops at the chapter count; with 3 and 5 items, goodIndex 1 gives 3.
     */
    public int getItemOffset(int goodIndex){
        int count = 0;
        for(int i = 0; i < goodIndex && i < videoGoods.size(); i++){
            count += videoGoods.get(i).items.size();
        }
        return count;
    }

    /**
     * Same walk as getGoodIndexForItem, but returns the position inside the chapter: with 3 and 5
     * items, item 4 gives 4 - (8 - 5) = 1. An out-of-range index returns 0.
     */
    public int getItemIndexInGood(int itemIndex){
        int count = 0;
        for(int i = 0; i < videoGoods.size(); i++){
            count += videoGoods.get(i).items.size();
            if(itemIndex < count)
                return itemIndex - (count - videoGoods.get(i).items.size());
        }
        return 0;
    }

    public int getLessonCount(){
        return lessons.size();
    }

    public int getVideoGoodCount(){
        return videoGoods.size();
    }
    public int getTeacherId() {
        return teacherId;
    }
    public String getTeacherIntro() {
        return teacherIntro;
    }
    public String getTeacherName() {
        return teacherName;
    }
    /**
     * Maps the teacher id from the JSON to a bundled avatar drawable; ids 5, 6 and 8 share one
     * image, and any unlisted id gets the default image.
     */
    public int getTeacherAvatarRes(){
        switch (teacherId){
            case 1:
                return R.drawable.ic_avatar_t1_akiko;
            case 4:
                return R.drawable.ic_avatar_t4_miuki;
            case 7:
                return R.drawable.avatar_makilaoshi2;
            case 6:
            case 5:
            case 8:
                return R.drawable.avatar_qingxianglaoshi2;
            case 9:
                return R.drawable.avatar_harulaoshi2;
            case 21:
                return R.drawable.avatar_mengzilaoshi2;
            case 22:
                return R.drawable.avatar_chiyukilaoshi2;
            default:
                return R.drawable.ic_default_teacher;
        }
    }
    public String getTeacherPictureUrl() {
        return teacherPictureUrl;
    }

    public String getGoldPrice() {
        return goldPrice;
    }

    public int getGoodId() {
        return goodId;
    }
    public ArrayList<Integer> getGoodIdList() {
        return goodIdList;
    }

    /**
     * Without a lesson list, the bundle's good name is returned. Otherwise it returns the name of
     * the lesson whose tag equals the selected tag (clamped to 0), or an empty string if no lesson
     * matches.
     */
    public String getCurrentLessonName(){
        if(lessons.size() == 0)
            return goodName;
        else
            return getLessonName(getCurrentLessonIndex());
    }

    public String getGoodPrice() {
        return goodPrice;
    }

    public String getGoodSaleDescription() {
        return goodSaleDescription;
    }

    public String getGoodSaleTitle() {
        return goodSaleTitle;
    }

    public int getGoodType() {
        return goodType;
    }

    /**
     * Sum of item counts over the loaded chapters, which is one past the largest flat item index.
     */
    public int getTotalItemCount() {
        int count = 0;
        for(int i = 0; i < videoGoods.size(); i++){
            count += videoGoods.get(i).items.size();
        }
        return count;
    }
}

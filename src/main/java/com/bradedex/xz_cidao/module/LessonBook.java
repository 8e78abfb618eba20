/*
 * Holds the scenes of a NoteBook as LessonEntry objects, read by loadFromBook, which has to run
 * before the index-based getters return anything. Each scene has a title, a sorted list of lesson
 * numbers, an unlock flag, a stage and a flag int. The flag int keeps the metal level 0–3 in its
 * low two bits, plus extra bits 4 and 8. Unlocking and flag changes are written both to the entry
 * and to the NoteBook from PracticeHolder. Progress is read back from that NoteBook's schedule
 * turns. The class also keeps per-session state: answered words, the time of the first answer,
 * per-scene phases, the selected scene, and records per title stamped by a seed time.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import analytics.PracticeHolder;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LessonBook {
    public boolean changed = false;
    public ArrayList<String> pickedWords = new ArrayList();
    /** Words answered in challenges, for the review pick. */
    public ArrayList<String> reviewWords = new ArrayList();
    /** Set once loadFromBook has read the scenes. */
    public boolean ready = false;
    /** Second of the first answer recorded since reset, 0 when none. */
    private int allocatedTime = 0;
    /**
     * Phase per scene index; a missing key means phase 0.
     */
    private Map<Integer, Integer> scenePhases = new HashMap();
    private int currentScene = 0;
    /**
     * Title to the set of record numbers added for it; resetSeed replaces the whole map.
     */
    public Map<String, Set<Integer>> recordsByLesson = new HashMap();
    /**
     * Epoch seconds of the last resetSeed, 0 until it runs.
     */
    private int seed = 0;
    public ArrayList<LessonEntry> entries;
    public ArrayList<String> sceneNames = new ArrayList();
    public ArrayList<String> pendingNames = new ArrayList();
    /**
     * Normalized NoteBook name set by loadFromBook; null before that.
     */
    private String bookName;
    /**
     * For a second volume, maps the volume's own lesson title to its number across the series,
     * e.g. 第一课 → 第二十五课; getDisplayName picks the map by book name.
     */
    private static final Map<String, String> nextLessonMapJuniorLower;
    private static final Map<String, String> nextLessonMapMiddleLower;
    private static final Map<String, String> nextLessonMapDajia;
    /**
     * Book names isSpecialBook checks against, after the same normalization as bookName.
     */
    private static final Set<String> specialBookNames;

    static {
        Map<String, String> jl = new HashMap();
        jl.put("第一课", "第二十五课");
        jl.put("第二课", "第二十六课");
        jl.put("第三课", "第二十七课");
        jl.put("第四课", "第二十八课");
        jl.put("第五课", "第二十九课");
        jl.put("第六课", "第三十课");
        jl.put("第七课", "第三十一课");
        jl.put("第八课", "第三十二课");
        jl.put("第九课", "第三十三课");
        jl.put("第十课", "第三十四课");
        jl.put("第十一课", "第三十五课");
        jl.put("第十二课", "第三十六课");
        jl.put("第十三课", "第三十七课");
        jl.put("第十四课", "第三十八课");
        jl.put("第十五课", "第三十九课");
        jl.put("第十六课", "第四十课");
        jl.put("第十七课", "第四十一课");
        jl.put("第十八课", "第四十二课");
        jl.put("第十九课", "第四十三课");
        jl.put("第二十课", "第四十四课");
        jl.put("第二十一课", "第四十五课");
        jl.put("第二十二课", "第四十六课");
        jl.put("第二十三课", "第四十七课");
        jl.put("第二十四课", "第四十八课");
        nextLessonMapJuniorLower = Collections.unmodifiableMap(jl);
        Map<String, String> middleLower = new HashMap();
        middleLower.put("第一课", "第十七课");
        middleLower.put("第二课", "第十八课");
        middleLower.put("第三课", "第十九课");
        middleLower.put("第四课", "第二十课");
        middleLower.put("第五课", "第二十一课");
        middleLower.put("第六课", "第二十二课");
        middleLower.put("第七课", "第二十三课");
        middleLower.put("第八课", "第二十四课");
        middleLower.put("第九课", "第二十五课");
        middleLower.put("第十课", "第二十六课");
        middleLower.put("第十一课", "第二十七课");
        middleLower.put("第十二课", "第二十八课");
        middleLower.put("第十三课", "第二十九课");
        middleLower.put("第十四课", "第三十课");
        middleLower.put("第十五课", "第三十一课");
        middleLower.put("第十六课", "第三十二课");
        nextLessonMapMiddleLower = Collections.unmodifiableMap(middleLower);
        Map<String, String> dajia = new HashMap();
        dajia.put("第一课", "第二十六课");
        dajia.put("第二课", "第二十七课");
        dajia.put("第三课", "第二十八课");
        dajia.put("第四课", "第二十九课");
        dajia.put("第五课", "第三十课");
        dajia.put("第六课", "第三十一课");
        dajia.put("第七课", "第三十二课");
        dajia.put("第八课", "第三十三课");
        dajia.put("第九课", "第三十四课");
        dajia.put("第十课", "第三十五课");
        dajia.put("第十一课", "第三十六课");
        dajia.put("第十二课", "第三十七课");
        dajia.put("第十三课", "第三十八课");
        dajia.put("第十四课", "第三十九课");
        dajia.put("第十五课", "第四十课");
        dajia.put("第十六课", "第四十一课");
        dajia.put("第十七课", "第四十二课");
        dajia.put("第十八课", "第四十三课");
        dajia.put("第十九课", "第四十四课");
        dajia.put("第二十课", "第四十五课");
        dajia.put("第二十一课", "第四十六课");
        dajia.put("第二十二课", "第四十七课");
        dajia.put("第二十三课", "第四十八课");
        dajia.put("第二十四课", "第四十九课");
        dajia.put("第二十五课", "第五十课");
        nextLessonMapDajia = Collections.unmodifiableMap(dajia);
        Set<String> sp = new HashSet();
        sp.add("新版标准日本语初级上");
        sp.add("新版标准日本语初级下");
        sp.add("新版标准日本语中级上");
        sp.add("新版标准日本语中级下");
        sp.add("大家日本语1");
        sp.add("大家日本语2");
        sp.add("综合日语1");
        sp.add("综合日语2");
        sp.add("综合日语3");
        sp.add("综合日语4");
        sp.add("大家的日语第二版1");
        sp.add("大家的日语第二版2");
        sp.add("大地日语初级1");
        sp.add("大地日语初级2");
        specialBookNames = sp;
    }

    /**
     * Unlocks and saves the NoteBook even when the scene is already unlocked, then reports the
     * code.
     */
    public void unlockLesson(int index) {
        String sceneName = this.entries.get(index).title;
        NoteBook nb = PracticeHolder.getNoteBook();
        nb.UnlockScene(sceneName);
        nb.jBookSave();
        this.entries.get(index).unlocked = true;
        ClassQuestManager.reportCode(2000);
    }

    /**
     * Already unlocked indices are skipped, but the NoteBook is saved and the code reported once
     * after the loop even when nothing changed.
     */
    public void unlockLessons(ArrayList<Integer> indices) {
        for(int i = 0; i < indices.size(); ++i) {
            int index = indices.get(i);
            if(!this.isUnlocked(index)) {
                String sceneName = this.entries.get(index).title;
                NoteBook nb = PracticeHolder.getNoteBook();
                nb.UnlockScene(sceneName);
                this.entries.get(index).unlocked = true;
            }
        }
        NoteBook nb = PracticeHolder.getNoteBook();
        nb.jBookSave();
        ClassQuestManager.reportCode(2000);
    }

    public int getStage(int index) {
        return this.entries.get(index).stage;
    }

    /**
     * Needs loadFromBook first, since switching on a null String throws NullPointerException. A
     * title absent from the chosen map gets null from get, fails the isEmpty test and is shown as
     * is; other books always show the plain title.
     */
    public String getDisplayName(int index) {
        String title = this.entries.get(index).title;
        String name = this.bookName;
        String newName = "";
        switch(name) {
            case "新版标准日本语中级下":
                newName = LessonBook.nextLessonMapMiddleLower.get(title);
                break;
            case "新版标准日本语初级下":
                newName = LessonBook.nextLessonMapJuniorLower.get(title);
                break;
            case "大家日本语2":
                newName = LessonBook.nextLessonMapDajia.get(title);
                break;
        }

        if(TextUtils.isEmpty(newName)) {
            return title;
        } else {
            return newName;
        }
    }

    public boolean isUnlocked(int index) {
        return this.entries.get(index).unlocked;
    }

    /**
     * Masks the two low bits, so the result is 0–3 whatever extra bits are set.
     */
    public int getMetalLevel(int index) {
        int metalMask = 3;
        return this.entries.get(index).metalFlags & metalMask;
    }

    public int getMetalFlags(int index) {
        return this.entries.get(index).metalFlags;
    }

    public String getTitle(int index) {
        return this.entries.get(index).title;
    }

    public int getCount() {
        return this.entries.size();
    }

    /**
     * Returns 0 for an empty book whatever the index; otherwise the index must be in range.
     */
    public int getLessonCount(int index) {
        return this.entries.size() == 0?0:(this.entries.get(index)).lessonIndexes.size();
    }

    public ArrayList<Integer> getLessons(int index) {
        return this.entries.get(index).lessonIndexes;
    }

    /**
     * Converts the lesson number to the NoteBook's index before reading its turn count.
     */
    public int getScheduleTurn(int sceneIndex, int lessonIndex) {
        int lesson = this.entries.get(sceneIndex).lessonIndexes.get(lessonIndex).intValue();
        NoteBook book = PracticeHolder.getNoteBook();
        return book.ScheduleTurn(book.LessonToIndex(lesson));
    }

    /**
     * Sums the schedule turns of the scene's lessons. For example, four lessons with turns 3, 3,
     * 2, 1 give 9, which is at least 8 (2 × 4) but not 12 (3 × 4), so the level is 2. An empty
     * scene has 0 == 0 and gets level 3. The level only ever rises: a lower or equal result writes
     * nothing.
     */
    public void updateMetalLevel(int index) {
        int oldFlags = this.getMetalFlags(index);
        ArrayList lessons = this.getLessons(index);
        int passCount = 0;

        for(int r = 0; r < lessons.size(); ++r) {
            int total = ((Integer)lessons.get(r)).intValue();
            int lIndex = PracticeHolder.getNoteBook().LessonToIndex(total);
            passCount += PracticeHolder.getNoteBook().ScheduleTurn(lIndex);
        }

        int size = lessons.size();
        int level = 0;
        if(passCount == size * 3) {
            level = 3;
        } else if(passCount >= size * 2) {
            level = 2;
        } else if(passCount >= size) {
            level = 1;
        }

        if(level > (oldFlags & 3)) {
            // "& -4" clears the two level bits and keeps bits 4 and 8; e.g. flags 5 with new level
            // 2 become 4 | 2 = 6.
            int newFlags = oldFlags & -4 | level;
            this.entries.get(index).metalFlags = newFlags;
            PracticeHolder.getNoteBook().SetSceneMetalLevel(this.getTitle(index), newFlags);
        }

    }

    /**
     * Resets the NoteBook's shown rows, filters them and sorts them, then reads rows
     * 0..ShowSize()-1 in that order. This replaces entries wholesale and marks the book ready.
     */
    public void loadFromBook(NoteBook book) {
        book.RestartShowEnd();
        book.SelectString(10, "C", true);
        book.Sort(0, book.ShowSize(), 4);
        this.sceneNames.clear();
        ArrayList tempArray = new ArrayList();

        for(int ix = 0; ix < book.ShowSize(); ++ix) {
            LessonEntry entry = new LessonEntry();
            String explain = book.ReadExplain(ix);
            // The explanation is a comma-separated list of lesson numbers, e.g. "12,3,7", which
            // becomes [3, 7, 12] after sorting. Any non-integer part, including an empty one,
            // makes parseInt throw.
            String[] result = explain.split(",");
            ArrayList integers = new ArrayList();

            int levelStr;
            for(levelStr = 0; levelStr < result.length; ++levelStr) {
                integers.add(Integer.valueOf(Integer.parseInt(result[levelStr])));
            }

            Collections.sort(integers);
            String blank = book.ReadBlank(ix);
            levelStr = 0;
            // "S2" is checked before "S3", so a blank containing both gives stage 1; neither gives
            // stage 0.
            if(blank.contains("S2")) {
                levelStr = 1;
            } else if(blank.contains("S3")) {
                levelStr = 2;
            }

            String flags = book.ReadPureMark(ix);
            boolean unlocked = flags.length() > 0 && flags.contains("m");
            int metalFlags = book.ReadBronze(ix);
            // The stored word carries one leading character that is not part of the title.
            String title = book.ReadWord(ix).substring(1);
            entry.title = title;
            entry.unlocked = unlocked;
            entry.metalFlags = metalFlags;
            entry.lessonIndexes = integers;
            entry.stage = levelStr;
            tempArray.add(entry);
        }

        this.entries = tempArray;
        this.bookName = DialogUtils.normalizeBookName(book.GetBookName());
        this.ready = true;
    }

    /**
     * Only the first answer after reset stamps the time; each word is kept once, in first-answered
     * order.
     */
    public void recordAnswer(String word, int index) {
        if (this.allocatedTime == 0) {
            this.allocatedTime = (int)(System.currentTimeMillis() / 1000L);
        }
        if (!this.reviewWords.contains(word)) {
            this.reviewWords.add(word);
        }
    }

    /**
     * The time the current run of answers began; words answered wrong after it are the run's
     * wrong words.
     */
    public int getAllocatedUnitCount() {
        return this.allocatedTime;
    }

    public void reset() {
        this.allocatedTime = 0;
    }

    public int getScenePhase(int index) {
        Integer phase = this.scenePhases.get(index);
        return phase == null ? 0 : phase;
    }

    /** The phase of a scene rises by one a finished challenge, up to its lesson count. */
    public void advanceScenePhase(int index) {
        // For example, a scene of three lessons goes 0, 1, 2, 3 and then stays at 3.
        this.scenePhases.put(index, Math.min(this.getScenePhase(index) + 1, this.getLessonCount(index)));
    }

    public void selectScene(int index) {
        this.currentScene = index;
    }

    public int getCurrentSceneIndex() {
        return this.currentScene;
    }

    /** True when every lesson of the selected scene has at least one turn. */
    public boolean isLastSceneDone() {
        // A scene with no lessons counts as done.
        for (int i = 0; i < this.getLessonCount(this.currentScene); ++i) {
            if (this.getScheduleTurn(this.currentScene, i) == 0) {
                return false;
            }
        }
        return true;
    }

    public String getHint(int index) {
        return "请先解锁「" + this.getDisplayName(index) + "」";
    }

    public boolean hasCompletedTask() {
        // True only for a non-empty book where every scene is unlocked and at level 3.
        return this.getCount() > 0 && this.countAdvanced() == this.getCount();
    }

    public String getBookName() {
        return this.bookName;
    }

    public boolean hasFlag(int index, int type) {
        int flags = this.getMetalFlags(index);
        // Type 0 tests bit 4, type 1 tests bit 8; any other type gives false.
        return type == 0?(flags & 4) >> 2 == 1:(type == 1?(flags & 8) >> 3 == 1:false);
    }

    public int getSeed() {
        return this.seed;
    }

    /**
     * Scans scenes in entry order and returns the first title listing the lesson, or "" when none
     * does.
     */
    public String findSceneByLesson(int lessonIndex) {
        for(int i = 0; i < this.entries.size(); ++i) {
            LessonEntry entry = this.entries.get(i);

            for(Integer idx : entry.lessonIndexes) {
                if(idx.intValue() == lessonIndex) {
                    return entry.title;
                }
            }
        }

        return "";
    }

    /**
     * Finds the last scene of the unbroken unlocked run from index 0, then returns the largest
     * lesson number in that scene, at least 1. For example, with scenes 0 and 1 unlocked, scene 2
     * locked and scene 1 holding [5, 6, 7], the result is 7. Scene 0 is used when it is locked,
     * and getLessons(0) needs at least one entry.
     */
    public int getMaxLesson() {
        int maxSceneIdx = 0;

        int maxLesson;
        for(maxLesson = 0; maxLesson < this.getCount(); ++maxLesson) {
            if(!this.isUnlocked(maxLesson)) {
                break;
            }

            if(maxLesson > maxSceneIdx) {
                maxSceneIdx = maxLesson;
            }
        }

        maxLesson = 1;
        ArrayList lessons = this.getLessons(maxSceneIdx);

        for(int i = 0; i < lessons.size(); ++i) {
            int lesson = ((Integer)lessons.get(i)).intValue();
            if(lesson > maxLesson) {
                maxLesson = lesson;
            }
        }

        return maxLesson;
    }

    /**
     * Same unlocked-run walk as getMaxLesson; returns 0 both for a locked first scene and for an
     * empty book.
     */
    public int getLastUnlockedIndex() {
        int maxSceneIdx = 0;

        for(int i = 0; i < this.getCount() && this.isUnlocked(i); ++i) {
            if(i > maxSceneIdx) {
                maxSceneIdx = i;
            }
        }

        return maxSceneIdx;
    }

    public int countAdvanced() {
        int count = 0;

        for(int i = 0; i < this.entries.size(); ++i) {
            // The level never exceeds 3, so ">= 3" means exactly level 3.
            if(this.isUnlocked(i) && this.getMetalLevel(i) >= 3) {
                ++count;
            }
        }

        return count;
    }

    public void addRecord(String title, int record) {
        // A null map is rebuilt through resetSeed, which also restarts the seed time.
        if(this.recordsByLesson == null) {
            this.resetSeed();
        }

        // Sets ignore duplicates, so adding the same record twice keeps one copy.
        Set records = this.recordsByLesson.get(title);
        if(records == null) {
            HashSet newRec = new HashSet();
            newRec.add(Integer.valueOf(record));
            this.recordsByLesson.put(title, newRec);
        } else {
            records.add(Integer.valueOf(record));
        }

    }

    public boolean isSpecialBook() {
        return specialBookNames.contains(this.getBookName());
    }

    public boolean hasTwoUnlocked() {
        int unlockedLessonCount = 0;

        // Stops at the second unlocked scene rather than counting all of them.
        for(int i = 0; i < this.entries.size(); ++i) {
            if(this.isUnlocked(i)) {
                ++unlockedLessonCount;
                if(unlockedLessonCount >= 2) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasAdvanced() {
        for(int i = 0; i < this.entries.size(); ++i) {
            if(this.isUnlocked(i) && this.getMetalLevel(i) >= 3) {
                return true;
            }
        }

        return false;
    }

    public boolean hasLevelAtLeast(int index, int metalLevel) {
        return this.getMetalLevel(index) >= metalLevel;
    }

    public void resetSeed() {
        this.recordsByLesson = new HashMap();
        this.seed = (int)(System.currentTimeMillis() / 1000L);
    }

    /**
     * Sets bit 4 for type 0 or bit 8 for type 1. It writes the entry and NoteBook only when the
     * bit was not already set; other types change nothing.
     */
    public void setFlag(int index, int type) {
        int oldFlags = this.getMetalFlags(index);
        int newFlags = oldFlags;
        if(type == 0) {
            newFlags = oldFlags | 4;
        } else if(type == 1) {
            newFlags = oldFlags | 8;
        }

        if(newFlags != oldFlags) {
            this.entries.get(index).metalFlags = newFlags;
            PracticeHolder.getNoteBook().SetSceneMetalLevel(this.getTitle(index), newFlags);
        }

    }

    /**
     * Starts with an empty list, so getCount is 0 until loadFromBook runs.
     */
    public LessonBook() {
        this.entries = new ArrayList();
    }
}

/*
 * Holds one scene's title, unlock state, stage, metal flag bits and lesson numbers.
 */
package com.bradedex.xz_cidao.module;

import java.util.ArrayList;

public class LessonEntry {
    public String title = "Untitled";
    public boolean unlocked = false;
    public int metalFlags = 0;
    public int stage = 0;
    public ArrayList<Integer> lessonIndexes;

    public LessonEntry() {
    }
}

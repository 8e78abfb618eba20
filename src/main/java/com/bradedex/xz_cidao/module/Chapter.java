package com.bradedex.xz_cidao.module;

import java.util.ArrayList;

/**
 * One video good of a course book (CourseBook video_goods): its good, scene and lesson items.
 */
public class Chapter {
    public int goodId;
    public int goodType;
    public int tryType;
    public int sceneIndex;
    public String goodName;
    public String goodTitle;
    public String goodPrice;
    public ArrayList<String> itemImageNotes;
    public ArrayList<LessonItem> items;
}

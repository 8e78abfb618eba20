package com.bradedex.xz_cidao.module;

/**
 * A voice talk room of the bundled quest plan (ClassQuestManager.findClassRoom): its image, title,
 * the message id it was looked up for, its group tag, its voice file and its day.
 */
public class ClassRoom {
    public String imagePath;
    public String name;
    public int id;
    public String group;
    public String fileName;
    public int dayCnt;

    public ClassRoom(String imagePath, String name, int id, String group, String fileName, int dayCnt) {
        this.imagePath = imagePath;
        this.name = name;
        this.id = id;
        this.group = group;
        this.fileName = fileName;
        this.dayCnt = dayCnt;
    }
}

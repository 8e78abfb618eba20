/*
 * Holds one book's catalogue fields as plain strings with getters and setters; nothing here parses
 * or validates them. CbkParser builds each entry from one catalogue line, passing the second field
 * as name and the first as path, then fills the remaining fields through the setters.
 */
package com.bradedex.voltmemomobile.tool;

/**
 * One word book of the book list: its file's base name (path) and what the catalogue says of it.
 */
public class NotebookEntry {
    private String name;
    /**
     * Has no setter, so it stays fixed after construction; NotebookListBase sorts and filters by
     * it.
     */
    private String path;
    /**
     * An empty tag marks the entry as hidden in NotebookListBase.isHidden.
     */
    private String tag;
    private String categories;
    /**
     * The fields set after construction start as "", so their getters return empty text rather
     * than null until a setter passes null.
     */
    private String title = "";
    private String notes = "";
    private String fileList = "";
    private String pageBounds = "";
    private String dictBases = "";
    private String basePath = "";
    private String sectionDefs = "";

    public NotebookEntry(String name, String path, String tag, String categories) {
        this.name = name;
        this.path = path;
        this.tag = tag;
        this.categories = categories;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPath() { return path; }
    public String getTag() { return tag; }
    public String getCategories() { return categories; }
    public void setCategories(String categories) { this.categories = categories; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getFileList() { return fileList; }
    public void setFileList(String fileList) { this.fileList = fileList; }
    public String getPageBounds() { return pageBounds; }
    public void setPageBounds(String pageBounds) { this.pageBounds = pageBounds; }
    public String getDictBases() { return dictBases; }
    public void setDictBases(String dictBases) { this.dictBases = dictBases; }
    public String getBasePath() { return basePath; }
    public void setBasePath(String basePath) { this.basePath = basePath; }
    public String getSectionDefs() { return sectionDefs; }
    public void setSectionDefs(String sectionDefs) { this.sectionDefs = sectionDefs; }
}

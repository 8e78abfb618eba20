package com.bradedex.xz_cidao.module;

/**
 * One task badge of BadgeCatalog: its id, tier (0-2), name and report text.
 */
public class BadgeInfo {
    public int id;
    public int tier;
    public String name;
    public String report;

    public BadgeInfo(int id, int tier, String name, String report) {
        this.id = id;
        this.tier = tier;
        this.name = name;
        this.report = report;
    }
}

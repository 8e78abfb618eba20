/*
 * Holds one card's id, title, subtitle and list of items. Both constructors create the empty item
 * list, so addItem can append right after construction.
 */
package com.bradedex.xz_cidao.module;

import java.util.ArrayList;

//宝物，可以包含多个任务
public class TreasureCard {
    public int id;
    public String title;
    public String subtitle;
    public ArrayList<TreasureCardItem> items;

    /**
     * Each call appends a new item, and duplicates are kept.
     */
    public void addItem(int id, String roomName, int count) {
        items.add(new TreasureCardItem(id, roomName, count));
    }

    /**
     * Passes an empty subtitle to the three-argument constructor.
     */
    public TreasureCard(int id, String title) {
        this(id, title, "");
    }

    public class TreasureCardItem {
        public int id; //任务id
        public String name; //任务的名称
        public int count;

        public TreasureCardItem(int id, String name, int count) {
            this.id = id;
            this.name = name;
            this.count = count;
        }
    }

    public TreasureCard(int id, String title, String subtitle) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        items = new ArrayList<TreasureCard.TreasureCardItem>();
    }
}

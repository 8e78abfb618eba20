package com.bradedex.xz_cidao.module;

/**
 * One open class of a class good (get_class_good_info): key, name, price, places taken and the
 * limit, state and opening date (yyyyMMdd).
 */
public class ClassSchedule {
    public String classKey;
    public String className;
    public String price;
    public int num;
    public int limit;
    public String stat;
    public String openDate;

    public ClassSchedule(String classKey, String className, String price, int num, int limit, String stat, String openDate) {
        this.classKey = classKey;
        this.className = className;
        this.price = price;
        this.num = num;
        this.limit = limit;
        this.stat = stat;
        this.openDate = openDate;
    }

    public boolean isFull() {
        return num >= limit;
    }
}

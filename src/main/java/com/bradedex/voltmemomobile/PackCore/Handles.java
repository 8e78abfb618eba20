package com.bradedex.voltmemomobile.PackCore;

import java.util.HashMap;
import java.util.Map;

/**
 * The long handles that the engine classes pass to each other (GetPnb, nativeHandle): each maps to
 * the Java object that made it.
 */
final class Handles {
    private static final Map<Long, Object> objects = new HashMap<>();
    private static long next = 1;

    static synchronized long put(Object o) {
        long h = next++;
        objects.put(h, o);
        return h;
    }

    static synchronized Object get(long h) {
        return objects.get(h);
    }

    static synchronized void remove(long h) {
        objects.remove(h);
    }
}

/*
 * Null-tolerant emptiness check, where a null list counts as empty.
 */
package util;

import java.util.List;

public class ListUtils {

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}

/*
 * Lazily creates one shared LessonListData on the first getInstance call. clear drops the
 * reference, so the next call returns a new instance.
 */
package analytics;

import com.bradedex.xz_cidao.module.LessonListData;

public class LessonListDataHolder
{
    private static LessonListData instance;

    public static LessonListData getInstance() {
        if (instance == null) {
            instance = new LessonListData();
        }
        return instance;
    }

    public static void clear() {
        if (instance != null) {
            instance = null;
        }
    }
}

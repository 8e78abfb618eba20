/*
 * Lazily creates one shared CourseBook and loads its current book before returning it. clear drops
 * it, so the next call loads again.
 */
package analytics;

import com.bradedex.xz_cidao.module.CourseBook;

public class CourseBookHolder
{
    private static CourseBook instance;

    public static CourseBook getInstance() {
        if (instance == null) {
            instance = new CourseBook();
            instance.loadCurrentBook();
        }
        return instance;
    }

    public static void clear() {
        if (instance != null) {
            instance = null;
        }
    }
}

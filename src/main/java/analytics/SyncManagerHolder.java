/*
 * Lazily creates one shared ClassQuestManager. release calls its own release and drops it, so the
 * next getInstance call builds a new one.
 */
package analytics;

import com.bradedex.xz_cidao.module.ClassQuestManager;

public class SyncManagerHolder
{
    private static ClassQuestManager instance;

    public static ClassQuestManager getInstance() {
        if (instance == null) {
            instance = new ClassQuestManager();
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
}

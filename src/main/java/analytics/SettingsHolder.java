/*
 * Lazily creates one shared SyncController on the first getInstance call and returns it
 * afterwards.
 */
package analytics;

import com.bradedex.xz_cidao.tool.SyncController;

public class SettingsHolder
{
    private static SyncController instance;

    public static SyncController getInstance() {
        if (instance == null) {
            instance = new SyncController();
        }
        return instance;
    }
}

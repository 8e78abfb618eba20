/*
 * Lazily creates one shared ProfileStore on the first getInstance call and returns it afterwards.
 */
package analytics;

import com.bradedex.voltmemomobile.tool.ProfileStore;

public class ProfileHolder
{
    private static ProfileStore instance;

    public static ProfileStore getInstance() {
        if (instance == null) {
            instance = new ProfileStore();
        }
        return instance;
    }
}

/*
 * Lazily creates one shared SoundPlayer on the first getInstance call and returns it afterwards.
 */
package analytics;

import com.bradedex.xz_cidao.tool.SoundPlayer;

public class ConfigHolder
{
    private static SoundPlayer instance;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }
}

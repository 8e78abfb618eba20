/*
 * A static getString wrapper; each call fetches the default SharedPreferences for the context and
 * reads one key.
 */
package util;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the app's default shared preferences. */
public class PrefsUtil {

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}

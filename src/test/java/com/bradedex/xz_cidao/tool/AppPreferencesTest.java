/*
 * Tests two preference behaviours: hard challenge mode reads false before any login, and an
 * offline password reads back as set, is never stored as plain text and reads empty once cleared.
 */
package com.bradedex.xz_cidao.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void hardChallengeModeIsOffBeforeLogin() {
        assertFalse(AppPreferences.isHardChallengeMode());
    }

    @Test
    public void offlinePasswordIsStoredEncodedAndReadBack() {
        AppPreferences.setOfflineUserPassword("secret42");

        assertEquals("secret42", AppPreferences.getOfflineUserPassword());
        Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll();
        // Checks every stored value rather than one key, so the test holds whatever key the
        // password is saved under.
        assertFalse(stored.containsValue("secret42"));

        AppPreferences.clearOfflineUserPassword();
        assertEquals("", AppPreferences.getOfflineUserPassword());
    }
}

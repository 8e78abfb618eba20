/*
 * Runs a real settings sync against a local host URL and checks that the login screen shows the
 * failure. The preferences and mounted storage let the login screen bind its views. The sync is
 * started with that screen, and the test polls until it stops running, idling the main looper
 * between sleeps. It then expects a newer dialog than the one seen before.
 */
package events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.ui.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import analytics.SettingsHolder;

@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {

    /** The sync posts its result as a SyncResultEvent; the login screen that started it shows the failure. */
    @Test
    public void syncResultReachesTheLoginScreen() throws Exception {
        AppPreferences.setHostUrl("http://127.0.0.1:9");
        // The login screen binds its views once the agreement is accepted and storage is there.
        AppPreferences.setGlobalHint(true, "hint_user_agreement");
        AppPreferences.setUserAgreement(true);
        AppPreferences.setSplashIntroShowed(true);
        AppPreferences.setDataEnsured(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();

        SettingsHolder.getInstance().startSync(false, login);
        // 600 rounds of 100 ms cap the wait at about one minute. Each round idles the main looper
        // so work the sync posts there can run.
        for (int i = 0; i < 600 && SettingsHolder.getInstance().isRunning(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle delivers anything posted after isRunning turned false.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SettingsHolder.getInstance().isRunning());
        assertNotNull(ShadowDialog.getLatestDialog());
        // Comparing with the dialog seen before the sync keeps a dialog left over from the
        // screen's start from passing.
        assertNotSame(before, ShadowDialog.getLatestDialog());
    }
}

/*
 * Tests the about screen, which open reaches by logging in and tapping the drawer's settings
 * entry; open is public so other tests can reuse it. The tests check the version text and the
 * update button that the server's offer drives. They check that the agreement and privacy links
 * load pages from the server host with a user_id query. They check that the filing lookup asks
 * through a dialog first.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {
    private ActivityAbout screen;

    /** The drawer's settings entry opens it. */
    public static ActivityAbout open() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.settingGroup));
        return AppStart.next(main, ActivityAbout.class);
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts on a freshly opened about screen, and tearDown finishes all activities
        // so the next login starts clean.
        screen = open();
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    @Test
    public void showsTheVersionAndTheNewerVersionTheServerOffers() {
        assertEquals("Ver: 1.0", text(screen, R.id.versionTextView));
        // The button is visible here only because the server offers a version newer than the app's
        // own.
        Button update = screen.findViewById(R.id.update_button);
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals("检测到新版", update.getText().toString());
    }

    @Test
    public void theAgreementAndPrivacyLinksOpenTheWebPage() throws Exception {
        String host = AppStart.server().getBaseUrl();
        String[][] pages = {{"用户使用协议", "/agreement.html"}, {"隐私政策", "/privacy.html"}};
        int[] links = {R.id.user_agreement_text, R.id.privacy_policy_text};
        // links and pages are parallel arrays: links[i] must open the path and carry the title in
        // pages[i].
        for (int i = 0; i < links.length; i++) {
            click(screen, links[i]);
            ActivityWebPage page = AppStart.next(screen, ActivityWebPage.class);
            String url = shadowOf((WebView) page.findViewById(R.id.webPage_WebView)).getLastLoadedUrl();
            assertEquals(host + pages[i][1] + "?user_id=0", url);
            // Robolectric's WebView fetches nothing: the stand-in serves the loaded page with its title
            try (InputStream in = new URL(url).openStream()) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The html is the assertion message, so a failure shows the page that was actually
                // served.
                assertTrue(html, html.contains("<title>" + pages[i][0] + "</title>"));
            }
        }
    }

    @Test
    public void theFilingLookupAsksBeforeOpeningABrowser() {
        click(screen, R.id.app_beian_textView);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog is the step that would hand the lookup to a browser.
        AppStart.tap(dialog.getActionButton(DialogAction.POSITIVE));
        idle();
        // no browser is installed here, so the lookup opens nothing
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

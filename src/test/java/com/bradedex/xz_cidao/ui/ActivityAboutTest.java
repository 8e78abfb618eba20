package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {
    private ActivityAbout screen;

    /** The drawer's settings entry opens it. */
    public static ActivityAbout open() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        main.findViewById(R.id.settingGroup).performClick();
        return AppStart.next(main, ActivityAbout.class);
    }

    @Before
    public void setUp() throws Exception {
        screen = open();
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    private Intent opened(int id) {
        click(screen, id);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void showsTheVersionAndTheNewerVersionTheServerOffers() {
        assertEquals("Ver: 1.0", text(screen, R.id.versionTextView));
        Button update = screen.findViewById(R.id.update_button);
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals("检测到新版", update.getText().toString());
    }

    @Test
    public void theAgreementAndPrivacyLinksOpenTheWebPage() throws Exception {
        String host = AppStart.server().getBaseUrl();
        Intent agreement = opened(R.id.user_agreement_text);
        assertEquals(ActivityWebPage.class.getName(), agreement.getComponent().getClassName());
        assertEquals("用户使用协议", agreement.getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE"));
        assertEquals(host + "/agreement.html", agreement.getStringExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL"));

        Intent privacy = opened(R.id.privacy_policy_text);
        assertEquals("隐私政策", privacy.getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE"));
        assertEquals(host + "/privacy.html", privacy.getStringExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL"));

        // the stand-in serves each page with its title
        for (Intent page : new Intent[]{agreement, privacy}) {
            try (java.io.InputStream in = new java.net.URL(page.getStringExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL")).openStream()) {
                String html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                assertTrue(html, html.contains("<title>" + page.getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE") + "</title>"));
            }
        }
    }

    @Test
    public void theFilingLookupAsksBeforeOpeningABrowser() {
        click(screen, R.id.app_beian_textView);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // no browser is installed here, so the lookup opens nothing
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

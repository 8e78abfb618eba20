/*
 * Tests the web page screen. Opened from the about page's privacy link, it shows the page title on
 * its toolbar and loads the server's privacy page with the user id in the query. Opened from the
 * login form's agreement link, it finishes at once. The other tests reuse the privacy page's
 * intent and add extras to it. The small card extras make back return result 6 together with the
 * card's tag and type. The "v1" jsbridge extra installs a JsBridge interface: its pushEnableBtn
 * call stores a JSON button set in preferences, and a later page hands that set back through
 * getEnableBtn once its page has finished loading.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebPageTest {
    @After
    public void tearDown() {
        // Finishes every started activity, so screens from one test do not stay alive into the
        // next.
        AppStart.finishAll();
    }

    // the settings page's privacy link opens it
    private static ActivityWebPage privacyPage() throws Exception {
        ActivityAbout about = ActivityAboutTest.open();
        click(about, R.id.privacy_policy_text);
        return AppStart.next(about, ActivityWebPage.class);
    }

    @Test
    public void showsThePageWithItsTitleAndTheUsersId() throws Exception {
        ActivityWebPage page = privacyPage();
        assertEquals("隐私政策", ((android.widget.Toolbar) page.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        WebView web = page.findViewById(R.id.webPage_WebView);
        // The expected URL is the server's base address plus the privacy path, with user_id=0 as
        // the query for this user.
        assertEquals(AppStart.server().getBaseUrl() + "/privacy.html?user_id=0", shadowOf(web).getLastLoadedUrl());
    }

    /** The login form's agreement link sends the address that the first commit leaves blank. */
    @Test
    public void anEmptyAddressClosesThePage() throws Exception {
        ActivityLogin login = AppStart.startLogin("");
        click(login, R.id.cannot_login_user_agreement_text);
        // The page is already finishing right after it starts, so it closes without staying on
        // screen.
        assertTrue(AppStart.next(login, ActivityWebPage.class).isFinishing());
    }

    // Direct from here: no screen sends a small card tag or a jsbridge version to this page with the stand-in's seed.
    private static Intent privacyIntent() throws Exception {
        return privacyPage().getIntent();
    }

    @Test
    public void backReturnsTheSmallCardItCameFrom() throws Exception {
        Intent intent = privacyIntent().putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "card-7")
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 3);
        ActivityWebPage page = Robolectric.buildActivity(ActivityWebPage.class, intent).setup().get();
        // Back puts the card's tag and item type into the result, and the result code is 6, as the
        // asserts below check.
        page.onBackPressed();
        assertEquals(6, shadowOf(page).getResultCode());
        assertEquals("card-7", shadowOf(page).getResultIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG"));
        assertEquals(3, shadowOf(page).getResultIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0));
    }

    @Test
    public void theV1BridgeKeepsTheButtonsThePageSetsAndHandsThemBack() throws Exception {
        // Resets the stored button set, so the assert below sees only what the bridge call stores.
        AppPreferences.setBreakViewSet("");
        Intent intent = privacyIntent().putExtra("com.bradedex.xz_cidao.VAL_WEBVIEW_HAS_JSBRIDGE", "v1");
        ActivityWebPage page = Robolectric.buildActivity(ActivityWebPage.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webPage_WebView);
        // The interface registered under the name JsBridge is the bridge client itself, so the
        // test can call it as the page's script would.
        JsBridgeWebViewClient bridge = (JsBridgeWebViewClient) shadowOf(web).getJavascriptInterface("JsBridge");
        // Calls pushEnableBtn with a JSON payload and a callback name; the payload is stored
        // unchanged in preferences.
        bridge.call("pushEnableBtn", "{\"a\":1}", "done");
        assertEquals("{\"a\":1}", AppPreferences.getBreakViewSet());

        // A second page built from the same intent reads back the button set that the first page
        // saved.
        ActivityWebPage again = Robolectric.buildActivity(ActivityWebPage.class, intent).setup().get();
        WebView web2 = again.findViewById(R.id.webPage_WebView);
        ShadowWebView shadow = shadowOf(web2);
        // Robolectric loads no real page, so the test calls onPageFinished itself; that call makes
        // the client evaluate getEnableBtn with the stored JSON.
        shadow.getWebViewClient().onPageFinished(web2, shadow.getLastLoadedUrl());
        assertEquals("getEnableBtn({\"a\":1})", shadow.getLastEvaluatedJavascript());
    }
}

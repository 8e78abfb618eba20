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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebPageTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        signIn(PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // the intent the about page builds for its privacy link
    private Intent privacyIntent() {
        Intent intent = new Intent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "隐私政策");
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", server.getBaseUrl() + "/privacy.html");
        return intent;
    }

    @Test
    public void showsThePageWithItsTitleAndTheUsersId() {
        ActivityWebPage page = Robolectric.buildActivity(ActivityWebPage.class, privacyIntent()).setup().get();
        assertEquals("隐私政策", ((android.widget.Toolbar) page.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        WebView web = page.findViewById(R.id.webPage_WebView);
        assertEquals(server.getBaseUrl() + "/privacy.html?user_id=0", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anEmptyAddressClosesThePage() {
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", "");
        assertTrue(Robolectric.buildActivity(ActivityWebPage.class, intent).setup().get().isFinishing());
    }

    @Test
    public void backReturnsTheSmallCardItCameFrom() {
        Intent intent = privacyIntent().putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "card-7")
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 3);
        ActivityWebPage page = Robolectric.buildActivity(ActivityWebPage.class, intent).setup().get();
        page.onBackPressed();
        assertEquals(6, shadowOf(page).getResultCode());
        assertEquals("card-7", shadowOf(page).getResultIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG"));
        assertEquals(3, shadowOf(page).getResultIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0));
    }

    @Test
    public void theV1BridgeKeepsTheButtonsThePageSetsAndHandsThemBack() {
        AppPreferences.setBreakViewSet("");
        Intent intent = privacyIntent().putExtra("com.bradedex.xz_cidao.VAL_WEBVIEW_HAS_JSBRIDGE", "v1");
        ActivityWebPage page = Robolectric.buildActivity(ActivityWebPage.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webPage_WebView);
        JsBridgeWebViewClient bridge = (JsBridgeWebViewClient) shadowOf(web).getJavascriptInterface("JsBridge");
        bridge.call("pushEnableBtn", "{\"a\":1}", "done");
        assertEquals("{\"a\":1}", AppPreferences.getBreakViewSet());

        ActivityWebPage again = Robolectric.buildActivity(ActivityWebPage.class, intent).setup().get();
        WebView web2 = again.findViewById(R.id.webPage_WebView);
        ShadowWebView shadow = shadowOf(web2);
        shadow.getWebViewClient().onPageFinished(web2, shadow.getLastLoadedUrl());
        assertEquals("getEnableBtn({\"a\":1})", shadow.getLastEvaluatedJavascript());
    }
}

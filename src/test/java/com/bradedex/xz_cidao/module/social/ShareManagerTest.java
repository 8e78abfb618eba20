/*
 * Drives the UMAdapt social layer with a plain Robolectric activity and fixed credentials set
 * before each test. Both listeners append every callback to answers as one line of text, so each
 * assertion checks the full order of callbacks as well as their content. The tests cover a
 * WEIXIN_CIRCLE share that ends in an error, QQ and SINA authorizations that fail, and a QQ user
 * info handed to authListener's success path.
 */
package com.bradedex.xz_cidao.module.social;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bradedex.xz_cidao.module.social.Utils.UMAdapt;
import com.bradedex.xz_cidao.module.social.Utils.UMAdapt.SHARE_MEDIA;
import com.bradedex.xz_cidao.module.social.config.Platform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import auth.AuthUserInfo;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> answers = new ArrayList<>();
    private Activity activity;

    /**
     * onSuccess is not overridden here: the last test calls the inherited one and expects it to
     * turn the user info into a map and report it through onMediaComplete.
     */
    private final UMAdapt.AuthListener authListener = new UMAdapt.AuthListener() {
        @Override
        public void onMediaStart(SHARE_MEDIA platform) {
            answers.add("start " + platform);
        }

        @Override
        public void onMediaComplete(SHARE_MEDIA platform, int status, Map<String, String> authInfo) {
            // Map.get returns null for a missing key, and concatenation prints it as null, so an
            // absent field still shows up in the recorded line.
            answers.add("complete " + platform + " " + status + " " + authInfo.get("openid") + " "
                    + authInfo.get("screen_name") + " " + authInfo.get("gender"));
        }

        @Override
        public void onMediaError(SHARE_MEDIA platform, int action, Throwable t) {
            answers.add("error " + platform + " " + action + " " + t.getMessage());
        }

        @Override
        public void onMediaCancel(SHARE_MEDIA platform, int status) {
            answers.add("cancel " + platform + " " + status);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UMAdapt.ConfigBridge.setWechatCredentials("wx-id", "wx-secret");
        UMAdapt.ConfigBridge.setQqCredentials("qq-id", "qq-key");
        UMAdapt.ConfigBridge.setWeiboCredentials("wb-key", "wb-secret", "http://127.0.0.1/callback");
        UMAdapt.ConfigBridge.setPrimaryKey("com.bradedex.xz_cidao.fileprovider");
        UMAdapt.DebugSettings.init(activity, "", "", 0, "");
    }

    @Test
    public void wechatShareEndsInNotInstalledError() {
        // A 4 by 4 bitmap is enough to serve as the image content of the share.
        new UMAdapt.ShareBuilder(activity)
                .setShareMedia(SHARE_MEDIA.WEIXIN_CIRCLE)
                .setMediaObject(new UMAdapt.ImageMedia(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
                .setListener(new UMAdapt.ShareListener() {
                    @Override
                    public void onMediaStart(SHARE_MEDIA platform) {
                        answers.add("start " + platform);
                    }

                    @Override
                    public void onMediaResult(SHARE_MEDIA platform) {
                        answers.add("result " + platform);
                    }

                    @Override
                    public void onMediaError(SHARE_MEDIA platform, Throwable t) {
                        answers.add("error " + platform + " " + t.getMessage());
                    }

                    @Override
                    public void onMediaCancel(SHARE_MEDIA platform) {
                        answers.add("cancel " + platform);
                    }
                })
                .share();

        // Only a start and an error are expected, with no result or cancel, and the error text
        // comes from the throwable's message.
        assertEquals(Arrays.asList("start WEIXIN_CIRCLE", "error WEIXIN_CIRCLE 未安装微信"), answers);
    }

    @Test
    public void qqAndWeiboLoginsAnswerAnErrorAtTheAuthorizeStage() {
        UMAdapt.PlatformHelper helper = UMAdapt.PlatformHelper.create(activity);
        // Both authorizations are requested before the check, and the expected order shows all of
        // QQ's callbacks arriving before SINA's start, so each call reports back before it
        // returns.
        helper.authorize(activity, SHARE_MEDIA.QQ, authListener);
        helper.authorize(activity, SHARE_MEDIA.SINA, authListener);

        // Both errors carry action 1, and the SINA message spans two lines, a code line and a msg
        // line.
        assertEquals(Arrays.asList("start QQ", "error QQ 1 未安装QQ",
                "start SINA", "error SINA 1 code: -1\nmsg: Weibo is not available"), answers);
    }

    @Test
    public void qqUserInfoReachesTheLoginWithItsOpenId() {
        AuthUserInfo info = new AuthUserInfo();
        info.setOpenId("OPEN-1");
        // The empty nickname is expected to come out as user, and the gender value 0 as the single
        // character shown in the expected line.
        info.setNickname("");
        info.setGender("0");

        // Status 2 and the open id pass through to onMediaComplete unchanged.
        authListener.onSuccess(Platform.QQ, 2, info);

        assertEquals(Arrays.asList("complete QQ 2 OPEN-1 user 女"), answers);
    }
}

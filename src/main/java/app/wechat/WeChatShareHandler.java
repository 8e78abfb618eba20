/*
 * Bridges the app's social ShareManager to the WeChat SDK. The constructor creates an IWXAPI for
 * the configured app id and registers it. authorize sends a SendAuth request, and share turns text
 * or image content into a WXMediaMessage sent to chat or moments. Both methods report onStart and
 * any early error to the listener passed in. They leave that listener, the request state or
 * transaction id, and the scene in public fields after the call returns.
 */
package app.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.xz_cidao.module.social.ShareManager;
import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.module.social.config.Platform;
import com.bradedex.xz_cidao.module.social.config.ShareScene;
import com.bradedex.xz_cidao.module.social.config.SocialConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import auth.AuthCallback;

import share.ShareContent;
import share.ShareListener;

import message.ImageContent;
import message.TextContent;

/**
 * <b>功能描述：</b>微信分享管理者 <br/>
 * <br/>
 */
public class WeChatShareHandler extends ShareManager.PlatformHandler implements ShareManager.Authorizable, ShareManager.Shareable {

    /**
     * Created once in the constructor; isInstalled and isWxFileShareSupported still guard against
     * null.
     */
    private final IWXAPI wxApi;

    /**
     * Set to 1 by authorize and passed as the type argument of onError.
     */
    public int authType;
    /**
     * Holds the UUID sent as the state of the latest auth request; each authorize call overwrites
     * it.
     */
    public String authState;
    public AuthCallback authListener;

    public ShareListener shareListener;
    /**
     * Replaced on every share that gets past validation, as the current time in milliseconds.
     */
    public String transactionId;
    public ShareScene shareScene;

    public WeChatShareHandler(Context context) {
        super(context);
        // The false argument turns off the SDK's app signature check.
        wxApi = WXAPIFactory.createWXAPI(context, SocialConfig.getWechatAppId(), false);
        wxApi.registerApp(SocialConfig.getWechatAppId());
    }

    @Override
    public boolean isInstalled(Activity activity) {
        return wxApi != null && wxApi.isWXAppInstalled();
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always returns false, so this handler consumes no activity results.
        return false;
    }

    @Override
    public void authorize(Activity activity, AuthCallback authListener) {
        // Stored before any checks, so a missing WeChat app produces onStart followed by onError.
        this.authListener = authListener;
        this.authType = 1;

        if (this.authListener != null) {
            this.authListener.onStart(getPlatform());
        }

        if (!isInstalled(activity)) {
            if (this.authListener != null) {
                Exception exception = new Exception("未安装微信");
                this.authListener.onError(getPlatform(), authType, exception);
            }
            Utils.logError("授权失败，未安装微信");
            return;
        }

        // A fresh random state per request lets a response be matched to this request only.
        authState = String.valueOf(UUID.randomUUID());
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = authState;
        wxApi.sendReq(req);
    }

    @Override
    public void share(Activity activity, ShareScene shareScene, ShareContent content, ShareListener shareListener) {
        this.shareListener = shareListener;
        this.shareScene = shareScene;

        if (this.shareListener != null) {
            this.shareListener.onStart(shareScene);
        }

        if (!isInstalled(activity)) {
            if (this.shareListener != null) {
                Exception exception = new Exception("未安装微信");
                this.shareListener.onError(shareScene, exception);
            }
            Utils.logError("分享失败，未安装微信");
            return;
        }

        // Yields 0 when content or its media content is null, so the check below rejects both.
        int shareType = (content != null && content.getMediaContent() != null) ? content.getMediaContent().type() : 0;

        if (shareType <= 0) {
            if (this.shareListener != null) {
                Exception exception = new Exception("消息格式不正确，类型：" + shareType);
                this.shareListener.onError(shareScene, exception);
            }
            Utils.logError("分享失败，消息为空或者格式不正确");
            return;
        }

        WXMediaMessage mediaMessage = new WXMediaMessage();
        WXMediaMessage.IMediaObject mediaObject = null;

        // Type 1 is cast to TextContent and type 2 to ImageContent; if type() does not match the
        // real class, the cast throws ClassCastException.
        switch (shareType) {
            // 文本消息
            case 1:
                TextContent textContent = (TextContent) content.getMediaContent();
                mediaObject = new WXTextObject(textContent.getText());
                break;
            // 图片消息
            case 2:
                ImageContent imageContent = (ImageContent) content.getMediaContent();

                Bitmap bitmap = imageContent.getBitmap();

                if (bitmap == null) {
                    if (this.shareListener != null) {
                        Exception exception = new Exception("找不到图片");
                        this.shareListener.onError(shareScene, exception);
                    }
                    Utils.logError("分享失败，找不到图片");
                    return;
                }

                boolean shareByData = false;
                // The file route needs both a WeChat support level at or above the threshold and
                // Android 11 (API 30) or later; otherwise the bitmap is embedded as data.
                if (isWxFileShareSupported() && isAndroidROrLater()) {
                    try {
                        File fileDir = getShareDirectory(activity);
                        // The fixed name is reused by every share, so any old file is deleted
                        // first.
                        File shareData = new File(fileDir + File.separator + "img.png");
                        if (shareData.exists()) {
                            shareData.delete();
                        }
                        try (FileOutputStream outputStream = new FileOutputStream(shareData)) {
                            // The file is named .png but the bytes are JPEG at quality 100.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                        }
                        if (!shareData.exists() || shareData.length() == 0) {
                            throw new Exception("复制图片到FileProvider目录失败");
                        }
                        // Grants the WeChat package read access to the file; an empty path throws
                        // and falls back to data sharing.
                        String path = Utils.grantFileUri(activity, "com.tencent.mm", shareData);
                        if (TextUtils.isEmpty(path)) {
                            throw new Exception("生成FileContentUri失败");
                        }
                        WXImageObject imageObject = new WXImageObject();
                        imageObject.imagePath = path;
                        mediaObject = imageObject;
                        Utils.logDebug("FileProvider Share");
                    } catch (Exception e) {
                        Utils.logDebug(e.getMessage());
                        shareByData = true;
                    }
                } else {
                    shareByData = true;
                }

                if (shareByData) {
                    mediaObject = new WXImageObject(bitmap);
                    Utils.logDebug("Data Share");
                }

                // Runs on both routes, so the bitmap from getBitmap must not be drawn again after
                // share.
                bitmap.recycle();

                break;

            default:
                if (this.shareListener != null) {
                    Exception exception = new Exception("不支持该类型分享");
                    this.shareListener.onError(shareScene, exception);
                }
                Utils.logError("分享失败，不支持该类型：" + shareType);
                return;
        }

        mediaMessage.mediaObject = mediaObject;
        // content is non-null here, since a null content gives shareType 0 and returns early.
        mediaMessage.title = content.getTitle();
        byte[] thumbData = content.getThumbData();
        // The thumbnail is kept only if it is under 32 KiB: a 40,000-byte thumbnail is dropped and
        // the message is sent without one.
        if (thumbData != null && thumbData.length < 32 * 1024) {
            mediaMessage.thumbData = thumbData;
        }
        mediaMessage.description = content.getDescription();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Two shares in the same millisecond get the same transaction id.
        transactionId = String.valueOf(System.currentTimeMillis());
        req.transaction = transactionId;
        req.message = mediaMessage;
        // An unknown scene is rejected only after the whole message has been built, and unlike the
        // other errors it is not logged.
        if (ShareScene.WECHAT_MESSAGE == shareScene) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (ShareScene.WECHAT_MOMENTS == shareScene) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            if (this.shareListener != null) {
                Exception exception = new Exception("分享场景异常 " + shareScene);
                this.shareListener.onError(shareScene, exception);
            }
            return;
        }
        // The return value of sendReq is not checked, so a refused send raises no error here.
        wxApi.sendReq(req);
    }

    @Override
    @NonNull
    public Platform getPlatform() {
        return Platform.WECHAT;
    }

    private boolean isAndroidROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private boolean isWxFileShareSupported() {
        // Returns false when the API is missing or WeChat reports a support level below the hex
        // threshold.
        if (wxApi == null || wxApi.getWXAppSupportAPI() < 0x27000D00) {
            return false;
        }
        return true;
    }

    private File getShareDirectory(Context context) {
        // Uses a shareData folder in the app's external files directory. The mkdirs result is
        // ignored; a failure shows up later as a write error, which triggers the data fallback.
        String dir = context.getExternalFilesDir(null)
                + File.separator
                + "shareData";
        File res = new File(dir);
        if (!res.exists()) {
            res.mkdirs();
        }
        return res;
    }

}

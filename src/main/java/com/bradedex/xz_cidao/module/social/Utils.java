/*
 * Collects helpers for the social module. UMAdapt is an adapter layer with its own enum, listener
 * and builder types; it translates them to Platform and ShareScene and forwards to ShareManager.
 * Its listeners take ShareManager callbacks and re-emit them with a SHARE_MEDIA value, and the
 * auth listener reshapes user info into a string map. The standalone utilities cover HTTP GET,
 * logging, bitmap encoding and down-sampled decoding, FileProvider URIs, and reading streams or
 * file ranges. fetchUrlContent, readAll, readFileBytes and decodeSampledBitmap catch the failures
 * they expect and answer with empty or null results.
 */
package com.bradedex.xz_cidao.module.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.bradedex.xz_cidao.module.social.config.Platform;
import com.bradedex.xz_cidao.module.social.config.ShareScene;
import com.bradedex.xz_cidao.module.social.config.SocialConfig;

import message.ImageContent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 工具类目合集
 */
public class Utils {

    private static final String TAG = "SocialKit";
    /**
     * Ceiling used by decodeSampledBitmap when raising inSampleSize: 1920*1440 = 2,764,800.
     */
    private static final int MAX_PIXEL_COUNT = 1920 * 1440;

    /**
     * Facade whose methods take SHARE_MEDIA values and adapter listeners, map them to Platform or
     * ShareScene, and forward to ShareManager.
     */
    public static class UMAdapt {

        public static class DebugSettings {

            public static final int NONE = 0;
            /**
             * Starts true, so logError writes to Logcat until setDebug(false) is called.
             */
            private static boolean debugEnabled = true;

            public static void configure(Context context, String key, String privateKey) {

            }

            public static void setDebug(boolean enable) {
                debugEnabled = enable;
            }

            /**
             * Only the context is used. It triggers ShareManager.init, so the ConfigBridge setters
             * must run first for any platform to be registered.
             */
            public static void init(
                    final Context context, final String partnerId, final String verifyKey, final int channelId, final String version) {
                ShareManager.init(context);
            }
        }

        public static enum SHARE_MEDIA {

            QQ,
            WEIXIN,
            WEIXIN_CIRCLE,
            SINA;

            /**
             * WECHAT and any other platform not listed map to WEIXIN.
             */
            private static SHARE_MEDIA fromPlatform(Platform platform) {
                switch (platform) {
                    case QQ:
                        return SHARE_MEDIA.QQ;
                    case WEIBO:
                        return SHARE_MEDIA.SINA;
                    case WECHAT:
                    default:
                        return SHARE_MEDIA.WEIXIN;
                }

            }

            /**
             * Only WECHAT_MOMENTS gives WEIXIN_CIRCLE; every other scene gives WEIXIN.
             */
            private static SHARE_MEDIA fromScene(ShareScene scene) {

                switch (scene) {
                    case WECHAT_MOMENTS:
                        return SHARE_MEDIA.WEIXIN_CIRCLE;
                    case WECHAT_MESSAGE:
                    default:
                        return SHARE_MEDIA.WEIXIN;
                }
            }

            /**
             * WEIXIN and WEIXIN_CIRCLE both give WECHAT, so the moments-or-message choice is
             * carried only by toScene.
             */
            private Platform toPlatform() {
                switch (this) {
                    case QQ:
                        return Platform.QQ;
                    case WEIXIN_CIRCLE:
                    case WEIXIN:
                        return Platform.WECHAT;
                    case SINA:
                    default:
                        return Platform.WEIBO;
                }
            }

            /**
             * WEIXIN_CIRCLE gives WECHAT_MOMENTS and every other value gives WECHAT_MESSAGE.
             */
            private ShareScene toScene() {
                switch (this) {
                    case WEIXIN_CIRCLE:
                        return ShareScene.WECHAT_MOMENTS;
                    case WEIXIN:
                    default:
                        return ShareScene.WECHAT_MESSAGE;
                }
            }
        }

        /**
         * Receives ShareManager auth callbacks keyed by Platform and re-emits them as onMedia
         * calls keyed by SHARE_MEDIA. The status int is passed through unchanged, and subclasses
         * implement the four onMedia methods.
         */
        public abstract static class AuthListener implements auth.AuthCallback {

            public final static int STATUS_START = 1;
            public final static int STATUS_COMPLETE = 2;
            public final static int STATUS_ERROR = 3;

            public abstract void onMediaStart(SHARE_MEDIA platform);

            public abstract void onMediaComplete(SHARE_MEDIA platform, int status, Map<String, String> authInfo);

            public abstract void onMediaError(SHARE_MEDIA platform, int action, Throwable t);

            public abstract void onMediaCancel(SHARE_MEDIA platform, int status);

            @Override
            public void onStart(Platform platform) {
                onMediaStart(SHARE_MEDIA.fromPlatform(platform));
            }

            @Override
            public void onError(Platform platform, int status, Throwable t) {
                onMediaError(SHARE_MEDIA.fromPlatform(platform), status, t);
            }

            @Override
            public void onSuccess(Platform platform, int status, auth.AuthUserInfo info) {
                // A success without user info is reported as an error with the same status, so
                // onMediaComplete never receives a map built from null info.
                if (info == null) {
                    this.onError(platform, status, new Exception("授权失败"));
                    return;
                }

                Map<String, String> map = new HashMap<>();
                // id carries the uid (Weibo), openid the open id (QQ, WeChat).
                map.put("id", info.getUid());
                map.put("openid", info.getOpenId());
                // screen_name falls back to "user" when the nickname is null or empty.
                map.put("screen_name", TextUtils.isEmpty(info.getNickname()) ? "user" : info.getNickname());
                String gender = info.getGender();
                // Only the gender value "1" counts as male; any other value, null included, takes
                // the female form for QQ and SINA.
                boolean genderMale = "1".equals(gender);
                SHARE_MEDIA media = SHARE_MEDIA.fromPlatform(platform);
                // QQ gets the Chinese words for male and female, SINA gets "m" or "f", and WEIXIN
                // keeps the raw value. Example: QQ with gender "1" stores "男", and SINA with "2"
                // stores "f".
                switch (media) {
                    case QQ:
                        gender = genderMale ? "男" : "女";
                        break;
                    case SINA:
                        gender = genderMale ? "m" : "f";
                        break;
                    default:
                        break;
                }
                map.put("gender", gender);
                onMediaComplete(SHARE_MEDIA.fromPlatform(platform), status, map);

            }

            @Override
            public void onCancel(Platform platform, int status) {
                onMediaCancel(SHARE_MEDIA.fromPlatform(platform), status);
            }
        }

        /**
         * Applies the same translation to share callbacks, with the media derived from the scene
         * by fromScene.
         */
        public static abstract class ShareListener implements share.ShareListener {

            public abstract void onMediaStart(SHARE_MEDIA platform);

            public abstract void onMediaResult(SHARE_MEDIA platform);

            public abstract void onMediaError(SHARE_MEDIA platform, Throwable t);

            public abstract void onMediaCancel(SHARE_MEDIA platform);

            @Override
            public void onStart(ShareScene scene) {
                onMediaStart(SHARE_MEDIA.fromScene(scene));
            }

            @Override
            public void onResult(ShareScene scene) {
                onMediaResult(SHARE_MEDIA.fromScene(scene));
            }

            @Override
            public void onError(ShareScene scene, Throwable t) {
                onMediaError(SHARE_MEDIA.fromScene(scene), t);
            }

            @Override
            public void onCancel(ShareScene scene) {
                onMediaCancel(SHARE_MEDIA.fromScene(scene));
            }
        }

        /**
         * Holds no state: create ignores the activity, and each call forwards to ShareManager,
         * whose singleton keeps the pending platform.
         */
        public static class PlatformHelper {

            public static PlatformHelper create(Activity activity) {

                return new PlatformHelper();
            }

            public boolean isInstalled(Activity activity, SHARE_MEDIA media) {
                return ShareManager.isInstalled(activity, media.toPlatform());
            }

            public void authorize(Activity activity, SHARE_MEDIA media, AuthListener listener) {
                ShareManager.authorize(activity, media.toPlatform(), listener);
            }

            public void cancelAuthorize(Activity act, SHARE_MEDIA platform, AuthListener listener) {

            }

            /**
             * Nothing to start: after authorizing, each platform handler fetches the user info
             * itself and answers it as status 2.
             */
            public void fetchUserInfo(Activity act, SHARE_MEDIA platform, AuthListener listener) {

            }

            /**
             * Must be called from the host activity's onActivityResult after authorize, so the
             * pending handler receives the result. ShareManager's boolean answer is dropped.
             */
            public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
                ShareManager.onActivityResult(act, requestCode, resultCode, data);
            }
        }

        /**
         * Collects media, content and listener through chained setters. share() needs
         * setShareMedia called first, since it calls toScene on shareMedia.
         */
        public static class ShareBuilder {

            private final Activity activity;
            private SHARE_MEDIA shareMedia;
            private UMediaObject mediaObject;
            private ShareListener listener;

            public ShareBuilder(Activity activity) {
                this.activity = activity;
            }

            public ShareBuilder setMediaObject(UMediaObject mediaObject) {
                this.mediaObject = mediaObject;
                return this;
            }

            public ShareBuilder setListener(ShareListener listener) {
                this.listener = listener;
                return this;
            }

            public ShareBuilder setShareMedia(SHARE_MEDIA media) {
                this.shareMedia = media;
                return this;
            }

            /**
             * mediaObject is passed directly as the share content, since UMediaObject extends
             * share.ShareContent.
             */
            public void share() {
                ShareManager.share(activity, shareMedia.toScene(), mediaObject, listener);
            }

        }

        /**
         * Share content tagged with a MediaType; subclasses choose the type and fill in the image
         * content.
         */
        public static abstract class UMediaObject extends share.ShareContent {
            @NonNull
            public abstract MediaType getMediaType();

            public enum MediaType {
                TEXT, IMAGE, MUSIC
            }

            /**
             * Decodes the image's bytes into a Bitmap and stores it through setBitmap. Null or
             * empty bytes leave the content unchanged, and bytes that fail to decode pass null to
             * setBitmap.
             */
            public void setFromImage(ImageMedia imageMedia) {
                byte[] imgData = imageMedia.getBytes();

                if (imgData != null && imgData.length > 0) {
                    this.setBitmap(BitmapFactory.decodeByteArray(imageMedia.getBytes(), 0, imageMedia.getBytes().length));
                }

            }

            public void setBitmap(Bitmap bitmap) {
                this.setBitmapContent(bitmap);
            }
        }

        /**
         * Both constructors ignore the context and wrap the bitmap or file in an ImageContent.
         */
        public static class ImageMedia extends UMediaObject {

            public ImageMedia(Context context, Bitmap buffer) {
                setImageContent(new ImageContent(buffer));
            }

            public ImageMedia(Context context, File file) {
                setImageContent(new ImageContent(file));
            }

            @Override
            @NonNull
            public MediaType getMediaType() {
                return MediaType.IMAGE;
            }
        }

        public static class MusicMedia extends UMediaObject {

            @Override
            @NonNull
            public MediaType getMediaType() {
                return MediaType.MUSIC;
            }
        }

        ;

        /**
         * Static setters that forward credentials into SocialConfig. ShareManager.init reads these
         * values, so the setters only take effect when called before it.
         */
        public static class ConfigBridge {

            public static void setPrimaryKey(String appKey) {
                SocialConfig.setKey(appKey);
            }

            public static void setSecondaryKey(String appKey) {
                SocialConfig.setKey(appKey);
            }

            public static void setTertiaryKey(String appKey) {
                SocialConfig.setKey(appKey);
            }

            public static void setWechatCredentials(String id, String secret) {
                SocialConfig.setWechatCredentials(id, secret);
            }

            public static void setQqCredentials(String id, String secret) {
                SocialConfig.setQqCredentials(id, secret);
            }

            public static void setWeiboCredentials(String key, String secret, String target) {
                SocialConfig.setWeiboCredentials(key, secret, target);
            }
        }
    }

    /**
     * Performs a blocking GET with a 15 s connect timeout and a 60 s read timeout, and returns the
     * body decoded as UTF-8, so callers must run it off the main thread. Each line gets "\r\n"
     * appended, the last one included, so a body "a\nb" comes back as "a\r\nb\r\n". A status other
     * than 200, or any I/O error, gives an empty string instead of null.
     */
    public static String fetchUrlContent(String url) {
        HttpURLConnection httpURLConnection = null;
        String result = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            URL getUrl = new URL(url);
            httpURLConnection = (HttpURLConnection) getUrl.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(60000);
            httpURLConnection.connect();

            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = httpURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                final StringBuilder builder = new StringBuilder();
                String temp;
                while ((temp = bufferedReader.readLine()) != null) {
                    builder.append(temp).append("\r\n");
                }
                result = builder.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result == null ? "" : result;
    }

    public static void logDebug(String message) {
        if (UMAdapt.DebugSettings.debugEnabled) {
        }
    }

    /**
     * Writes to Logcat with tag SocialKit only while debugEnabled is true.
     */
    public static void logError(String message) {
        if (UMAdapt.DebugSettings.debugEnabled) {
            Log.e(TAG, message);
        }
    }

    // 将Bitmap转换成字节数据
    public static byte[] compressToBytes(Bitmap bitmap, boolean shouldRecycle) {
        // Encodes as PNG into memory. When shouldRecycle is true, the bitmap is recycled right
        // after encoding and the caller must not use it afterwards.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream);
        if (shouldRecycle) {
            bitmap.recycle();
        }
        byte[] buffer = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Decodes a file scaled to the target height and width. With crop false, the image shrinks to
     * fit inside the box with one side equal to it. With crop true, it shrinks to cover the box
     * and the centre is cut to exactly width by height. Returns null when decoding fails or memory
     * runs out.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int height, int width, boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            // The first pass reads only the dimensions into outWidth and outHeight; no pixels are
            // decoded.
            options.inJustDecodeBounds = true;
            Bitmap bitmap1 = BitmapFactory.decodeFile(filePath, options);
            if (bitmap1 != null) {
                bitmap1.recycle();
            }

            // 计算 options.inSampleSize
            double srcHeight = options.outHeight * 1.0D;
            double scaleHeight = srcHeight / (double) height;
            double srcWidth = options.outWidth * 1.0D;
            double scaleWidth = srcWidth / (double) width;
            double scale;
            // crop uses the smaller ratio, so the sampled image stays at least as large as the box
            // on both sides; without crop, the larger ratio is used.
            if (crop) {
                scale = Math.min(scaleHeight, scaleWidth);
            } else {
                scale = Math.max(scaleHeight, scaleWidth); // 不裁剪，就是把原图缩小到比我们规定值的稍大一点点，宽或者高其中一边等于我们规定的值
            }
            options.inSampleSize = (int) scale;

            // Ratios below 2 truncate to 0 or 1, and both mean full resolution.
            if (options.inSampleSize <= 1) {
                options.inSampleSize = 1;
            }

            // Raises the sample size one step at a time until the pixel count divided by it is at
            // most MAX_PIXEL_COUNT. Example: a 4000 by 2000 source has 8,000,000 pixels; with
            // inSampleSize 3 the quotient is 2,666,666, under 2,764,800, so it stays 3.
            while (options.outHeight * options.outWidth / options.inSampleSize > MAX_PIXEL_COUNT) {
                int itemp = options.inSampleSize;
                options.inSampleSize = itemp + 1;
            }

            double xScale;
            double yScale;

            int desWidth;
            int desHeight;
            // Example with width 800, height 600, crop true and a 4000 by 2000 source. scaleWidth
            // 5 exceeds scaleHeight 3.33, so the else branch sets desHeight to 600 and desWidth to
            // 600*4000/2000 = 1200.
            if (crop) {
                if (scaleHeight > scaleWidth) { // 最终按照宽度缩小到规定值左右，高度大于规定值的
                    xScale = width * 1.0D;
                    desWidth = width;
                    yScale = xScale * options.outHeight / options.outWidth;
                    desHeight = (int) yScale;
                } else { // 最终按照高度缩小到规定值左右，宽度大于规定值的
                    yScale = height * 1.0D;
                    desHeight = height;
                    xScale = yScale * options.outWidth / options.outHeight;
                    desWidth = (int) xScale;
                }
            } else {
                if (scaleHeight < scaleWidth) { // 最终按照宽度缩小到规定值左右，高度小于规定值的
                    xScale = width * 1.0D;
                    desWidth = width;
                    yScale = xScale * options.outHeight / options.outWidth;
                    desHeight = (int) yScale;
                } else { // 最终按照高度缩小到规定值左右，宽度小于规定值的
                    yScale = height * 1.0D;
                    desHeight = height;
                    xScale = yScale * options.outWidth / options.outHeight;
                    desWidth = (int) xScale;
                }
            }

            options.inJustDecodeBounds = false;
            // The second pass decodes pixels at the chosen sample size; createScaledBitmap then
            // sets the exact dimensions.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            if (bitmap == null) {
                logError("bitmap decode failed");
                return null;
            }

            Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, desWidth, desHeight, true);
            // createScaledBitmap can return the same object when the size already matches, so the
            // source is recycled only when a new bitmap was made.
            if (scaleBitmap != null && scaleBitmap != bitmap) {
                bitmap.recycle();
                bitmap = scaleBitmap;
            }

            if (crop) {
                // Subtraction binds tighter than >>, so each offset is half the excess on its
                // axis. In the example, (1200-800)>>1 = 200 and (600-600)>>1 = 0, giving the
                // centred 800 by 600 region.
                Bitmap cropBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() - width >> 1,
                        bitmap.getHeight() - height >> 1, width, height);
                if (cropBitmap == null) {
                    return bitmap;
                }
                if (cropBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = cropBitmap;
                }
            }

            return bitmap;
        } catch (OutOfMemoryError e) {
            logError("decode bitmap failed: " + e.getMessage());
            return null;
        }
    }


    /**
     * 根据路径为文件创建一个FileProvider的uri,并授予请求
     * 方应用（atPackage）访问该uri的权限
     */
    public static String grantFileUri(Context context, String atPackage, File file) {
        // A null or missing file yields an empty string and no grant.
        if (file == null || !file.exists()) {
            return "";
        }

        // The URI uses the authority from SocialConfig, which must match a provider declared in
        // the manifest. The grant is read-only and goes only to atPackage.
        Uri contentUri = FileProvider.getUriForFile(context, SocialConfig.getFileProviderAuthority(), file);
        context.grantUriPermission(atPackage, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return contentUri.toString();
    }

    // 读取字节输入流数据
    public static byte[] readAll(InputStream istream) {

        // Copies one byte per read call until end of stream and leaves the input stream open for
        // the caller. Any exception discards what was read and returns an empty array.
        try {
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            int ch;

            while ((ch = istream.read()) != -1) {
                ostream.write(ch);
            }

            byte[] data = ostream.toByteArray();
            ostream.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

     /**
     * Read data from file
     */
    public static byte[] readFileBytes(String filePath, int offset, int len) {
        // Every rejection and every read error returns an empty array, never null.
        byte[] data = new byte[0];
        if (filePath == null) {
            return data;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            logError("readFromFile: file not found");
            return data;
        }

        // len -1 means the whole file. For a 100-byte file, offset 0 with len -1 reads all 100
        // bytes, while offset 90 with len 20 fails the range check because 110 > 100.
        if (len == -1) {
            len = (int) file.length();    }

        if (offset < 0) {
            logError("readFromFile invalid offset:" + offset);
            return data;
        }
        if (len <= 0 ) {
            logError("readFromFile invalid len:" + len);
            return data;
        }
        if (offset + len > (int)file.length()) {
            logError("readFromFile invalid file len:" + file.length());
            return data;
        }

        // readFully throws if fewer than len bytes remain after offset, and the catch turns that
        // into an empty array.
        try {
            RandomAccessFile r = new RandomAccessFile(filePath, "r");
            data = new byte[len];
            r.seek(offset);
            r.readFully(data);
            r.close();
        } catch (Exception e) {
            logError("readFromFile : errMsg = " + e.getMessage());
            data = new byte[0];
            e.printStackTrace();
        }

        return data;
    }
}

/*
 * Uploads a recorded audio file to one of several speech-recognition endpoints and reports the
 * recognized text or an error through a ResultCallback. uploadAudio checks the arguments and
 * duration, picks an endpoint at random, builds a signed multipart form and posts it with a single
 * shared AsyncHttpClient; the response handler parses a JSON reply and records failures in
 * NetworkUtils before calling back. Endpoints whose failure is recorded with code 404 are removed
 * from the caller's list so later uploads skip them.
 */
package com.bradedex.xz_cidao.tool;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.voltmemomobile.tool.misc.HashUtil;

import analytics.SyncManagerHolder;

import java.io.File;
import java.util.List;
import java.util.Random;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognitionTool {
    private static final int DEFAULT_INDEX = 0;

    public static SpeechRecognitionTool getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final String LOG_TAG = "SpeechRecognitionTool";

    public interface ResultCallback {
        /**
         * Receives the recognized text, or an empty string when the audio was too short or too
         * long to send.
         */
        void onResult(String asrResult);

        void onError(String errorMsg);
    }

    private final AsyncHttpClient client;

    /**
     * 随机选择一个语音识别的请求地址
     */
    private String pickRandomUrl(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return "";
        }
        if (urls.size() == 1) {
            return urls.get(0);
        } else {
            int count = urls.size();
            Random random = new Random();
            int randomIndex = random.nextInt(count);

            return urls.get(randomIndex);
        }
    }

    private float getAudioDuration(String recordPath) {
        return AppUtils.getAudioDurationMillis(recordPath) / 1000.0f;
    }

    /**
     * 根据语音文件上传识别分析语音内容
     */
    @SuppressLint("DefaultLocale")
    public void uploadAudio(String recordPath, String tagSuffix, String type, List<String> urls, final ResultCallback callback) {
        // Without a callback there is nowhere to report, so the call does nothing.
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(recordPath) || urls == null || urls.isEmpty()) {
            callback.onError("参数错误");
            return;
        }
        // Recordings under 0.51 s or over 60 s are not sent; the caller gets an empty result
        // instead of an error.
        float duration = getAudioDuration(recordPath);
        // 过短的语音
        if (duration < 0.51) {
            callback.onResult("");
            return;
        }
        // 过长的语音
        if (duration > 60) {
            callback.onResult("");
            return;
        }
        final String url = pickRandomUrl(urls);
        AppUtils.logDebug(String.format("当前使用地址：%s", url));
        int index = 0;
        File uploadFile = new File(recordPath);
        String filename = uploadFile.getName();

        int user_id = SyncManagerHolder.getInstance().getUserId();
        // Example: with duration 3.456 the tag ends "-asr201022-3.46", and a tagSuffix of "x"
        // appends "-x".
        String tag = String.format("%s-%d-%s-%.2f", AppPreferences.getAppVersionName(), AppPreferences.getAppVersionCode(), "asr201022", duration);
        if (!TextUtils.isEmpty(tagSuffix)) {
            tag = String.format("%s-%s", tag, tagSuffix);
        }
        long file_size = uploadFile.length();
        String user_auth_key = SyncManagerHolder.getInstance().getLocalPath();

        // 生成签名用到的源字符串
        String origin_sign = String.format("%s%d%s%s%d%d", user_auth_key, user_id, type, tag, file_size, index);

        // 生成签名
        String sign = "";
        try {
            // origin_sign joins its fields with no separators in a fixed order; changing that
            // order or any field's formatting changes the value passed to HashUtil.hash.
            sign = HashUtil.hash(origin_sign);
        } catch (Exception e) {
            callback.onError(e.getMessage());
            return;
        }

        RequestParams params = new RequestParams();
        try {
            params.put("index", index);
            params.put("user_id", user_id);
            params.put("type", type);
            params.put("tag", tag);
            params.put("file_size", file_size);
            params.put("user_auth_key", user_auth_key);
            params.put("sign", sign);
            // Attaches the file itself under the field "upload", sending the file's own name as
            // its filename.
            params.put("upload", filename, uploadFile);
        } catch (Exception e) {
            callback.onError(e.getMessage());
            return;
        }

        client.setEnableRedirects(true);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String text = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    String stat = jsonObject.optString("stat");
                    // Only stat "succ" counts as success; optString yields an empty string when
                    // "asr" is absent.
                    if ("succ".equals(stat)) {
                        String result = jsonObject.optString("asr");
                        callback.onResult(result);
                    } else {
                        int errorCode = jsonObject.optInt("code");
                        String errorMessage = jsonObject.optString("msg");
                        NetworkUtils.setError(errorMessage, errorCode);
                        callback.onError("响应格式错误");
                    }
                } catch (JSONException e) {
                    // Malformed JSON is recorded with error code 33 so callers reading
                    // NetworkUtils see a parse failure.
                    NetworkUtils.setError("parse error", 33);
                    callback.onError("JSON解析异常");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
                // 23 is the default error type; 404, 502 or 504 statuses and connection refusal or
                // timeout all map to 404, which later triggers URL removal.
                int errorType = 23;
                if (404 == statusCode || 502 == statusCode || 504 == statusCode
                        || error instanceof HttpHostConnectException
                        || error instanceof ConnectTimeoutException) {
                    errorType = 404;
                }
                // Prefers the server's response body as the error text and falls back to the
                // exception message.
                if (content != null && content.length != 0) {
                    String response = new String(content);
                    NetworkUtils.setError(response, errorType);
                } else {
                    NetworkUtils.setError(error.getLocalizedMessage(), errorType);
                }

                String errorMessage = !TextUtils.isEmpty(NetworkUtils.getLastErrorMessage())
                        ? NetworkUtils.getLastErrorMessage() : NetworkUtils.getLastErrorMessage();
                // Example: a last error of "timeout" with code 404 yields "timeout code:404".
                errorMessage = String.format("%s code:%d", errorMessage, NetworkUtils.getLastErrorCode());
                callback.onError(errorMessage);

                // Mutates the list passed in, so it must be modifiable; the last remaining URL is
                // never removed, leaving one to try.
                if (404 == NetworkUtils.getLastErrorCode() && urls.size() > 1) {
                    urls.remove(url);
                }
            }
        });
    }

    private SpeechRecognitionTool() {
        client = new AsyncHttpClient();
    }

    private static class SingletonHolder {
        /**
         * Built when SingletonHolder is first loaded, which happens on the first getInstance call.
         */
        private static final SpeechRecognitionTool INSTANCE = new SpeechRecognitionTool();
    }
}

/*
 * Native-to-page calls queue in two parallel lists until onPageFinished replays them in order and
 * nulls pendingScripts; a null list tells later calls to run at once. Page-to-native calls arrive
 * through call on the JavaScript bridge thread, look up a handler by name, and post the quoted
 * result back to the WebView.
 */
package com.bradedex.xz_cidao.ui;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A WebViewClient with a JavaScript bridge. The page calls JsBridge.call(name, data, callbackName)
 * to run a registered JsHandler, whose result goes to the page's callbackName function. callJs runs
 * the page's function name(data); calls made before the page has finished loading wait for it.
 */
public class JsBridgeWebViewClient extends WebViewClient {
    private final WebView webView;
    private final Map<String, JsHandler> handlers = new HashMap<>();
    /**
     * Stays non-null until the first page finishes; its entry i pairs with entry i of
     * pendingCallbacks.
     */
    private List<String> pendingScripts = new ArrayList<>();
    private final List<JsCallback> pendingCallbacks = new ArrayList<>();

    public JsBridgeWebViewClient(WebView webView) {
        this.webView = webView;
        // Exposes this object to page scripts as JsBridge; only its @JavascriptInterface methods
        // are callable.
        webView.addJavascriptInterface(this, "JsBridge");
    }

    public void registerFunc(String name, JsHandler handler) {
        handlers.put(name, handler);
    }

    public void callJs(String name, JSONObject data, JsCallback callback) {
        // data is inlined as its JSON text, so name showTip with data {"a":1} gives
        // showTip({"a":1}).
        String script = name + "(" + data + ")";
        if (pendingScripts != null) {
            pendingScripts.add(script);
            pendingCallbacks.add(callback);
        } else {
            evaluate(script, callback);
        }
    }

    private void evaluate(String script, final JsCallback callback) {
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                callback.onResult(value);
            }
        });
    }

    @JavascriptInterface
    public void call(String name, String data, final String callbackName) {
        JsHandler handler = handlers.get(name);
        // Unknown names are ignored, and the page's callback is never called.
        if (handler == null) {
            return;
        }
        handler.handle(data, new JsCallback() {
            @Override
            public void onResult(final Object result) {
                // The handler may answer on any thread, so the reply is posted to the WebView's
                // own thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is turned to text and quoted as a JS string literal, so the
                        // page's callback always gets a string, e.g. 42 arrives as "42".
                        webView.evaluateJavascript(callbackName + "(" + JSONObject.quote(String.valueOf(result)) + ")", null);
                    }
                });
            }
        });
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        List<String> scripts = pendingScripts;
        // Nulled before the loop so that calls from now on run at once; later page loads find null
        // and replay nothing.
        pendingScripts = null;
        if (scripts != null) {
            for (int i = 0; i < scripts.size(); i++) {
                evaluate(scripts.get(i), pendingCallbacks.get(i));
            }
            pendingCallbacks.clear();
        }
        super.onPageFinished(view, url);
    }
}

package com.bradedex.xz_cidao.ui;

/** A native function that a web page calls through JsBridgeWebViewClient. */
public interface JsHandler {
    void handle(Object data, JsCallback callback);
}

package com.bradedex.xz_cidao.ui;

/** Receives the result of a call across the JavaScript bridge. */
public interface JsCallback {
    void onResult(Object data);
}

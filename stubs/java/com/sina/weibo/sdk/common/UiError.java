// Stand-in for the Weibo SDK's UiError: the error that a Weibo login reports.
package com.sina.weibo.sdk.common;

public class UiError {

    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}

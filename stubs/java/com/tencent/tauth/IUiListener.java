// Stand-in for the QQ SDK's IUiListener: the answer of a QQ login or API call.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}

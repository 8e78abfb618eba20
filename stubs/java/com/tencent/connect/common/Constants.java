// Stand-in for the QQ SDK's Constants: the keys of the login parameters.
package com.tencent.connect.common;

public class Constants {

    public static final String KEY_SCOPE = "scope";
    public static final String KEY_QRCODE = "KEY_QRCODE";
    public static final String KEY_RESTORE_LANDSCAPE = "KEY_RESTORE_LANDSCAPE";
}

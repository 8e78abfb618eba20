/*
 * Checks and requests Android runtime permissions, and explains a request in a rationale dialog
 * before the system prompt when needed. Permission groups are addressed by small integer codes;
 * getPermissionsFor maps a code to its manifest permissions, and DESCRIPTIONS maps it to its
 * explanation. Request methods first check what is already granted, then either call
 * showRationaleDialog, whose positive button calls requestPermissionsNow, or go straight to the
 * system request. Results come back through the activity's permission callback under the given
 * request code, except for requestStoragePermission, which reports through PermissionCallback.
 */
package com.bradedex.xz_cidao.tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permissioncallbacks.PermissionResultCallback;
import permissions.PermissionHelper;

public class PermissionUtils {
    /**
     * Each code serves both as a request code and as a DESCRIPTIONS key.
     */
    public static final int PERMISSION_DEVICE_INFO = 0;
    public static final int PERMISSION_RECORD_AUDIO = 1;
    public static final int PERMISSION_STORAGE = 2;
    public static final int PERMISSION_PHONE_STATE = 3;
    public static final int PERMISSION_CAMERA = 4;

    /**
     * Rationale texts shown in the dialog, keyed by code; codes without an entry fall back to the
     * generic text in getRationale.
     */
    private static final Map<Integer, String> DESCRIPTIONS = new HashMap<>();
    static {
        DESCRIPTIONS.put(PERMISSION_DEVICE_INFO,
                "<strong><font color='#ff5722'>1. 设备信息权限</font></strong>：" +
                        "用于获取手机设备识别码，匿名地进行用户活跃、留存等数据统计，以及保障您的登录安全。不会" +
                        "拨打电话或终止通话。");
        DESCRIPTIONS.put(PERMISSION_STORAGE, "最最日语需要存储权限来存储课程视频、学习教材以及单词发音等学习数据。");
        DESCRIPTIONS.put(PERMISSION_PHONE_STATE, "最最日语需要设备信息权限来获取手机设备识别码，匿名地进行用户活跃、留存等数据统计，以及保障您的登录安全。不会" +
                "拨打电话或终止通话。");
        DESCRIPTIONS.put(PERMISSION_RECORD_AUDIO, "我们需要申请录音权限来进行录音操作，让您为所扮演角色进行配音，练习口语表达等等功能。");
        DESCRIPTIONS.put(PERMISSION_CAMERA, "最最日语需要拍照权限才能进行拍照操作，让您更方便的进行提问等功能。");
    }

    /**
     * With both arrays empty, getUngrantedCodes returns an empty list and
     * requestRequiredPermissions returns without asking.
     */
    public static final String[] REQUIRED_PERMISSIONS
            = new String[] {
    };
    public static final int[] REQUIRED_CODES
            = new int[] {
    };

    /**
     * Reading asks only for read access, while writing asks for write and read together. The
     * callback may be null and runs only on a grant; a denial shows a long toast that names the
     * refused access and points the user to the app's permission settings.
     */
    public static void requestStoragePermission(FragmentActivity activity, boolean forReading, final PermissionCallback callback) {
        String[] permissions;
        final String permissionLabel;
        if(forReading) {
            permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
            permissionLabel = "读取";
        } else {
            permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            permissionLabel = "写入";
        }
        PermissionHelper.with(activity)
                .permissions(permissions)
                .request(new PermissionResultCallback() {
                    @Override
                    public void onResult(boolean isGranted, List<String> grantedPermissions, List<String> deniedPermissions) {
                        if(isGranted) {
                            if(callback != null)
                                callback.onGranted();
                        } else {
                            AppUtils.showLongToast("相册" + permissionLabel + "权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
                        }
                    }
                });
    }

    /**
     * Returns the codes in REQUIRED_CODES whose permissions are not all granted; on API 23 and
     * above, a code that maps to no permissions counts as ungranted, because hasAllPermissions
     * rejects an empty array.
     */
    public static List<Integer> getUngrantedCodes(Context context) {
        List<Integer> ungranted = new ArrayList<>();
        for(int code : REQUIRED_CODES) {
            String[] permissions = getPermissionsFor(code);
            if(!hasAllPermissions(context, permissions)) {
                ungranted.add(code);
            }
        }
        return ungranted;
    }

    /**
     * Only the storage and phone-state codes map to permissions; every other code, including
     * camera and record audio, gives an empty array.
     */
    public static String[] getPermissionsFor(int code) {
        switch (code) {
            case PERMISSION_STORAGE:
                return new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
            case PERMISSION_PHONE_STATE:
                return new String[] {
                        Manifest.permission.READ_PHONE_STATE
                };
            default:
                return new String[] {};
        }

    }

    public static String getRationale(int requestCode) {
        if(DESCRIPTIONS.containsKey(requestCode))
            return DESCRIPTIONS.get(requestCode);
        return "此操作需要授予权限才能进行。";
    }

    public static boolean hasRequiredPermissions(Context context) {
        return hasAllPermissions(context, REQUIRED_PERMISSIONS);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    /**
     * Below Android 6.0 (API 23), permissions are granted at install, so this returns true without
     * checking; from API 23 on, a null context or an empty name gives false.
     */
    public static boolean hasPermission(Context context, String permission) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if(context == null || TextUtils.isEmpty(permission)) return false;
        int result = ContextCompat.checkSelfPermission(context, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission that is not granted. A null or empty array counts as not
     * granted on API 23 and above, but as granted below it.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if(context == null || permissions == null || permissions.length == 0) return false;
        boolean result = true;
        for(String permission:permissions) {
            int permissionState = ContextCompat.checkSelfPermission(context, permission);
            result = result && (permissionState == PackageManager.PERMISSION_GRANTED);
            if(!result) return false;
        }
        return true;
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Collects only the permissions still missing and passes them to requestPermissions with
     * request code 0, whose rationale is the device-info text.
     */
    public static void requestRequiredPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();

        for(String permission : REQUIRED_PERMISSIONS) {
            if(!hasPermission(context, permission)) {
                missingPermissions.add(permission);
            }
        }
        String[] missingPermissionArray = missingPermissions.toArray(new String[missingPermissions.size()]);

        if(missingPermissionArray.length == 0) return;
        requestPermissions(context, missingPermissionArray, 0);
    }

    public static void requestCameraPermission(Context context) {
        requestPermission(context, Manifest.permission.CAMERA, PERMISSION_CAMERA);
    }

    /**
     * Unlike requestPermissionWithRationale, this always shows the rationale dialog before the
     * system prompt whenever the permission is missing, using the stored text for requestCode.
     */
    public static void requestPermission(Context context, String permission, int requestCode) {
        if(hasPermission(context, permission)) return;

        showRationaleDialog(context, new String[]{permission}, requestCode, getRationale(requestCode));
    }

    /**
     * The dialog appears only when the system says a rationale should be shown, which happens
     * after an earlier denial; otherwise the system prompt appears at once. context must be an
     * Activity, because both calls cast it.
     */
    public static void requestPermissionWithRationale(Context context, String permission, int requestCode, String rationale) {
        if(hasPermission(context, permission)) return;

        boolean rationalePreviewRequired = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
        if(rationalePreviewRequired) {
            showRationaleDialog(context, new String[]{permission}, requestCode, rationale);
        } else {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{permission},
                    requestCode);
        }
    }

    /**
     * The rationale dialog is shown if any one permission needs a rationale, and || stops querying
     * once one returns true. The whole array is requested, including any permissions already
     * granted.
     */
    public static void requestPermissions(Context context, String[] permissions, int requestCode) {
        if(hasAllPermissions(context, permissions)) return;

        boolean rationalePreviewRequired = false;
        for(String permission : permissions) {
            rationalePreviewRequired = rationalePreviewRequired || ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
        }

        if(rationalePreviewRequired) {
            showRationaleDialog(context, permissions, requestCode, getRationale(requestCode));
        } else {
            ActivityCompat.requestPermissions((Activity) context,
                    permissions,
                    requestCode);
        }
    }

    /**
     * requestCode only selects the permissions, and permissionGroup is the code the result comes
     * back under; for example, requestPermissionGroup(activity, PERMISSION_STORAGE, 7) asks for
     * write and read storage and reports under 7. Nothing checks whether they are already granted.
     */
    public static void requestPermissionGroup(Context context, int requestCode, int permissionGroup) {
        String[] permissions = getPermissionsFor(requestCode);

        ActivityCompat.requestPermissions((Activity) context,
                permissions,
                permissionGroup);
    }

    /**
     * Skips every check and the dialog and goes straight to the system prompt.
     */
    public static void requestPermissionsNow(Context context, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    public static void requestRecordAudioPermission(Context context) {
        requestPermission(context, Manifest.permission.RECORD_AUDIO, PERMISSION_RECORD_AUDIO);
    }

    /**
     * Returns true only when the system says a rationale should be shown for every permission, and
     * stops at the first that should not; an empty array gives true.
     */
    public static boolean canSkipRationale(Context context, String[] permissions) {
        boolean canSkip = true;
        for(String permission : permissions) {
            canSkip = canSkip && ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
            if(!canSkip) break;
        }
        return canSkip;
    }

    /**
     * The dialog cannot be dismissed with the back key or an outside tap; only the positive button
     * goes on to the system request, and no action is set for the negative button.
     */
    public static void showRationaleDialog(final Context context, final String[] permissions, final int requestCode, final String rationale) {
        new MaterialDialog.Builder(context)
                .title("权限请求说明")
                .content(rationale)
                .positiveText("同意授权")
                .negativeText("放弃")
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        requestPermissionsNow(context, permissions, requestCode);
                    }
                })
                .show();
    }

    /**
     * Called by requestStoragePermission only when the helper reports the request as granted.
     */
    public interface PermissionCallback {
        public void onGranted();
    }
}

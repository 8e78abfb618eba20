package com.bradedex.xz_cidao.module.zzupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Where downloaded APKs are kept, and the checks and the installer call around them.
 */
public class ApkInstallUtils {

    /** The update directory, created when missing. */
    public static String getDownloadDirPath() {
        File dir = new File(AppUtils.getBaseDir() + "/apk/");
        dir.mkdirs();
        return dir.getPath();
    }

    /** "http://host/a/b/app-2.apk?x=1" gives "app-2.apk". */
    public static String getFileNameFromUrl(String url) {
        return DialogUtils.getFileName(Uri.parse(url).getPath());
    }

    /** The name without its extension. */
    public static String getApkBaseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /** The file DownloadService saves the URL's APK to. */
    public static String getApkPath(String url) {
        return getDownloadDirPath() + File.separator + getApkBaseName(getFileNameFromUrl(url)) + ".apk";
    }

    /** An APK is an archive that holds a manifest. */
    public static boolean isFileValid(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isApkFileReady(File file) {
        return isFileValid(file);
    }

    /** True when the APK is signed with the same first certificate as this app. */
    public static boolean checkSignature(Context context, String apkPath) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo apkInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo appInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return apkInfo.signatures[0].equals(appInfo.signatures[0]);
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the system installer on the file; from outside an activity it needs a new task. */
    public static void installApk(Context context, File file, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Uri uri = FileProvider.getUriForFile(context, AppUtils.getFileProviderAuthority(), file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /** Downloads run only while the network is there. */
    public static boolean canDownload(Context context) {
        return DialogUtils.isNetworkAvailable(context);
    }

    public static boolean shouldCheckUpdate(Context context) {
        return DialogUtils.isNetworkAvailable(context);
    }
}

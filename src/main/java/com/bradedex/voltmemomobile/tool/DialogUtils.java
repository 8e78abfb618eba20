/*
 * Static helpers used across the screens: an OK dialog shown on an activity, connectivity and
 * external-storage checks, email and alphanumeric validation, trimming paths down to file and book
 * names, and small file operations. copyFile, copyRawResource and extractRawResource differ only
 * in where their input stream comes from. All three pass it to one private write(), which creates
 * missing parent directories and streams through an 8 KB buffer. The dialog and raw-resource
 * helpers rely on CiDaoApplication having stored the current activity and the application context.
 */
package com.bradedex.voltmemomobile.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.bradedex.xz_cidao.CiDaoApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Message dialogs, the network test, book names, files, and the bundled raw files (archives are
 * zip files whose entries are extracted by name).
 */
public class DialogUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * ASCII letters and digits only; the + rejects the empty string, and letters such as "é" fail.
     */
    private static final Pattern ALPHANUMERIC = Pattern.compile("^[A-Za-z0-9]+$");

    /**
     * Shows the title and message with an OK button. With finishOnClose the activity finishes when
     * the dialog closes. A context that is no activity shows it on the current activity.
     */
    public static void showMessage(String title, String msg, boolean finishOnClose, Context context) {
        showMessage(title, msg, "确定", finishOnClose, context, null);
    }

    /**
     * The dialog is shown only when an activity is available and not finishing; otherwise the
     * method returns silently and onButton never runs.
     */
    public static void showMessage(String title, String msg, String buttonText, boolean finishOnClose,
                                   Context context, final Runnable onButton) {
        final Activity activity = context instanceof Activity ? (Activity) context : CiDaoApplication.getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onButton != null) {
                            onButton.run();
                        }
                    }
                });
        // A null or empty message leaves the dialog with just the title and the button.
        if (msg != null && !msg.isEmpty()) {
            builder.setMessage(msg);
        }
        if (finishOnClose) {
            // The dismiss listener also fires when the dialog is cancelled with Back, not only
            // after the button, so the activity finishes either way.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }
        builder.show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isValidEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    public static boolean isAlphanumeric(String text) {
        return text != null && ALPHANUMERIC.matcher(text).matches();
    }

    /** A book's name without directory and ".cbk", e.g. ".../日语五十音.cbk" gives "日语五十音". */
    public static String normalizeBookName(String name) {
        String base = getFileName(name);
        // Only a lowercase ".cbk" is stripped; "书.CBK" stays whole.
        return base.endsWith(".cbk") ? base.substring(0, base.length() - 4) : base;
    }

    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // With no slash, lastIndexOf gives -1 and the whole string is returned; a trailing slash
        // gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The file name without directory and extension. */
    public static String getBaseName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // Because the test is dot > 0, a name that starts with a dot, e.g. ".nomedia", stays
        // whole; "a.b.cbk" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String buildFileName(String stamp) {
        return stamp + ".tmp";
    }

    /** A new path in the app's cache directory for a temporary file. */
    public static String getTempFilePath() {
        // The name comes from nanoTime; the file itself is not created here.
        return new File(CiDaoApplication.getAppContext().getCacheDir(), "tmp_" + System.nanoTime()).getPath();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static void deleteDir(String path) {
        deleteTree(new File(path));
    }

    /**
     * Depth-first: children are removed before their directory, since a directory deletes only
     * when empty. listFiles returns null for a plain file, which ends the recursion. Failed
     * deletes are ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    public static void prepareDirectory(String path) {
        new File(path).mkdirs();
    }

    /** Last modification time in seconds. */
    public static int getModifiedTime(String path) {
        // A missing file has lastModified 0, so the result is 0; milliseconds are divided down to
        // seconds before the int cast.
        return (int) (new File(path).lastModified() / 1000);
    }

    public static boolean copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src)) {
            return write(in, new File(dst));
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies a raw resource as it is to a file. */
    public static boolean copyRawResource(int resId, String path) {
        try (InputStream in = CiDaoApplication.getAppContext().getResources().openRawResource(resId)) {
            return write(in, new File(path));
        } catch (IOException e) {
            return false;
        }
    }

    /** Extracts every entry of a raw zip archive into the directory. */
    public static boolean extractRawResource(int resId, String dir) {
        return extractRawResource(resId, dir, null);
    }

    /** Extracts one entry (all when entry is null) of a raw zip archive into the directory. */
    public static boolean extractRawResource(int resId, String dir, String entry) {
        // found stays false when the archive holds no matching file entry, so a wrong entry name
        // reports failure.
        boolean found = false;
        try (ZipInputStream zip = new ZipInputStream(
                CiDaoApplication.getAppContext().getResources().openRawResource(resId))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Names must match exactly, including any directory prefix such as "dict/a.txt".
                // Directory entries are skipped because write() creates the parent folders for the
                // files inside them.
                if (e.isDirectory() || (entry != null && !entry.equals(e.getName()))) {
                    continue;
                }
                // write() reads the ZipInputStream only to the end of the current entry and does
                // not close it, so getNextEntry can continue; the first failed write aborts the
                // whole extraction.
                if (!write(zip, new File(dir, e.getName()))) {
                    return false;
                }
                found = true;
            }
        } catch (IOException ex) {
            return false;
        }
        return found;
    }

    /**
     * Leaves the input stream open for the caller; the output file is created or truncated, and
     * any IOException becomes false.
     */
    private static boolean write(InputStream in, File out) {
        File parent = out.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

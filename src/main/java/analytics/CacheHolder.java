/*
 * Lazily builds one FileCache over a FileCacheImpl rooted at AppUtils.getVcacheDir(), and that
 * same impl also serves as the FileLocator that maps URLs to files. The get*File helpers reject
 * empty URLs and make sure the cache exists. They then locate the URL's file and return a sibling
 * file with a suffix added to its name. bindActivity hands an activity to the cache as its host.
 */
package analytics;

import android.app.Activity;
import android.text.TextUtils;

import com.bradedex.xz_cidao.module.zzv.CacheHost;
import com.bradedex.xz_cidao.module.zzv.FileCache;
import com.bradedex.xz_cidao.module.zzv.FileCacheImpl;
import com.bradedex.xz_cidao.module.zzv.FileLocator;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;

public class CacheHolder
{
    private static FileCache fileCache;
    /**
     * Set only inside createCache, so it stays null until getCache has run once.
     */
    private static FileLocator fileLocator;

    /**
     * Called only for its side effect of building the cache, which also sets fileLocator.
     */
    private static void ensureCache() {
        getCache();
    }

    public static FileCache getCache() {
        if (fileCache == null) {
            fileCache = createCache();
        }
        return fileCache;
    }

    /**
     * Does no setup of its own: the cache must already be built, which the helpers below ensure
     * through ensureCache.
     */
    public static File getFile(String url) {
        return fileLocator.locate(url);
    }

    public static File getDownloadFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        ensureCache();
        File f = getFile(url);
        // Example: if the URL locates song.mp3, the result is song.mp3.download in the same
        // folder.
        String dlFileName = String.format("%s%s", f.getName(), ".download");
        return new File(f.getParentFile(), dlFileName);
    }

    public static File getZipFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        ensureCache();
        File f = getFile(url);
        String dlFileName = String.format("%s%s", f.getName(), ".zz");
        return new File(f.getParentFile(), dlFileName);
    }

    public static File getSizeFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        ensureCache();
        File f = getFile(url);
        // Gives song.mp3.download.size, next to the download file.
        String dlFileName = String.format("%s%s%s", f.getName(), ".download", ".size");
        return new File(f.getParentFile(), dlFileName);
    }

    public static File getArchiveFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        ensureCache();
        File f = getFile(url);
        // Yields the same .zz name as getZipFile and getPackageFile.
        String dlFileName = String.format("%s%s", f.getName(), ".zz");
        return new File(f.getParentFile(), dlFileName);
    }

    public static File getPackageFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        ensureCache();
        File f = getFile(url);
        String dlFileName = String.format("%s%s", f.getName(), ".zz");
        return new File(f.getParentFile(), dlFileName);
    }

    private static FileCache createCache() {
        FileCacheImpl cacheImpl = new FileCacheImpl(new File(AppUtils.getVcacheDir()));
        fileLocator = cacheImpl;
        return new FileCache(cacheImpl);
    }

    public static void bindActivity(Activity activity) {
        // Does nothing before the cache exists. The cast throws ClassCastException unless the
        // activity implements CacheHost.
        if (fileCache != null) {
            fileCache.bindHost((CacheHost) activity);
        }
    }
}

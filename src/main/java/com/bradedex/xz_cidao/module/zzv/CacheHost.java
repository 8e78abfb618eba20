package com.bradedex.xz_cidao.module.zzv;

import java.io.File;

/** A screen that shows how far the video cache has downloaded a URL. */
public interface CacheHost {
    void onCacheProgress(File file, String url, int percent);
}

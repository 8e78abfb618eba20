package com.bradedex.xz_cidao.module.zzv;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;

/** Keeps each cached URL in the cache directory under the MD5 of the URL. */
public class FileCacheImpl implements FileLocator {
    private final File dir;

    public FileCacheImpl(File dir) {
        this.dir = dir;
    }

    @Override
    public File locate(String url) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, AppUtils.md5(url));
    }
}

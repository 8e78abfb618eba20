package com.bradedex.xz_cidao.module.zzv;

import java.io.File;

/** Maps a URL to its file in the cache directory. */
public interface FileLocator {
    File locate(String url);
}

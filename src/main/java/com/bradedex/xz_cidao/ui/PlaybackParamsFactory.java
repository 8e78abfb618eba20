/*
 * Creates default PlaybackParams objects, a new instance on each call.
 */
package com.bradedex.xz_cidao.ui;

import android.media.PlaybackParams;

public final class PlaybackParamsFactory {

    public static PlaybackParams createPlaybackParams() {
        return new PlaybackParams();
    }
}

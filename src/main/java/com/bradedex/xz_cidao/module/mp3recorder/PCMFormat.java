package com.bradedex.xz_cidao.module.mp3recorder;

import android.media.AudioFormat;

/**
 * The PCM sample format that the recorder asks AudioRecord for.
 */
public enum PCMFormat {
    PCM_16BIT(AudioFormat.ENCODING_PCM_16BIT);

    private final int audioFormat;

    PCMFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getAudioFormat() {
        return audioFormat;
    }
}

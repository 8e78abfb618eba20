// Stand-in for the native LAME library behind Mp3Recorder: hands the 16-bit PCM on to jump3r, a
// Java port of LAME (de.sciss:jump3r), which encodes it to MP3.
package com.bradedex.xz_cidao.module.mp3recorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class LameUtil {

    private static LameEncoder encoder;
    private static int channels;

    public static void init(int inSampleRate, int inChannels, int outSampleRate, int outBitrate, int quality) {
        channels = inChannels;
        Map<String, Object> params = new HashMap<>();
        params.put(LameEncoder.P_BITRATE, outBitrate);
        params.put(LameEncoder.P_QUALITY, quality);
        AudioFormat mp3 = new AudioFormat(LameEncoder.MPEG1L3, outSampleRate, AudioSystem.NOT_SPECIFIED, inChannels,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, params);
        encoder = new LameEncoder(new AudioFormat(inSampleRate, 16, inChannels, true, false), mp3);
    }

    /** Encodes samples frames of left (and, for stereo, right) into mp3buf; returns the bytes written. */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int i = 0;
        for (int n = 0; n < samples; n++) {
            for (int c = 0; c < channels; c++) {
                short s = c == 0 ? bufferLeft[n] : bufferRight[n];
                pcm[i++] = (byte) s;
                pcm[i++] = (byte) (s >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    public static int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    /** Like lame_close, does nothing when no encoder is open. */
    public static void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}

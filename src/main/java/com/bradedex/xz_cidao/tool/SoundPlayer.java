/*
 * Plays short effect sounds, one at a time, from numbered files in the app data directory.
 * playSound turns a type code into a file path, unless the voice-effect preference is off, and
 * passes it to playFile. playFile stops and frees any earlier player, builds a new MediaPlayer,
 * prepares it on the calling thread and starts it. The completion listener frees the player again,
 * so isPlaying turns false once a sound ends and the field holds at most one player.
 */
package com.bradedex.xz_cidao.tool;

import android.media.MediaPlayer;

import com.bradedex.voltmemomobile.tool.DialogUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @brief      This class describes a sound player.
 */
public class SoundPlayer{
    /**
     * Type codes taken by playSound; 0 and any code not listed here play nothing.
     */
    public static final int SOUND_TYPE_0 = 0;
    public static final int SOUND_TYPE_1 = 1;
    public static final int SOUND_TYPE_2 = 2;
    public static final int SOUND_TYPE_3 = 3;
    public static final int SOUND_TYPE_4 = 4;
    public static final int SOUND_TYPE_5 = 5;
    public static final int SOUND_TYPE_6 = 6;
    public static final int SOUND_TYPE_7 = 7;
    public static final int SOUND_TYPE_8 = 8;
    public static final int SOUND_TYPE_9 = 9;
    public static final int SOUND_TYPE_201 = 201;
    /**
     * File names that playSound joins to the data directory.
     */
    public static final String FILE_1 = "1.dat";
    public static final String FILE_2 = "2.dat";
    public static final String FILE_3 = "3.dat";
    public static final String FILE_4 = "4.dat";
    public static final String FILE_5 = "5.dat";
    public static final String FILE_6 = "6.dat";
    public static final String FILE_7 = "7.dat";
    public static final String FILE_8 = "8.dat";
    public static final String FILE_9 = "9.dat";
    public static final String FILE_10 = "10.dat";
    public static final String FILE_201 = "201.dat";


	protected MediaPlayer player = null;

    /**
     * Releases the player.
     */
    private void release() {
        // Stops before releasing and then clears the field, so a second call, or stop after a
        // sound has ended, does nothing.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Determines whether playing.
     *
     * @return     True if playing, False otherwise.
     */
    public boolean isPlaying(){
        return player != null && player.isPlaying();
    }

    /**
     * Plays the sound file of the given type, unless voice effects are turned off.
     *
     * @param      fromPosition  The sound type
     */
    public void playSound(int fromPosition){
        // Checked first, so with effects turned off a sound that is already playing keeps playing.
        if (AppPreferences.isCloseVoiceEffect()) {
            return;
        }
        String soundFile = "";
        switch (fromPosition){
            case SOUND_TYPE_1:
                soundFile = AppUtils.getDataDir() + "/" + FILE_1;
                break;
            case SOUND_TYPE_2:
                soundFile = AppUtils.getDataDir() + "/" + FILE_2;
                break;
            case SOUND_TYPE_3:
                soundFile = AppUtils.getDataDir() + "/" + FILE_3;
                break;
            case SOUND_TYPE_4:
                soundFile = AppUtils.getDataDir() + "/" + FILE_4;
                break;
            case SOUND_TYPE_5:
                soundFile = AppUtils.getDataDir() + "/" + FILE_5;
                break;
            case SOUND_TYPE_6:
                soundFile = AppUtils.getDataDir() + "/" + FILE_6;
                break;
            // From type 7 on, the file number is one above the type: 7 plays 8.dat, 8 plays 9.dat
            // and 9 plays 10.dat.
            case SOUND_TYPE_7:
                soundFile = AppUtils.getDataDir() + "/" + FILE_8;
                break;
            case SOUND_TYPE_8:
                soundFile = AppUtils.getDataDir() + "/" + FILE_9;
                break;
            case SOUND_TYPE_9:
                soundFile = AppUtils.getDataDir() + "/" + FILE_10;
                break;
            case SOUND_TYPE_201:
                soundFile = AppUtils.getDataDir() + "/" + FILE_201;
                break;
            // Returning here leaves any current player untouched.
            case SOUND_TYPE_0:
            default:
                return;
        }
        playFile(soundFile);
    }

    /**
     * @param      soundFile  The sound file
     */
    protected void playFile(String soundFile) {
        // An empty path and a missing file both return before release, so the previous sound is
        // not cut off.
        if (soundFile.length() == 0) {
            return;
        }

        if (!DialogUtils.fileExists(soundFile)) {
            return;
        }

        // Freed before the new player is made, so a new sound cuts off the one still playing.
        release();
        player = new MediaPlayer();
        try {
            try (FileInputStream fis = new FileInputStream(soundFile)) {
                player.setDataSource(fis.getFD());
            }
            // prepare is synchronous, so the file is read before start, on the caller's thread.
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player when the sound ends, so the next playFile starts with a
                    // null field.
                    release();
                }
            });

            player.start();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the playback.
     */
    public void stop() {
        // Stops and frees the current player, if there is one.
        release();
    }

}

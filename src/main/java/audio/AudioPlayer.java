package audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.bradedex.xz_cidao.CiDaoApplication;

import analytics.NoteBookVoiceHolder;
import analytics.PracticeHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Speaks a word or sentence from the open voice pack (NoteBookVoiceHolder's Voice), else from the
 * practice notebook's voices, as module/player/Player does. One voice at a
 * time: a new one stops the last. A delayed play waits setDelay() milliseconds.
 */
public class AudioPlayer {

    private static AudioPlayer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private int delayMillis = 0;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void setDelay(int millis) {
        delayMillis = millis;
    }

    /** Plays at once. Returns 1 when either has a voice for the text, else 0. */
    public int play(String text) {
        return play(text, false);
    }

    public int play(String text, boolean delayed) {
        stop();
        byte[] data = NoteBookVoiceHolder.getVoice().GetVocData(text);
        if (data == null || data.length == 0) {
            data = PracticeHolder.getNoteBook().GetVocData(text);
        }
        if (data == null || data.length == 0) {
            return 0;
        }
        final File file = new File(CiDaoApplication.getAppContext().getCacheDir(), "word_voice.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            return 0;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start(file.getPath());
            }
        }, delayed ? delayMillis : 0);
        return 1;
    }

    private void start(String path) {
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            stop();
        }
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void release() {
        stop();
    }
}

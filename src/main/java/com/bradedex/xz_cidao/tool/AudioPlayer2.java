/*
 * Plays local audio files through one shared MediaPlayer, and downloads remote audio into a cache
 * directory before playing it. A caller either plays a path directly with play, or calls
 * loadAsync, whose background task downloads the URL to a file named by the URL's MD5 and then
 * calls play on the main thread. The singleton keeps the current id, path, paused flag and release
 * policy, and queries, pause and seek are ignored unless their id matches currentId. Progress and
 * errors are reported through EventBus events rather than return values.
 */
package com.bradedex.xz_cidao.tool;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import de.greenrobot.event.EventBus;
import events.AppEvents.DownloadResultEvent;
import events.AppEvents.PlayCompletedEvent;
import events.AppEvents.PlayErrorEvent;
import events.AppEvents.RefreshEvent;
import events.AppEvents.VoicePlayedEvent;

public class AudioPlayer2 {
    /**
     * Formats each byte as two lower-case hex digits, because %02x on a Byte uses its unsigned
     * value; for example the byte -1 becomes "ff", so a 16-byte digest gives 32 characters.
     */
    static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (byte b : bytes) result.append(String.format("%02x", b));
        return result.toString();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the hex form; a
     * missing algorithm is rethrown unchecked so callers need no checked-exception handling.
     */
    static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] array = digest.digest(input.getBytes());
            return bytesToHex(array);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AudioPlayer2 instance;
    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static AudioPlayer2 getInstance() {
        if (instance == null) {
            instance = new AudioPlayer2();
        }
        return instance;
    }

    private AudioPlayer2() {
    }

    /**
     * Set by pause and cleared by play and stop; play resumes the existing player only while this
     * is true.
     */
    protected boolean paused = false;
    /**
     * When true, the completion listener frees the player, so the next play of the same id
     * prepares the file again.
     */
    protected boolean releaseOnComplete = true;
    protected MediaPlayer player = null;
    /**
     * Path of the file last prepared; play compares it to choose between resuming and restarting.
     */
    protected String path = "";
    /**
     * Id of the item being played or loaded; -1 means none or an anonymous path, and FileLoadTask
     * checks it to drop downloads that are no longer wanted.
     */
    protected int currentId = -1;

    /**
     * Stops, resets and releases the player and clears the field, so later calls see null and
     * return their defaults.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    // Cached files are named by the MD5 hash of their URL.
    public static void deleteCachedFile(String url) {
        String hash = md5(url);
        File file = new File(AppUtils.getVcacheDir(), hash);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Gives the same file that deleteCachedFile removes, as an absolute path; FileLoadTask
     * downloads into it.
     */
    public static String getCachePath(String url) {
        String hash = md5(url);
        return new File(AppUtils.getVcacheDir(), hash).getAbsolutePath();
    }

    /**
     * Returns 0 when the id is not current or no player exists, for example after completion
     * released it, so callers can poll with any id.
     */
    public int getPosition(int id) {
        if (currentId != id) return 0;
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getDuration(int id) {
        if (currentId != id) return 0;
        return player != null ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * True only while the player is actually playing and belongs to this id; a paused item gives
     * false.
     */
    public boolean isPlayingId(int id) {
        return player != null && player.isPlaying() && currentId == id;
    }

    /**
     * Pauses only a playing player of the same id, sets paused so play can resume it, and posts
     * RefreshEvent; in any other case nothing happens and no event is posted.
     */
    public void pause(int id) {
        if (player != null && currentId == id) {
            if (player.isPlaying()) {
                player.pause();
                paused = true;
                EventBus.getDefault().post(new RefreshEvent(currentId));
            }
        }
    }

    public void playPath(String path) {
        playWithId(path, -1);
    }

    public void playWithId(String path, int id) {
        play(path, id, true);
    }

    /**
     * Resumes in place when the same id and path are paused on a live player, posting
     * VoicePlayedEvent with the current duration and position; any other case stores the new path
     * and id and rebuilds the player from the file. The release policy is stored first, so it
     * applies to both branches.
     */
    public void play(String path, int id, boolean releaseWhenComplete) {
        releaseOnComplete = releaseWhenComplete;
        if ((player != null) && (currentId == id) && paused && (path.equals(this.path))) {
            paused = false;
            player.start();
            EventBus.getDefault().post(new VoicePlayedEvent(currentId, player.getDuration(), player.getCurrentPosition()));
        } else {
            this.path = path;
            this.currentId = id;
            paused = false;
            prepareAndStart();
        }
    }

    /**
     * An empty path does nothing and leaves any current player untouched; otherwise the old player
     * is released before a new one is built, so only one MediaPlayer exists at a time.
     */
    protected void prepareAndStart() {
        if (TextUtils.isEmpty(path)) return;
        releasePlayer();
        player = new MediaPlayer();
        try {
            // The stream is closed once its descriptor has been handed to setDataSource, and the
            // finally block closes it even when setDataSource throws.
            FileInputStream fis = new FileInputStream(path);
            try {
                player.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            // prepare is synchronous, so the calling thread waits here until the file is ready to
            // start.
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reads the field at completion time rather than at start, so a later play or
                    // loadAsync call changes what happens here.
                    if (releaseOnComplete) {
                        releasePlayer();
                    }
                    EventBus.getDefault().post(new PlayCompletedEvent(currentId));
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Every completed seek starts playback, so seeking a paused item makes it play
                    // again, and reports the new position.
                    player.start();
                    EventBus.getDefault().post(new VoicePlayedEvent(currentId, player.getDuration(), player.getCurrentPosition()));

                }
            });
            player.start();
            EventBus.getDefault().post(new VoicePlayedEvent(currentId, player.getDuration(), player.getCurrentPosition()));
        } catch (FileNotFoundException e ) {
            e.printStackTrace();
            player.release();
            player = null;
            EventBus.getDefault().post(new PlayErrorEvent(currentId));
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new PlayErrorEvent(currentId));
        }
    }
    /**
     * Downloads one URL into its cache file off the main thread, then, back on the main thread,
     * plays it if its id is still the current one.
     */
    private class FileLoadTask extends AsyncTask<String, Void, Boolean> {
        protected String cachedPath;
        protected int taskId;
        protected boolean notifyResult;
        public FileLoadTask(int id, boolean notifyResult) {
            super();
            taskId = id;
            this.notifyResult = notifyResult;
        }
        @Override
        protected Boolean doInBackground(String... params) {
            String url = params[0];
            String filePath = getCachePath(url);

            // On failure the partial file is removed, so a later read of the cache path does not
            // find a truncated download, and the last network error is logged.
            if(FileDownloader.download(url, filePath)) {
                cachedPath = filePath;
                return true;
            } else {
                cachedPath = null;
                AppUtils.deleteFileIfExists(new File(filePath));
                AppUtils.logDebug(NetworkUtils.getLastErrorMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The download result event is posted before the id check, so it is sent even when
            // playback is skipped.
            if(notifyResult)
                EventBus.getDefault().post(new DownloadResultEvent(result));
            // Ignore the result if another id was requested meanwhile.
            if(currentId != taskId)
                return;
            if(!TextUtils.isEmpty(cachedPath)) {
                 // Plays with the release policy in force at this moment, which loadAsync set when
                 // the download began unless a later call changed it.
                 play(cachedPath, taskId, releaseOnComplete);
            } else {
                EventBus.getDefault().post(new PlayErrorEvent(taskId));
            }
        }
    }

    public void load(String url) {
        loadById(url, -1);
    }
    public void loadById(String url, int id) {
        loadAsync(url, id, false, true);
    }
    public void loadAndPlay(String url, int id, boolean notifyResult) {
        loadAsync(url, id, notifyResult, true);
    }
    /**
     * Claims currentId before the download starts. For example, loading id 3 and then id 5 leaves
     * currentId at 5, so task 3 returns without playing when it finishes.
     */
    public void loadAsync(String url, int id, boolean notifyResult, boolean releaseOnComplete) {
        this.currentId = id;
        this.releaseOnComplete = releaseOnComplete;
        new FileLoadTask(currentId, notifyResult).execute(url);
    }

    /**
     * The seek completes asynchronously, and the seek listener then starts playback; another id or
     * a missing player makes this do nothing.
     */
    public void seekTo(int id, int position) {
        if (currentId == id && player != null)
            player.seekTo(position);
    }

    /**
     * Returns all state to its initial values, so the next play always rebuilds the player.
     */
    public void stop() {
        releasePlayer();
        currentId = -1;
        paused = false;
        releaseOnComplete = true;
    }
}

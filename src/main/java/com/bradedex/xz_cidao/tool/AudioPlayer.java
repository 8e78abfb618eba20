package com.bradedex.xz_cidao.tool;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief      This class describes an audio player.
 */
public class AudioPlayer {
    /**
     * Created on first call to getInstance and then shared by every caller.
     */
    private static AudioPlayer instance = null;

    protected boolean paused = false;

    /**
     * Bound to the looper of the thread that creates the instance. Completion work from the timer
     * and player callbacks is posted here.
     */
    Handler handler = new Handler();

    /**
     * Stops playback and reports the finished play identifier.
     */
    private Runnable completionRunnable = new Runnable(){
        @Override
        public void run() {
            stopPlayback();
            EventBus.getDefault().post(new AppEvents.RefreshEvent(currentId));
        }
    };

    Timer progressTimer = null;
    private int segmentStart = 0;
    private int segmentEnd = 0;

	protected MediaPlayer player = null;
    protected String currentPath = "";
    protected int currentId = -1;

    /**
     * Gets the instance.
     *
     * @return     The instance.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) {
			instance = new AudioPlayer();
        }
        
		return instance;
    }

    /**
     * Constructs the object.
     */
    private AudioPlayer() {
    }

    /**
     * Clears every pending completion post, not only the last one. The timer is cancelled before
     * the player is released, and the player is nulled so later calls see no playback.
     */
    private void stopPlayback() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * @param      audioFileName  The audio file name
     *
     * @return     The local path of the audio file.
     */
    public static String toLocalPath(String audioFileName) {
        return AppUtils.getFilePath(audioFileName);
    }

    /**
     * Gets the duration.
     *
     * @return     The duration.
     */
    public int getDuration() {
		// Segment-relative values apply only when currentId is 0 and a segment is set. For
		// example, a segment from 1000 to 4000 ms gives a duration of 3000. Paused or stopped
		// playback returns 0.
		if (player != null && player.isPlaying()) {
			if (currentId == 0 && segmentStart < segmentEnd) {
				return segmentEnd - segmentStart;
            }else {
                return player.getDuration();
            }
        }

        return 0;
    }

    /**
     * Gets the position.
     *
     * @return     The position.
     */
    public int getPosition() {
		if (player != null && player.isPlaying()) {
			if (currentId == 0 && segmentStart < segmentEnd) {
				return player.getCurrentPosition() - segmentStart;
            }else {
                return player.getCurrentPosition();
            }
        }

        return 0;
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
     * Determines whether the specified identifier is playing identifier.
     *
     * @param      playId  The play identifier
     *
     * @return     True if the specified identifier is playing identifier, False otherwise.
     */
    public boolean isPlayingId(int playId){
        return player != null && player.isPlaying() && currentId == playId;
    }

    /**
     * Pause playback.
     *
     * @param      playingId  The playing identifier
     */
    public void pausePlayback(int playingId){
        if (player != null && currentId == playingId && player.isPlaying()){
            player.pause();
            paused = true;
            EventBus.getDefault().post(new AppEvents.PausedEvent(currentId));
        }
    }

    /**
     * Plays the current file, as a segment when one is set.
     */
    public void playCurrent(){
        // If the end is not after the start, the whole file plays.
        if (segmentEnd > segmentStart){
            playSegmentWithSeek();
        }else{
            playFromStart();
        }
    }

    /**
     * Plays the local file if present, otherwise downloads it first.
     *
     * @param      audioFileName  The audio file name
     * @param      playFrom       The play from
     * @param      playTo         To play
     * @param      playId         The play identifier
     */
    public void playFileOrDownload(String audioFileName, int playFrom, int playTo, int playId) {
        // A file that already exists locally counts as cached. Failed downloads delete their
        // partial file, so they don't leave a false cache entry.
        if (TextUtils.isEmpty(audioFileName)){
            return;
        }

        File audioFile = new File(toLocalPath(audioFileName));
        if (audioFile.exists()) {
            playSegment(audioFile.getAbsolutePath(), playFrom, playTo, playId);
        } else {
            if (DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                downloadSegment(audioFileName, playFrom, playTo, playId);
            } else {
                AppUtils.showLongToast("检测到当前无网络连接");
            }
        }
    }

    /**
     * Plays a file.
     *
     * @param      path  The path
     */
    public void play(String path) {
        playOrResume(path, -1);
    }


    /**
     * Resumes the paused file with the same identifier, otherwise plays it from the start.
     *
     * @param      audioFileName  The audio file name
     * @param playId         The play identifier
     */
    public void playOrResume(String audioFileName, int playId) {
        // Segment bounds are always reset here, so resuming or replaying through this path covers
        // the whole file. A resume needs the same id, the same path and a prior pause.
        segmentStart = 0;
        segmentEnd = 0;
        if (player != null && currentId == playId && paused && audioFileName.equals(currentPath)) {
            paused = false;
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            player.start();
            EventBus.getDefault().post(new AppEvents.VoicePlayedEvent(currentId, player.getDuration(), player.getCurrentPosition()));
        } else {
            currentPath = audioFileName;
            currentId = playId;
            paused = false;
            playCurrent();
        }
    }

    /**
     * @param files    The file path
     * @param playFrom The start position
     * @param playTo   The end position
     * @param playId   The play identifier
     */
    public void playSegment(String files, int playFrom, int playTo, int playId) {
        // Bounds of playTo <= playFrom fall back to playing the whole file.
        segmentStart = playFrom;
        segmentEnd = playTo;

        currentPath = files;
        currentId = playId;

        paused = false;
        playCurrent();
    }

    protected void playFromStart() {
        if (TextUtils.isEmpty(currentPath)) {
            return;
        }

        // Any earlier player, timer and pending completion are torn down before the new player is
        // built.
        stopPlayback();
        player = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(currentPath);
            try {
                player.reset();
                player.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.post(completionRunnable);
                }
            });

            player.start();
            EventBus.getDefault().post(new AppEvents.VoicePlayedEvent(currentId, player.getDuration(), player.getCurrentPosition()));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            player.release();
            player = null;
            EventBus.getDefault().post(new AppEvents.PlayFailedEvent(currentId));
        } catch (IOException e1) {
            e1.printStackTrace();
            EventBus.getDefault().post(new AppEvents.PlayFailedEvent(currentId));
        }
    }

    /**
     * Playback starts only after the seek to segmentStart completes. A timer then polls every 10
     * ms and posts completion once the position reaches segmentEnd.
     */
    protected void playSegmentWithSeek() {
        if (TextUtils.isEmpty(currentPath)) {
            return;
        }

        if (segmentEnd <= segmentStart) {
            return;
        }
        
        stopPlayback();
        player = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(currentPath);
            try {
                player.reset();
                player.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.post(completionRunnable);
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    player.start();
                    // The duration and position reported here are relative to the segment. For
                    // example, a 2000–5000 segment reports a duration of 3000 and a position near
                    // 0.
                    EventBus.getDefault().post(new AppEvents.VoicePlayedEvent(currentId, segmentEnd - segmentStart, player.getCurrentPosition() - segmentStart));

                    if (segmentEnd > segmentStart) {
                        if (progressTimer != null) {
                            progressTimer.cancel();
                            progressTimer = null;
                        }
                        // stop once the segment end is reached
                        progressTimer = new Timer();
                        progressTimer.scheduleAtFixedRate(new TimerTask() {

                            @Override
                            public void run() {
                                try {
                                    if (player.getCurrentPosition() >= segmentEnd) {
                                        // This can post more than once before the handler runs.
                                        // stopPlayback then clears the queued posts and the timer.
                                        handler.post(completionRunnable);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 0, 10);
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false makes MediaPlayer call the completion listener, which stops
                    // playback and posts RefreshEvent.
                    return false;
                }
            });

            player.seekTo(segmentStart);
        } catch (Exception e1) {
            e1.printStackTrace();
            player.release();
            player = null;
            EventBus.getDefault().post(new AppEvents.PlayFailedEvent(currentId));
        }
    }


    /**
     * @param      audioFileName  The audio file name
     */
    public void downloadAndPlay(String audioFileName){
        downloadAndPlayId(audioFileName, -1);
    }

    /**
     * @param      audioFileName  The audio file name
     * @param playId         The play identifier
     */
    public void downloadAndPlayId(String audioFileName, int playId){
        // Every download variant records the request id. A finished fetch plays only if currentId
        // still matches, so a newer request supersedes an older one.
        segmentStart = 0;
        segmentEnd = 0;
        currentId = playId;
        new AudioFetchTask(currentId, false).execute(audioFileName);
    }

    /**
     * @param      audioFileName  The audio file name
     * @param      playFrom       The play from
     * @param      playTo         To play
     * @param      playId         The play identifier
     */
    public void downloadSegment(String audioFileName, int playFrom, int playTo, int playId){
        segmentStart = playFrom;
        segmentEnd = playTo;
        currentId = playId;
        new AudioFetchTask(currentId, false).execute(audioFileName);
    }


    /**
     * @param      audioFileName  The audio file name
     * @param      playFrom       The play from
     * @param      playTo         To play
     * @param      playId         The play identifier
     * @param      notify         The notify
     */
    public void downloadSegmentFlagged(String audioFileName, int playFrom, int playTo, int playId, boolean notify){
        segmentStart = playFrom;
        segmentEnd = playTo;
        currentId = playId;
        new AudioFetchTask(currentId, notify).execute(audioFileName);
    }


    /**
     * @param      audioFileName  The audio file name
     * @param      playId         The play identifier
     * @param      notify         The notify
     */
    public void downloadAndPlayFlagged(final String audioFileName, int playId, boolean notify){
        segmentStart = 0;
        segmentEnd = 0;
        currentId = playId;
        new AudioFetchTask(currentId, notify).execute(audioFileName);
    }

    /**
     * Stops the playback.
     */
    public void stop() {
        stopPlayback();
        // Pending fetches for any id other than -1 no longer match, so they will not start
        // playback.
        currentId = -1;
        paused = false;
    }

    /**
     * This class describes an audio fetch task.
     */
    private class AudioFetchTask extends AsyncTask<String, Void, Boolean> {
        protected String localPath;
        protected boolean notifyResult;
        protected int playId;

        /**
         * Constructs the object.
         *
         * @param      playId  The play identifier
         * @param      notify  The notify
         */
        public AudioFetchTask(int playId, boolean notify) {
            this.playId = playId;
            notifyResult = notify;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            final String audioFileName = args[0];
            String localFile = toLocalPath(audioFileName);
            if (FileDownloader.download(audioFileName, localFile)) {
                localPath = localFile;
                return true;
            }

            localPath = null;
            // Removes any partial file, so a later call does not treat it as cached.
            AppUtils.deleteFileIfExists(new File(localFile));
            AppUtils.logDebug(NetworkUtils.getLastErrorMessage());
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The fetch result is posted even when the request has been superseded.
            if (notifyResult) {
                EventBus.getDefault().post(new AppEvents.FetchResultEvent(result.booleanValue()));
            }

            // Segment bounds are read from the shared fields when the fetch finishes, not captured
            // when it started.
            if (currentId != playId) {
                return;
            }
            

            if (!TextUtils.isEmpty(localPath)) {
				if (segmentEnd > segmentStart) {
					playSegment(localPath, segmentStart, segmentEnd, playId);
                }else {
                    playOrResume(localPath, playId);
                }
            } else {
                EventBus.getDefault().post(new AppEvents.PlayFailedEvent(playId));
            }
        }
    }
}

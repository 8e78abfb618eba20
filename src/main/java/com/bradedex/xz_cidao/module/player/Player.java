/*
 * Player is a single shared object that steps through the shown entries of a NoteBook and plays
 * audio for each one. scheduleNextPlay posts a delayed call to playCurrentWord. The end of a
 * track, or a failed attempt, goes through onCompletion, which walks a PlayItemIterator over the
 * entry's word and, depending on the group strategy, its sentence. It repeats that group
 * repeatCount times and then calls playNextOrStop to move index on. Audio bytes come from note
 * book voice data and are written to a cache file; when absent, VoiceFetchTask downloads them,
 * stores them in the practice book and reschedules. index, itemIterator, repeatIndex and playState
 * are shared by all these steps, and listeners are told of each change.
 */
package com.bradedex.xz_cidao.module.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import analytics.DictionaryHolder;
import analytics.NoteBookHolder;
import analytics.NoteBookVoiceHolder;
import analytics.PracticeHolder;

@SuppressWarnings("FieldCanBeLocal")
public class Player implements MediaPlayer.OnCompletionListener {
    public static final float DEFAULT_RATE = 1.0f;
    private static final int DEFAULT_REPEAT_COUNT = 1;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built Player.
     */
    private static volatile Player instance;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;
    /**
     * Drives playback; separate from paused, which only reorders the book.
     */
    private int playState = STATE_STOPPED;
    private PlayMode playMode;
    /**
     * Toggled by setPaused, which sorts the book when true and shuffles it when false; it does not
     * start or stop audio.
     */
    private boolean paused;

    /**
     * Position in the book's shown range; setIndex also clears itemIterator and repeatIndex so the
     * next group is rebuilt for the new entry.
     */
    private int index = 0;
    private NoteBook noteBook;
    /**
     * True only when the book is the same object as NoteBookVoiceHolder's book; playCurrentWord
     * then looks in that holder's voice data first.
     */
    private boolean isSpecialBook = false;
    /**
     * Built lazily for the current index; null means the next use rebuilds it from the current
     * entry and group strategy.
     */
    private PlayItemIterator itemIterator;

    /**
     * -1 means not yet read; getRepeatCount loads it from preferences on demand, and stop and
     * release set it back to -1.
     */
    private int repeatCount = -1;
    /**
     * Number of finished passes over the current group; compared with getRepeatCount in
     * onCompletion.
     */
    private int repeatIndex = 0;

    /**
     * -1 means not yet read; getDelayMillis treats the value as seconds, so 2 gives a 2000 ms gap
     * between plays.
     */
    private float speed = -1;

    /**
     * One-shot flag: set while a voice download is running or after a failed play, so the next
     * getDelayMillis returns 0 and clears it.
     */
    private boolean loadingVoice = false;

    private MediaPlayer mediaPlayer;

    private GroupStrategy groupStrategy;

    private List<PlayerListener> listeners;

    private AudioManager audioManager;
    /**
     * Every kind of focus loss pauses playback; only a permanent loss also gives the focus back.
     * Nothing here resumes when focus returns.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                //transient-loss
                pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                //loss
                audioManager.abandonAudioFocus(audioFocusListener);
                pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                //duck
                pause();
            }
        }
    };

    /**
     * Created with the looper of the thread that builds the singleton; every scheduled play runs
     * on that thread.
     */
    private Handler handler;

    private Player(Context context) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnCompletionListener(this);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // playMode must be set before getRepeatCount runs. With the default LOOP it returns 1, so
        // repeatCount is cached as 1, and the stored preference is not read until stop or release
        // sets it back to -1.
        playMode = PlayMode.getDefault();
        repeatCount = getRepeatCount();
        speed = getSpeed();
        groupStrategy = getGroupStrategy();

        listeners = new ArrayList<>();

        handler = new Handler();
    }

    /**
     * The context is used only by the first call. After release clears instance, the next call
     * builds a fresh Player.
     */
    public static Player getInstance(Context context) {
        if (instance == null) {
            synchronized (Player.class) {
                if (instance == null) {
                    instance = new Player(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null before the first getInstance and after release.
     */
    public static Player peekInstance() {
        return instance;
    }

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Counts shown entries, so a book whose shown range is empty reports no book.
     */
    public boolean hasBook() {
        return getItemCount() > 0;
    }

    /**
     * Unlike setBookAndReset, this keeps index, itemIterator and isSpecialBook as they were.
     */
    public void setBook(NoteBook noteBook) {
        this.noteBook = noteBook;
    }

    public void setBookAndReset(NoteBook noteBook) {
        this.noteBook = noteBook;
        // Identity comparison, so an equal but different NoteBook does not count as the voice
        // book.
        this.isSpecialBook = noteBook == NoteBookVoiceHolder.getNoteBook();
        setIndex(0);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        itemIterator = null;
        repeatIndex = 0;
    }

    public int getItemCount() {
        if (noteBook == null) {
            return 0;
        } else {
            return noteBook.ShowSize();
        }
    }

    /**
     * Before any next() call the iterator returns its first item, which is the word.
     */
    public String getCurrentItem() {
        if (itemIterator == null) {
            itemIterator = new PlayItemIterator();
        }
        return itemIterator.getCurrent();
    }

    public String getCurrentWord() {
        if (index >= 0 && index < getItemCount()) {
            return noteBook.ReadWord(index);
        } else {
            return "";
        }
    }

    /**
     * Reads the stored ordinal once. A value at or past the number of constants, or below zero,
     * falls back to the first constant. For example, a stored 5 with two constants gives WORD_1.
     */
    public GroupStrategy getGroupStrategy() {
        if (groupStrategy == null) {
            int strategyIndex = AppPreferences.getPlayGroupStrategy();
            if (strategyIndex >= GroupStrategy.values().length) {
                strategyIndex = 0;
            }
            groupStrategy = GroupStrategy.values()[Math.max(strategyIndex, 0)];
        }
        return groupStrategy;
    }

    /**
     * Persists the ordinal and notifies only on a real change. An iterator that is already built
     * keeps its old grouping until the index changes.
     */
    public void setGroupStrategy(GroupStrategy strategy) {
        if (strategy != getGroupStrategy()) {
            groupStrategy = strategy;
            AppPreferences.setPlayGroupStrategy(strategy.ordinal());
            notifyGroupStrategyChanged(strategy);
        }
    }

    private void notifyGroupStrategyChanged(GroupStrategy strategy) {
        for (PlayerListener listener : listeners) {
            listener.onGroupStrategyChanged(strategy);
        }
    }

    /**
     * Loaded lazily from preferences; a stored value of zero or less gives DEFAULT_RATE. For
     * example, a stored 3 becomes 3.0, which means a 3000 ms delay.
     */
    public float getSpeed() {
        if (speed > 0) {
            return speed;
        }

        int spd = AppPreferences.getPlayWordsSettingsInterval();
        if (spd <= 0) {
            speed = DEFAULT_RATE;
        } else {
            speed = spd;
        }

        return speed;
    }

    public void setSpeed(int speed) {
        if (speed != getSpeed()) {
            this.speed = speed;
            AppPreferences.setPlayWordsSettingsInterval(speed);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Reorders the book before notifying, so listeners see the new order.
     */
    public void setPaused(boolean paused) {
        if (this.paused != paused) {
            this.paused = paused;
            if (paused) {
                sortBook();
                notifyPausedChanged(true);
            } else {
                shuffleBook();
                notifyPausedChanged(false);
            }
        }
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(PlayMode mode) {
        if (mode != getPlayMode()) {
            playMode = mode;
            notifyPlayModeChanged(playMode);
        }
    }

    private void notifyPlayModeChanged(PlayMode mode) {
        for (PlayerListener listener : listeners) {
            listener.onPlayModeChanged(mode);
        }
    }

    private void notifyWordChanged(int index, String item) {
        for (PlayerListener listener : listeners) {
            listener.onWordChanged(index, item);
        }
    }

    private void notifyPausedChanged(boolean paused) {
        for (PlayerListener listener : listeners) {
            listener.onPausedChanged(paused);
        }
    }

    private void notifyPlayStateChanged(int state) {
        for (PlayerListener listener : listeners) {
            listener.onPlayStateChanged(state);
        }
    }

    /**
     * Listeners are notified only when the value actually changes.
     */
    private void setPlayState(int playState) {
        if (playState != this.playState) {
            this.playState = playState;
            notifyPlayStateChanged(playState);
        }
    }

    public boolean isStateStopped() {
        return playState == STATE_STOPPED;
    }

    public boolean isStatePaused() {
        return playState == STATE_PAUSED;
    }

    public boolean isStatePlaying() {
        return playState == STATE_PLAYING;
    }

    /**
     * LOOP always yields 1 and ignores the stored value; other modes load the preference lazily,
     * with 1 used when it is zero or less.
     */
    public int getRepeatCount() {
        if (getPlayMode() == PlayMode.LOOP) {
            return 1;
        }

        if (repeatCount <= 0) {
            int count = AppPreferences.getPlayWordsSettingsRepeat();
            if (count <= 0) {
                repeatCount = DEFAULT_REPEAT_COUNT;
            } else {
                repeatCount = count;
            }
        }

        return repeatCount;
    }

    /**
     * In LOOP mode getRepeatCount reads as 1, so passing 1 then changes nothing, while any other
     * value is stored.
     */
    public void setRepeatCount(int repeat) {
        if (repeat != getRepeatCount()) {
            this.repeatCount = repeat;
            AppPreferences.setPlayWordsSettingsRepeat(repeat);
        }
    }

    /**
     * Requires a book to be set.
     */
    private void shuffleBook() {
        noteBook.BookShuffle();
    }

    /**
     * Picks the ordering by comparing the book with each holder's book. The NoteBookHolder book is
     * reverse-sorted over its full Size. The practice book is filtered by its order-list file only
     * when that file exists. The voice book is sorted over its shown range. Any other book is left
     * unchanged.
     */
    private void sortBook() {
        if (noteBook == NoteBookHolder.getNoteBook()) {
            noteBook.RestartShowEnd();
            noteBook.SortReverse(0, noteBook.Size(), 9);
        } else if (noteBook == PracticeHolder.getNoteBook()) {
            String path = AppUtils.getOrderListPath(DialogUtils.normalizeBookName(noteBook.GetBookName()));

            if (DialogUtils.fileExists(path)) {
                if (noteBook.SelectWithHashOrderList(path)) {
                    noteBook.RetreatShowLevel();
                }
            }
        } else if (noteBook == NoteBookVoiceHolder.getNoteBook()) {
            noteBook.Sort(0, noteBook.ShowSize(), 6);
        }
    }

    public void togglePaused() {
        setPaused(!paused);
    }

    /**
     * Both modes step forward and wrap to 0 past the end; with 3 items, index 2 becomes 0.
     * setIndex then drops the iterator and the repeat count.
     */
    public int advanceIndex() {
        switch (playMode) {
            case LOOP:
            case LIST:
                ++index;
                if (index >= getItemCount()) {
                    index = 0;
                }
                setIndex(index);
                break;
        }
        return index;
    }

    public void switchPlayMode() {
        setPlayMode(PlayMode.switchToNextMode(getPlayMode()));
    }

    /**
     * Removing all callbacks first keeps at most one play pending. getDelayMillis is evaluated
     * before the state becomes PLAYING, so a start from stopped or paused plays at once.
     */
    public void scheduleNextPlay() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // playCurrentWord returns true when stopped or paused, so this branch runs only on
                // a real failure. The flag makes the following schedule immediate, and
                // onCompletion moves past the item.
                if (!playCurrentWord()) {
                    loadingVoice = true;
                    onCompletion(mediaPlayer);
                }
            }
        }, getDelayMillis());

        setPlayState(STATE_PLAYING);
    }

    /**
     * Clears the group state even when stopping, so a later start begins with a fresh iterator.
     */
    public void playNextOrStop() {
        itemIterator = null;
        repeatIndex = 0;
        if (canPlayNext()) {
            advanceIndex();
            scheduleNextPlay();
        } else {
            stop();
        }
    }

    /**
     * LIST ends after the last entry; with 5 items at index 4, 5 < 5 is false. LOOP continues
     * while the book is not empty.
     */
    public boolean canPlayNext() {
        if (getItemCount() > 0) {
            return PlayMode.LIST != getPlayMode() || (index + 1) < getItemCount();
        } else {
            return false;
        }
    }

    /**
     * Resets position and reloads repeatCount and speed from preferences on next use.
     * MediaPlayer.stop is called only while it is playing.
     */
    public void stop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        setIndex(0);
        itemIterator = null;
        repeatIndex = 0;
        repeatCount = -1;
        speed = -1;
        loadingVoice = false;
        setPlayState(STATE_STOPPED);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Keeps index, iterator and repeatIndex, so a later scheduleNextPlay continues with the same
     * item.
     */
    public void pause() {
        setPlayState(STATE_PAUSED);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Sets playState directly, so listeners get no STOPPED notice. Nulls mediaPlayer and clears
     * the singleton, so this object is not to be used afterwards; getInstance builds a new one.
     */
    public void release() {
        playState = STATE_STOPPED;
        itemIterator = null;
        index = 0;
        repeatIndex = 0;
        repeatCount = -1;
        speed = -1;
        loadingVoice = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        instance = null;
    }

    /**
     * Prepares synchronously from the file descriptor. The stream is closed only after
     * setDataSource and prepare. Returns false for an empty path or any I/O failure.
     */
    private boolean playFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            try {
                FileInputStream inputStream = new FileInputStream(path);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(inputStream.getFD());
                    mediaPlayer.prepare();
                } finally {
                    inputStream.close();
                }
                mediaPlayer.start();

                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        return false;
    }

    /**
     * Zero when a download or failure flag is set, which is consumed here, or when not playing;
     * otherwise speed seconds, such as 1.5 giving 1500 ms.
     */
    private long getDelayMillis() {
        if (loadingVoice || !isStatePlaying()) {
            loadingVoice = false;
            return 0;
        }
        return (long) (getSpeed() * 1000);
    }

    /**
     * False with no book or an empty shown range. An out-of-range index is reset to 0 directly,
     * not through setIndex, so the iterator and repeatIndex are left as they are.
     */
    private boolean ensureValidIndex() {
        if (noteBook == null || noteBook.ShowSize() <= 0) {
            return false;
        }

        int size = getItemCount();
        // Ensure the index is valid
        if (index < 0 || index >= size) {
            index = 0;
        }

        return true;
    }

    /**
     * Focus is requested on every play. The result is false when focus is denied, there is no
     * book, or the item is empty, and the caller then moves on. It is true when audio started or a
     * download was launched.
     */
    public boolean playCurrentWord() {
        if (isStateStopped() || isStatePaused()) {
            return true;
        }

        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }

        boolean ensured = ensureValidIndex();
        if (!ensured) {
            return false;
        }

        String item = getCurrentItem();
        if (TextUtils.isEmpty(item)) {
            return false;
        }

        String word = VoiceUtils.stripChsTag(item);

        // Listeners are told of the word before any audio is found, so they update even when
        // playback fails.
        notifyWordChanged(getIndex(), word);

        boolean play = false;
        byte[] audioData = null;

        if (isSpecialBook) {
            audioData = NoteBookVoiceHolder.getVoice().GetVocData(word);
        }

        // Falls back to the practice book when the voice book has no bytes or this is not the
        // voice book.
        if (audioData == null || audioData.length == 0) {
            audioData = PracticeHolder.getNoteBook().GetVocData(word);
        }

        if (audioData.length != 0) {
            try {
                // One fixed cache file is overwritten for every play.
                String fileName = "/voice" + ".mp3";
                String path = AppUtils.getCacheDir() + fileName;
                File file = new File(path);
                // createNewFile does nothing if the file exists; FileOutputStream then truncates
                // it before writing.
                file.createNewFile();

                FileOutputStream output = new FileOutputStream(file.getPath());
                try {
                    output.write(audioData);
                } finally {
                    output.close();
                }

                (new File(path)).exists();

                play = playFile(path);
            } catch (IOException e) {
                e.printStackTrace();
                e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                play = false;
            }
        } else {
            if (DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                if (PracticeHolder.getNoteBook().VocDataExistInList(word)) {
                    //判断单词是否在列表中
                    loadingVoice = true;

                    // Reported as played so the scheduled runnable does not also call
                    // onCompletion; the task decides the next step.
                    play = true;
                    VoiceFetchTask fetchTask = new VoiceFetchTask();
                    // Passes the tagged item so buildVoiceRequest can choose the language from the
                    // tag.
                    fetchTask.execute(item); //执行获取声音
                }
            } else {
                AppUtils.showLongToast("当前网络不可用，请检查网络");
            }
        }

        return play;
    }

    /**
     * Downloads voice audio off the main thread. The result step, on the main thread, adds the
     * file to the practice book's voice data and deletes the temp file. It replays only if the
     * same word is still current and playback is running; otherwise it advances through
     * onCompletion.
     */
    private class VoiceFetchTask extends AsyncTask<String, Void, String> {
        protected String word;
        protected String localPath;

        @Override
        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... p) {
            final Pair<String, String> result = VoiceUtils.buildVoiceRequest(p[0]);
            final String url = result.first;
            word = result.second;

            String audioPath = DialogUtils.getTempFilePath();
            // On download failure null is returned, which sends onPostExecute straight to
            // onCompletion.
            if (FileDownloader.download(url, audioPath)) {
                localPath = audioPath;
                return word;
            } else {
                localPath = null;
                Log.e("VocabPlayer", NetworkUtils.getLastErrorMessage());
            }

            return null;
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void onPostExecute(String word) {
            // Stays true unless AddVoiceData succeeds.
            boolean fail = true;

            if (word != null) {
                final String path = localPath;
                NoteBook noteBook = PracticeHolder.getNoteBook();
                fail = !noteBook.AddVoiceData(path, word);
                // The temp file is deleted whether or not it was added.
                DialogUtils.deleteFile(path);

                if (!fail) {
                    String item = getCurrentItem();
                    // Detects whether the current item moved on during the download, by comparing
                    // it with the tag stripped away.
                    boolean sameWord = !TextUtils.isEmpty(item)
                            && VoiceUtils.stripChsTag(item).equals(word);

                    if (sameWord && isStatePlaying()) {
                        scheduleNextPlay();
                        return;
                    }
                }
            }

            // play next word
            onCompletion(mediaPlayer);
        }
    }

    /**
     * Ignored while stopped or paused. For example, with WORD_1_SENTENCE_1 and repeatCount 2 it
     * plays word, sentence, then repeatIndex becomes 1 and the group replays. After the second
     * sentence repeatIndex becomes 2 and playNextOrStop runs.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!isStateStopped() && !isStatePaused()) {
            if (itemIterator == null) {
                itemIterator = new PlayItemIterator();
            }

            if (itemIterator.hasNext()) {
                itemIterator.next();
                scheduleNextPlay();
            } else {//如果单次播放还没有达到预设值，会调用重复播放
                ++repeatIndex;
                if (repeatIndex < getRepeatCount()) { //判断是否已经播放完 repeatCount 预设值为1
                    itemIterator.resetIndex();
                    scheduleNextPlay(); //重复播放
                } else {
                    playNextOrStop(); //播放下一个，或者停止播放
                }
            }
        }
    }

    /**
     * Builds its item list once, from the Player's index and group strategy at construction. When
     * the word has no sentence, a null entry is added; playCurrentWord treats it as empty and the
     * completion path skips it.
     */
    private class PlayItemIterator implements Iterator<String> {
        private List<String> items = new LinkedList<>();
        /**
         * -1 means nothing has been played yet; next() pre-increments.
         */
        private Integer index = -1;

        private String word = null; //记录单词
        private String sentence = null; //记录例句
        private String explain = null; //记录单词释义

        PlayItemIterator() {
            switch (getGroupStrategy()) {
                case WORD_1_SENTENCE_1:
                    items.add(getWord()); //添加单词到播放队列
                    items.add(getSentence()); //添加例句到播放队列
                    break;
                case WORD_1:
                default:
                    items.add(getWord());
                    break;
            }
        }

        /**
         * Prefixes the cleaned explanation with the tag, so stripChsTag removes it and
         * buildVoiceRequest picks the tagged language.
         */
        private String getExplain() {
            if (explain == null) {
                if (Player.this.index >= 0 && Player.this.index < getItemCount()) {
                    explain = noteBook.ReadDecryptExplain(Player.this.index);
                }
                if (!TextUtils.isEmpty(explain)) {
                    explain = VoiceUtils.cleanExplain(explain);
                    explain = VoiceUtils.getChsTag() + explain;
                }
            }
            return explain;
        }

        //可以判断单词是否存在例句
        private String getSentence() {
            if (sentence == null) {
                if(TextUtils.isEmpty(getWord())) return null;
                String[] sentences = DictionaryHolder.lookupExplanation(getWord());//获取单词例句
                if (sentences != null && sentences.length != 0) {
                    // Only the first sentence from the lookup is used.
                    sentence = sentences[0];
                }
            }
            return sentence;  //如果单词没有例句，那么就直接跳过了
        }

        private String getWord() {
            if (word == null) {
                if (Player.this.index >= 0 && Player.this.index < getItemCount()) {
                    word =noteBook.ReadWord(Player.this.index);
                }
            }
            return word;
        }

        //获取当前要播放的内容
        public String getCurrent() {
            // Writes the clamp back, so after the first play the position is 0. With two items,
            // hasNext then sees 2 > 1 and next() moves to 1; after that 2 > 2 is false and the
            // group ends.
            index = Math.max(index, 0);
            if(items != null && items.size() > index) {
                return items.get(index);
            } else {
                return "";
            }
        }

        //获取下一个要播放的内容
        @Override
        public String next() {
            // Returns null past the end instead of throwing NoSuchElementException.
            if (hasNext()) {
                String next = items.get(++index);
                return next;
            }
            return null;
        }

        public void resetIndex() {
            index = -1;
        }

        @Override
        public boolean hasNext() {
            return items != null && items.size() > index + 1;
        }
    }

    /**
     * 播放器监听者
     */
    public interface PlayerListener {
        /**
         * 播放状态改变之后出发
         *
         * @param paused 是否暂停
         */
        void onPausedChanged(boolean paused);

        /**
         * 播放模式改变之后触发
         *
         * @param playMode 播放模式
         */
        void onPlayModeChanged(PlayMode playMode);

        /**
         * 播放的单词发生改变之后触发
         *
         * @param index 第几个单词
         * @param word  单词内容
         */
        void onWordChanged(int index, String word);

        /**
         * 播放状态改变之后触发
         *
         * @param state 状态
         */
        void onPlayStateChanged(int state);

        /**
         * 分组策略改变之后触发
         *
         * @param strategy 分组策略
         */
        void onGroupStrategyChanged(GroupStrategy strategy);
    }

    /**
     * 播放的内容分组策略
     */
    public enum GroupStrategy {
        WORD_1("播放单词"),
        WORD_1_SENTENCE_1("播放单词与例句");

        private String mTitle;

        GroupStrategy(String title) {
            mTitle = title;
        }

        /**
         * Built in declaration order, so each title's position equals the ordinal stored in
         * preferences.
         */
        public static CharSequence[] getAllTitleList() {
            List<String> titleList = new ArrayList<>();
            for (GroupStrategy strategy : values()) {
                titleList.add(strategy.mTitle);
            }

            return titleList.toArray(new CharSequence[0]);
        }

        public static GroupStrategy getDefault() {
            return WORD_1;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean isSimpleStrategy() {
            return this == WORD_1 || this == WORD_1_SENTENCE_1;
        }
    }

    /**
     * 播放模式
     */
    public enum PlayMode {
        LOOP("循环播放"), LIST("列表播放");

        private String text;

        PlayMode(String text) {
            this.text = text;
        }

        public static PlayMode getDefault() {
            return LOOP;
        }

        /**
         * Toggles between the two modes; null gives the default LOOP.
         */
        public static PlayMode switchToNextMode(PlayMode playMode) {
            if (playMode == null) {
                return getDefault();
            }

            switch (playMode) {
                case LOOP:
                    return LIST;
                case LIST:
                    return LOOP;
            }

            return getDefault();
        }

        public String getText() {
            return text;
        }
    }

}

/*
 * Bound service that takes the shared Player when created, listens to it, and releases it when
 * destroyed. Clients reach the Player through PlayerBinder, and the listener callbacks do nothing.
 */
package com.bradedex.xz_cidao.module.player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class PlayerService extends Service implements Player.PlayerListener {

    private final Binder binder = new PlayerBinder();
    private Player player;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = Player.getInstance(this);
        player.addListener(this);
    }

    @Override
    public void onDestroy() {
        player.removeListener(this);
        // release clears the singleton, so a later getInstance builds a new Player.
        player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onPausedChanged(boolean paused) {

    }

    @Override
    public void onPlayModeChanged(Player.PlayMode playMode) {

    }

    @Override
    public void onWordChanged(int index, String word) {

    }

    @Override
    public void onPlayStateChanged(int state) {

    }

    @Override
    public void onGroupStrategyChanged(Player.GroupStrategy strategy) {

    }

    public class PlayerBinder extends Binder {

        /**
         * Returns null once onDestroy has run.
         */
        public Player getPlayer() {
            return player;
        }

    }

}

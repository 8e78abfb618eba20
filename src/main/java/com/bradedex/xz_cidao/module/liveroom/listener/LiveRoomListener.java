package com.bradedex.xz_cidao.module.liveroom.listener;

/** What a live room tells its screen: joining, talk (mic) requests, room state and chat. */
public interface LiveRoomListener {

    void onSessionStart();

    void onEnterRoomResult(boolean success);

    void onLogout();

    void onReconnecting();

    void onTalkRequest(boolean allowed);

    void onTalkStopped();

    void onTalkAllowed();

    void onTalkNotify();

    void onRoomEnded(String roomNum, String reason);

    void onUserEntered(String id, String hint);

    void onDisconnected();

    void onLiveFinished(String liveFinishedHint);

    void onSpeechBanned();

    void onSpeechUnbanned();

    void onKickedOut();

    void onAccountConflict();

    void onMessageReceived(String id, String nickname, String content);
}

package com.bradedex.xz_cidao.module;

/**
 * One line of the role-play chat list (ActivityTalkRoomDialog, MatchChatListAdapter).
 */
public class ChatMessage {
    public int userId;
    public String userName;
    public int userType;
    public String userAvatar;
    public String userNickname;
    public int memberId;
    public String nickname;
    public String roleName;
    public int lineIndex;
    public int sortOrder;
    public String title;
    public String subtitle;
    public int level;
    public int round;
    public float score;
    /** The line's text, with its furigana marks. */
    public String text;
    public String translation;
    public String avatarRes;
    public String avatarUrl;
    public String imageUrl;
    public String voiceUrl;
    public String localVoicePath;
    /** 0 marks a text message, any other value a voice of that many seconds. */
    public float duration;
    public String startTime;
    public String endTime;
    public boolean waitingForRecord;
    /** 1 sending, 2 failed. */
    public int sendState;
    public boolean unread;
}

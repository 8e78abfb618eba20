/*
 * Holds one board message's text and time, its poster's id, name and avatar URL, and its up, down,
 * comment and badge counts.
 */
package com.bradedex.xz_cidao.module;

/**
 * One message of the social board (SocialClient get_messages).
 */
public class MessageInfo {
    public int msgId;
    public int userId;
    public int upNum;
    public int downNum;
    public int commentNum;
    public int goldBadgeNum;
    public int silverBadgeNum;
    public int bronzeBadgeNum;
    public String msg;
    public String msgTime;
    public String userName;
    public String userHeadImgUrl;
}

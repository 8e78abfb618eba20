package com.bradedex.xz_cidao.module.liveroom.model;

import android.graphics.Color;

/** One line of the live room's chat: who sent it, the text, and the colour it is shown in. */
public class LiveChatMessage {
    private String senderName = "";
    private String message = "";
    private int color = Color.WHITE;

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getColor() {
        return color;
    }

    /** Takes a colour such as "#BFFF9E36". */
    public void setColor(String color) {
        this.color = Color.parseColor(color);
    }
}

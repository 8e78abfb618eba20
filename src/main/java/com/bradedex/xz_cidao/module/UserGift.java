/*
 * A plain data holder whose constructor copies the four values in as given, with no checks or
 * defaults; every field stays public and writable.
 */
package com.bradedex.xz_cidao.module;

/**
 * One gift of the login reply's user_gift_list.
 */
public class UserGift {
    public int userGiftId;
    public String giftName;
    public String giftReason;
    public String userGiftReason;

    public UserGift(int userGiftId, String giftName, String giftReason, String userGiftReason) {
        this.userGiftId = userGiftId;
        this.giftName = giftName;
        this.giftReason = giftReason;
        this.userGiftReason = userGiftReason;
    }
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.bradedex.xz_cidao.module.liveroom;

public class LiveRoomStub {
}

/*
 * Wraps the iLive room manager for one room screen. joinRoom reports through the listener,
 * startRoom marks the room open, and the close methods quit it at most once per startRoom. Talk
 * requests are text messages to teacherId built from the nickname, and chat goes out on a
 * background thread to the group named after the joined room id. The listener is shared with the
 * UserStatusHelper singleton from construction until destroy.
 */
package com.bradedex.xz_cidao.module.liveroom;

import android.content.Context;
import android.os.AsyncTask;

import com.bradedex.xz_cidao.module.liveroom.listener.LiveRoomListener;
import com.bradedex.xz_cidao.module.liveroom.model.LiveRoomInfo;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveRoomManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.SyncManagerHolder;

/**
 * Drives one live room: joins and leaves it and opens the mic through the iLive SDK, sends talk
 * requests to the teacher through it, and sends chat to the room's group through the sync server.
 */
public class LiveRoomPresenter {
    private LiveRoomListener listener;
    private String nickname = "";
    private String teacherId = "";
    private int roomId;
    /**
     * Set only by startRoom, not by joinRoom; closeRoom calls quitRoom only while it is true.
     */
    private boolean inRoom = false;

    public interface RoomInfoCallback {
        void onRoomInfo(boolean ok, String userSig, LiveRoomInfo info);
    }

    public LiveRoomPresenter(Context context, LiveRoomListener listener) {
        this.listener = listener;
        // UserStatusHelper holds a single listener, so the most recently constructed presenter
        // receives account conflicts until destroy clears it.
        UserStatusHelper.getInstance().setListener(listener);
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }

    /** Nothing to do: the activity resumes and pauses the room's audio and video itself. */
    public void resume() {
    }

    public void pause() {
    }

    public void joinRoom(int roomId) {
        // Kept for sendMessage, which uses it as the chat group name.
        this.roomId = roomId;
        ILiveRoomManager.getInstance().joinRoom(roomId, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                // listener is null here if destroy ran before the SDK answered.
                if (listener != null) {
                    listener.onEnterRoomResult(true);
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                if (listener != null) {
                    listener.onEnterRoomResult(false);
                }
            }
        });
    }

    public void startRoom() {
        inRoom = true;
    }

    public void leaveRoom() {
        closeRoom();
    }

    /** Leaves the room and logs out; the screen closes on onLogout. */
    public void exitRoom() {
        closeRoom();
        if (listener != null) {
            listener.onLogout();
        }
    }

    public void closeRoom() {
        // Clearing the flag first lets leaveRoom, exitRoom and destroy run in any order while
        // quitRoom is called only once.
        if (inRoom) {
            inRoom = false;
            ILiveRoomManager.getInstance().quitRoom(null);
        }
    }

    public void destroy() {
        closeRoom();
        UserStatusHelper.getInstance().setListener(null);
        listener = null;
    }

    public void requestTalk() {
        // With nickname "s1" the teacher receives "request_talk:s1"; the default empty nickname
        // sends just "request_talk:".
        ILiveRoomManager.getInstance().sendC2CMessage(teacherId, "request_talk:" + nickname, null);
    }

    public void rejectTalk() {
        ILiveRoomManager.getInstance().sendC2CMessage(teacherId, "reject_talk:" + nickname, null);
    }

    public void enableMic(ILiveCallBack callBack) {
        ILiveRoomManager.getInstance().enableMic(true, callBack);
    }

    public void resumeTalk() {
        ILiveRoomManager.getInstance().enableMic(true, null);
    }

    public void stopSpeaking() {
        ILiveRoomManager.getInstance().enableMic(false, null);
    }

    public void stopRecording() {
        ILiveRoomManager.getInstance().enableMic(false, null);
    }

    /** Tells the teacher that the mic is free again. */
    public void releaseMic() {
        ILiveRoomManager.getInstance().sendC2CMessage(teacherId, "release_mic:" + nickname, null);
    }

    public void sendMessage(final String msg) {
        // The group is fixed when sendMessage is called, so a later joinRoom does not redirect a
        // message already handed to the thread.
        final String group = String.valueOf(roomId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncManagerHolder.getInstance().sendLiveRoomGroupMessage(group, msg);
            }
        }).start();
    }

    /**
     * Fetches the user's room signature (cmd getsig) and the room's state from the live server; a
     * reply without room fields leaves them empty.
     */
    public static void loadRoomInfo(final int courseId, final int roomId, final int lessonId, final RoomInfoCallback callback) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                // fetchLivePlayUrl fills this map. Only its "result" entry is read, and only when
                // the call returns true.
                Map<String, String> ret = new HashMap<String, String>();
                boolean ok = SyncManagerHolder.getInstance().fetchLivePlayUrl(AppPreferences.getHostUrl() + "/live/",
                        String.valueOf(roomId), null, courseId + "_" + lessonId, ret);
                try {
                    // A false return and a result that is not JSON object text both become null.
                    return ok ? new JSONObject(ret.get("result")) : null;
                } catch (JSONException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject data) {
                // onPostExecute runs on the main thread, so the callback does too. On failure it
                // gets null for both the signature and the info.
                if (data == null) {
                    callback.onRoomInfo(false, null, null);
                    return;
                }
                LiveRoomInfo info = new LiveRoomInfo();
                info.courseId = courseId;
                info.roomId = roomId;
                info.lessonId = lessonId;
                info.title = data.optString("title");
                info.state = data.optString("state");
                info.teacherId = data.optString("teacher_id");
                // Seconds from the server become the epoch milliseconds LiveRoomInfo expects:
                // 1,500 becomes 1,500,000. A missing field stays 0, which getTimeText treats as
                // unknown.
                info.startTime = data.optLong("start_time") * 1000;
                info.endTime = data.optLong("end_time") * 1000;
                addAll(info.voiceList, data.optJSONArray("voice_list"));
                addAll(info.banList, data.optJSONArray("ban_list"));
                callback.onRoomInfo(true, data.optString("usersig"), info);
            }
        }.execute();
    }

    private static void addAll(List<String> list, JSONArray array) {
        // A missing array adds nothing; otherwise items are appended in order after any already in
        // the list.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
    }
}

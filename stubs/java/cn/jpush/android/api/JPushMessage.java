// Stand-in for the JPush SDK's JPushMessage: the result of a tag or alias operation.
package cn.jpush.android.api;

public class JPushMessage {

    private int sequence;
    private int errorCode;

    public int getSequence() {
        return sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

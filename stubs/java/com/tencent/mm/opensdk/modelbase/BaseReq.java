// Stand-in for the WeChat open SDK's BaseReq: the common part of requests sent to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    public String transaction;
}

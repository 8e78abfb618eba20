// Stand-in for the WeChat open SDK's WXLaunchMiniProgram: the request that opens a mini program.
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXLaunchMiniProgram {

    public static final class Req extends BaseReq {

        public static final int MINIPTOGRAM_TYPE_RELEASE = 0;

        public String userName;
        public String path;
        public int miniprogramType;
    }
}

/* Stand-in for the messenger sign-in SDK's "start a channel live" request. */
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXChannelStartLive {
    public static class Req extends BaseReq {
        public String liveJsonInfo;
        public String openId;
    }
}

/* Stand-in for the ilink live SDK's callback interface: what the SDK reports back to the app
 * (the result of a third-party app login). */
package com.tencent.ilinklive.interfaces;

public interface IIlinkLiveCallback {
    /** result is JSON with err_code (0 on success) and err_msg. */
    void onThirdAppLoginResult(long taskId, String result, int loginType);
}

/* Stand-in for the ilink live SDK's callback interface: what the SDK asks of and reports back to
 * the app (a third-party app login and its result). */
package com.tencent.ilinklive.interfaces;

public interface IIlinkLiveCallback {
    /** Asks the app to sign the user in with the messenger app and hand the auth data to
     * IlinkLive.jsThirdAppLogin under this task id and login type. */
    void onThirdAppLoginRequest(long taskId, int loginType);

    /** result is JSON with err_code (0 on success) and err_msg. */
    void onThirdAppLoginResult(long taskId, String result, int loginType);
}

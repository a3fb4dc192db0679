/* Stand-in for the messenger sign-in SDK's API interface; the messenger's agent hands an
 * implementation in. */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Declares only sendReq; the SDK's IWXAPI also declares registerApp, isWXAppInstalled and
 * handleIntent.
 */
public interface IWXAPI {
    /** Sends the request to the messenger app; false when it could not be sent. */
    boolean sendReq(BaseReq req);
}

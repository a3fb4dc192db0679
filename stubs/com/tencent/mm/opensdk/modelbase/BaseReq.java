/* Stand-in for the messenger sign-in SDK's request base class. */
package com.tencent.mm.opensdk.modelbase;

/**
 * Empty here; the SDK's BaseReq has transaction and openId fields and declares getType and
 * checkArgs.
 */
public abstract class BaseReq {
}

/* Stand-in for the cloud storage SDK's credentials with a validity window. */
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials {
    String getSecretId();

    /** True while the current time lies in the credentials' validity window. */
    boolean isValid();
}

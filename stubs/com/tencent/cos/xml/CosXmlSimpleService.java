/* Stand-in for the cloud storage SDK's service client. Buckets are local folders: the one the
 * system property cos.bucket.dir names, else <java.io.tmpdir>/cos/<bucket>. */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;

import java.io.File;

public class CosXmlSimpleService {
    public final Context context;
    public final CosXmlServiceConfig config;
    public final BasicLifecycleCredentialProvider credentialProvider;

    public CosXmlSimpleService(Context context, CosXmlServiceConfig config,
                               BasicLifecycleCredentialProvider credentialProvider) {
        this.context = context;
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    /**
     * The real client has no such method and stores objects remotely. Setting cos.bucket.dir sends
     * every bucket to one folder.
     */
    public File bucketDir(String bucket) {
        String dir = System.getProperty("cos.bucket.dir");
        return dir != null ? new File(dir) : new File(new File(System.getProperty("java.io.tmpdir"), "cos"), bucket);
    }
}

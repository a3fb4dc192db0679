/* Stand-in for the cloud storage SDK's answer to starting a multipart upload. */
package com.tencent.cos.xml.model.tag;

public class InitiateMultipartUpload {
    public final String bucket;
    public final String key;
    public final String uploadId;

    public InitiateMultipartUpload(String bucket, String key, String uploadId) {
        this.bucket = bucket;
        this.key = key;
        this.uploadId = uploadId;
    }
}

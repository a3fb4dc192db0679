/* Stand-in for the cloud storage SDK's upload request: the object's bytes or a file to read them
 * from, and a traffic limit in bit/s (0 for none). */
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

public class PutObjectRequest extends CosXmlRequest {
    public final byte[] data;
    public final String srcPath;
    public long trafficLimit;

    public PutObjectRequest(String bucket, String cosPath, byte[] data) {
        super(bucket, cosPath);
        this.data = data;
        this.srcPath = null;
    }

    public PutObjectRequest(String bucket, String cosPath, String srcPath) {
        super(bucket, cosPath);
        this.data = null;
        this.srcPath = srcPath;
    }

    public void setTrafficLimit(long bitsPerSecond) {
        trafficLimit = bitsPerSecond;
    }
}

/* Stand-in for the cloud storage SDK's client-side failure (e.g. the source can't be read). */
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public final int errorCode;

    public CosXmlClientException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}

/* Stand-in for the cloud storage SDK's failure answered by the service (e.g. expired credentials). */
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    public final int statusCode;
    public final String errorCode;

    public CosXmlServiceException(int statusCode, String errorCode, String message) {
        super(errorCode + ": " + message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }
}

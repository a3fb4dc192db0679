/* Stand-in for the cloud storage SDK's result base: where the stored object can be read. */
package com.tencent.cos.xml.model;

public class CosXmlResult {
    public String accessUrl;
}

/* Stand-in for the cloud storage SDK's transfer settings: sources from this size on go up in parts. */
package com.tencent.cos.xml.transfer;

public class TransferConfig {
    public final long sliceSizeForUpload;
    public final int partSize;

    private TransferConfig(Builder builder) {
        sliceSizeForUpload = builder.sliceSizeForUpload;
        partSize = builder.partSize;
    }

    /**
     * This Builder has no setters, so the sizes always keep their defaults; the SDK's Builder lets
     * them be set, for example with setSliceSizeForUpload.
     */
    public static class Builder {
        private long sliceSizeForUpload = 2 * 1024 * 1024;
        private int partSize = 1024 * 1024;

        public TransferConfig build() {
            return new TransferConfig(this);
        }
    }
}

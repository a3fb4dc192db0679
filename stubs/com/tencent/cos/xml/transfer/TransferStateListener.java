/* Stand-in for the cloud storage SDK's task state listener. */
package com.tencent.cos.xml.transfer;

public interface TransferStateListener {
    void onStateChanged(TransferState state);
}

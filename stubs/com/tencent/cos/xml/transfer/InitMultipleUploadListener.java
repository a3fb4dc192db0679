/* Stand-in for the cloud storage SDK's listener told when a multipart upload has started. */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.model.tag.InitiateMultipartUpload;

/**
 * Lists only TransferState's WAITING, IN_PROGRESS, COMPLETED and FAILED; the SDK's TransferState
 * also has PAUSED and CANCELED.
 */
public interface InitMultipleUploadListener {
    void onSuccess(InitiateMultipartUpload result);
}

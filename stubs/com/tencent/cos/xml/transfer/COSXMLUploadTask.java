/* Stand-in for the cloud storage SDK's upload task. On the transfer worker it checks the
 * credentials (expired ones fail as the service would refuse them), reads the source (a missing
 * file fails on the client side), copies it into the bucket folder in parts at no more than the
 * request's traffic limit, reporting progress, and ends with the object's URL (a file: URL of the
 * stored copy). A result or final state reached before its listener is set is handed on when it
 * is set. */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.tag.InitiateMultipartUpload;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class COSXMLUploadTask {
    public static class COSXMLUploadTaskResult extends CosXmlResult {
    }

    private final CosXmlSimpleService service;
    private final TransferConfig config;
    private final PutObjectRequest request;
    private final String uploadId;

    private InitMultipleUploadListener initListener;
    private CosXmlProgressListener progressListener;
    private CosXmlResultListener resultListener;
    private TransferStateListener stateListener;

    private TransferState state = TransferState.WAITING;
    private boolean finished;
    private boolean resultDelivered;
    private COSXMLUploadTaskResult result;
    private CosXmlClientException clientException;
    private CosXmlServiceException serviceException;

    COSXMLUploadTask(CosXmlSimpleService service, TransferConfig config, PutObjectRequest request, String uploadId) {
        this.service = service;
        this.config = config;
        this.request = request;
        this.uploadId = uploadId;
    }

    public synchronized void setInitMultipleUploadListener(InitMultipleUploadListener listener) {
        initListener = listener;
    }

    public synchronized void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        synchronized (this) {
            resultListener = listener;
            if (!finished || resultDelivered || listener == null) {
                return;
            }
            resultDelivered = true;
        }
        TransferManager.WORKER.execute(this::deliverResult);
    }

    public void setTransferStateListener(TransferStateListener listener) {
        TransferState finalState;
        synchronized (this) {
            stateListener = listener;
            if (!finished || listener == null) {
                return;
            }
            finalState = state;
        }
        TransferManager.WORKER.execute(() -> listener.onStateChanged(finalState));
    }

    void run() {
        changeState(TransferState.IN_PROGRESS);
        try {
            QCloudLifecycleCredentials credentials = service.credentialProvider.getCredentials();
            if (credentials == null || !credentials.isValid()) {
                throw new CosXmlServiceException(403, "ExpiredToken", "the credentials have expired");
            }
            upload();
            finish(TransferState.COMPLETED);
        } catch (CosXmlClientException e) {
            clientException = e;
            finish(TransferState.FAILED);
        } catch (CosXmlServiceException e) {
            serviceException = e;
            finish(TransferState.FAILED);
        }
    }

    private void upload() throws CosXmlClientException {
        long total;
        InputStream in;
        if (request.data != null) {
            total = request.data.length;
            in = new ByteArrayInputStream(request.data);
        } else {
            File src = request.srcPath == null ? null : new File(request.srcPath);
            if (src == null || !src.isFile()) {
                throw new CosXmlClientException(10001, "source file does not exist: " + request.srcPath);
            }
            total = src.length();
            try {
                in = new FileInputStream(src);
            } catch (IOException e) {
                throw new CosXmlClientException(10001, "cannot read " + request.srcPath + ": " + e.getMessage());
            }
        }
        if (total >= config.sliceSizeForUpload) {
            InitMultipleUploadListener l;
            synchronized (this) {
                l = initListener;
            }
            if (l != null) {
                // Only the init callback is made here; the copy below is one stream, not the
                // separate parts the real SDK uploads.
                l.onSuccess(new InitiateMultipartUpload(request.bucket, request.cosPath,
                        uploadId != null ? uploadId : UUID.randomUUID().toString()));
            }
        }
        String key = request.cosPath.replaceAll("^/+", "");
        File target = new File(service.bucketDir(request.bucket), key);
        File parent = target.getParentFile();
        File part = new File(parent, target.getName() + ".part");
        long start = System.currentTimeMillis();
        try (InputStream src = in) {
            parent.mkdirs();
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[Math.min(config.partSize, 64 * 1024)];
                long done = 0;
                int n;
                while ((n = src.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    throttle(start, done);
                    CosXmlProgressListener l;
                    synchronized (this) {
                        l = progressListener;
                    }
                    if (l != null) {
                        l.onProgress(done, total);
                    }
                }
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            part.delete();
            throw new CosXmlClientException(10002, "cannot store the object: " + e.getMessage());
        }
        result = new COSXMLUploadTaskResult();
        result.accessUrl = target.toURI().toString();
    }

    /** Sleeps as long as the bytes so far would take at the request's traffic limit. */
    private void throttle(long start, long done) {
        // The real SDK sends the traffic limit to the service, which enforces it. This stub
        // instead sleeps on the client after each buffer.
        if (request.trafficLimit <= 0) {
            return;
        }
        long due = start + done * 8 * 1000 / request.trafficLimit - System.currentTimeMillis();
        if (due > 0) {
            try {
                Thread.sleep(due);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void changeState(TransferState newState) {
        TransferStateListener l;
        synchronized (this) {
            state = newState;
            l = stateListener;
        }
        if (l != null) {
            l.onStateChanged(newState);
        }
    }

    private void finish(TransferState finalState) {
        boolean deliver;
        TransferStateListener l;
        synchronized (this) {
            state = finalState;
            finished = true;
            deliver = resultListener != null;
            resultDelivered = deliver;
            l = stateListener;
        }
        if (l != null) {
            l.onStateChanged(finalState);
        }
        if (deliver) {
            deliverResult();
        }
    }

    private void deliverResult() {
        CosXmlResultListener l;
        synchronized (this) {
            l = resultListener;
        }
        if (state == TransferState.COMPLETED) {
            l.onSuccess(request, result);
        } else {
            l.onFail(request, clientException, serviceException);
        }
    }
}

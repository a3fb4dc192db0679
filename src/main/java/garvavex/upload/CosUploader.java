/*
 * Gets temporary upload credentials and a target path from a server, then uploads a file or an
 * in-memory string through the COS SDK. fetchCosParams stores the listener and posts a JSON
 * request asynchronously; UploadCallback parses the reply and calls uploadToCos, which builds a
 * one-off COS service using CredentialProvider and starts the transfer. Every outcome reaches the
 * single shared listener field: onSuccess with the access URL, or onError with code 1 (HTTP
 * failure), 3 (bad server reply) or 2 (COS upload failure). Because the listener is a field, one
 * CosUploader should run one upload at a time.
 */
package garvavex.upload;

import android.content.Context;
import android.text.TextUtils;

import app.live.model.WxGameUserInfo;
import app.live.service.HttpService;
import app.live.service.LiveConfig;

import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.tag.InitiateMultipartUpload;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.InitMultipleUploadListener;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.mars.ilink.xlog.Log;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.nio.charset.StandardCharsets;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class CosUploader {
    static final String TAG = "WXGarvaVex.UploadUtil";
    /**
     * Shared by every stage of an upload and overwritten by each fetchCosParams call, so starting
     * a second upload before the first finishes sends both uploads' results to the newer listener.
     */
    public UploadListener listener = null;

    /**
     * Step one of the flow: returns at once and continues on the HTTP client's callback thread.
     * The uploadPath and content are only carried forward to the UploadCallback; the server sees
     * just appid, uniqueid and extension_type.
     */
    public void fetchCosParams(Context context, String appId, String uploadPath, int fileType, String content,
                                    UploadListener listener) {
        this.listener = listener;
        Log.d(TAG, "getCosParamsFromServer appId = %s , filePath = %s , fileType = %d", appId, uploadPath,
                fileType );
        JSONObject object = new JSONObject();
        final WxGameUserInfo userInfo = LiveConfig.getInstance().userInfo;
        String uniqueId;
        if (fileType == 3) {
            // log uploads are keyed by the user and the file name without extension
            String inUser;
            // Falls back to gameUserId when openid is empty or null.
            if ("".equals(userInfo.openid) || userInfo.openid == null) {
                inUser = userInfo.gameUserId;
            } else {
                inUser = userInfo.openid;
            }
            // Keeps the last path segment up to its first dot, e.g. "/data/logs/run.1.txt" gives
            // "run.1.txt", then "run", so the id becomes "<user>_run". The same log name therefore
            // always yields the same id for a user.
            final String[] split = uploadPath.split("/");
            final String fileName = split[split.length - 1].split("\\.")[0];
            uniqueId = inUser + "_" + fileName;
        } else {
            // Other types get a millisecond timestamp suffix, so repeated calls produce distinct
            // ids; openid is used as is here, with no gameUserId fallback.
            uniqueId = userInfo.openid + "_android_" + System.currentTimeMillis();
        }
        // A JSONException is only printed; the request is still sent with whatever fields were put
        // before the failure.
        try {
            object.put("appid", appId);
            object.put("uniqueid",uniqueId.trim());
            object.put("extension_type", fileType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "requestJson = %s ", object.toString());
        final Call call = HttpService.getInstance().buildPostCall(
                "https://api.example/cgi-bin/gamewonderfulvideowap/getuploadvideoparam", object.toString());
        // The callback receives this uploader so it can report errors and hand the credentials to
        // uploadToCos.
        call.enqueue(new UploadCallback(this, context, uploadPath, fileType, content));
    }

    /**
     * Static twin of reportError; both call onError only when a listener is set, otherwise the
     * error is dropped silently.
     */
    public static void reportToListener(CosUploader uploader, int code, String msg) {
        if (uploader.listener != null) {
           uploader.listener.onError(code, msg);
        }
    }

    public interface UploadListener {
        /**
         * 错误回调
         */
        void onError(int code, String message);

        /** 上传完成回调
         * @param cosUrl  cos 上传完成返回的url
         */
        void onSuccess(String cosUrl);
    }

    public final void reportError(int code, String msg) {
        if (listener != null) {
            listener.onError(code, msg);
        }
    }

    /**
     * Step two of the flow, called by UploadCallback once the server returned credentials. A new
     * service and TransferManager are built on every call, and fullPath from the server is used as
     * the object key in the fixed bucket.
     */
    public final void uploadToCos(Context context, String fullPath, String secretId,
                             String secretKey, String token, long expiredTime,
                             String filePath, int fileType, String content) {
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion("ap-nanjing")
                .isHttps(true)
                .builder();
        // The provider hands the SDK the server-issued session key pair and token instead of
        // long-lived keys.
        CredentialProvider credentialProvider = new CredentialProvider(secretId, secretKey, token, expiredTime);
        CosXmlSimpleService cosXmlService = new CosXmlSimpleService(context, serviceConfig, credentialProvider);
        TransferConfig transferConfig = new TransferConfig.Builder().build();
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);

        String bucket = "example-bucket-0000000000";

        PutObjectRequest putObjectRequest = null;
        // Type 2 uploads the content string as UTF-8 bytes and ignores filePath; every other type
        // uploads the local file at filePath.
        if (fileType == 2) {
            putObjectRequest = new PutObjectRequest(bucket, fullPath, content.getBytes(StandardCharsets.UTF_8));
        } else {
            putObjectRequest = new PutObjectRequest(bucket, fullPath, filePath);
        }

        // Configured speeds are in kilobytes and multiplied by 1024 * 8 into bits, e.g. the Wi-Fi
        // default 1000 becomes 8,192,000 and the other default 300 becomes 2,457,600.
        long trafficLimit;
        // Only type 0 from NetworkUtil counts as Wi-Fi; both "other transport" (5) and "no
        // network" (1) take the slower limit.
        if (NetworkUtil.getNetworkType(context) == 0) {
            if (LiveConfig.getInstance().awesomeConfig == null) {
                trafficLimit = 1000L * 1024 * 8;
            } else {
                trafficLimit = (long) LiveConfig.getInstance().awesomeConfig.wifiUploadSpeedKb * 1024 * 8;
            }
        } else {
            if (LiveConfig.getInstance().awesomeConfig == null) {
                trafficLimit = 300L * 1024 * 8;
            } else {
                trafficLimit = (long) LiveConfig.getInstance().awesomeConfig.nonWifiUploadSpeedKb * 1024 * 8;
            }
        }

        putObjectRequest.setTrafficLimit(trafficLimit);

        COSXMLUploadTask cosxmlUploadTask = transferManager.upload(putObjectRequest, null);
        // The multipart-init, progress and state listeners only log; the result listener alone
        // reaches the caller's listener.
        cosxmlUploadTask.setInitMultipleUploadListener(
                new InitMultipleUploadListener() {
                    @Override
                    public void onSuccess(InitiateMultipartUpload result) {
                        String uploadId = result.uploadId;
                        Log.d(TAG, "setInitMultipleUploadListener onSuccess uploadId = %s", uploadId);
                    }
                }
        );
        cosxmlUploadTask.setCosXmlProgressListener(
                new CosXmlProgressListener() {
                    @Override
                    public void onProgress(long complete, long target) {
                        Log.d(TAG, "setCosXmlProgressListener onProgress complete = %d", complete);
                    }
                }
        );

        cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest cosXmlRequest, final CosXmlResult cosXmlResult) {
                // The transfer task's result type carries accessUrl, which the plain result does
                // not.
                COSXMLUploadTask.COSXMLUploadTaskResult cosxmlUploadTaskResult = (COSXMLUploadTask.COSXMLUploadTaskResult) cosXmlResult;
                Log.i(TAG, "CosXmlResultListener onSuccess result url = %s ", cosxmlUploadTaskResult.accessUrl);
                // A successful transfer without a URL is still reported as error 2, so the caller
                // gets exactly one of onSuccess or onError.
                if (TextUtils.isEmpty(cosxmlUploadTaskResult.accessUrl)) {
                    reportToListener(CosUploader.this, 2,
                            "uploaded cosUrl is null");
                } else if (listener != null) {
                    // 上传完成回调
                    listener.onSuccess(cosxmlUploadTaskResult.accessUrl);
                }
            }

            @Override
            public void onFail(CosXmlRequest cosXmlRequest, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                // A client exception takes precedence when both are set; the fallback message
                // covers the case where neither is.
                if (clientException != null) {
                    clientException.printStackTrace();
                    reportToListener(CosUploader.this, 2,
                            "CosXmlResultListener clientException: " + clientException.getMessage());
                } else if (serviceException != null) {
                    serviceException.printStackTrace();
                    reportToListener(CosUploader.this, 2,
                            "CosXmlResultListener serviceException: " + serviceException.getMessage());
                } else {
                    reportToListener(CosUploader.this, 2,
                            "CosXmlResultListener unknow error OnFail");
                }
            }
        });

        cosxmlUploadTask.setTransferStateListener(new TransferStateListener() {
            @Override
            public void onStateChanged(TransferState state) {
                Log.d(TAG, "onStateChanged state = " + state.name());
            }
        });
    }

    /** 腾讯云安全证书
     *
     */
    public static class CredentialProvider extends BasicLifecycleCredentialProvider {

        /**
         * Values from the server reply; kept so fetchNewCredentials can rebuild the same session
         * credentials whenever asked.
         */
        public final String secretId;
        public final String secretKey;
        public final String token;
        public final long expiredTime;

        public CredentialProvider(String secretId, String secretKey, String token, long expiredTime) {
            this.secretId = secretId;
            this.secretKey = secretKey;
            this.token = token;
            this.expiredTime = expiredTime;
        }

        @Override
        public QCloudLifecycleCredentials fetchNewCredentials() {
            // The start time is the current epoch second and expiredTime is passed unchanged, so
            // the server's value must also be in epoch seconds. Each call reuses the same key and
            // token, so nothing new is fetched once it expires.
            long startTime = System.currentTimeMillis() / 1000;
            return new SessionQCloudCredentials(secretId, secretKey,
                    token, startTime, expiredTime);
        }
    }

}

/*
 * Keeps one OSS upload client built from temporary STS credentials fetched from the server, and
 * queues uploads that must wait for those credentials. addUpload adds to pendingUploads and starts
 * an auth request only when none is in flight. When that request answers, success stores the
 * credentials, rebuilds the client and hands the queue to UploadManager to resume; failure hands
 * it over to pause. The queue is then cleared either way. reset drops the credentials and client,
 * then asks for new ones if a user is logged in. The bucket and callback getters read uploadAuth,
 * so they need credentials to be loaded first.
 */
package com.welrovex.danke.manager;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.welrovex.danke.bean.UploadInfo;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetUploadAuthData;

import java.util.ArrayList;

/**
 * 文件上传授权管理类
 */
public class OssUploadManager {
    private static OssUploadManager instance;
    private OSSClient ossClient;
    /**
     * Server-issued STS credentials, endpoint, bucket and callback settings; null until an auth
     * request succeeds or after reset.
     */
    private GetUploadAuthData.GetUploadAuthResponseData uploadAuth;
    /**
     * Non-null only while an auth request is in flight; addUpload uses it to avoid sending a
     * second request.
     */
    private BaseRequest authRequest;
    private ArrayList<UploadInfo> pendingUploads = new ArrayList<>();

    private OssUploadManager() {
        initClient();
    }

    public static OssUploadManager getInstance() {
        if (instance == null) {
            instance = new OssUploadManager();
        }
        return instance;
    }

    public void reset() {
        uploadAuth = null;
        ossClient = null;
        initClient();
    }

    public String getBucketName() {
        return uploadAuth.bucketName;
    }

    public String getCallbackUrl() {
        return uploadAuth.callbackUrl;
    }

    public String getCallbackHost() {
        return uploadAuth.callbackHost;
    }

    public OSSClient getOssClient() {
        return ossClient;
    }

    /**
     * 判断Token是否过期
     *
     * @return
     */
    public boolean isAuthExpired() {
        // Treats credentials as expired 10 seconds early: with expiredTime = now + 5000, 5000 <=
        // 10000, so it returns true and new credentials are needed.
        return uploadAuth == null || uploadAuth.expiredTime <= System.currentTimeMillis() + 10 * 1000;
    }

    /**
     * 添加需要授权后继续上传的任务
     *
     * @param uploadInfo
     */
    public void addUpload(UploadInfo uploadInfo) {
        pendingUploads.add(uploadInfo);
        // A request is already in flight, and its response will resume or pause this upload along
        // with the rest of the queue.
        if (authRequest != null) {
            return;
        }
        requestUploadAuth();
    }

    /**
     * 初始化OssClient
     */
    private void initClient() {
        // With credentials it builds the client; without them it asks the server, and the success
        // callback calls back here once uploadAuth is set.
        if (uploadAuth != null) {
            OSSFederationToken federationToken = new OSSFederationToken(uploadAuth.accessKeyId, uploadAuth.accessKeySecret, uploadAuth.securityToken, uploadAuth.expiredTime);
            OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(federationToken);
            ClientConfiguration conf = new ClientConfiguration();
            // Allows at most 3 concurrent requests and 2 retries after a failure.
            conf.setMaxConcurrentRequest(3); // 最大并发请求数
            conf.setMaxErrorRetry(2); // 失败后最大重试次数
            conf.setConnectionTimeout(3000000); // 连接超时
            conf.setSocketTimeout(3000000); // socket超时
            conf.setHttpDnsEnable(false);
            OSSLog.enableLog();
            ossClient = new OSSClient(MyApplication.getInstance().getApplicationContext(), uploadAuth.endpoint, credentialProvider, conf);
        } else {
            if (UserSessionManager.isLoggedIn()) {
                requestUploadAuth();
            }
        }
    }

    private void requestUploadAuth() {
        authRequest = RequestApi.getInstance().getUploadAuth(new GetUploadAuthData(),
                new BaseRequest.BaseResponseListener<GetUploadAuthData.GetUploadAuthResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<GetUploadAuthData.GetUploadAuthResponseData> data) {
                        if (code == 0 && data.data != null) {
                            // Must be assigned before initClient so that call takes the branch
                            // that builds the client.
                            uploadAuth = data.data;
                            initClient();
                            UploadManager.getInstance().resumeWaiting(pendingUploads);
                        } else {
                            UploadManager.getInstance().pauseWaiting(pendingUploads);
                        }
                        // Clearing the queue and the in-flight marker lets the next addUpload
                        // start a fresh request.
                        pendingUploads.clear();
                        authRequest = null;
                    }
                });
    }
}

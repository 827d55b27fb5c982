/*
 * Wraps one shared OSS client for uploads. init must run first: it builds the client from the STS
 * server and the endpoint, both passed through ToolUtils.toGateway. After that, getOssName makes
 * an object key, asyncPutImage uploads a local file under that key, and getOssUrl builds the
 * object's address from the endpoint and bucket. Progress, success and failure from the SDK are
 * passed straight to the caller's OnOssUploadListener.
 */
package cn.valvavio.imsdk.im.oss;

import android.content.Context;

import cn.valvavio.imsdk.im.utils.ToolUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.blankj.utilcode.util.FileUtils;

import java.io.File;

/**
 * Uploads the visitor's files to OSS with temporary STS credentials.
 */
public class OssService {

    private static final OssService INSTANCE = new OssService();

    /**
     * Set by init; asyncPutImage uses it, so init has to have run first.
     */
    private OSS oss;

    public static OssService getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The credentials provider fetches temporary STS credentials from that server for each
        // signed request. The application context is used so the client does not hold on to an
        // activity.
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(ToolUtils.toGateway(OssConfig.STS_SERVER_URL));
        oss = new OSSClient(context.getApplicationContext(), ToolUtils.toGateway(OssConfig.OSS_ENDPOINT), credentialProvider);
    }

    /**
     * A unique object key that keeps the file's extension.
     */
    public static String getOssName(File file) {
        String suffix = FileUtils.getFileExtension(file);
        // For example, photo.jpg gives im/ followed by 32 hex characters and .jpg. A file with no
        // extension gives the key with no trailing dot.
        return "im/" + ToolUtils.getUUID() + (suffix.isEmpty() ? "" : "." + suffix);
    }

    public static String getOssUrl(String object) {
        return OssConfig.OSS_ENDPOINT.replace("://", "://" + OssConfig.BUCKET_NAME + ".") + "/" + object;
    }

    public void asyncPutImage(String object, String path, OnOssUploadListener listener) {
        // The object key from getOssName and the local file path go into one request for the
        // configured bucket.
        PutObjectRequest request = new PutObjectRequest(OssConfig.BUCKET_NAME, object, path);
        request.setProgressCallback((putRequest, currentSize, totalSize) -> listener.onProgress(putRequest, currentSize, totalSize));
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest putRequest, PutObjectResult result) {
                listener.onSuccess(putRequest, result);
            }

            @Override
            public void onFailure(PutObjectRequest putRequest, ClientException clientException, ServiceException serviceException) {
                listener.onFailure(putRequest, clientException, serviceException);
            }
        });
    }

    public interface OnOssUploadListener {
        void onProgress(PutObjectRequest request, long currentSize, long totalSize);

        void onSuccess(PutObjectRequest request, PutObjectResult result);

        void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException);
    }
}

package com.realsil.android.keepband.network.http;

import android.text.TextUtils;

import com.realsil.android.keepband.activity.WristbandDemoApplication;
import com.android.rcc.NetManager.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHelper {
    private static OkHttpClient okHttpClient;

    private HttpHelper() {}

    /**
     * Builds the client lazily and rebuilds it if its cache has been closed. The method is
     * synchronized, so concurrent first calls create only one client. The cache is an http folder
     * under the app cache dir, capped at 50 * 1024 * 1024 = 52,428,800 bytes, and connect, read
     * and write timeouts are each 30 seconds.
     */
    private static synchronized OkHttpClient getClient() {
        if (okHttpClient == null || okHttpClient.cache().isClosed()) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.cache(new Cache(new File(WristbandDemoApplication.getInstance().getCacheDir(), "http"),
                    50 * 1024 * 1024));
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    public static Response get(String url) {
        return httpGet(HttpConfig.getBaseUrl() + url, null, false, null);
    }

    public static void asyncGet(String url, Callback callback) {
        httpGet(url, null, true, callback);
    }

    /**
     * Shared GET path. An empty URL, or no network, returns null; in async mode it also calls
     * onFailure with a null Call, so callbacks must accept a null call argument. In async mode the
     * return value is always null, and the response arrives through the callback.
     */
    private static Response httpGet(String url, List<Header> headers, boolean isAsync, Callback callback) {
        if (TextUtils.isEmpty(url)) {
            if (isAsync && callback != null) {
                callback.onFailure(null, new IOException("url is null"));
            }
            return null;
        }

        Request.Builder builder = new Request.Builder();
        builder.get().url(url);
        if (headers != null && headers.size() > 0) {
            for (Header header : headers) {
                builder.addHeader(header.getName(), header.getValue());
            }
        }
        if (!NetworkUtil.isNetworkAvailable(WristbandDemoApplication.getInstance())) {
            if (isAsync) {
                if (callback != null) {
                    callback.onFailure(null, new IOException("no network"));
                }
                return null;
            } else {
                return null;
            }
        }
        // no-cache forces a fresh network fetch, and no-store keeps the response out of the disk
        // cache.
        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        cacheBuilder.noCache();
        cacheBuilder.noStore();
        builder.cacheControl(cacheBuilder.build());

        if (isAsync) {
            getClient().newCall(builder.build()).enqueue(callback);
        } else {
            // The synchronous execute blocks the calling thread for up to the timeouts, so it must
            // not run on the Android main thread. IO errors are logged and yield null.
            try {
                return getClient().newCall(builder.build()).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static Response post(String url, List<Header> headers, List<Param> params) {
        return httpPost(HttpConfig.getBaseUrl() + url, headers, params, false, null);
    }

    /**
     * Sends params as a URL-encoded form body, which is empty when params is null or empty. Unlike
     * GET, this path skips the network check and sets no cache control. Callers own the returned
     * Response and must close it.
     */
    private static Response httpPost(String url, List<Header> headers, List<Param> params, boolean isAsync,
                                     Callback callback) {
        if (TextUtils.isEmpty(url)) {
            if (isAsync && callback != null) {
                callback.onFailure(null, new IOException("url is null"));
            }
            return null;
        }

        Response response;

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        if (headers != null && headers.size() > 0) {
            for (Header header : headers) {
                requestBuilder.addHeader(header.getName(), header.getValue());
            }
        }

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (params != null && params.size() > 0) {
            for (Param param : params) {
                bodyBuilder.add(param.getName(), param.getValue());
            }
        }
        requestBuilder.post(bodyBuilder.build());

        if (isAsync) {
            getClient().newCall(requestBuilder.build()).enqueue(callback);
            return null;
        }

        try {
            response = getClient().newCall(requestBuilder.build()).execute();
            response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return response;
    }


}

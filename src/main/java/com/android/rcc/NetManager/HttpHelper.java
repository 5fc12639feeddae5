/*
 * Wraps one shared OkHttp client for form POSTs and for GETs that either block or are queued. The
 * public get, post and asyncGet methods all route to two private builders. Each GET first checks
 * connectivity through NetworkUtil, then sends with no-cache and no-store control. A blocking call
 * returns the Response, or null on an empty URL, no network or an IOException. The queued path
 * always returns null and reports early failures to the callback, when one is given, with a null
 * call.
 */
package com.android.rcc.NetManager;

import android.text.TextUtils;

import com.realsil.android.keepband.activity.WristbandDemoApplication;
import com.realsil.android.keepband.network.http.Header;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHelper {

    private HttpHelper() {
    }

    private static OkHttpClient okHttpClient;

    /**
     * Lazily builds the client, and builds a new one if the old cache has been closed. It is
     * synchronized so that concurrent first callers share one instance. The cache lives in the app
     * cache directory with a limit of 50 * 1024 * 1024 = 52,428,800 bytes, and each timeout is 30
     * seconds.
     */
    private static synchronized OkHttpClient getClient() {
        if (null == okHttpClient || okHttpClient.cache().isClosed()) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.cache(new Cache(WristbandDemoApplication.getInstance().getCacheDir(),
                    50 * 1024 * 1024));
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    /**
     * 同步get请求
     */
    public static Response get(String url) {
        return httpGet(url, null, false, null);
    }

    public static Response post(String url, Map<String, String> map) {
        return httPost(url, map);
    }

    /**
     * 异步get请求
     */
    public static void asyncGet(String url, Callback callback) {
        httpGet(url, null, true, callback);
    }

    /**
     * get请求
     */
    private static Response httpGet(String url, List<Header> headers,
                                    boolean isAsyn, Callback callback) {
        if (TextUtils.isEmpty(url)) {
            if (isAsyn && null != callback) {
                callback.onFailure(null, new IOException("url is null"));
            }
            return null;
        }
        Request.Builder builder = new Request.Builder();
        builder.get().url(url);
        if (null != headers && headers.size() > 0) {
            for (Header header : headers) {
                builder.addHeader(header.getName(), header.getValue());
            }
        }
        // 判断网络是否可用
        if (!NetworkUtil.isNetworkAvailable(WristbandDemoApplication.getInstance())) {
            // Blocking callers get null straight away; queued callers are told through onFailure
            // instead.
            if (!isAsyn) {
                return null;
            } else if (null != callback) {
                callback.onFailure(null, new IOException("no network"));
            }
            return null;
        }
        // With both directives the response is neither served from nor written to the cache, so
        // each GET goes to the network.
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        cacheControlBuilder.noCache();
        cacheControlBuilder.noStore();
        builder.cacheControl(cacheControlBuilder.build());

        if (!isAsyn) {
            try {
                return getClient().newCall(builder.build()).execute();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            getClient().newCall(builder.build()).enqueue(callback);
            return null;
        }
    }

    /**
     * post请求
     */
    private static Response httPost(String url, Map<String, String> params) {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBody = new FormBody.Builder();
        // Each map entry becomes one form field; a null map throws here, before any request is
        // built.
        Iterator<String> iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            formBody.add(key, params.get(key));
        }

        Request request = new Request.Builder()
                .url(url)
                .post(formBody.build())
                .build();

        // Unlike GET, no connectivity check or cache control is applied, and an IOException yields
        // null.
        try {
            return getClient().newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}

// Stand-in for the maker's app-upgrade helper (com.realsil.android.upgrade.helper.UpgradeHelper):
// after the delay it asks the upgrade URL (HTTP GET, on OkHttp's worker thread) for the newest
// release, a JSON object {"versionCode": int, "versionName": "...", "url": "download link",
// "content": "what changed"}. When that versionCode is above the app's own, it offers the release
// in a dialog whose OK opens the download link; otherwise an "about" check tells the user the app
// is up to date.
package com.realsil.android.upgrade.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpgradeHelper {

    private static final String TAG = "UpgradeHelper";
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private final String upgradeUrl;
    private final int delay;
    private final boolean isAboutChecking;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UpgradeHelper(Builder builder) {
        this.context = builder.context;
        this.upgradeUrl = builder.upgradeUrl;
        this.delay = builder.delay;
        this.isAboutChecking = builder.isAboutChecking;
    }

    public static class Builder {
        private final Context context;
        private String upgradeUrl;
        private int delay;
        private boolean isAboutChecking;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUpgradeUrl(String upgradeUrl) {
            this.upgradeUrl = upgradeUrl;
            return this;
        }

        /** ms to wait before asking */
        public Builder setDelay(int delay) {
            this.delay = delay;
            return this;
        }

        /** true when the user asked (an about screen): then "up to date" is shown too */
        public Builder setIsAboutChecking(boolean isAboutChecking) {
            this.isAboutChecking = isAboutChecking;
            return this;
        }

        public UpgradeHelper build() {
            return new UpgradeHelper(this);
        }
    }

    public void check() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(upgradeUrl).build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.w(TAG, "upgrade check failed: " + e);
                        if (isAboutChecking) {
                            toast("Cannot check for a new version");
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            JSONObject release = new JSONObject(response.body().string());
                            onRelease(release.getInt("versionCode"), release.optString("versionName"),
                                    release.optString("url"), release.optString("content"));
                        } catch (IOException | JSONException e) {
                            onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                        } finally {
                            response.close();
                        }
                    }
                });
            }
        }, delay);
    }

    private void onRelease(int versionCode, final String versionName, final String url, final String content) {
        int current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            current = 0;
        }
        Log.d(TAG, "newest " + versionCode + ", installed " + current);
        if (versionCode <= current) {
            if (isAboutChecking) {
                toast("This is the latest version");
            }
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(context)
                        .setTitle("New version " + versionName)
                        .setMessage(content)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                if (!(context instanceof Activity)) {
                                    download.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                context.startActivity(download);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    private void toast(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

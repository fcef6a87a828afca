/*
 * Stand-in for the ixintui push SDK (com.ixintui.pushsdk), which no registry serves, nor its push
 * servers. Registration gives this device a token, kept across starts, in the SDK's RESULT
 * broadcast. While the app's process lives, the stand-in then asks the stand-in server (the app's
 * "server_url") each second for what was pushed to that token (GET /v1/push/pull) and hands each
 * push on as the SDK does: a MESSAGE broadcast, or, for a push sent as a notification, a
 * notification of its own whose tap is the notification.CLICK broadcast.
 */
package com.ixintui.pushsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import qsbk.app.core.b.RequestManager;

public class PushSdkApi {

    private static final long POLL = 1000;

    private static PushSdkApi sInstance;

    private final Context mContext;
    private final String mToken;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private int mNotifyId;

    private PushSdkApi(Context context) {
        mContext = context;
        SharedPreferences prefs = context.getSharedPreferences("ixintui", Context.MODE_PRIVATE);
        if (prefs.getString("token", null) == null) {
            prefs.edit().putString("token", UUID.randomUUID().toString()).apply();
        }
        mToken = prefs.getString("token", null);
    }

    public static synchronized void register(Context context, int appId, String channel, String appVersion) {
        if (sInstance == null) {
            sInstance = new PushSdkApi(context.getApplicationContext());
            sInstance.startPolling();
        }
        final PushSdkApi sdk = sInstance;
        sdk.mMain.post(new Runnable() {
            @Override
            public void run() {
                sdk.send(sdk.intent("com.ixintui.action.RESULT").putExtra("com.ixintui.COMMAND", "register")
                        .putExtra("com.ixintui.CODE", 0).putExtra("com.ixintui.ADDITION", sdk.mToken));
            }
        });
    }

    private Intent intent(String action) {
        return new Intent(action).setPackage(mContext.getPackageName());
    }

    /** Delivered only while this is the registered SDK (a new start of the app drops the last one). */
    private void send(Intent intent) {
        if (sInstance == this) {
            mContext.sendBroadcast(intent);
        }
    }

    private void startPolling() {
        Thread poller = new Thread("ixintui-poll") {
            @Override
            public void run() {
                while (sInstance == PushSdkApi.this) {
                    try {
                        JSONArray pushes = new JSONObject(pull()).getJSONArray("messages");
                        for (int i = 0; i < pushes.length(); i++) {
                            final JSONObject push = pushes.getJSONObject(i);
                            mMain.post(new Runnable() {
                                @Override
                                public void run() {
                                    deliver(push);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // no server at the moment: ask again later
                    }
                    try {
                        Thread.sleep(POLL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        poller.setDaemon(true);
        poller.start();
    }

    private String pull() throws Exception {
        String url = RequestManager.getServerUrl() + "/v1/push/pull?push_name=ixintui&push_token=" + Uri.encode(mToken);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private void deliver(JSONObject push) {
        String message = push.optString("message");
        if (!push.optBoolean("notify")) {
            send(intent("com.ixintui.action.MESSAGE").putExtra("com.ixintui.MESSAGE", message));
            return;
        }
        if (sInstance != this) {
            return;
        }
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("ixintui", "ixintui", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, "ixintui");
        } else {
            builder = new Notification.Builder(mContext);
        }
        Intent click = intent("com.ixintui.action.notification.CLICK").putExtra("com.ixintui.MESSAGE", message);
        int id = ++mNotifyId;
        nm.notify("ixintui", id, builder.setSmallIcon(mContext.getApplicationInfo().icon)
                .setContentTitle(push.optString("title", mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString()))
                .setContentText(push.optString("text")).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(mContext, id, click, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}

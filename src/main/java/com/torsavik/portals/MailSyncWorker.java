package com.torsavik.portals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Checks the portal's mail every 15 minutes, once the inbox has marked mail sync active, and
 * posts a notification for new mail. The weather and MAL workers use its schedule and sync.
 */
public class MailSyncWorker extends Worker {
    private static final int NOTIFICATION_ID = 2;

    public MailSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(Context ctx) {
        schedule(ctx, MailSyncWorker.class, "mail_sync");
    }

    /** Enqueues the worker as unique periodic work; work already enqueued under the name stays. */
    static void schedule(Context ctx, Class<? extends Worker> worker, String name) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(worker, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** Each feed keeps its own preferences: the last id notified, and for mail the active flag. */
    private static SharedPreferences prefs(Context ctx, String feed) {
        return ctx.getSharedPreferences("sync_" + feed, Context.MODE_PRIVATE);
    }

    public static void markActive(Context ctx) {
        prefs(ctx, "mail").edit().putBoolean("active", true).apply();
    }

    /** Posts the mail notification from the page's object; blank or malformed JSON posts nothing. */
    public static void notifyFromWeb(Context ctx, String json) {
        try {
            post(ctx, new JSONObject(json), PortalsApp.CHANNEL_MAIL, R.string.mail_notify_title, R.mipmap.ic_launcher, NOTIFICATION_ID);
        } catch (Exception ignored) {}
    }

    public static void clearNotification(Context ctx) {
        ctx.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        if (!prefs(ctx, "mail").getBoolean("active", false)) return Result.success();
        return sync(ctx, "mail", PortalsApp.CHANNEL_MAIL, R.string.mail_notify_title, R.mipmap.ic_launcher, NOTIFICATION_ID);
    }

    /**
     * GETs api/native/{feed} under the portal with the WebView's cookies. The answer is one object,
     * {"id", "title", "text"}; an id other than the last one notified posts a notification. A
     * failed request asks for a retry.
     */
    static Result sync(Context ctx, String feed, String channel, int defaultTitle, int icon, int notificationId) {
        try {
            String portal = MainActivity.portalUrl(ctx);
            HttpURLConnection conn = (HttpURLConnection) new URL(new URL(portal), "api/native/" + feed).openConnection();
            String cookies = CookieManager.getInstance().getCookie(portal);
            if (cookies != null) conn.setRequestProperty("Cookie", cookies);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return Result.retry();
            JSONObject answer;
            try (InputStream in = conn.getInputStream()) {
                answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String id = answer.optString("id");
            SharedPreferences p = prefs(ctx, feed);
            if (id.isEmpty() || id.equals(p.getString("last_id", null))) return Result.success();
            p.edit().putString("last_id", id).apply();
            post(ctx, answer, channel, defaultTitle, icon, notificationId);
            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        }
    }

    private static void post(Context ctx, JSONObject o, String channel, int defaultTitle, int icon, int notificationId) {
        String title = o.optString("title");
        Notification n = new Notification.Builder(ctx, channel)
                .setSmallIcon(icon)
                .setContentTitle(title.isEmpty() ? ctx.getString(defaultTitle) : title)
                .setContentText(o.optString("text"))
                .setAutoCancel(true)
                .setContentIntent(MainActivity.openIntent(ctx))
                .build();
        ctx.getSystemService(NotificationManager.class).notify(notificationId, n);
    }
}

/*
 * Hands weather alerts to the shared sync under its own feed, channel, icon and notification id 3;
 * unlike mail, it syncs on every run with no active flag to check.
 */
package com.torsavik.portals;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Checks the portal's weather alerts every 15 minutes; MailSyncWorker does the schedule and sync. */
public class WeatherAlertSyncWorker extends Worker {
    private static final int NOTIFICATION_ID = 3;

    public WeatherAlertSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(Context ctx) {
        MailSyncWorker.schedule(ctx, WeatherAlertSyncWorker.class, "weather_alert_sync");
    }

    @Override
    public Result doWork() {
        return MailSyncWorker.sync(getApplicationContext(), "weather", PortalsApp.CHANNEL_WEATHER,
                R.string.weather_notify_title, R.drawable.ic_weather_notify, NOTIFICATION_ID);
    }
}

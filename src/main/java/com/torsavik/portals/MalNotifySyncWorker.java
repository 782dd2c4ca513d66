/*
 * Hands MAL notices to the shared sync under its own feed, channel, icon and notification id 4;
 * unlike mail, it syncs on every run with no active flag to check.
 */
package com.torsavik.portals;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Checks the portal's MAL notices every 15 minutes; MailSyncWorker does the schedule and sync. */
public class MalNotifySyncWorker extends Worker {
    private static final int NOTIFICATION_ID = 4;

    public MalNotifySyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(Context ctx) {
        MailSyncWorker.schedule(ctx, MalNotifySyncWorker.class, "mal_notify_sync");
    }

    @Override
    public Result doWork() {
        return MailSyncWorker.sync(getApplicationContext(), "mal", PortalsApp.CHANNEL_MAL,
                R.string.mal_notify_title, R.drawable.ic_mal_notify, NOTIFICATION_ID);
    }
}

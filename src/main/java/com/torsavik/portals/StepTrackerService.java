/*
 * Counts steps from the accelerometer in a foreground service that keeps a notification with the
 * running total up to date. A step is a rising edge: the acceleration's magnitude above gravity
 * crosses the sensitivity threshold, at least 250 ms after the last counted step. The running
 * flag, session steps, delta and sensitivity are static and guarded by the class lock, so the
 * bridge can read a snapshot or take the delta without binding. Each start resets the counts and
 * re-registers the listener; onDestroy unregisters it and clears running.
 */
package com.torsavik.portals;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import java.util.Locale;

/**
 * The pedometer: a foreground service that counts steps from the accelerometer. Its counts are
 * static so that the bridge reads them without binding: the session's steps, and a delta that
 * the page consumes.
 */
public class StepTrackerService extends Service implements SensorEventListener {
    static final String EXTRA_SENSITIVITY = "sensitivity";
    private static final int NOTIFICATION_ID = 1;
    /** Two rises closer together than this are one stride. */
    private static final long MIN_STEP_NANOS = 250_000_000L;

    /**
     * All four are read and written only under the class lock, the same one the static
     * synchronized methods use.
     */
    private static boolean running;
    private static int sessionSteps;
    private static int delta;
    private static String sensitivity = "normal";

    /** How far above gravity, in m/s², the acceleration must rise to count a step. */
    private float threshold;
    /**
     * Whether the previous sample was at or over the threshold. Only a change from below to above
     * can count a step.
     */
    private boolean above;
    private long lastStepNanos;

    public static synchronized boolean isRunning() {
        return running;
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, StepTrackerService.class));
    }

    public static synchronized int consumeDelta() {
        // Returns the steps since the last call and resets them to zero. Two callers would split
        // the count between them.
        int d = delta;
        delta = 0;
        return d;
    }

    public static synchronized int getSessionSteps() {
        return sessionSteps;
    }

    public static synchronized String snapshotJson() {
        // Sensitivity is always "low", "normal" or "high", so it is formatted straight into the
        // JSON string. Locale.US keeps the numbers in plain ASCII digits.
        return String.format(Locale.US, "{\"running\":%b,\"steps\":%d,\"delta\":%d,\"sensitivity\":\"%s\"}",
                running, sessionSteps, delta, sensitivity);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown value falls back to "normal".
        String s = intent == null ? null : intent.getStringExtra(EXTRA_SENSITIVITY);
        synchronized (StepTrackerService.class) {
            sensitivity = "low".equals(s) || "high".equals(s) ? s : "normal";
            // The lower the threshold, the more sensitive the counter. A magnitude of 12.0 m/s² is
            // about 2.19 above gravity: a step at "high" (1.5), not at "normal" (2.5) or "low"
            // (4).
            threshold = "high".equals(sensitivity) ? 1.5f : "low".equals(sensitivity) ? 4f : 2.5f;
            sessionSteps = 0;
            delta = 0;
            running = true;
        }
        above = false;
        // Starting at minus the gap lets the first rising edge count at any timestamp of zero or
        // more.
        lastStepNanos = -MIN_STEP_NANOS;
        startForeground(NOTIFICATION_ID, notification());
        SensorManager sm = getSystemService(SensorManager.class);
        // Unregistering first means a second start while running does not register the listener
        // twice.
        sm.unregisterListener(this);
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        // The service is not recreated if the system kills it, so running stays false until the
        // page starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        boolean wasAbove = above;
        // This is the magnitude above gravity. A phone at rest reads about 9.81, which gives
        // roughly 0 and stays below every threshold.
        above = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH >= threshold;
        // For example, at "normal" the samples 1.0, 3.0, 3.2, 1.0, 3.1 count steps at the second
        // and fifth samples, but only if those are 250 ms apart.
        if (!above || wasAbove || event.timestamp - lastStepNanos < MIN_STEP_NANOS) return;
        lastStepNanos = event.timestamp;
        synchronized (StepTrackerService.class) {
            sessionSteps++;
            delta++;
        }
        // Reposting under the same id updates the ongoing notification; setOnlyAlertOnce keeps the
        // updates silent.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private Notification notification() {
        return new Notification.Builder(this, PortalsApp.CHANNEL_STEPS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.steps_notify_title))
                .setContentText(String.valueOf(getSessionSteps()))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(MainActivity.openIntent(this))
                .build();
    }

    @Override
    public void onDestroy() {
        // Stops sensor delivery before running is cleared, so no step lands after the service
        // reports that it has stopped.
        getSystemService(SensorManager.class).unregisterListener(this);
        synchronized (StepTrackerService.class) {
            running = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

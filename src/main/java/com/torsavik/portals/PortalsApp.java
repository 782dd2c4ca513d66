/*
 * Creates the app's four notification channels when the application process starts, so
 * notifications posted under these ids have a channel. Mail, weather and the mal channel get high
 * importance with vibration and badges, and steps gets low importance with no sound. A channel
 * with id "mail" is deleted first.
 */
package com.torsavik.portals;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public class PortalsApp extends Application {

    /**
     * Channel ids shared with the code that posts notifications; changing one creates a new
     * channel and leaves the old one in system settings.
     */
    public static final String CHANNEL_MAIL  = "mail_new";
    public static final String CHANNEL_STEPS = "steps";
    public static final String CHANNEL_WEATHER = "weather_alerts";
    public static final String CHANNEL_MAL = "mal_notices";

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Without a NotificationManager, no channel is created.
        if (nm == null) return;

        // Remove legacy mail channel if present
        try { nm.deleteNotificationChannel("mail"); } catch (Exception ignored) {}

        NotificationChannel mail = new NotificationChannel(
            CHANNEL_MAIL,
            getString(R.string.channel_mail),
            NotificationManager.IMPORTANCE_HIGH
        );
        mail.setDescription(getString(R.string.channel_mail_desc));
        mail.enableVibration(true);
        mail.setShowBadge(true);
        // Re-creating a channel that already exists keeps the importance and sound the user set;
        // only its name and description are refreshed.
        nm.createNotificationChannel(mail);

        NotificationChannel steps = new NotificationChannel(
            CHANNEL_STEPS,
            getString(R.string.channel_steps),
            NotificationManager.IMPORTANCE_LOW
        );
        steps.setDescription(getString(R.string.channel_steps_desc));
        // A null sound keeps this low-importance channel silent.
        steps.setSound(null, null);
        nm.createNotificationChannel(steps);

        NotificationChannel weather = new NotificationChannel(
            CHANNEL_WEATHER,
            getString(R.string.channel_weather),
            NotificationManager.IMPORTANCE_HIGH
        );
        weather.setDescription(getString(R.string.channel_weather_desc));
        weather.enableVibration(true);
        weather.setShowBadge(true);
        nm.createNotificationChannel(weather);

        NotificationChannel malCh = new NotificationChannel(
            CHANNEL_MAL,
            getString(R.string.channel_mal),
            NotificationManager.IMPORTANCE_HIGH
        );
        malCh.setDescription(getString(R.string.channel_mal_desc));
        malCh.enableVibration(true);
        malCh.setShowBadge(true);
        nm.createNotificationChannel(malCh);
    }
}

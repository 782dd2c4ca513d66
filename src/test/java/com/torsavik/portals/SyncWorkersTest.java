/*
 * Tests the three periodic syncs and the page's mail notification against a local HTTP server
 * whose address is saved as the portal URL before each launch. Each test launches the activity,
 * lets WorkManager's test driver release one run of a named unique work, and inspects what the
 * shadow NotificationManager holds. The answers map and the recorded cookie are shared between the
 * test thread and the server's handler. Scheduling depends on the notification permission, and an
 * answer that repeats is not posted twice.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class SyncWorkersTest extends PortalTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /** The portal's JSON by path; a path with none answers 500. */
    private final Map<String, String> answers = new HashMap<>();
    private HttpServer portal;
    private String portalUrl;
    private String cookieSent;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
        // Only the loopback interface listens.
        portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            cookieSent = exchange.getRequestHeaders().getFirst("Cookie");
            String body = answers.get(exchange.getRequestURI().getPath());
            byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A path without an answer gets 500 with length -1, meaning no body, so writing the
            // empty array adds nothing.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        portal.start();
        portalUrl = "http://localhost:" + portal.getAddress().getPort() + "/";
        // This runs before any launch, so the activity and the workers read this server's URL.
        setPortal(portalUrl);
    }

    @After
    public void stopPortal() {
        portal.stop(0);
    }

    /** Lets WorkManager run the unique work once more, as when its period comes round on a phone. */
    private WorkInfo run(String name) throws Exception {
        // Takes the first entry of the unique work, which is the only one in these tests. Once its
        // constraints and period delay are met, the synchronous executor runs it at once, so the
        // returned info already reflects that run.
        UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setAllConstraintsMet(id);
        driver.setPeriodDelayMet(id);
        return WorkManager.getInstance(app).getWorkInfoById(id).get();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static void assertPosted(Notification n, String channel, String title, String text) {
        assertEquals(channel, n.getChannelId());
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationsAllowedAtStartScheduleTheThreeSyncs() throws Exception {
        start();
        // start skips the grant, so the activity asks for POST_NOTIFICATIONS at launch.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, asked.requestedPermissions);
        WorkManager wm = WorkManager.getInstance(app);
        // Before the grant, onWebReady schedules mail_sync alone.
        bridge.onWebReady();
        assertEquals(1, wm.getWorkInfosForUniqueWork("mail_sync").get().size());
        assertTrue(wm.getWorkInfosForUniqueWork("weather_alert_sync").get().isEmpty());

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{ PackageManager.PERMISSION_GRANTED });
        for (String name : new String[]{ "mail_sync", "weather_alert_sync", "mal_notify_sync" }) {
            assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(name).get().get(0).getState());
        }
        // Granting enqueues all three syncs, and mail_sync still has a single entry, so scheduling
        // it again adds no duplicate.
        assertEquals(1, wm.getWorkInfosForUniqueWork("mail_sync").get().size());
    }

    @Test
    public void mailSyncPostsNewMailOnceAndOnlyAfterTheInboxIsActive() throws Exception {
        answers.put("/api/native/mail", "{\"id\":\"m1\",\"title\":\"From Bo\",\"text\":\"Lunch?\"}");
        CookieManager.getInstance().setCookie(portalUrl, "sid=abc");
        launch();
        // Until markMailSyncActive is called, the run posts nothing even though mail is waiting.
        run("mail_sync");
        assertTrue(posted().isEmpty());

        bridge.markMailSyncActive();
        run("mail_sync");
        assertEquals(1, posted().size());
        assertPosted(posted().get(0), PortalsApp.CHANNEL_MAIL, "From Bo", "Lunch?");
        // The worker sends the cookie that CookieManager holds for the portal URL.
        assertEquals("sid=abc", cookieSent);

        app.getSystemService(NotificationManager.class).cancelAll();
        // The portal still answers id m1, yet once the shade is cleared nothing is posted again.
        run("mail_sync");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void weatherAndMalSyncsPostOnTheirChannelsAndRetryWhenThePortalFails() throws Exception {
        answers.put("/api/native/weather", "{\"id\":\"w1\",\"text\":\"Storm tonight\"}");
        answers.put("/api/native/mal", "{\"id\":\"n1\",\"title\":\"Notice 4\",\"text\":\"Read me\"}");
        launch();
        run("weather_alert_sync");
        // The weather answer has no title, so the fixed title "Weather alert" is used.
        assertPosted(posted().get(0), PortalsApp.CHANNEL_WEATHER, "Weather alert", "Storm tonight");
        run("mal_notify_sync");
        assertEquals(2, posted().size());
        assertPosted(posted().get(1), PortalsApp.CHANNEL_MAL, "Notice 4", "Read me");

        app.getSystemService(NotificationManager.class).cancelAll();
        run("weather_alert_sync");
        assertTrue(posted().isEmpty());
        answers.clear();
        // With the map cleared the server answers 500, and this run is recorded as one attempt, as
        // WorkManager does when a worker asks to retry.
        assertEquals(1, run("mal_notify_sync").getRunAttemptCount());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void pageMailNotificationPostsAndClears() {
        launch();
        // An empty string and malformed JSON are both dropped without posting.
        bridge.notifyNewMail("");
        bridge.notifyNewMail("{not json");
        lastScript();
        assertTrue(posted().isEmpty());
        bridge.notifyNewMail("{\"text\":\"Lunch?\"}");
        lastScript();
        // Text alone gets the default title "New mail".
        assertPosted(posted().get(0), PortalsApp.CHANNEL_MAIL, "New mail", "Lunch?");
        bridge.clearMailNotify();
        lastScript();
        assertTrue(posted().isEmpty());
    }
}

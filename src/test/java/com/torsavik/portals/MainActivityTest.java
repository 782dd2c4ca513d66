/*
 * Robolectric tests that drive MainActivity through the bridge and the shadows of the WebView,
 * activity and system services. They check the page's observable results: which activities start,
 * which permissions are asked for, what is granted, and the script text sent to the page. Most
 * tests call launch() first; after a bridge call they call lastScript() before making assertions,
 * and some assert on the script it returns. Contacts load in the background, so that test polls
 * for the page's callback. A ContentProvider holding fixed rows stands in for the address book.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class MainActivityTest extends PortalTest {
    /**
     * A short name for the denied result in the fake permission answers below.
     */
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void startMakesChannelsAndShowsThePortalWithTheBridge() {
        setPortal("http://localhost:8080/");
        launch();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Each pair is a channel id and the display name it must carry once the app has started.
        String[][] channels = {
                { PortalsApp.CHANNEL_MAIL, "New mail" }, { PortalsApp.CHANNEL_STEPS, "Step counter" },
                { PortalsApp.CHANNEL_WEATHER, "Weather alerts" }, { PortalsApp.CHANNEL_MAL, "MAL notices" } };
        for (String[] c : channels) assertEquals(c[1], nm.getNotificationChannel(c[0]).getName().toString());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://localhost:8080/", shadowOf(web).getLastLoadedUrl());
        // The page's bridge reports that it runs inside the native app.
        assertTrue(bridge.isNative());

        View busy = activity.findViewById(R.id.busy);
        // Calls the registered client directly to check that the busy view appears when a page
        // starts and goes away when it finishes.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost:8080/", null);
        assertEquals(View.VISIBLE, busy.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:8080/");
        assertEquals(View.GONE, busy.getVisibility());
    }

    @Test
    public void webLinksOpenOutsideAndOtherSchemesGetTheUriRetry() {
        launch();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        // The surrounding spaces are expected to be trimmed by the bridge; the intent must carry
        // the bare https address and the browsable category.
        bridge.openExternalUrl(" https://example.com/a ");
        lastScript();
        Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.com/a"), web.getData());
        assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A mailto link still opens, but through the plain ACTION_VIEW path without the browsable
        // category.
        bridge.openExternalUrl("mailto:bo@example.com");
        lastScript();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("mailto:bo@example.com"), mail.getData());
        assertFalse(mail.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A blank address must start no activity at all.
        bridge.openExternalUrl("  ");
        lastScript();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void ringerReadsSilentVibrateAndAZeroVolumeAsMuted() {
        launch();
        AudioManager am = activity.getSystemService(AudioManager.class);
        // Silent mode alone must count as muted.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(bridge.isRingerMuted());
        assertEquals("silent", bridge.getRingerMode());

        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        assertFalse(bridge.isRingerMuted());
        assertEquals(5, bridge.notificationVolume());
        // A notification volume of 0 counts as muted even in normal mode, and the mode still reads
        // "normal".
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        assertTrue(bridge.isRingerMuted());
        assertEquals("normal", bridge.getRingerMode());
    }

    @Test
    public void biometricLockHidesThePortalUntilThePromptSucceedsAndCancelCloses() {
        launch();
        assertFalse(bridge.biometricEnabled());
        // Turning the lock on is expected to hide the page at once, before any prompt answer.
        bridge.enableBiometrics();
        lastScript();
        assertEquals(View.INVISIBLE, web.getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        lastScript();
        assertEquals(View.VISIBLE, web.getVisibility());

        // Stop then start stands in for leaving and returning to the app. onStop clears the
        // unlock, so the page is hidden again.
        controller.stop().start();
        assertEquals(View.INVISIBLE, web.getVisibility());
        // A cancel must finish the activity rather than leave the page hidden.
        ShadowBiometricPrompt.cancelCurrentSession();
        lastScript();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationGoesToThePageWhenGrantedAndDeniedOtherwise() {
        launch();
        bridge.requestLocation();
        lastScript();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The bridge's location request uses code 71, which MainActivity routes back to the
        // bridge.
        assertEquals(71, asked.requestCode);
        // With both permissions refused, the page must get the error callback with "denied".
        activity.onRequestPermissionsResult(71, asked.requestedPermissions, new int[]{ DENIED, DENIED });
        assertEquals("window.md_portals_on_location_error && window.md_portals_on_location_error(\"denied\")", lastScript());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setTime(1000L);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // One grant out of two is enough for the bridge to push the last known fix.
        activity.onRequestPermissionsResult(71, asked.requestedPermissions, new int[]{ PackageManager.PERMISSION_GRANTED, DENIED });
        assertEquals("window.md_portals_on_location && window.md_portals_on_location({\"lat\":59.91,\"lng\":10.75,\"source\":\"device\"})",
                lastScript());

        // A second request 10 s later: the first one's 20 s timeout must leave the newer listener alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        bridge.requestLocation();
        lastScript();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location fresh = new Location(LocationManager.GPS_PROVIDER);
        fresh.setLatitude(60.39);
        fresh.setLongitude(5.32);
        fresh.setTime(2000L);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fresh);
        assertEquals("window.md_portals_on_location && window.md_portals_on_location({\"lat\":60.39,\"lng\":5.32,\"source\":\"device\"})",
                lastScript());
    }

    /** The phone's address book: rows of the Data table, as the contacts provider gives them. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{ ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.MIMETYPE, ContactsContract.Data.DISPLAY_NAME, "data1", "data2", "data3" });
            // Contact 7 has two emails and the same phone number twice, once with spaces around
            // it. Row 740 has contact id 0, and contact 8 has only an organisation and an empty
            // name.
            c.addRow(new Object[]{ 7, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", "Ann Lee", "Ann", "Lee" });
            c.addRow(new Object[]{ 7, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "Ann Lee", "ann@example.com", null, null });
            c.addRow(new Object[]{ 7, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Ann Lee", " 555 0100 ", null, null });
            c.addRow(new Object[]{ 7, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "Ann Lee", "lee@example.org", null, null });
            c.addRow(new Object[]{ 7, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Ann Lee", "555 0100", null, null });
            c.addRow(new Object[]{ 0, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "No id", "555 0199", null, null });
            c.addRow(new Object[]{ 8, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "", "Acme", null, null });
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private JSONObject awaitContacts() throws Exception {
        String prefix = "window.md_portals_on_contacts && window.md_portals_on_contacts(";
        // Polls up to 500 times with a 10 ms sleep, about 5 s in all. The script's prefix and
        // closing parenthesis are cut off to leave the JSON argument.
        for (int i = 0; i < 500; i++) {
            String js = lastScript();
            if (js != null && js.startsWith(prefix)) return new JSONObject(js.substring(prefix.length(), js.length() - 1));
            Thread.sleep(10);
        }
        throw new AssertionError("no contacts reached the page");
    }

    @Test
    public void contactsImportMergesEachContactsRowsAndReportsDenial() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        launch();
        bridge.importContacts();
        lastScript();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(76, asked.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(76, asked.requestedPermissions, new int[]{ PackageManager.PERMISSION_GRANTED });
        JSONArray contacts = awaitContacts().getJSONArray("contacts");
        // Two contacts are expected: 7 and 8. The id-0 row produces no contact.
        assertEquals(2, contacts.length());
        JSONObject ann = contacts.getJSONObject(0);
        assertEquals("Ann Lee", ann.getString("name"));
        assertEquals("Ann", ann.getString("first_name"));
        assertEquals("Lee", ann.getString("last_name"));
        assertEquals("ann@example.com", ann.getString("email"));
        // The two phone numbers differ only by spaces, so one trimmed number is kept.
        assertEquals("555 0100", ann.getString("phone"));
        // Only the first email fills the email field; the second is expected in the notes.
        assertEquals("Also email: lee@example.org", ann.getString("notes"));
        assertEquals("device_import", ann.getString("source"));
        // Contact 8 is expected to carry its organisation as the company despite its empty name.
        assertEquals("Acme", contacts.getJSONObject(1).getString("company"));

        // A refusal with the same code must reach the page as success false, denied true.
        activity.onRequestPermissionsResult(76, asked.requestedPermissions, new int[]{ DENIED });
        JSONObject denied = awaitContacts();
        assertFalse(denied.getBoolean("success"));
        assertTrue(denied.getBoolean("denied"));
    }

    @Test
    public void cameraIsAskedForAndThePageGetsOnlyWhatTheAppHolds() {
        launch();
        bridge.requestCamera();
        lastScript();
        // Only the camera is asked for, as the microphone was not requested.
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final String[][] granted = { null };
        // The app holds CAMERA but not RECORD_AUDIO, so of video and audio only video must be
        // granted.
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://example.com"); }
            @Override public String[] getResources() {
                return new String[]{ RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE };
            }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { granted[0] = new String[0]; }
        });
        assertArrayEquals(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE }, granted[0]);
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        launch();
        final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        final Uri[][] picked = { null };
        // The callback records what the page would receive. createIntent returns a fixed intent
        // that the chooser wraps.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, files -> picked[0] = files,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{ "*/*" }; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return pick; }
                });
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's title comes from the file_chooser_title string resource.
        assertEquals("Choose a file", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Uri file = Uri.parse("content://files/report.pdf");
        // Delivering RESULT_OK with a data URI must pass exactly that one URI to the page's
        // callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{ file }, picked[0]);
    }
}

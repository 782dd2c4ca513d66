/*
 * Exposes native Android features to JavaScript running in a WebView. Page script calls the
 * @JavascriptInterface methods and gets results either as return values or through a
 * window.md_portals_on_* callback that is evaluated in the page. Bridge calls arrive on a WebView
 * background thread, so work that touches the activity, permissions or location is posted to the
 * main looper. Location and contacts requests may go through a permission prompt and end in
 * deliverLocation, pushLocationError or deliverContactsJs. The public non-bridge push methods let
 * native code report a result. Mail, weather and notice syncing, step tracking and NFC are thin
 * delegations to other classes.
 */
package com.torsavik.portals;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeBridge {
    private final MainActivity activity;
    private final WebView web;
    /**
     * Main-looper handler used only for the fresh-location timeout; location updates are also
     * delivered on the main looper, so the timeout and the listener run on the same thread.
     */
    private final Handler locHandler = new Handler(Looper.getMainLooper());
    /**
     * Listener of the current fresh-location request, or null when none is registered; replacing
     * it lets an older pending timeout see that it is stale.
     */
    private LocationListener activeListener;
    /**
     * Helper bound by setNfcHelper; while it is null, each NFC method falls back to
     * activity.getNfcHelper().
     */
    private PosNfcHelper nfcHelper;

    public NativeBridge(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /** Bind NFC helper. */
    public void setNfcHelper(PosNfcHelper helper) {
        this.nfcHelper = helper;
    }

    /**
     * All bridge flags live in one private preferences file; only the "biometric" key is used
     * here.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("md_portals_native", Context.MODE_PRIVATE);
    }

    /**
     * Always returns true; page script can probe it to detect the bridge.
     */
    @JavascriptInterface
    public boolean isNative() {
        return true;
    }

    @JavascriptInterface
    public void openExternalUrl(String url) {
        // Null or blank URLs are ignored. If activity.openExternalUrl throws, the trimmed string
        // is parsed into a Uri and passed to openExternalUri instead, and a second failure is
        // swallowed so script sees no error.
        if (url == null) return;
        final String target = url.trim();
        if (target.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                activity.openExternalUrl(target);
            } catch (Exception e) {
                try {
                    activity.openExternalUri(Uri.parse(target));
                } catch (Exception ignored) {}
            }
        });
    }

    @JavascriptInterface
    public boolean isRingerMuted() {
        return ringerIsMuted();
    }

    @JavascriptInterface
    public String getRingerMode() {
        return ringerModeName();
    }

    @JavascriptInterface
    public int notificationVolume() {
        return streamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    /**
     * Reports muted when any of three checks holds: the ringer is silent or vibrate, the
     * notification stream volume is 0 or less, or Do Not Disturb allows nothing or only alarms.
     * Example: a normal ringer with notification volume 0 returns true. Any exception yields
     * false, so an unreadable state counts as audible.
     */
    private boolean ringerIsMuted() {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int mode = am.getRingerMode();
                if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
                    return true;
                }
                // streamVolume returns 1 when the volume can't be read, so a read failure never
                // trips this check.
                if (streamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) {
                    return true;
                }
            }
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                int filter = nm.getCurrentInterruptionFilter();
                if (filter == NotificationManager.INTERRUPTION_FILTER_NONE
                        || filter == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Maps the ringer mode to "silent", "vibrate" or "normal"; a missing service, an unrecognised
     * mode or an exception all yield "unknown".
     */
    private String ringerModeName() {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return "unknown";
            int mode = am.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_SILENT) return "silent";
            if (mode == AudioManager.RINGER_MODE_VIBRATE) return "vibrate";
            if (mode == AudioManager.RINGER_MODE_NORMAL) return "normal";
        } catch (Exception ignored) {}
        return "unknown";
    }

    /**
     * Falls back to 1 rather than 0 when the volume can't be read, so callers treat the stream as
     * audible instead of muted.
     */
    private int streamVolume(int stream) {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return 1;
            return am.getStreamVolume(stream);
        } catch (Exception e) {
            return 1;
        }
    }

    @JavascriptInterface
    public boolean biometricEnabled() {
        // Defaults to false when the flag was never written.
        return prefs().getBoolean("biometric", false);
    }

    @JavascriptInterface
    public void enableBiometrics() {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the value is already visible in memory when the posted lockIfNeeded runs.
        prefs().edit().putBoolean("biometric", true).apply();
        new Handler(Looper.getMainLooper()).post(activity::lockIfNeeded);
    }

    @JavascriptInterface
    public void disableBiometrics() {
        // Only clears the flag; unlike enableBiometrics, nothing is posted to the activity.
        prefs().edit().putBoolean("biometric", false).apply();
    }

    @JavascriptInterface
    public void onWebReady() {
        // Called once the page is ready: schedules mail sync first, then marks it active.
        enableMailSync();
        markMailSyncActive();
    }

    /**
     * Native-side entry points that trigger the same scheduling page script can reach through the
     * bridge methods below.
     */
    public void startMailNotifications() {
        enableMailSync();
    }

    public void startWeatherAlertNotifications() {
        enableWeatherAlertSync();
    }

    public void startMalNotifications() {
        enableMalNotifySync();
    }

    @JavascriptInterface
    public void requestCamera() {
        // The two flags select camera versus microphone; the call is posted to the main thread
        // because bridge calls arrive on a background thread.
        new Handler(Looper.getMainLooper()).post(() -> activity.requestMediaPermission(true, false));
    }

    @JavascriptInterface
    public void requestMicrophone() {
        new Handler(Looper.getMainLooper()).post(() -> activity.requestMediaPermission(false, true));
    }

    @JavascriptInterface
    public void enableMailSync() {
        MailSyncWorker.schedule(activity);
    }

    @JavascriptInterface
    public void markMailSyncActive() {
        MailSyncWorker.markActive(activity);
    }

    /** Post new-mail alert from WebView. */
    @JavascriptInterface
    public void notifyNewMail(final String json) {
        // The raw JSON string is passed on unparsed; the application context is handed to the
        // worker rather than the activity.
        new Handler(Looper.getMainLooper()).post(() ->
                MailSyncWorker.notifyFromWeb(activity.getApplicationContext(), json));
    }

    /** Dismiss mail notification. */
    @JavascriptInterface
    public void clearMailNotify() {
        new Handler(Looper.getMainLooper())
                .post(() -> MailSyncWorker.clearNotification(activity.getApplicationContext()));
    }

    @JavascriptInterface
    public void enableWeatherAlertSync() {
        WeatherAlertSyncWorker.schedule(activity);
    }

    @JavascriptInterface
    public void enableMalNotifySync() {
        MalNotifySyncWorker.schedule(activity);
    }

    @JavascriptInterface
    public void requestLocation() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Either fine or coarse permission is enough to push a location. Otherwise the system
            // prompt asks for both with request code 71, and nothing is sent to the page from
            // here.
            boolean fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (fine || coarse) {
                pushLocation();
            } else {
                activity.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    71
                );
            }
        });
    }

    /**
     * Lets native code report a refused permission to the page with the "denied" code.
     */
    public void pushLocationDenied() {
        pushLocationError("denied");
    }

    /** Delivers the last known location, then requests a fresh fix. */
    @SuppressLint("MissingPermission")
    public void pushLocation() {
        // Rechecks permission because this public method can be reached without going through
        // requestLocation.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            pushLocationError("denied");
            return;
        }
        try {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                pushLocationError("off");
                return;
            }
            // Each provider check is wrapped separately, so one provider that throws still lets
            // the other be used.
            boolean gpsOn = false;
            boolean netOn = false;
            try { gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
            try { netOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}

            // A cached fix is sent first so the page gets an immediate answer; a fresh fix, if one
            // arrives, is delivered after it as a second callback.
            Location last = bestLastKnown(lm);
            if (last != null) deliverLocation(last);

            // With both providers off no fresh fix is possible; "off" is reported only when no
            // cached fix was delivered either.
            if (!gpsOn && !netOn) {
                if (last == null) pushLocationError("off");
                return;
            }
            requestFreshLocation(lm, gpsOn, netOn);
        } catch (SecurityException e) {
            pushLocationError("denied");
        }
    }

    /**
     * Picks the newest fix across the GPS, network and passive providers by fix time, skipping
     * providers that throw or return null. Example: a GPS fix with time 1000 and a network fix
     * with time 2000 gives the network fix; all null gives null.
     */
    private Location bestLastKnown(LocationManager lm) {
        Location best = null;
        String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
        for (String p : providers) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l == null) continue;
                if (best == null || l.getTime() > best.getTime()) best = l;
            } catch (Exception ignored) {}
        }
        return best;
    }

    private void requestFreshLocation(final LocationManager lm, boolean gpsOn, boolean netOn) {
        // Unregisters any earlier listener first, so at most one fresh request is active.
        stopFreshLocation(lm);
        // One-element array because the anonymous listener and the timeout lambda must both read
        // and set the same flag, and captured locals cannot be reassigned.
        final boolean[] delivered = { false };
        // The same listener is registered for both providers. The first non-null fix wins,
        // unregisters the listener and is delivered, and the flag drops any fix from the other
        // provider that was already queued.
        final LocationListener listener = activeListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location == null || delivered[0]) return;
                delivered[0] = true;
                stopFreshLocation(lm);
                deliverLocation(location);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        try {
            if (gpsOn) {
                // Zero minimum time and distance ask for a fix as soon as the provider has one;
                // callbacks run on the main looper.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, activeListener, Looper.getMainLooper());
            }
            if (netOn) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, activeListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            pushLocationError("denied");
            return;
        } catch (Exception e) {
            // Any other registration failure reports "off" unless the listener has already
            // delivered.
            if (!delivered[0]) pushLocationError("off");
            return;
        }
        // After 20000 ms (20 s) with no fresh fix, updates are stopped. "timeout" is reported only
        // when no cached fix exists, because a cached fix would already have been delivered. A
        // request that a newer one has replaced leaves the newer listener alone.
        locHandler.postDelayed(() -> {
            if (delivered[0] || activeListener != listener) return;
            stopFreshLocation(lm);
            if (bestLastKnown(lm) == null) pushLocationError("timeout");
        }, 20000L);
    }

    /**
     * Does nothing when no listener is active. The field is cleared even if removeUpdates throws,
     * so the next request starts from an empty state.
     */
    private void stopFreshLocation(LocationManager lm) {
        if (activeListener == null) return;
        if (lm != null) {
            try { lm.removeUpdates(activeListener); } catch (Exception ignored) {}
        }
        activeListener = null;
    }

    /**
     * Builds the payload by concatenation, with lat and lng as JSON numbers and source fixed to
     * "device", then evaluates it on the WebView's thread. The && guard makes the call a no-op
     * when the page defines no callback.
     */
    private void deliverLocation(Location loc) {
        if (loc == null || web == null) return;
        final String json = "{\"lat\":" + loc.getLatitude()
            + ",\"lng\":" + loc.getLongitude()
            + ",\"source\":\"device\"}";
        web.post(() -> web.evaluateJavascript(
            "window.md_portals_on_location && window.md_portals_on_location(" + json + ")", null
        ));
    }

    private void pushLocationError(final String code) {
        if (web == null) return;
        // Null or empty codes become "off", and double quotes are stripped so the code cannot end
        // the JS string literal it is placed in.
        final String c = (code == null || code.isEmpty()) ? "off" : code.replace("\"", "");
        web.post(() -> web.evaluateJavascript(
            "window.md_portals_on_location_error && window.md_portals_on_location_error(\"" + c + "\")", null
        ));
    }

    @JavascriptInterface
    public boolean canImportContacts() {
        return true;
    }

    @JavascriptInterface
    public void importContacts() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Without READ_CONTACTS, the system prompt is shown with request code 76 and no
            // callback reaches the page from here. With the permission, reading starts on a worker
            // thread.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                        new String[]{ Manifest.permission.READ_CONTACTS },
                        76);
                return;
            }
            pushContacts();
        });
    }

    /**
     * Sends the same denied payload that readDeviceContactsJson builds when the permission is
     * missing.
     */
    public void pushContactsDenied() {
        deliverContactsJs("{\"success\":false,\"denied\":true,\"error\":\"Allow Contacts to import from this phone\"}");
    }

    public void pushContacts() {
        // Reading contacts queries a content provider, so it runs on a named background thread;
        // deliverContactsJs hands the result back to the UI thread.
        new Thread(() -> {
            String json = readDeviceContactsJson();
            deliverContactsJs(json);
        }, "md-contacts-import").start();
    }

    private void deliverContactsJs(final String json) {
        // The json string is inserted as a JavaScript object literal, so it must already be valid
        // JSON; a null string sends nothing.
        if (web == null || json == null) return;
        web.post(() -> web.evaluateJavascript(
                "window.md_portals_on_contacts && window.md_portals_on_contacts(" + json + ")", null));
    }

    /**
     * Returns a JSON object with success and a contacts array, plus error on failure and denied
     * when the permission is missing. One query over the Data table returns rows of five data
     * kinds sorted by display name. Rows are grouped by contact id in insertion-ordered maps, so
     * contacts come out in the order their first row appeared.
     */
    private String readDeviceContactsJson() {
        JSONObject out = new JSONObject();
        JSONArray list = new JSONArray();
        try {
            out.put("success", true);
            out.put("contacts", list);
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                out.put("success", false);
                out.put("denied", true);
                out.put("error", "Allow Contacts to import from this phone");
                return out.toString();
            }
            ContentResolver resolver = activity.getContentResolver();
            // Keyed by contact id. The email and phone lists are created together with each row,
            // so later lookups for a known id never return null.
            Map<Long, JSONObject> byId = new LinkedHashMap<>();
            Map<Long, List<String>> emails = new LinkedHashMap<>();
            Map<Long, List<String>> phones = new LinkedHashMap<>();
            Cursor cur = resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                    },
                    ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?)",
                    new String[]{
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    },
                    ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            // A null cursor yields success with an empty list.
            if (cur == null) {
                out.put("contacts", list);
                return out.toString();
            }
            try {
                int iId = cur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int iMime = cur.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int iName = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                // data1 holds the phone number, e-mail address or company name depending on the row type
                int iData1 = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int iGiven = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int iFamily = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                int iStreet = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                int iCity = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                int iRegion = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                int iPost = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                int iCountry = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                while (cur.moveToNext()) {
                    // Rows without a positive contact id cannot be grouped and are skipped.
                    long cid = iId >= 0 ? cur.getLong(iId) : 0L;
                    if (cid <= 0) continue;
                    JSONObject row = byId.get(cid);
                    if (row == null) {
                        row = new JSONObject();
                        // The display name of the contact's first row is set here. Because putStr
                        // never overwrites, the name from a structured-name row only fills the
                        // field if this one was empty.
                        putStr(row, "name", col(cur, iName));
                        byId.put(cid, row);
                        emails.put(cid, new ArrayList<>());
                        phones.put(cid, new ArrayList<>());
                    }
                    String mime = col(cur, iMime);
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                        putStr(row, "first_name", col(cur, iGiven));
                        putStr(row, "last_name", col(cur, iFamily));
                        putStr(row, "name", col(cur, iName));
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                        // Phones and emails collect every distinct trimmed value, while
                        // single-valued fields such as company and address keep only the first
                        // non-empty value seen.
                        addUnique(phones.get(cid), col(cur, iData1));
                    } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                        addUnique(emails.get(cid), col(cur, iData1));
                    } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                        putStr(row, "company", col(cur, iData1));
                    } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                        putStr(row, "address", col(cur, iStreet));
                        putStr(row, "city", col(cur, iCity));
                        putStr(row, "state", col(cur, iRegion));
                        putStr(row, "postal_code", col(cur, iPost));
                        putStr(row, "country", col(cur, iCountry));
                    }
                }
            } finally {
                cur.close();
            }
            // At most 1500 contacts are emitted. Only contacts that pass the filter below are
            // counted, so skipped entries do not use up the limit.
            int n = 0;
            for (Map.Entry<Long, JSONObject> e : byId.entrySet()) {
                if (n >= 1500) break;
                JSONObject row = e.getValue();
                List<String> em = emails.get(e.getKey());
                List<String> ph = phones.get(e.getKey());
                // The first collected email and phone become the main fields, and the rest go into
                // notes through extraNotes.
                if (em != null && !em.isEmpty()) putStr(row, "email", em.get(0));
                if (ph != null && !ph.isEmpty()) putStr(row, "phone", ph.get(0));
                putStr(row, "notes", extraNotes(em, ph));
                // A contact holding only address fields or notes is left out.
                if (row.has("first_name") || row.has("last_name") || row.has("name")
                        || row.has("email") || row.has("phone") || row.has("company")) {
                    putStr(row, "source", "device_import");
                    putStr(row, "contact_type", "customer");
                    list.put(row);
                    n++;
                }
            }
            out.put("contacts", list);
        } catch (Exception e) {
            try {
                out.put("success", false);
                out.put("error", "Could not read contacts from this phone");
            } catch (Exception ignored) {}
        }
        return out.toString();
    }

    /**
     * Returns "" for a missing column (index -1), a null cell or a read error, and the trimmed
     * text otherwise, so callers never see null.
     */
    private static String col(Cursor cur, int idx) {
        if (idx < 0 || cur.isNull(idx)) return "";
        try {
            String s = cur.getString(idx);
            return s == null ? "" : s.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores the trimmed value only if it is non-empty and the key is not yet set, so the first
     * non-empty value per key wins. Example: putting "name" as " " and then "Ann" stores "Ann"; a
     * later "Bob" is ignored.
     */
    private static void putStr(JSONObject o, String key, String val) {
        if (o == null || key == null || val == null) return;
        String t = val.trim();
        if (t.isEmpty()) return;
        try {
            if (!o.has(key)) o.put(key, t);
        } catch (Exception ignored) {}
    }

    /**
     * Adds the trimmed value unless it is empty or already present. The comparison is exact, so
     * two differently formatted copies of one number both stay.
     */
    private static void addUnique(List<String> list, String val) {
        if (list == null) return;
        String v = val == null ? "" : val.trim();
        if (v.isEmpty() || list.contains(v)) return;
        list.add(v);
    }

    /**
     * Lists every email and phone after the first, each group on its own line. Example: emails [a,
     * b, c] and phones [p, q] give "Also email: b, c", a newline, then "Also phone: q". With at
     * most one of each it returns an empty string, which putStr then skips.
     */
    private static String extraNotes(List<String> emails, List<String> phones) {
        StringBuilder sb = new StringBuilder();
        if (emails != null && emails.size() > 1) {
            sb.append("Also email: ");
            for (int i = 1; i < emails.size(); i++) {
                if (i > 1) sb.append(", ");
                sb.append(emails.get(i));
            }
        }
        if (phones != null && phones.size() > 1) {
            if (sb.length() > 0) sb.append('\n');
            sb.append("Also phone: ");
            for (int i = 1; i < phones.size(); i++) {
                if (i > 1) sb.append(", ");
                sb.append(phones.get(i));
            }
        }
        return sb.toString();
    }

    // ── Pedometer / step tracker ─────────────────────────────────────────────

    @JavascriptInterface
    public boolean hasPedometerService() {
        // Always true; whether the service is actually running is reported by isPedometerRunning.
        return true;
    }

    @JavascriptInterface
    public boolean isPedometerRunning() {
        return StepTrackerService.isRunning();
    }

    @JavascriptInterface
    public void startPedometer(final String sensitivity) {
        // A null or empty sensitivity defaults to "normal"; any other string is passed through
        // unchecked.
        final String sens = (sensitivity == null || sensitivity.isEmpty()) ? "normal" : sensitivity;
        new Handler(Looper.getMainLooper()).post(() -> activity.startStepTracking(sens));
    }

    @JavascriptInterface
    public void stopPedometer() {
        new Handler(Looper.getMainLooper()).post(() -> StepTrackerService.stop(activity));
    }

    /** Returns the step delta from the step tracker service. */
    @JavascriptInterface
    public int consumeStepDelta() {
        return StepTrackerService.consumeDelta();
    }

    @JavascriptInterface
    public int getSessionSteps() {
        return StepTrackerService.getSessionSteps();
    }

    @JavascriptInterface
    public int getStepCount() {
        // Returns the same session count as getSessionSteps.
        return StepTrackerService.getSessionSteps();
    }

    @JavascriptInterface
    public String getPedometerSnapshot() {
        return StepTrackerService.snapshotJson();
    }

    // ── NFC ───────────────────────────────────────────────────────────────────

    @JavascriptInterface
    public boolean nfcAvailable() {
        // Each NFC method prefers the helper from setNfcHelper and falls back to the activity's;
        // with neither, the answer is false.
        PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
        return h != null && h.isAvailable();
    }

    @JavascriptInterface
    public boolean nfcEnabled() {
        PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
        return h != null && h.isEnabled();
    }

    @JavascriptInterface
    public boolean nfcListening() {
        PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
        return h != null && h.isListening();
    }

    @JavascriptInterface
    public String nfcStatus() {
        PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
        if (h == null) {
            // Without a helper, a fixed status with all three flags false is returned.
            return "{\"available\":false,\"enabled\":false,\"listening\":false}";
        }
        return h.statusJson();
    }

    @JavascriptInterface
    public void startNfcListen(final String mode) {
        // Listening starts on the main thread; with no helper the request is silently dropped.
        new Handler(Looper.getMainLooper()).post(() -> {
            PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
            if (h == null) return;
            h.startListen(mode);
        });
    }

    @JavascriptInterface
    public void stopNfcListen() {
        new Handler(Looper.getMainLooper()).post(() -> {
            PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
            if (h != null) h.stopListen();
        });
    }
}

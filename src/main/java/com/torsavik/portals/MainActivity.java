/*
 * Loads the portal address from preferences into a WebView with JavaScript and DOM storage on, and
 * registers the bridge and the NFC helper so the page can reach the phone. Page loads toggle a
 * busy view, and the chrome client decides which camera or microphone requests the page gets and
 * runs file choosers through onActivityResult. After the first load it asks for the notification
 * permission on Android 13 and later, and only once that is held does it start the bridge's three
 * sync schedules. onStart and onStop drive the biometric lock, and permission results go back to
 * the bridge, chosen by request code.
 */
package com.torsavik.portals;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the portal in the WebView and lends it the phone through NativeBridge, registered as
 * MDPortalsNative. The bridge calls back here for whatever needs the activity: links, the lock,
 * permissions and the pedometer.
 */
public class MainActivity extends Activity {

    /** The portal loaded when the preference portal_url is not set. */
    static final String DEFAULT_PORTAL_URL = "https://portals.torsavik.com/";

    /**
     * Request codes this class issues. onRequestPermissionsResult also routes 71 (location) and 76
     * (contacts), which the bridge's requests carry, so a new code must not reuse either value.
     */
    private static final int REQ_MEDIA = 72;
    private static final int REQ_NOTIFICATIONS = 73;
    private static final int REQ_FILE = 74;

    private WebView web;
    private NativeBridge bridge;
    private PosNfcHelper nfcHelper;
    /**
     * The page's pending chooser callback. There is at most one at a time, and it is set back to
     * null once answered.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Set only by a successful prompt and cleared in onStop, so each return from the background
     * asks again.
     */
    private boolean unlocked;

    /** The portal's address: the preference portal_url in the bridge's file, or the default. */
    static String portalUrl(Context ctx) {
        // The sync workers call this too, so a changed portal_url takes effect at their next run
        // without restarting anything.
        return ctx.getSharedPreferences("md_portals_native", Context.MODE_PRIVATE)
                .getString("portal_url", DEFAULT_PORTAL_URL);
    }

    /** What a tap on one of the app's notifications opens. */
    static PendingIntent openIntent(Context ctx) {
        // Every notification uses request code 0 and the same intent, so they all share one
        // PendingIntent. FLAG_IMMUTABLE is required on Android 12 and later.
        return PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        final View busy = findViewById(R.id.busy);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The bridge must exist before it is registered. It gets the NFC helper afterwards so the
        // page can switch reader mode on and off.
        bridge = new NativeBridge(this, web);
        web.addJavascriptInterface(bridge, "MDPortalsNative");
        nfcHelper = new PosNfcHelper(this, web);
        bridge.setNfcHelper(nfcHelper);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The busy view stays visible from the start of each navigation until
                // onPageFinished hides it.
                busy.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                busy.setVisibility(View.GONE);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The page gets the camera or microphone only where the app holds that permission.
                List<String> grant = new ArrayList<>();
                // For example, if the page asks for video and audio while only CAMERA is held,
                // just RESOURCE_VIDEO_CAPTURE is granted.
                for (String r : request.getResources()) {
                    if ((PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && granted(Manifest.permission.CAMERA))
                            || (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && granted(Manifest.permission.RECORD_AUDIO))) {
                        grant.add(r);
                    }
                }
                // When nothing qualifies the request is denied outright, rather than granted an
                // empty list.
                if (grant.isEmpty()) request.deny();
                else request.grant(grant.toArray(new String[0]));
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // If a chooser is still pending, its callback is answered with null (nothing
                // picked) before the new one replaces it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                startActivityForResult(Intent.createChooser(params.createIntent(), getString(R.string.file_chooser_title)), REQ_FILE);
                // Returning true tells the WebView that the app will answer the callback itself.
                return true;
            }
        });
        web.loadUrl(portalUrl(this));

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, syncing starts
        // at once; if the permission is refused, it never starts in this run.
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFICATIONS);
        } else {
            startNotifications();
        }
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void startNotifications() {
        bridge.startMailNotifications();
        bridge.startWeatherAlertNotifications();
        bridge.startMalNotifications();
    }

    public PosNfcHelper getNfcHelper() {
        return nfcHelper;
    }

    /** Opens an http or https address in another app; throws for any other kind of link. */
    public void openExternalUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Not a web address: " + url);
        }
        // CATEGORY_BROWSABLE limits the intent to apps that accept links from a browser.
        startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    public void openExternalUri(Uri uri) {
        // No scheme check and no category here; the tests send mailto links this way.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground. Because onStop clears unlocked, each return
        // raises the prompt.
        lockIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unlocked = false;
    }

    /**
     * With the biometric preference on, the portal stays hidden until the prompt succeeds; an
     * error or cancel closes the app. Phones older than Android 9 have no BiometricPrompt.
     */
    void lockIfNeeded() {
        // Returns early when already unlocked, when the bridge's preference is off, or below API
        // 28.
        if (unlocked || !bridge.biometricEnabled() || Build.VERSION.SDK_INT < 28) return;
        // INVISIBLE keeps the page's layout and state while it is hidden.
        web.setVisibility(View.INVISIBLE);
        new BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_sub))
                .setNegativeButton(getString(android.R.string.cancel), getMainExecutor(), (dialog, which) -> finish())
                .build()
                .authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        unlocked = true;
                        web.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // A user cancel also arrives here as an error, so it closes the app.
                        finish();
                    }
                });
    }

    /** Asks for the camera and/or microphone, those not yet granted. */
    void requestMediaPermission(boolean camera, boolean mic) {
        List<String> ask = new ArrayList<>();
        if (camera && !granted(Manifest.permission.CAMERA)) ask.add(Manifest.permission.CAMERA);
        if (mic && !granted(Manifest.permission.RECORD_AUDIO)) ask.add(Manifest.permission.RECORD_AUDIO);
        // When everything asked for is already held, no request is made and no result callback
        // follows.
        if (!ask.isEmpty()) requestPermissions(ask.toArray(new String[0]), REQ_MEDIA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean any = false;
        // "any" means at least one grant. For example, a location answer of {GRANTED, DENIED}
        // still pushes a location.
        for (int result : grantResults) any |= result == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 71) {
            if (any) bridge.pushLocation(); else bridge.pushLocationDenied();
        } else if (requestCode == 76) {
            if (any) bridge.pushContacts(); else bridge.pushContactsDenied();
        } else if (requestCode == REQ_NOTIFICATIONS && any) {
            // When notifications are refused nothing starts; the other request codes are ignored.
            startNotifications();
        }
    }

    void startStepTracking(String sensitivity) {
        // startForegroundService requires the service to call startForeground soon after starting,
        // which StepTrackerService does in onStartCommand.
        startForegroundService(new Intent(this, StepTrackerService.class)
                .putExtra(StepTrackerService.EXTRA_SENSITIVITY, sensitivity));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, or for a chooser already answered, are ignored.
        if (requestCode != REQ_FILE || fileCallback == null) return;
        // A cancel, or a result without data, gives null, which tells the page that nothing was
        // picked.
        Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
        fileCallback.onReceiveValue(picked == null ? null : new Uri[]{ picked });
        fileCallback = null;
    }
}

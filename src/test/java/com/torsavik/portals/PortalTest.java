package com.torsavik.portals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity in Robolectric, with WorkManager's test set-up, and finds the bridge it registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView web;
    protected NativeBridge bridge;

    @Before
    public void initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void closeWorkManager() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** Launches with notifications already allowed, so that no permission request is pending. */
    protected void launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
    }

    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web);
        bridge = (NativeBridge) shadowOf(web).getJavascriptInterface("MDPortalsNative");
    }

    /** The preference that points the app at its portal, as runs and tests set it. */
    protected static void setPortal(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("md_portals_native", 0).edit()
                .putString("portal_url", url).commit();
    }

    /** Runs what the bridge posted to the main thread and returns the last script given to the page. */
    protected String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}

/*
 * Turns on NFC reader mode for the activity when the page asks. Each tag read is turned into a
 * JSON object with its UID in hex, its short tech names and the mode the page passed, and that
 * object is run as a script call on the WebView's thread. statusJson and the getters let the
 * bridge report whether NFC exists, is switched on and is listening.
 */
package com.torsavik.portals;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NFC for the point-of-sale page: reader mode on the activity, and each tag read handed to the
 * page's window.md_portals_on_nfc callback.
 */
public class PosNfcHelper {
    private final Activity activity;
    private final WebView web;
    /**
     * Null on phones without NFC. isAvailable and isEnabled check for that before any adapter
     * call.
     */
    private final NfcAdapter adapter;
    /**
     * onTag runs on a thread other than the main one, and the bridge may read these fields from
     * yet another, hence volatile.
     */
    private volatile boolean listening;
    private volatile String mode;

    public PosNfcHelper(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        this.adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isListening() {
        return listening;
    }

    public String statusJson() {
        return "{\"available\":" + isAvailable() + ",\"enabled\":" + isEnabled() + ",\"listening\":" + listening + "}";
    }

    /** Turns on reader mode for NFC-A, B, F and V; does nothing while the adapter is off. */
    public void startListen(String mode) {
        // When NFC is off or absent the call does nothing, and listening stays false.
        if (!isEnabled()) return;
        this.mode = mode;
        adapter.enableReaderMode(activity, this::onTag,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                        | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        listening = true;
    }

    public void stopListen() {
        // Reader mode is only disabled if it was enabled, so stopping twice, or with no adapter,
        // makes no adapter call.
        if (listening) adapter.disableReaderMode(activity);
        listening = false;
    }

    private void onTag(Tag tag) {
        StringBuilder uid = new StringBuilder();
        // Each byte becomes two uppercase hex digits; the bytes 0x04 and 0xA1 give "04A1".
        for (byte b : tag.getId()) uid.append(String.format("%02X", b));
        List<String> techs = new ArrayList<>();
        // Keeps what follows the last dot, so "android.nfc.tech.NfcA" becomes "NfcA".
        for (String tech : tag.getTechList()) techs.add(tech.substring(tech.lastIndexOf('.') + 1));
        final String json = "{\"uid\":\"" + uid + "\",\"techs\":" + new JSONArray(techs)
                + ",\"mode\":" + JSONObject.quote(mode) + "}";
        // evaluateJavascript must run on the WebView's thread, hence post. The guard makes the
        // call a no-op when the page defines no handler.
        web.post(() -> web.evaluateJavascript(
                "window.md_portals_on_nfc && window.md_portals_on_nfc(" + json + ")", null));
    }
}

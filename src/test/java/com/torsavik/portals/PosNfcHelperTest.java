/*
 * Checks the bridge's NFC calls against Robolectric's NFC shadows. With no NFC hardware, a listen
 * request leaves everything off. With hardware present and the adapter enabled, listening turns on
 * reader mode, and each discovered tag reaches the page as a script call that carries the listen
 * mode. Stopping turns reader mode off again. Each bridge call is followed by lastScript, which
 * idles the main looper so the bridge's posted work has run before the asserts.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

public class PosNfcHelperTest extends PortalTest {

    @Test
    public void withoutNfcNothingListens() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        launch();
        bridge.startNfcListen("pay");
        lastScript();
        assertFalse(bridge.nfcListening());
        assertEquals("{\"available\":false,\"enabled\":false,\"listening\":false}", bridge.nfcStatus());
    }

    @Test
    public void aTagReadWhileListeningReachesThePage() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        launch();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        bridge.startNfcListen("pay");
        lastScript();
        assertEquals("{\"available\":true,\"enabled\":true,\"listening\":true}", bridge.nfcStatus());
        assertTrue(shadowOf(adapter).isInReaderMode());

        // The uid in the expected script is the tag id bytes in uppercase hex: 0x04, 0xA1, 0x0F
        // give 04A10F. The two tech ids come back as the names NfcA and IsoDep, in the order given
        // here.
        Tag tag = Tag.createMockTag(new byte[]{ 0x04, (byte) 0xA1, 0x0F },
                new int[]{ TagTechnology.NFC_A, TagTechnology.ISO_DEP }, new Bundle[]{ new Bundle(), new Bundle() }, 0L);
        shadowOf(adapter).dispatchTagDiscovered(tag);
        // The && guard means a page without a md_portals_on_nfc handler just skips the call.
        assertEquals("window.md_portals_on_nfc && window.md_portals_on_nfc("
                + "{\"uid\":\"04A10F\",\"techs\":[\"NfcA\",\"IsoDep\"],\"mode\":\"pay\"})", lastScript());

        bridge.stopNfcListen();
        lastScript();
        assertFalse(bridge.nfcListening());
        assertFalse(shadowOf(adapter).isInReaderMode());
    }
}

package org.valtebex.warning.Eid;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import cn.telvotec.tools.nfc.NFCManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

/** The device's NFC for the real-name tests. */
public final class RealNameTestSupport {

    private RealNameTestSupport() {
    }

    /** The device has NFC, switched on or off (NFCManager keeps the adapter it first saw). */
    public static void nfc(boolean enabled) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ReflectionHelpers.setStaticField(NFCManager.class, "oneInstance", null);
        shadowOf(NFCManager.getInstance(RuntimeEnvironment.getApplication()).getAdapter()).setEnabled(enabled);
    }

    /** The device has no NFC. */
    public static void noNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        ReflectionHelpers.setStaticField(NFCManager.class, "oneInstance", null);
    }
}

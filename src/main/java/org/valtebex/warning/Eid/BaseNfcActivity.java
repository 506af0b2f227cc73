package org.valtebex.warning.Eid;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import cn.telvotec.api.DeviceReader;

import org.valtebex.warning.Eid.test.SignTest;

/**
 * While the screen is in front, every IsoDep card tapped goes to execute(), unless a PIN entry or
 * a read is under way (isNfcBusy).
 */
public abstract class BaseNfcActivity extends BaseActivity {

    protected boolean isNfcBusy = false;
    protected DeviceReader reader;

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // The system fills the tag into the intent, so it must stay mutable.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            adapter.enableForegroundDispatch(this, pendingIntent,
                    new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                    new String[][]{{IsoDep.class.getName()}});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        IsoDep iso = tag == null ? null : IsoDep.get(tag);
        if (iso != null && !isNfcBusy) {
            isNfcBusy = true;
            execute(iso);
        }
    }

    protected abstract void execute(IsoDep iso);

    /**
     * Runs on a worker thread, against the card in reader. "sign" is the only test the app runs.
     */
    protected BaseApiTest.ResultData runTests(String apiName, String pin, String time) {
        return new SignTest(this, reader, pin, time).perform();
    }

    protected void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    protected void openNFCSettings() {
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }
}

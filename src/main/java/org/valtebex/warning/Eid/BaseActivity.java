/*
 * Base activity of the eID screens that caches the Resources in onCreate and reuses one
 * non-cancelable progress dialog for whatever message is shown.
 */
package org.valtebex.warning.Eid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Base of the eID screens: their resources and one progress dialog.
 */
public class BaseActivity extends Activity {

    protected Resources res;
    private ProgressDialog progressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
    }

    public void showProgressDlg(String message) {
        // A finishing activity's window may be going away, so no dialog is shown then.
        if (isFinishing()) {
            return;
        }
        // Created on first use and reused, so later calls only change the message.
        if (progressDlg == null) {
            progressDlg = new ProgressDialog(this);
            progressDlg.setCancelable(false);
        }
        progressDlg.setMessage(message);
        progressDlg.show();
    }

    public void hideProgressDlg() {
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
    }
}

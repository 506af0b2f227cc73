/*
 * Builds the loading dialog with its own style and layout. Instances come only from createDialog,
 * and a touch outside does not dismiss it.
 */
package org.valtebex.view;

import android.app.Dialog;
import android.content.Context;

import org.valtebex.warning.R;

/**
 * A small "loading" dialog shown while a request runs.
 */
public class CustomProgressDialog extends Dialog {

    private CustomProgressDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        setContentView(R.layout.custom_progress_dialog);
        setCanceledOnTouchOutside(false);
    }

    public static CustomProgressDialog createDialog(Context context) {
        return new CustomProgressDialog(context);
    }
}

/*
 * Keeps one app-wide instance that holds the application context and the last Toast. That toast is
 * cancelled before each new one, so rapid calls don't queue up.
 */
package org.valtebex.Utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; a new one replaces the one still showing.
 */
public class ToastShow {
    private static ToastShow instance;
    private Context context;
    private Toast toast;

    private ToastShow() {
    }

    public static ToastShow getInstance(Context context) {
        if (instance == null) {
            instance = new ToastShow();
        }
        // The application context is kept rather than the caller's, so the shared instance does
        // not keep an activity alive.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void toastShow(String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }
}

// Stand-in for the Umeng push SDK (com.umeng.message): what a tap on a push notification does.
// handleMessage runs a tap: the notification goes, then the message's after_open picks the action.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    public void handleMessage(Context context, UMessage msg) {
        dismissNotification(context, msg);
        switch (msg.after_open) {
            case "open_url":
                openUrl(context, msg);
                break;
            case "open_activity":
                openActivity(context, msg);
                break;
            case "custom":
                dealWithCustomAction(context, msg);
                break;
            case "auto_update":
                autoUpdate(context, msg);
                break;
            default:
                launchApp(context, msg);
                break;
        }
    }

    /** The stand-in posts no notification of its own, so there is none to remove. */
    public void dismissNotification(Context context, UMessage msg) {
    }

    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Starting the named activity, with the message's extras, is the subclass's part. */
    public void openActivity(Context context, UMessage msg) {
    }

    public void openUrl(Context context, UMessage msg) {
        if (!TextUtils.isEmpty(msg.url)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** A custom action is the app's own. */
    public void dealWithCustomAction(Context context, UMessage msg) {
    }

    /** The stand-in has no update to fetch. */
    public void autoUpdate(Context context, UMessage msg) {
    }
}

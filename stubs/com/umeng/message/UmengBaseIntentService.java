// Stand-in for the Umeng push SDK (com.umeng.message): the service a push is delivered to. Each
// Intent it is started with carries one message, as JSON in the extra "body", and is handed to
// onMessage on the service's worker thread.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.umeng.common.message.Log;

public abstract class UmengBaseIntentService extends IntentService {

    public UmengBaseIntentService() {
        super("UmengBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onMessage(this, intent);
        }
    }

    protected void onMessage(Context context, Intent intent) {
        Log.d("UmengBaseIntentService", "message delivered");
    }
}

// Stand-in for the Umeng push SDK (com.umeng.message): a push service. It registers this device
// under an id made from its ANDROID_ID, and keeps the app's push service class (an
// UmengBaseIntentService that is started with each message in the extra "body") and notification
// click handler (whose handleMessage is what a tap on a notification runs).
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.common.DeviceAccount;

public class PushAgent {
    private static PushAgent instance;

    private final Context context;
    private Class<? extends UmengBaseIntentService> pushIntentServiceClass;
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /** Registers this device; its id reaches the callback on the main thread, as a server's answer would. */
    public void enable(final IUmengRegisterCallback callback) {
        final String registrationId = DeviceAccount.id(context, "push:" + context.getPackageName());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRegistered(registrationId);
            }
        });
    }

    /** The stand-in always logs. */
    public void setDebugMode(boolean debugMode) {
    }

    public void setPushIntentServiceClass(Class<? extends UmengBaseIntentService> serviceClass) {
        pushIntentServiceClass = serviceClass;
    }

    public Class<? extends UmengBaseIntentService> getPushIntentServiceClass() {
        return pushIntentServiceClass;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }
}

/*
 * Application that keeps a static application context for code without one, and sets up push
 * handling in onCreate.
 */
package org.valtebex.warning;

import android.app.Application;
import android.content.Context;

import com.umeng.message.PushAgent;

import org.valtebex.Umeng.CustomNotificationHandler;
import org.valtebex.Umeng.PushIntentService;

public class CcserApplication extends Application {

    /**
     * Set in onCreate, which runs before any activity. Code with no Context of its own reads it,
     * such as BizService.GetSign.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // 推送消息由PushIntentService处理，通知的点击由CustomNotificationHandler处理
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setPushIntentServiceClass(PushIntentService.class);
        mPushAgent.setNotificationClickHandler(new CustomNotificationHandler());
    }
}

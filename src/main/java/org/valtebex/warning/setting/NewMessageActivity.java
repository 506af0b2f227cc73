/*
 * Shows the text of one message, passed in the SYSTEM_CONTENT extra. When the launching intent
 * also carries a non-empty "mid", it cancels all of this app's notifications and tells the server
 * that message is read. Back, from the button or the key, finishes the screen if MessageActivity
 * is the base of a running task. Otherwise it opens MessageActivity first, so leaving this screen
 * lands on the message list.
 */
package org.valtebex.warning.setting;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.List;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class NewMessageActivity extends BaseActivity {

    public static final String TAG = "NewMessageActivity";
    /**
     * Extra key under which MessageActivity puts the message text.
     */
    public static final String SYSTEM_CONTENT = "system_conten";
    private TextView system_content;
    private TextView back;
    private String mid;
    private final int MY_PERMISSIONS_REQUEST_SMS = 2016;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);
        system_content = (TextView) findViewById(R.id.system_content);
        Intent intent = getIntent();
        system_content.setText(intent.getStringExtra(SYSTEM_CONTENT));
        mid = intent.getStringExtra("mid");
        // MessageActivity never puts "mid", so opening from the list skips this step; that path
        // marks the item read through MessagePresenter instead.
        if (!GeneralUtil.isEmpty(mid)) {
            NotificationManager manager = (NotificationManager) getSystemService
                    (Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
            clear(mid);
        }
        back = (TextView) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // MessageActivity is counted only when it is the base activity of a running task,
                // as checked by isExsitMianActivity.
                if (isExsitMianActivity(MessageActivity.class)){
                    finish();
                }else {
                    MyLog.d(TAG,"MessageActivity不存在");
                    Intent intent = new Intent();
                    intent.setClass(NewMessageActivity.this,MessageActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected boolean isShowBacking() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same decision as the back button. After finishing, it returns false instead of passing
        // the key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isExsitMianActivity(MessageActivity.class)){
                finish();
            }else {
                MyLog.d(TAG,"MessageActivity不存在");
                Intent intent = new Intent();
                intent.setClass(NewMessageActivity.this,MessageActivity.class);
                startActivity(intent);
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only when cls resolves to a component that is the base activity of one of at
     * most 10 running tasks.
     */
    private boolean isExsitMianActivity(Class cls) {
        Intent intent = new Intent(this, cls);
        ComponentName cmpName = intent.resolveActivity(getPackageManager());
        boolean flag = false;
        if (cmpName != null) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            @SuppressWarnings("deprecation")
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);  //获取运行的栈
            for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
                if (taskInfo.baseActivity.equals(cmpName)) { //说明它已经启动了
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    public void clear(String mid) {
        // Reads the credentials through the application-wide context rather than this activity.
        CCSERConfig instance = CCSERConfig.getInstance(CcserApplication.context);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("ccserm", "YOUR_CCSERM_KEY");
        hashMap.put("token", instance.getToken());
        hashMap.put("tokenid", instance.getTokenId());
        hashMap.put("mid", mid);
        hashMap.put("v", "1");

        OkHttpClientManager.postAsyn("https://app.example/Api/message/messageRead", hashMap, new OkHttpClientManager
                .ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                // Neither branch acts on the reply, so the screen stays the same whether the read
                // succeeds or fails. Request errors are only logged.
                switch (response.getCode()) {
                    case "10000":

                        break;
                    default:
                }
            }
        });
    }
}

/*
 * Handles taps on push notifications from the Umeng SDK by routing them to app screens.
 * openActivity starts the activity named in the message, carrying its extras. dealWithCustomAction
 * switches on the message's custom string to open the message list, a binding-request dialog, an
 * alert detail screen or the system-message screen, passing selected extras. The other overrides
 * log and defer to the base class. Every intent started here gets FLAG_ACTIVITY_NEW_TASK, which
 * starting an activity from a non-activity context requires.
 */
package org.valtebex.Umeng;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.common.message.Log;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.valtebex.Utils.MyLog;
import org.valtebex.warning.AlertDialogActivity;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.setting.MessageActivity;
import org.valtebex.warning.setting.NewMessageActivity;

//自定义自己的NotificationClickHandler
public class CustomNotificationHandler extends UmengNotificationClickHandler {
	private static final String TAG = CustomNotificationHandler.class.getName();

	@Override
	public void dismissNotification(Context context, UMessage msg) {
		Log.d(TAG, "dismissNotification");
		//dismissNotification方法用于移除通知栏通知。
		super.dismissNotification(context, msg);
	}

	@Override
	public void launchApp(Context context, UMessage msg) {
		//launchApp方法用于点击通知栏时启动Launcher Activity。
		Log.d(TAG, "launchApp");
		super.launchApp(context, msg);
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("action", "launch_app");
	}

	/**
	 * When the message names an activity, all extras are copied onto the intent and alert_id is
	 * set again explicitly. Otherwise the base handler is called.
	 */
	@Override
	public void openActivity(Context context, UMessage msg) {

		// A null, empty or whitespace-only activity name falls through to the base handler.
		if(msg.activity != null && !(TextUtils.isEmpty(msg.activity.trim()))){
			Intent intent = new Intent();
			// Extras are copied before the target class is set, and the class name is used as
			// given, so it must be a fully qualified activity in this app's package.
			addMessageExtras(intent, msg);
			intent.setClassName(context, msg.activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If the extras have no alert_id key, this writes a null extra under that key.
			intent.putExtra("alert_id",msg.extra.get("alert_id"));
			context.startActivity(intent);
		} else {
			super.openActivity(context, msg);
		}
		MyLog.d(TAG, "openActivity");
		Map<String, String> extra = msg.extra;
		// Logs the ceshi extra whenever any extras exist, which logs null when that key is absent.
		if (extra.size() >= 1) {
			MyLog.d(TAG, extra.get("ceshi"));
		}else{
			MyLog.d(TAG, "空的");
		}
	}

	@Override
	public void openUrl(Context context, UMessage msg) {
		Log.d(TAG, "openUrl");
		super.openUrl(context, msg);
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("action", "open_url");
	}

	@Override
	public void dealWithCustomAction(Context context, UMessage msg) {
		//dealWithCustomAction方法用于处理自定义行为。自定义行为即在消息中选择自定义事件时执行的自定义动作。
		super.dealWithCustomAction(context, msg);
		MyLog.d("消息处理",msg.custom);
		// The base handler runs first, then this switch; a null custom throws
		// NullPointerException, and any unlisted value does nothing.
		switch (msg.custom) {

			case "messageWarning":
				//当有消息通知时，点击进入到消息列表界面，MessageActivity
				MyLog.d("消息处理","点击进入到消息列表");
				Intent intent = new Intent();
				intent.setClass(context, MessageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;

			case "guardian":
				// 点击进入到申请绑定界面。
				Intent intent3 = new Intent();
				intent3.setClass(context, AlertDialogActivity.class);
				intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The guardian case forwards the four extras uname, mobile, chldname and chldid
				// under the same names.
				intent3.putExtra("uname", msg.extra.get("uname"));
				intent3.putExtra("mobile", msg.extra.get("mobile"));
				intent3.putExtra("chldname", msg.extra.get("chldname"));
				intent3.putExtra("chldid", msg.extra.get("chldid"));
				context.startActivity(intent3);
				break;

			case "warning":
				//告诉用户有预警，点击进入到预警界面。
				Intent intent2 = new Intent();
				intent2.setClass(context, AlertDetailInfoActivity.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The alert's wid extra is passed under AlertDetailInfoActivity.ALERT_ID, not
				// under the name wid.
				intent2.putExtra(AlertDetailInfoActivity.ALERT_ID, msg.extra.get("wid"));
				context.startActivity(intent2);
				break;

			case "systemMessage":
				//系统消息，点击进入到系统消息界面
				MyLog.d("消息处理","点击进入到消息列表");
				Intent intent4 = new Intent();
				intent4.setClass(context,NewMessageActivity.class);
				intent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The message extra is renamed to system_conten for the target screen.
				intent4.putExtra("system_conten",msg.extra.get("message"));
				context.startActivity(intent4);
				break;
			default:
				break;
		}
	}

	@Override
	public void autoUpdate(Context context, UMessage msg) {
		Log.d(TAG, "autoUpdate");
		super.autoUpdate(context, msg);
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("action", "auto_update");
	}

	/**
	 * Copies every extra with a non-null key onto the intent as a String extra and returns the
	 * same intent; if the intent, message or extras are null, the intent comes back unchanged.
	 */
	private Intent addMessageExtras(Intent intent, UMessage msg) {
		if (intent == null || msg == null || msg.extra == null) {
			return intent;
		}
		Iterator<Entry<String, String>> it = msg.extra.entrySet().iterator();
		Entry<String, String> entry;
		String key;
		String value;
		while (it.hasNext()) {
			entry = it.next();
			key = entry.getKey();
			value = entry.getValue();
			if (key != null) {
				intent.putExtra(key, value);
			}
		}

		return intent;
	}
}

/*
 * Receives Umeng push payloads, parses the body JSON into a UMessage and reacts according to its
 * custom string and whether the app is in the foreground. In the background, warning, guardian,
 * messageWarning and systemMessage each post a system notification whose tap opens the matching
 * screen. In the foreground, three of those send an "update" broadcast with status "1" from a new
 * thread, and guardian opens its dialog at once. zhoubianyujingtishi broadcasts status "open" only
 * in the foreground. Exceptions are logged and swallowed, so click tracking runs only when no step
 * failed.
 */
package org.valtebex.Umeng;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import java.util.List;

import org.valtebex.Utils.MyLog;
import org.valtebex.warning.AlertDialogActivity;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.valtebex.warning.setting.MessageActivity;
import org.valtebex.warning.setting.NewMessageActivity;
import org.json.JSONObject;

public class PushIntentService extends UmengBaseIntentService {
	private static final String TAG = PushIntentService.class.getName();

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		try {
			//取得消息体
			String message = intent.getStringExtra("body");
			// A missing or malformed body throws here, and the catch below then skips every branch
			// and the tracking call.
			UMessage msg = new UMessage(new JSONObject(message));
			MyLog.d(TAG, "message="+message);    //消息体
			MyLog.d(TAG, "custom="+msg.custom);  //自定义消息的内容
			MyLog.d(TAG, "title="+msg.title);    //通知标题
			MyLog.d(TAG, "text="+msg.text);      //通知内容

			Intent intent1 = new Intent();
			// A null custom throws NullPointerException inside the try and is only logged.
			switch (msg.custom) {
				case "warning":
					// isBackground is given the application's static context rather than the
					// service context passed in.
					if (isBackground(CcserApplication.context)) {
						MyLog.d("kankan", "这是后台");
						intent1.setClass(context, AlertDetailInfoActivity.class);
						intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent1.putExtra(AlertDetailInfoActivity.ALERT_ID, msg.extra.get("wid"));
						intent1.putExtra("mid", msg.extra.get("mid"));
						showNotification(context, msg, intent1);

					} else {
						MyLog.d("kankan", "这是前台");
						// In the foreground no notification is shown; screens learn of the alert
						// only through the broadcast sent by MyServerThread.
						new MyServerThread().start();
					}
					break;
				case "guardian":
					//邀请自己成为守护者
					if (!isBackground(CcserApplication.context)) {
						MyLog.d("kankan", "这是前台");
						intent1.setClass(context, AlertDialogActivity.class);
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent1.putExtra("uname", msg.extra.get("uname"));
						intent1.putExtra("mobile", msg.extra.get("mobile"));
						intent1.putExtra("chldname", msg.extra.get("chldname"));
						intent1.putExtra("chldid", msg.extra.get("chldid"));
						// The foreground guardian case calls the service's own startActivity, so
						// the dialog appears without any notification.
						startActivity(intent1);
					} else {
						//后台
						intent1.setClass(context, AlertDialogActivity.class);
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent1.putExtra("uname", msg.extra.get("uname"));
						intent1.putExtra("mobile", msg.extra.get("mobile"));
						intent1.putExtra("chldname", msg.extra.get("chldname"));
						intent1.putExtra("chldid", msg.extra.get("chldid"));
						showNotification(context, msg, intent1);
					}
					break;

				case "messageWarning":
					// 后台状态走通知栏，点击进入消息列表
					if (isBackground(CcserApplication.context)) {
						MyLog.d("kankan", "这是后台");
						intent1.putExtra("biao", "biao");
						intent1.setClass(context, MessageActivity.class);
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						showNotification(context, msg, intent1);
					} else {
						//前台状态发送广播
						MyLog.d("kankan", "这是前台");
						new MyServerThread().start();
					}
					break;
				case "systemMessage":
					if (isBackground(CcserApplication.context)) {
						// 后台
						MyLog.d("kankan", "这是后台");
						intent1.putExtra("system_conten",msg.extra.get("message"));
						intent1.putExtra("mid", msg.extra.get("mid"));
						intent1.setClass(context, NewMessageActivity.class);
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						showNotification(context, msg, intent1);
					} else {
						MyLog.d("kankan", "这是前台");
						new MyServerThread().start();
					}
					break;
				case "zhoubianyujingtishi":
					MyLog.d("消息推送", "收到了高发预警");
					// In the background this case does nothing, since it has no notification path.
					if (!isBackground(CcserApplication.context)) {
						// msg is captured by the anonymous Runnable, which works because it is
						// never reassigned.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Intent intent6 = new Intent();
								intent6.setAction("update");
								intent6.putExtra("status", "open");
								intent6.putExtra("message", msg.extra.get("message"));
								sendBroadcast(intent6);
							}
						}).start();
					}
					break;
				default:
					break;
			}
			//消息点击统计
			UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
		} catch (Exception e) {
			MyLog.e(TAG,e.getMessage());
		}
	}

	/**
	 * Sends the "update" broadcast with status "1" off the calling thread; receivers can tell it
	 * apart from the status "open" broadcast sent for zhoubianyujingtishi.
	 */
	class MyServerThread extends Thread {
		@Override
		public void run() {
			// 更新UI的地方---发送广播
			Intent intent = new Intent();
			intent.setAction("update");
			intent.putExtra("status", "1");
			sendBroadcast(intent);
		}
	}

	/**
	 * @param context
	 * @param msg  消息体
	 * @param intent 要跳转的目标Intent
	 */
	public void showNotification(Context context,UMessage msg,Intent intent){
		// Casting the millisecond clock to int keeps its low 32 bits, so the value may be
		// negative. Two calls one millisecond apart get ids one apart, so each notification gets
		// its own id and request code and none replaces another.
		int mynotificationcount = (int) System.currentTimeMillis();
		NotificationManager mManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setAutoCancel(true);// 可以被自己删除
		// The notification is built first, and then icon, sound and vibrate defaults, ticker,
		// custom view and tap intent are set directly on its fields.
		Notification notification = builder.build();
		notification.icon = R.mipmap.ic_launcher;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.tickerText = msg.ticker;
		RemoteViews mRemoteViews = new RemoteViews(this.getPackageName(),R.layout.activity_umeng_push);
		mRemoteViews.setImageViewResource(R.id.umeng_view, R.mipmap.ic_launcher);
		mRemoteViews.setTextViewText(R.id.notification_title, msg.title);
		mRemoteViews.setTextViewText(R.id.notification_text, msg.text);
		notification.contentView = mRemoteViews;
		// Using the same number as both request code and notification id keeps each tap intent
		// separate; FLAG_UPDATE_CURRENT replaces the extras only if a code repeats.
		notification.contentIntent = PendingIntent.getActivity(context,
				mynotificationcount, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mManager.notify(mynotificationcount, notification);
	}

	/**
	 * 判断当前应用程序是否后台运行
	 */
	public static boolean isBackground(Context context) {
		MyLog.d("Nat: isBackground.packageName1",context.getPackageName());
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			MyLog.d("Nat: isBackground.processName",appProcess.processName);
			// Only the first process whose name equals the package name decides, and any
			// importance other than IMPORTANCE_FOREGROUND counts as background.
			if (appProcess.processName.equals(context.getPackageName())) {
				MyLog.d("Nat: isBackground.importance",String.valueOf(appProcess.importance));
				if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					MyLog.i("后台", appProcess.processName);
					return true;
				}else {
					MyLog.i("前台", appProcess.processName);
					return false;
				}
			}
		}
		// No matching process returns false, so callers treat the app as being in the foreground.
		return false;
	}
}

/*
 * Shows a pull-to-refresh list of messages and hands every user action to a MessagePresenter,
 * which reports back through the MessageView methods implemented here. Opening the screen posts an
 * automatic refresh. Pulling down reloads page one, reaching the end asks for the next page,
 * tapping a row opens it, and the clear button empties all messages. Each callback switches
 * between the list frame and the empty-state text and ends the refresh or load-more spinner. Back,
 * from the button or the key, finishes the screen when MainActivity is the root of a running task;
 * otherwise it starts MainActivity first.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

import org.valtebex.Adapter.MessageAdapter;
import org.valtebex.Bean.Message;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.Team.TeamApplyActivity;

public class MessageActivity extends BaseActivity implements MessageView {

    private String TAG = "MessageActivity";
    private TextView back;
    private PtrClassicFrameLayout messageFrame;
    private ListView messagelistview;
    private TextView noMessage;
    private MessageAdapter messageAdapter;
    private MessagePresenter presenter;
    private TextView clear;
    /**
     * Read from the launching intent; any non-empty value makes onCreate cancel all notifications
     * this app has posted.
     */
    private String biao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d("MessageActivity","进入该页面");
        setContentView(R.layout.activity_message);
        initView();
        Intent intent = getIntent();
        biao = intent.getStringExtra("biao");
        if (!GeneralUtil.isEmpty(biao)) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
        // The presenter is assigned after initView has installed its listeners. This works because
        // the listeners read the field only when they fire, and the auto-refresh is posted to run
        // later.
        presenter = new MessagePresenter(this, this);
        clear = (TextView) findViewById(R.id.clear);
        clear.setVisibility(View.VISIBLE);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter asks the server to empty every message; on success it clears its
                // list and calls loadMessageFaild to show the empty state.
                presenter.clear();
            }
        });
    }


    private void initView() {
        back = (TextView) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity is counted only when it is the base activity of a running task, as
                // checked by isExsitMianActivity.
                if (isExsitMianActivity(MainActivity.class)){
                    finish();
                }else {
                    MyLog.d(TAG,"MainActivity不存在");
                    Intent intent = new Intent();
                    intent.setClass(MessageActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        messagelistview = (ListView) findViewById(R.id.message_list);
        messageFrame = (PtrClassicFrameLayout) findViewById(R.id.message_frame);
        noMessage = (TextView) findViewById(R.id.no_message);
        messageFrame.setLastUpdateTimeRelateObject(this);
        // After 100 ms this starts the pull-to-refresh animation, which calls onRefreshBegin and
        // so loads page one.
        messageFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageFrame.autoRefresh();
            }
        }, 100);
        messageFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // true resets the presenter to page 1 and replaces the loaded items.
                presenter.doLoadMessage(true);
            }
        });
        messageFrame.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // false advances the presenter's page by one and appends the results.
                presenter.doLoadMessage(false);
            }
        });

        messagelistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position at or past the number of loaded items makes the presenter load the
                // next page instead of opening a message.
                presenter.doOpenMessage(position);
            }
        });
    }

    @Override
    public void loadNewMessage(ArrayList<Message> list) {
        messageFrame.setVisibility(View.VISIBLE);
        noMessage.setVisibility(View.GONE);
        // The adapter is built once, with the list from the first successful refresh. Later calls
        // only notifyDataSetChanged, so the list argument is used only at that first build.
        if (messageAdapter == null) {
            messageAdapter = new MessageAdapter(this, list);
            messagelistview.setAdapter(messageAdapter);
        } else {
            messageAdapter.notifyDataSetChanged();
        }
        // Ends the refresh spinner and re-enables load-more, the same first steps loadMessageFaild
        // takes.
        messageFrame.refreshComplete();
        messageFrame.setLoadMoreEnable(true);
    }

    @Override
    public void showMessageDetails(String wid, String type, String content) {
        MyLog.d("当前type",type);
        // Types "3" and "4" open AlertDetailInfoActivity with wid as "id". Types "1", "2" and "5"
        // show content in NewMessageActivity, or only show a toast when content is empty. Any
        // other type, including unknown ones, opens TeamApplyActivity.
        switch (type) {
            case "3":
            case "4":
                Intent intent2 = new Intent(this, AlertDetailInfoActivity.class);
                intent2.putExtra("id", wid);
                startActivity(intent2);
                break;
            case "1":
            case "2":
            case "5":
                if (GeneralUtil.isEmpty(content)) {
                    ToastShow.getInstance(this).toastShow("未知错误");
                    return;
                }
                Intent intent1 = new Intent(MessageActivity.this, NewMessageActivity.class);
                intent1.putExtra(NewMessageActivity.SYSTEM_CONTENT, content);
                startActivity(intent1);
                break;
            default:
                Intent intent = new Intent(this, TeamApplyActivity.class);
                startActivity(intent);
                MyLog.d(TAG,"检查当前type："+type);
        }
    }

    /**
     * 加载消息异常的回调
     */
    @Override
    public void loadMessageFaild() {
        // Serves both failure and emptiness. The presenter also calls it when a refresh yields no
        // items, after all messages are cleared, and when a read finds the list empty.
        messageFrame.refreshComplete();
        messageFrame.setLoadMoreEnable(true);
        messageFrame.setVisibility(View.GONE);
        noMessage.setVisibility(View.VISIBLE);
    }

    /**
     * 加载更多消息成功的回调
     */
    @Override
    public void loadMoreMessage(ArrayList<Message> list) {
        // Only redraws with notifyDataSetChanged; the list argument is not handed to the adapter
        // here.
        messageAdapter.notifyDataSetChanged();
        messageFrame.loadMoreComplete(true);
    }

    @Override
    public void showNoMoreData() {
        // Passes false, where loadMoreMessage passes true, and tells the user there are no more
        // messages.
        messageFrame.loadMoreComplete(false);
        ToastShow.getInstance(this).toastShow(getString(R.string.no_more_message));
    }

    @Override
    public void showMessage(String message) {
        ToastShow.getInstance(this).toastShow(message);
    }

    @Override
    public void biaojisuccessful(int position) {
        // Redraws only the row at position after the presenter has marked it read.
        messageAdapter.updataView(position, messagelistview);
    }

    @Override
    protected boolean isShowBacking() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MyLog.d("MessageActivity","onNewIntent");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG,"Destroy");
    }

    /**
     * Returns true only when cls resolves to a component that is the base activity of one of at
     * most 10 running tasks. An instance sitting above another root activity in a task is not
     * counted.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same decision as the back button. After finishing, it returns false rather than passing
        // the key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isExsitMianActivity(MainActivity.class)){
                finish();
            }else {
                MyLog.d(TAG,"MainActivity不存在");
                Intent intent = new Intent();
                intent.setClass(MessageActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}

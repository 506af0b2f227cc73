/*
 * Fetches the user's followed alerts from the server and shows them in a list, or shows a "no
 * data" label when there are none. onCreate binds the views and hooks pull-to-refresh to
 * getMyAlerInfo, which also runs from onResume. Each fetch posts the stored credentials
 * asynchronously, and both of its callbacks stop the refresh spinner, clear the shared
 * myAlertList, refill it on success, then call initVertical. initVertical picks which view is
 * visible and rebuilds the adapter over that same list. Tapping a row opens one of two detail
 * screens, chosen by the item's type.
 */
package org.valtebex.warning.person;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Adapter.BaseRecyclerAdapter;
import org.valtebex.Adapter.MyFollowListAdapter;
import org.valtebex.Bean.FollowAlert;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.AlertManger.FindAlertDetialActivity;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

public class MyFollowActivity extends BaseActivity {
    /**
     * The one list shared by the fetch callbacks, the adapter and the click handler, so row
     * positions in the click handler index into whatever the last fetch loaded.
     */
    private ArrayList<FollowAlert> myAlertList;
    private SwipeRefreshLayout mSwipRefreshLy;
    private TextView mNoAlertTv;
    private RecyclerView mAlertListView;
    private MyFollowListAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_follow);
        mSwipRefreshLy = findViewById(R.id.swipe_follow);
        mSwipRefreshLy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyAlerInfo();

            }
        });
        mAlertListView = findViewById(R.id.my_follow_recyclerview);
        mNoAlertTv = findViewById(R.id.follow_no_data);
        // Created empty here because onResume, which runs after onCreate, starts the first fetch,
        // and that fetch clears and fills this list.
        myAlertList = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity comes to the foreground, including the first time, so the
        // list is fetched again on every return to this screen.
        getMyAlerInfo();
    }

    //初始化数据视图
    private void initVertical() {
        // An empty list, whether from an error, a non-success code or simply no follows, hides the
        // refresh layout together with its RecyclerView and shows only the label.
        if (myAlertList.size() == 0) {
            mNoAlertTv.setVisibility(View.VISIBLE);
            mSwipRefreshLy.setVisibility(View.GONE);
        } else {
            mSwipRefreshLy.setVisibility(View.VISIBLE);
            mNoAlertTv.setVisibility(View.GONE);
            // A fresh layout manager and adapter are set on every non-empty load, so the adapter
            // always wraps the current contents of myAlertList.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            //设置RecyclerView 布局
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mAlertListView.setLayoutManager(layoutManager);
            mAlertListView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    super.onDraw(c, parent, state);
                }

            });
            myAdapter = new MyFollowListAdapter(this, R.layout.followalert, myAlertList);
            //设置适配器
            mAlertListView.setAdapter(myAdapter);
            myAdapter.setmOnItemClickListener(new BaseRecyclerAdapter.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Picks the screen by type. "0" opens AlertDetailInfoActivity with the wid as
                    // extra "id". "1" opens FindAlertDetialActivity with the wid packed as "wid"
                    // in a Bundle under extra "bundle". Any other value, for example "2", only
                    // shows a toast saying the alert is closed.
                    String type = myAlertList.get(position).getType();
                    if (type.equals("0")) {
                        Intent it = new Intent(MyFollowActivity.this, AlertDetailInfoActivity.class);
                        it.putExtra("id", myAlertList.get(position).getWid());
                        startActivity(it);
                    } else if (type.equals("1")) {
                        Intent intent = new Intent(MyFollowActivity.this, FindAlertDetialActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("wid", myAlertList.get(position).getWid());
                        intent.putExtra("bundle", bundle);
                        startActivity(intent);
                    } else {
                        ToastShow.getInstance(MyFollowActivity.this).toastShow("该预警已关闭");
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            });
        }
    }

    //获取我的关注信息

    private void getMyAlerInfo() {
        // The request body holds the saved token and token id from CCSERConfig, plus fixed ccserm
        // and v="1" values.
        final Map<String, String> maps = new HashMap<String, String>();
        maps.put("token", CCSERConfig.getInstance(this).getToken());
        maps.put("tokenid", CCSERConfig.getInstance(this).getTokenId());
        maps.put("ccserm", "YOUR_CCSERM_KEY");
        maps.put("v", "1");
        String qurl = "https://app.alerts.example/Api/Warning/focusWarningList";
        OkHttpClientManager.postAsyn(qurl, maps, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<FollowAlert>>>() {
            @Override
            public void onError(Request request, Exception e) {
                // On failure the list is cleared before redrawing, so the screen shows the empty
                // label rather than rows left over from an earlier load.
                mSwipRefreshLy.setRefreshing(false);
                myAlertList.clear();
                initVertical();
            }

            @Override
            public void onResponse(M_Bean<ArrayList<FollowAlert>> response) {
                mSwipRefreshLy.setRefreshing(false);
                myAlertList.clear();
                // "10000" means success, and the items returned by getResultCode are copied one by
                // one into the shared list. Any other code toasts the server's message, and
                // because the list was just cleared, initVertical shows the empty state.
                if (response.getCode().equals("10000")) {
                    for (FollowAlert f : response.getResultCode()) {
                        myAlertList.add(f);
                    }
                    initVertical();
                } else {
                    ToastShow.getInstance(MyFollowActivity.this).toastShow(response.getMessage());
                    initVertical();
                }
            }
        });
    }
}

/*
 * Shows the alerts of the user identified by the stored token in a RecyclerView inside a
 * swipe-to-refresh layout. The list is fetched on every onResume and on each swipe; a successful
 * response replaces myAlertList, and initVertical then rebuilds the list or shows the empty text.
 * Tapping an alert opens AlertDetailInfoActivity with its wid unless the alert is still under
 * review.
 */
package org.valtebex.warning.AlertManger;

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
import org.valtebex.Adapter.MyAlertListAdapter;
import org.valtebex.Bean.Alert;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

/**
 * 预警列表
 */
public class MyAlertListActivity extends BaseActivity {

    private SwipeRefreshLayout mSwipRefreshLy;
    private RecyclerView mAlertListView;
    private TextView mNoAlertTv;
    private MyAlertListAdapter myAdapter;

    /**
     * Replaced by each successful response, not appended to; the click handler reads this field,
     * so positions refer to the list given to the latest adapter.
     */
    private ArrayList<Alert> myAlertList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_myalert);
        mSwipRefreshLy = ((SwipeRefreshLayout) findViewById(R.id.swipe_ly));
        mSwipRefreshLy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyAlerInfo();
            }
        });
        mAlertListView = (RecyclerView) findViewById(R.id.recyclerview_vertical);
        mNoAlertTv = (TextView) findViewById(R.id.no_data);
        // Starts empty; loading is left to onResume, which runs after onCreate and again each time
        // the user returns to this screen.
        myAlertList = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getMyAlerInfo();
    }

    /**
     * Rebuilds the view for the current list. An empty list shows the no-data text and hides the
     * refresh layout, so no swipe can start from the empty state; otherwise a new layout manager
     * and adapter are bound to the new list object.
     */
    private void initVertical() {
        if (myAlertList.size() == 0) {
            mNoAlertTv.setVisibility(View.VISIBLE);
            mSwipRefreshLy.setVisibility(View.GONE);
        } else {
            mSwipRefreshLy.setVisibility(View.VISIBLE);
            mNoAlertTv.setVisibility(View.GONE);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mAlertListView.setLayoutManager(mLayoutManager);
            // The added decoration only calls the default drawing.
            mAlertListView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    super.onDraw(c, parent, state);
                }
            });
            myAdapter = new MyAlertListAdapter(this, R.layout.activity_early_item, myAlertList);
            mAlertListView.setAdapter(myAdapter);
            myAdapter.setmOnItemClickListener(new BaseRecyclerAdapter.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, int position) {
                    MyLog.d("检查审核状态", myAlertList.get(position).getStatus());
                    // Status "2" marks an alert under review, which cannot be opened yet.
                    if (myAlertList.get(position).getStatus().equals("2")) {
                        ToastShow.getInstance(MyAlertListActivity.this).toastShow("该预警正在审核，暂时无法查看");
                        return;
                    }
                    Intent intent = new Intent(MyAlertListActivity.this, AlertDetailInfoActivity.class);
                    intent.putExtra("id", myAlertList.get(position).getWid());
                    startActivity(intent);
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }
            });
        }
    }

    /**
     * Errors and failure codes both stop the refresh spinner and leave the shown list unchanged; a
     * failure code also shows the server's message.
     */
    private void getMyAlerInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("token", CCSERConfig.getInstance(this).getToken());
        map.put("tokenid", CCSERConfig.getInstance(this).getTokenId());
        map.put("ccserm", "YOUR_CCSERM_KEY");
        OkHttpClientManager.postAsyn("https://app.alert-service.example/Api/Warning/myWarning", map,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        mSwipRefreshLy.setRefreshing(false);
                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<Alert>> arrayListM_Bean) {
                        mSwipRefreshLy.setRefreshing(false);
                        String code = arrayListM_Bean.getCode();
                        if (code.equals("10000")) {
                            myAlertList = arrayListM_Bean.getResultCode();
                            initVertical();
                        } else {
                            ToastShow.getInstance(MyAlertListActivity.this).toastShow(arrayListM_Bean.getMessage());
                        }
                    }
                });
    }
}

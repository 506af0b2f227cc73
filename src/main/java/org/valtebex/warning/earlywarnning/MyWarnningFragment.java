/*
 * Shows the alerts the logged-in user has published. Each time the page becomes visible, and on
 * every pull-to-refresh, getMyAlerInfo posts the stored token fields. Its callbacks refill
 * myAlertList and call initVertical. initVertical shows exactly one of three panels: no_login,
 * no_data or the list. The adapter is created once, the first time the list has rows. An EventBus
 * subscription, registered in onCreate and dropped in onDestroy, removes a row when a
 * CloseAlertEvent arrives.
 */
package org.valtebex.warning.earlywarnning;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import org.valtebex.event.CloseAlertEvent;
import org.valtebex.warning.AlertManger.AlertDetailInfoActivity;
import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 我发布的预警
 */
public class MyWarnningFragment extends BaseFragment {
    private String TAG = "MyWarnningFragment";

    private View view;
    private RelativeLayout no_data, no_login;
    private LinearLayout some_data;
    private SwipeRefreshLayout mSwipRefreshLy;
    private RecyclerView mAlertListView;

    //真正数据
    // Made here, not in onCreate: the pager marks this page visible (and it loads) before onCreate.
    // The adapter is built on this same list instance. Later loads mutate it in place and call
    // notifyDataSetChanged, so it must never be reassigned.
    private ArrayList<Alert> myAlertList = new ArrayList<>();

    private MyAlertListAdapter myAdapter;

    /**
     * Read through the application context at construction, so the token and login flag are
     * available before any lifecycle call.
     */
    private CCSERConfig ccserConfig = CCSERConfig.getInstance(CcserApplication.context);


    public static MyWarnningFragment newInstance() {
        MyWarnningFragment fragment = new MyWarnningFragment();

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_warnning_myself, container, false);
        initview();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

    }


    private void initview() {
        MyLog.d("我的预警", "initview()");
        no_data = (RelativeLayout) view.findViewById(R.id.no_data);
        no_login = (RelativeLayout) view.findViewById(R.id.no_login);
        some_data = (LinearLayout) view.findViewById(R.id.some_data);
        mSwipRefreshLy = (SwipeRefreshLayout) view.findViewById(R.id.my_warnning_refresh);
        mAlertListView = (RecyclerView) view.findViewById(R.id.my_warnning_list);

        mSwipRefreshLy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull-to-refresh runs the same request as becoming visible; the spinner stops in
                // either callback.
                getMyAlerInfo();
            }
        });
    }


    /**
     * 获取我自己发布的预警信息
     */
    private void getMyAlerInfo() {
        MyLog.d("我的预警", "getMyAlerInfo()");
        // The list is emptied when the answer arrives, so the rows shown stay valid meanwhile. On
        // failure it is redrawn empty, which shows no_data when logged in.
        Map<String, String> stringMap = new HashMap<>();
        // The token and token id come from the stored config; the third field is a fixed value.
        stringMap.put("token", ccserConfig.getToken());
        stringMap.put("tokenid", ccserConfig.getTokenId());
        stringMap.put("ccserm", "YOUR_CCSERM_KEY");
        OkHttpClientManager.postAsyn("https://warning-app.example/Api/Warning/myWarning", stringMap, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
            @Override
            public void onError(Request request, Exception e) {
                // Stops the spinner, then redraws from an empty list.
                mSwipRefreshLy.setRefreshing(false);
                myAlertList.clear();
                initVertical();
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Alert>> result) {
                mSwipRefreshLy.setRefreshing(false);
                // Stops a late response from touching a fragment that has left its activity. The
                // spinner has already been stopped by then.
                if (getActivity() == null || isDetached()) return;
                myAlertList.clear();
                // Only code "10000" appends data. Any other code shows the server message and
                // redraws the list empty.
                if (result.getCode().equals("10000")) {
                    // Copies the returned alerts in server order into the same list instance the
                    // adapter holds.
                    for (Alert i : result.getResultCode()) {
                        myAlertList.add(i);
                    }

                    initVertical();
                } else {

                    ToastShow.getInstance(getActivity()).toastShow(result.getMessage());
                    initVertical();
                }
            }
        });
    }


    private void initVertical() {
        // Login is checked before the row count. A logged-out user sees no_login even if rows are
        // loaded.
        if (ccserConfig.getIsLogin()) {
            if (myAlertList.size() == 0) {
                no_data.setVisibility(View.VISIBLE);
                some_data.setVisibility(View.GONE);
                no_login.setVisibility(View.GONE);
            } else {
                no_data.setVisibility(View.GONE);
                some_data.setVisibility(View.VISIBLE);
                no_login.setVisibility(View.GONE);
                // The layout manager, divider and adapter are set up only on the first non-empty
                // load; later loads just notify.
                if (myAdapter == null) {

                    final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    mAlertListView.setLayoutManager(layoutManager);
                    /**=================================自定义分割线===================================*/
                    mAlertListView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                            super.onDraw(c, parent, state);
                        }
                    });
                    myAdapter = new MyAlertListAdapter(getActivity(), R.layout.activity_early_item, myAlertList);
                    mAlertListView.setAdapter(myAdapter);
                    myAdapter.setmOnItemClickListener(new BaseRecyclerAdapter.OnItemClickLitener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Status "2" blocks opening and shows a toast instead. For example, a
                            // row at position 3 with status "1" starts AlertDetailInfoActivity
                            // with that row's wid, position 3 and the source tag.
                            if (myAlertList.get(position).getStatus().equals("2")) {
                                ToastShow.getInstance(getActivity()).toastShow("该预警正在审核，暂时无法查看");
                            } else {

                                Intent in = new Intent(getActivity(), AlertDetailInfoActivity.class);
                                in.putExtra("id", myAlertList.get(position).getWid());
                                in.putExtra("position", position);
                                in.putExtra("source", "mywarnningfragment");
                                startActivity(in);
                            }
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {

                        }
                    });
                } else {
                    myAdapter.notifyDataSetChanged();
                }
            }
        } else {
            no_data.setVisibility(View.GONE);
            some_data.setVisibility(View.GONE);
            no_login.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Reloads on every switch to this page, so the list is refreshed whenever it is shown.
            getMyAlerInfo();
        } else {
            MyLog.w(TAG, "onPause");
        }
    }

    @Subscribe
    public void onEventMainThread(CloseAlertEvent event) {
        int postion = event.getPostion();
        // Removes by index, so later rows shift down by one; an index outside the list throws
        // IndexOutOfBoundsException. The view then redraws, and emptying the list switches to
        // no_data.
        myAlertList.remove(postion);
        initVertical();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }
}

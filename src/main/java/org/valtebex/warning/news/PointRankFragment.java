/*
 * Loads a ranking list from the server and shows it in a ListView, and opens PersonActivity with a
 * row's id when that row is tapped. The list `mylist` is shared by three parts: the POST callback
 * in initdata fills it, RankAdapter displays it, and the click listener indexes it. Loading starts
 * when the view is created and again when the fragment becomes visible while the list is still
 * empty. LoadSuccessed then attaches the adapter or notifies it.
 */
package org.valtebex.warning.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Adapter.RankAdapter;
import org.valtebex.Bean.IntegralRank;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.R;

public class PointRankFragment extends BaseFragment {

    private String TAG = "PointRankFragment";
    private View view;
    private ListView listview;
    private RankAdapter mAdapter;
    /**
     * Stays null until onCreateView runs. setUserVisibleHint relies on that null to skip loading
     * before the view exists.
     */
    private ArrayList<IntegralRank> mylist;

    public static PointRankFragment newInstance() {
        PointRankFragment fragment = new PointRankFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_point_rank, container, false);
        listview = (ListView) view.findViewById(R.id.rank_listView);
        // A fresh empty list on every view creation, so setUserVisibleHint's size check sees 0
        // until a load succeeds.
        mylist = new ArrayList<>();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Intent intent = new Intent(getActivity(), PersonActivity.class);
                // Position i indexes mylist directly. This matches the row because the adapter
                // displays this same list object.
                intent.putExtra("id", mylist.get(i).getId());
                getActivity().startActivity(intent);

            }

        });
        // The first load for this view. The result lands in mylist through the callback.
        initdata();
        return view;

    }

    private void initdata() {
        Map<String, String> stringStringMap = new HashMap<>();
        stringStringMap.put("ccserm", "YOUR_CCSERM_KEY");
        stringStringMap.put("v", "3");
        OkHttpClientManager.postAsyn("https://api.warning.example/Api/Versionport/integralRank", stringStringMap, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<IntegralRank>>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, "加载失败" + e.toString());
                e.printStackTrace();
            }
            @Override
            public void onResponse(M_Bean<ArrayList<IntegralRank>> a_Bean) {
                // The code is compared as a string. Only "10000" touches the list, and "20000"
                // only shows a toast.
                switch (a_Bean.getCode()) {
                    case "10000":
                        // Clearing before refilling makes a reload replace the rows rather than
                        // append to them. Null entries are dropped, so 5 entries with one null
                        // give 4 rows.
                        mylist.clear();
                        for (IntegralRank integralRank : a_Bean.getResultCode()) {
                            MyLog.d("检查", String.valueOf(integralRank));
                            if (integralRank != null) {
                                mylist.add(integralRank);
                            }
                        }
                        LoadSuccessed();
                        break;
                    case "20000":
                        // The callback can arrive after the fragment has left its activity.
                        // getContext and getString need it attached, so the method returns early.
                        if (getActivity() == null || isDetached()) return;
                        ToastShow.getInstance(getContext()).toastShow(getString(R.string.no_more_rank_data));
                        break;
                    default:
                        MyLog.d("加载失败", a_Bean.getMessage());
                        break;
                }
            }
        });
    }

    /**
     * The adapter is created on the first successful load into this view, and it is bound to
     * mylist itself rather than to a copy. Later loads only notify.
     */
    public void LoadSuccessed() {
        // Same guard as in the callback, because getActivity() is passed to RankAdapter.
        if (getActivity() == null || isDetached()) return;
        if (mAdapter == null || listview.getAdapter() == null) {
            mAdapter = new RankAdapter(getActivity(), mylist);
            listview.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (this.getUserVisibleHint()) {
            MyLog.w(TAG, "onResume");
            // 视图创建前列表尚未初始化
            if (mylist != null && mylist.size() == 0) {
                initdata();
            }
        } else {
            MyLog.w(TAG, "onPause");
        }
    }

}

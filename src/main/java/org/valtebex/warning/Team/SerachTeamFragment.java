/*
 * Searches teams by name and lists the results; tapping a result opens JoinTeamFragment for that
 * team's tid. The search button calls SerachTeamr, which posts the text in the search box. On code
 * "10000", getTeamSuccessed replaces the contents of teams and rebuilds the adapter. When the view
 * is destroyed, the current search text is saved in a bundle inside the arguments. When the view
 * is built again, initView finds that bundle, restores the text and runs the search again, so the
 * results come back through a new request rather than from stored data.
 */
package org.valtebex.warning.Team;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;

import org.valtebex.Adapter.SerachTeamAdapter;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.Team;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.R;

public class SerachTeamFragment extends TeamBaseFragment implements View.OnClickListener {

    private static final String TAG = "SerachTeamFragment";
    private ListView listView;
    private SerachTeamAdapter teamAdapter;
    private ArrayList<Team> teams;
    private LinearLayout titlebar;
    private EditText serach_content;
    /**
     * Holds the last search text between saveState and notifyDataSetChanged; saveState and restore
     * write it.
     */
    private String serachcontent;
    private TextView serach;
    /**
     * The bundle stored under the "save" key of the arguments. It stays null until the view has
     * been destroyed once.
     */
    private Bundle saveState;
    private CCSERConfig ccserConfig;

    public static SerachTeamFragment newInstance() {
        SerachTeamFragment fragment = new SerachTeamFragment();
        Bundle args = new Bundle();
        // An empty arguments bundle is set so that saveStateToArguments and
        // restoreStateFromArguments have a bundle to use when the fragment comes from newInstance.
        fragment.setArguments(args);
        return fragment;
    }

    public SerachTeamFragment() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_serachteam;
    }

    @Override
    protected void initView(View rootView, Bundle state) {
        setTitle("加入团队");
        MyLog.d(TAG, "initView");
        listView = (ListView) rootView.findViewById(R.id.jieguo_list);
        titlebar = (LinearLayout) rootView.findViewById(R.id.title_bar);
        serach_content = (EditText) rootView.findViewById(R.id.serach_content);
        serach = (TextView) rootView.findViewById(R.id.serach);
        serach.setOnClickListener(this);
        ccserConfig = CCSERConfig.getInstance(getActivity());
        // teams starts as a new empty list each time the view is built, so results appear only
        // after a search completes.
        teams = new ArrayList<Team>();
        // On the first build there is no "save" bundle, so no search runs until the button is
        // pressed.
        if (restoreStateFromArguments()) {//是否保留之前的bundle
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.serach:
                SerachTeamr();
                break;
            default:
                break;
        }
    }

    /**
     * 取得列表
     */
    public void getTeamSuccessed() {
        // The title bar is shown only after a successful search.
        titlebar.setVisibility(View.VISIBLE);
        MyLog.d(TAG, "获取列表");
        // Each successful search builds a new adapter over the same teams list.
        teamAdapter = new SerachTeamAdapter(getActivity(), teams);
        teamAdapter.setmOnItemClickListener(new SerachTeamAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes teams, the list the adapter was given, so the tapped row and
                // the tid match.
                addFragment(JoinTeamFragment.newInstance(teams.get(position).getTid()));
            }
        });
        listView.setAdapter(teamAdapter);
    }

    /**
     * 如果保存了信息，更新数据
     */
    private void notifyDataSetChanged() {
        serach_content.setText(serachcontent);//设置之前搜索的文字
        SerachTeamr();//恢复之前搜索的结果
        MyLog.d(TAG, serach_content.getText().toString());
    }

    /**
     * 搜索团队
     */
    public void SerachTeamr() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "CCSERM_KEY_PLACEHOLDER");
        // The text is sent even when it is empty; this method makes no local check.
        params.put("sname", serach_content.getText().toString());//团队名称，搜索关键字
        params.put("v", "5");
        String url = "https://app.teamwarn.example/Api/Versionport/soTissue";
        OkHttpClientManager.postAsyn(url, params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Team>>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.toString());
                // A network error shows a toast. A non-success code, below, is only logged and
                // leaves the previous results on screen.
                ToastShow.getInstance(getActivity()).toastShow("没有搜到任何信息");
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Team>> response) {
                switch (response.getCode()) {
                    case "10000":
                        // The shared list is cleared and then refilled with the new results before
                        // the adapter is rebuilt.
                        teams.clear();
                        ArrayList<Team> tms = response.getResultCode();
                        for (Team team : tms)
                            teams.add(team);
                        getTeamSuccessed();
                        break;
                    default:
                        MyLog.d(TAG, "获取失败:" + response.getMessage());
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saving here rather than in onSaveInstanceState keeps the text when the fragment is
        // replaced and put on the back stack. In that case its view is destroyed, but the fragment
        // object and its arguments live on.
        saveStateToArguments();
    }

    /**
     * 保存fragment状态信息
     */
    private void saveStateToArguments() {
        saveState = saveState();//得到需要保存的value
        if (saveState != null) {
            // The arguments bundle is changed in place. getArguments must not be null here; for an
            // instance from newInstance it is set.
            Bundle b = getArguments();
            b.putBundle("save", saveState);
        }
    }

    /**
     * 保存当前fragment的状态
     *
     * @return Bundle
     */
    private Bundle saveState() {
        Bundle state = new Bundle();
        // Besides building the bundle, this also copies the text into serachcontent.
        serachcontent = serach_content.getText().toString();
        state.putString("ceshi", serachcontent);
        return state;
    }

    /**
     * 恢复fragment状态信息
     *
     * @return Boolean
     */
    private boolean restoreStateFromArguments() {
        Bundle b = getArguments();
        // getArguments must not be null here. The "save" bundle is present only after an earlier
        // onDestroyView.
        saveState = b.getBundle("save");
        if (saveState != null) {
            restore();
            return true;
        }
        return false;
    }

    private void restore() {
        serachcontent = saveState.getString("ceshi");
    }
}

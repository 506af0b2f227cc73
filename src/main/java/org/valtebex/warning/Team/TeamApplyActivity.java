/*
 * Shows pending requests to join the user's team and lets the user approve or refuse each one.
 * onCreate calls GetTeamMember, which loads the requests. getTeamSuccessed fills teams and
 * attaches an adapter whose two buttons call TeamAppy with "1" or "0". getTeamFailed, and an empty
 * list, both show the no_apply text instead of the list. After each successful decision the entry
 * leaves teams, and the empty text appears once the last one is gone.
 */
package org.valtebex.warning.Team;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;

import org.valtebex.Adapter.ApplyAdapter;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.TeamApply;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class TeamApplyActivity extends BaseActivity {
    public static final String TAG ="TeamApplyActivity";
    private ListView listView;
    private ApplyAdapter teamAdapter;
    /**
     * The list the adapter shows. It is cleared and refilled on load, and loses one entry for each
     * successful decision.
     */
    private ArrayList<TeamApply> teams;
    private CCSERConfig ccserConfig;
    private TextView no_apply;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_teamapply);
        setTitle("申请列表");
        listView = (ListView)findViewById(R.id.team_apply);
        no_apply=(TextView)findViewById(R.id.no_apply);
        teams = new ArrayList<>();
        ccserConfig=CCSERConfig.getInstance(CcserApplication.context);
        // The request list starts loading as soon as the views are bound.
        GetTeamMember();
    }

    public void GetTeamMember() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "CCSERM_KEY_PLACEHOLDER");
        params.put("token", ccserConfig.getToken());
        params.put("v", "5");
        String url = "https://app.teamwarn.example/Api/Versionport/tissueMemberJiaruList";
        OkHttpClientManager.postAsyn(url, params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<TeamApply>>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.toString());
                // A network error and a non-success code both fall back to the empty-state text.
                getTeamFailed();
            }

            @Override
            public void onResponse(M_Bean<ArrayList<TeamApply>> response) {
                switch (response.getCode()) {
                    case "10000":
                        MyLog.d(TAG, "获取团队列表成功:"+response.getMessage());
                        getTeamSuccessed(response.getResultCode());
                        break;
                    default:
                        getTeamFailed();
                        MyLog.d(TAG, "创建失败:"+response.getMessage());
                        break;
                }
            }
        });
    }

    /**
     * 取得申请列表
     */
    public void getTeamSuccessed(ArrayList<TeamApply> list) {
        MyLog.d(TAG, "获取列表");
        teams.clear();
        // An empty result hides the list and leaves teamAdapter unset, so an adapter exists only
        // once a load returns entries.
        if (list.size() == 0) {
            no_apply.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            no_apply.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            for (TeamApply team : list) {
                teams.add(team);
            }

            // The adapter wraps the shared teams list, so removals in TeamAppy show up after
            // notifyDataSetChanged.
            teamAdapter = new ApplyAdapter(this, teams);
            teamAdapter.setAgreeOnItemClickListener(new ApplyAdapter.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Sends the tapped row's mid with "1"; the refuse listener below sends the
                    // same mid with "0".
                    TeamAppy(position,teams.get(position).getMid(),"1");
                }
            });
            teamAdapter.setRefuseItemClickLitener(new ApplyAdapter.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, int position) {
                    TeamAppy(position,teams.get(position).getMid(),"0");
                }
            });
            listView.setAdapter(teamAdapter);
        }
    }

    /**
     * position is the index of the tapped row. On success the row that was at that index is removed from teams.
     */
    public void TeamAppy(final int position, String mid, String ist) {
        // The entry is captured now and later removed as an object, not by index. Example: rows 1
        // and 2 are tapped quickly and row 1's request finishes first, so row 2's entry moves to
        // index 1 but is still the one removed.
        final TeamApply item = teams.get(position);
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm","CCSERM_KEY_PLACEHOLDER");
        params.put("token", ccserConfig.getToken());
        params.put("v", "5");
        params.put("mid", mid);
        params.put("ist", ist);//1同意 0 拒绝
        String url = "https://app.teamwarn.example/Api/Versionport/tissueMemberTy";
        OkHttpClientManager.postAsyn(url, params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                // A failed request is only logged. The row stays, and no toast is shown.
                MyLog.d(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                switch (response.getCode()) {
                    case "10000":
                        ToastShow.getInstance(TeamApplyActivity.this).toastShow("操作成功");
                            teams.remove(item);
                        // Removing the last entry switches to the empty-state text instead of
                        // refreshing an empty list.
                        if (teams.size() == 0) {
                            no_apply.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        else {
                            teamAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        // Any other code leaves the row in place and shows nothing to the user.
                        MyLog.d(TAG, "创建失败:"+response.getMessage());
                        break;
                }
            }
        });
    }

    /**
     * 获取失败时显示无申请提示
     */
    public void getTeamFailed() {
        // GetTeamMember calls this both on a network error and on a non-success code.
        no_apply.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }
}

/*
 * Shows the teams the signed-in user belongs to, fetched from the server when the view is built,
 * with a "no team" text shown in place of the list when the fetch fails or the last team goes
 * away. Tapping a row opens TeamInfoActivity with that row's Team, and the two buttons push the
 * create and search fragments. The teams list is shared by the adapter, the row-click handler and
 * the EventBus subscriber, which patches or removes entries when other screens post a TeamEvent.
 * The fragment registers with EventBus in onCreate and unregisters in onDestroy.
 */
package org.valtebex.warning.Team;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;

import org.valtebex.Adapter.TeamAdapter;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.Team;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.event.TeamEvent;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TeamFragment extends TeamBaseFragment implements View.OnClickListener {
    public static final String TAG = "TeamFragment";

    private TextView creat_team, join_team, no_team;
    private ListView myteamlist;
    /**
     * Row position i in myteamlist maps straight to teams.get(i), because every adapter built here
     * wraps this same list.
     */
    private ArrayList<Team> teams;


    public static TeamFragment newInstance() {
        return new TeamFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_team;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        setTitle("我的团队");
        MyLog.d(TAG, "initView");
        // Created before the request is sent, so the event handler and getTeamSuccessed always
        // find a list, even before any response has arrived.
        teams = new ArrayList<>();
        creat_team = (TextView) view.findViewById(R.id.creat_team);
        join_team = (TextView) view.findViewById(R.id.join_team);
        no_team = (TextView) view.findViewById(R.id.no_team);
        myteamlist = (ListView) view.findViewById(R.id.my_team);
        //点击查看详情
        myteamlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent info = new Intent(getActivity(), TeamInfoActivity.class);
                // TeamInfoActivity reads this back with getParcelableExtra("team"), so the key
                // must match on both sides.
                info.putExtra("team", teams.get(i));
                getActivity().startActivity(info);
            }
        });


        /**
         * 创建团队
         */
        creat_team.setOnClickListener(this);
        join_team.setOnClickListener(this);


        GetMyTeam();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts for the fragment's whole lifetime, so the "delete" TeamEvent that
        // TeamInfoActivity posts after leaving a team reaches this fragment while the detail
        // screen is on top.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.creat_team:
                addFragment(CreatTeamFragment.newInstance());
                break;
            case R.id.join_team:
                addFragment(SerachTeamFragment.newInstance());
                break;
        }
    }

    /**
     * 获取我所在的团队
     */
    public void GetMyTeam() {
        CCSERConfig ccserConfig = CCSERConfig.getInstance(CcserApplication.context);
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("v", "5");
        OkHttpClientManager.postAsyn("https://app.warning.example/Api/Versionport/tissueMemberIsList", params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Team>>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.toString());
                // Only a transport error shows the empty-state text; a response whose code is not
                // "10000" is just logged and the views keep their current state.
                getTeamFailed();
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Team>> response) {

                String erroCode = response.getCode();

                switch (erroCode) {
                    case "10000":

                        getTeamSuccessed(response.getResultCode());
                        break;
                    default:

                        MyLog.d(TAG, "创建失败:" + response.getMessage());
                        break;
                }
            }
        });
    }

    /**
     * 成功获取团队列表
     *
     * @param memmberAlarms
     */
    public void getTeamSuccessed(ArrayList<Team> memmberAlarms) {
        no_team.setVisibility(View.GONE);
        myteamlist.setVisibility(View.VISIBLE);

        MyLog.d(TAG, "获取列表");
        //先清空之前的数据然后重新加入
        teams.clear();
        // On an empty result the early return skips building an adapter. Because teams was just
        // cleared and any earlier adapter wraps this same list, the list shows no rows while
        // no_team stays hidden.
        if (memmberAlarms.size() == 0) {
            return;
        }
        for (Team alarm : memmberAlarms) {
            teams.add(alarm);
        }
        // A new adapter is built on each successful fetch instead of notifying an existing one.
        teamAdapter = new TeamAdapter(getActivity(), teams);

        myteamlist.setAdapter(teamAdapter);

    }

    private TeamAdapter teamAdapter;

    public void getTeamFailed() {
        no_team.setVisibility(View.VISIBLE);
        myteamlist.setVisibility(View.GONE);
    }

    @Subscribe
    public void onEventMainThread(TeamEvent teamEvent) {
        for (Team team : teams) {
            // The event's uid is compared with the team id; only the first matching team is
            // changed, because the outer break ends the loop.
            if (team.getTid().equals(teamEvent.getUid())) {
                switch (teamEvent.getType()) {
                    case "photo":
                        team.setPic(teamEvent.getExtra());
                        break;
                    case "referral":
                        team.setReferral(teamEvent.getExtra());
                        break;
                    case "name":
                        team.setName(teamEvent.getExtra());
                        break;
                    case "delete":
                        // Removing inside the for-each is tolerated only because the break right
                        // after it stops iteration before the iterator advances again.
                        teams.remove(team);
                        break;
                }
                break;
            }
        }

        // Example: with one team in the list, a "delete" event empties it, so getTeamFailed swaps
        // the list for the "no team" text instead of redrawing the adapter.
        if (teams.size() == 0) {
            getTeamFailed();
        } else {
            teamAdapter.notifyDataSetChanged();
        }

    }


}

/*
 * Shows the management screen for one team passed in as a parcelable argument, routing taps to a
 * child fragment for editing, a member list, an applications activity or a confirmed disband
 * request. onCreate reads the team from the arguments before initView runs, so the click handlers
 * and network callbacks can read it. initView also builds a badge next to the applications entry
 * and at once fires a POST whose returned list size becomes the badge text. Disbanding posts the
 * team id and, on code "10000", broadcasts delete events on the EventBus and finishes the hosting
 * activity.
 */
package org.valtebex.warning.Team.TeamManage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jauker.widget.BadgeView;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.Team;
import org.valtebex.Bean.TeamApply;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.BaseEvent;
import org.valtebex.event.TeamEvent;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.valtebex.warning.Team.TeamApplyActivity;
import org.greenrobot.eventbus.EventBus;

public class TeamManageFragment extends ManageBaseFragment implements View.OnClickListener {
    public static final String TEAM = "team";

    /**
     * Set only in onCreate from the TEAM argument; stays null when the fragment has no arguments,
     * so create it through newInstance.
     */
    public Team team;
    private TextView change;
    private TextView myteammate;
    private TextView disbandteam;
    private LinearLayout myapply;
    private TextView teamapply;
    /**
     * Count badge attached to the applications label; hidden until the applications request
     * reports success.
     */
    private BadgeView badge;
    /**
     * Assigned in initView and read by GetTeamMember, so it must be set before that request
     * starts.
     */
    private CCSERConfig ccserConfig;
    public TeamManageFragment() {
        // Required empty public constructor
    }

    private static final String TAG = "TeamManageFragment";
    /**
     * Stores the team in the arguments bundle rather than a field, so a fragment rebuilt through
     * the empty constructor can still read it back in onCreate.
     */
    public static TeamManageFragment newInstance(Team team) {
        TeamManageFragment fragment = new TeamManageFragment();
        Bundle args = new Bundle();
        args.putParcelable(TEAM, team);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        setTitle("团队管理");
        change= (TextView) view.findViewById(R.id.changeinfo);
        teamapply= (TextView) view.findViewById(R.id.myteamapply);
        myteammate= (TextView) view.findViewById(R.id.myteammate);
        disbandteam= (TextView) view.findViewById(R.id.disbandteam);
        myapply= (LinearLayout) view.findViewById(R.id.myapply);
        change.setOnClickListener(this);
        myteammate.setOnClickListener(this);
        disbandteam.setOnClickListener(this);
        myapply.setOnClickListener(this);
        // This must come before GetTeamMember below, because that method reads the token from this
        // field.
        ccserConfig = CCSERConfig.getInstance(getActivity());
        badge=new BadgeView(getActivity());
        badge.setTargetView(teamapply);
        badge.setBackground(9, Color.parseColor("#FF2600"));//圆角矩形的占位符
        badge.setBadgeGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);//垂直居中靠左
        // Starts invisible so no stale or empty number shows while the request is in flight.
        badge.setVisibility(View.INVISIBLE);
        GetTeamMember();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_teammanage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            team = getArguments().getParcelable(TEAM);
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The applications entry is handled through its
        // LinearLayout container, which is the view registered as the listener.
        switch (v.getId()) {
            case R.id.changeinfo:
                addFragment(TeamChangeFragment.newInstance(team));
                break;
            case R.id.myteammate:
                // Passes only the team id, and the member fragment uses it for its own requests.
                addFragment(TeamMateFragment.newInstance(team.getTid()));
                break;
            case R.id.myapply:
                Intent intent= new Intent(getActivity(),TeamApplyActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.disbandteam:
                // Disbanding only runs from the positive button. The negative button's empty
                // handler just lets the dialog close.
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("您确定要解散该团队吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                disbandteam();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }


    /**
     * Sends the token, this team's tid and version "5" as an async POST. The callbacks arrive
     * later, so the fragment may no longer be attached by then.
     */
    public void disbandteam() {
        CCSERConfig ccserConfig=CCSERConfig.getInstance(CcserApplication.context);
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tid", team.getTid());
        MyLog.d(TAG,"等等"+team.getTid());
        params.put("v", "5");
        OkHttpClientManager.postAsyn("https://app.example/Api/Versionport/tissueDel",
                params,
                new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.d(TAG, "解散失败:" + e.toString());
                    }

                    @Override
                    public void onResponse(M_Bean<String> response) {
                        String code = response.getCode();
                        // Only "10000" counts as success. Any other code is only logged, and the
                        // screen stays open.
                        switch (code) {
                            case "10000":
                                MyLog.d(TAG, "解散成功:" + response.getMessage());
                                // Two events go out: a generic "delete" BaseEvent and a TeamEvent
                                // carrying the tid, so subscribers can tell which team was
                                // removed.
                                EventBus.getDefault().post(new BaseEvent("delete",""));
                                EventBus.getDefault().post(new TeamEvent("delete","",team.getTid()));
                                // The response can arrive after the fragment is detached, when
                                // getActivity returns null. In that case the events are still
                                // posted, but nothing is finished or toasted.
                                if (getActivity() != null) {
                                    getActivity().finish();
                                    ToastShow.getInstance(getActivity()).toastShow("解散成功");
                                }
                                break;
                            default:
                                MyLog.d(TAG, "解散失败:" + response.getMessage());
                                break;
                        }
                    }
                });
    }

    /**
     * Fetches the pending join-application list using only the token, with no team id. On success
     * the list size becomes the badge text: for example, 3 applications show "3". An empty list
     * shows a visible "0".
     */
    public void GetTeamMember() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("v", "5");
        OkHttpClientManager.postAsyn("https://app.example/Api/Versionport/tissueMemberJiaruList",
                params,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<TeamApply>>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.d(TAG,e.toString());
                        // Network failures hide the badge instead of leaving an old count showing.
                        badge.setVisibility(View.INVISIBLE);
                        MyLog.d(TAG, "获取申请列表失败:");
                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<TeamApply>> response) {
                        String code = response.getCode();
                        switch (code) {
                            case "10000":
                                MyLog.d(TAG, "获取申请列表成功:" + response.getMessage());
                                MyLog.d(TAG,response.getResultCode().size()+"");
                                badge.setText(response.getResultCode().size()+"");
                                badge.setVisibility(View.VISIBLE);
                                break;
                            default:
                                // Any non-success code also hides the badge.
                                badge.setVisibility(View.INVISIBLE);
                                break;
                        }
                    }
                });
    }

}

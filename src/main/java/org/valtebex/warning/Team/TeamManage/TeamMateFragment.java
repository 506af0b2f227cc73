/*
 * Lists the members of one team identified by tid and lets the user remove a member after a
 * confirmation dialog. onCreate reads tid from the arguments, then initView binds the list and
 * empty-state views and requests the member list. The success handler keeps only members of type
 * "3" in mymembers, builds an adapter over them and wires each item tap to TiChu. On success,
 * TiChu removes that same position from mymembers and refreshes the list, or switches to the empty
 * view when none remain. Each successful removal also posts an "update" BaseEvent carrying the
 * removed uid.
 */
package org.valtebex.warning.Team.TeamManage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;

import org.valtebex.Adapter.TeamMateAdapter;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.Member;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.BaseEvent;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;

/**
 * A simple {@link ManageBaseFragment} subclass.
 * Use the {@link TeamMateFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TeamMateFragment extends ManageBaseFragment {
    public static final String TID = "tid";
    public static final String TAG = "TeamMateFragment";

    /**
     * This is "" when the arguments lack the key and null when there are no arguments. It is sent
     * as-is in every request.
     */
    public String tid;

    private ListView myteamlist;
    private TeamMateAdapter teamAdapter;
    /**
     * Holds the filtered members shown in the list. Adapter positions index into this list, for
     * both the dialog and the removal.
     */
    private ArrayList<Member> mymembers;
    private TextView no_member;
    public TeamMateFragment() {
        // Required empty public constructor
    }

    public static TeamMateFragment newInstance(String tid) {
        TeamMateFragment fragment = new TeamMateFragment();
        Bundle args = new Bundle();
        args.putString(TID, tid);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        setTitle("成员管理");
        MyLog.d(TAG, "initView");
        // Created before the request starts, so the response handler can always clear it.
        mymembers = new ArrayList<Member>();
        myteamlist = (ListView) view.findViewById(R.id.team_teammate);
        no_member= (TextView) view.findViewById(R.id.no_teammate);
        GetTeamMember();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_myteammate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tid = getArguments().getString(TID, "");
        }
    }


    /**
     * Rebuilds mymembers from the server result. A zero-size result returns right after clearing
     * and leaves the views as they were.
     */
    private void getTeamSuccessed(ArrayList<Member> resultCode) {
        MyLog.d(TAG, "获取列表");
        mymembers.clear();
        if (resultCode.size() == 0) {
            return;
        } else {
            for (Member member : resultCode) {
                // Keeps only members whose type is "3". For example, 5 returned members with 2 of
                // type "3" show 2 rows.
                if(member.getType().equals("3")){
                    mymembers.add(member);
                }
            }
            // If the response had members but none of type "3", the empty-state view is shown
            // instead of a blank list.
            if(mymembers.size()==0){
                getFailed();
                return;
            }
            no_member.setVisibility(View.GONE);
            myteamlist.setVisibility(View.VISIBLE);
            // A new adapter and click listener are created on each successful load.
            teamAdapter = new TeamMateAdapter(getActivity(), mymembers);
            teamAdapter.setmOnItemClickListener(new TeamMateAdapter.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, final int position) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("您确定要踢出该成员吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The position is captured when the item is tapped, and the
                                    // uid is looked up when the user confirms.
                                    TiChu(position, mymembers.get(position).getUid());
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
            myteamlist.setAdapter(teamAdapter);
        }
    }
    private void getFailed() {
        no_member.setVisibility(View.VISIBLE);
        myteamlist.setVisibility(View.GONE);
    }
    /**
     * Posts the token, tid and version "5". Errors and non-"10000" codes are only logged, so the
     * list keeps whatever it showed before.
     */
    public void GetTeamMember() {
        CCSERConfig ccserConfig=CCSERConfig.getInstance(CcserApplication.context);
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tid", tid);
        params.put("v", "5");
        OkHttpClientManager.postAsyn("https://app.example/Api/Versionport/tissueMemberIsNum",
                params,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Member>>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.d(TAG,e.toString());
                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<Member>> response) {
                        String code = response.getCode();
                        switch (code) {
                            case "10000":
                                MyLog.d(TAG, "获取团队列表成功:" + response.getMessage());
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
     * Both arguments are final because the async callback uses them after the method returns:
     * position to update mymembers, and uid for the event.
     */
    public void TiChu(final int position, final String uid) {
        CCSERConfig ccserConfig=CCSERConfig.getInstance(CcserApplication.context);
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tid", tid);
        params.put("uid", uid);
        params.put("v", "5");
        OkHttpClientManager.postAsyn("https://app.example/Api/Versionport/tissueMemberTichu",
                params,
                new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.d(TAG,e.toString());
                    }

                    @Override
                    public void onResponse(M_Bean<String> response) {
                        String code = response.getCode();
                        switch (code) {
                            case "10000":
                                ToastShow.getInstance(getActivity()).toastShow(response.getMessage());
                                // Removing the last member switches to the empty view, posts the
                                // "update" event and returns before notifying the adapter.
                                mymembers.remove(position);
                                if(mymembers.size()==0){
                                    getFailed();
                                    EventBus.getDefault().post(new BaseEvent("update",uid));
                                    return;
                                }
                                // With members left, the list is refreshed in place. For example,
                                // removing position 1 of 3 leaves 2 rows, and then the event is
                                // posted.
                                teamAdapter.notifyDataSetChanged();
                                EventBus.getDefault().post(new BaseEvent("update",uid));
                                break;
                            default:
                                // On failure the server's message is shown, and mymembers and the
                                // list stay unchanged.
                                ToastShow.getInstance(getActivity()).toastShow(response.getMessage());
                                break;
                        }
                    }
                });
    }

}

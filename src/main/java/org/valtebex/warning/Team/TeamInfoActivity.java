/*
 * Shows one team's name, intro and picture from the Team passed in the "team" extra, then fetches
 * the member list in the background. When the members arrive, it finds the current user by
 * nickname to choose between the manage button (type "1") and the leave button. Leaving asks for
 * confirmation, posts a "delete" TeamEvent so the team list can drop this team, and then closes
 * the screen. An EventBus subscriber, registered in onCreate and unregistered in onDestroy,
 * applies name, photo and intro changes, member removals and a "delete" close while the screen is
 * open.
 */
package org.valtebex.warning.Team;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;

import org.valtebex.Adapter.BaseRecyclerAdapter;
import org.valtebex.Adapter.TeamMemberAdapter;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.Member;
import org.valtebex.Bean.Team;
import org.valtebex.Utils.CCSERConfig;
import android.support.v7.widget.DividerItemDecoration;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.BaseEvent;
import org.valtebex.event.TeamEvent;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.valtebex.warning.Team.TeamManage.TeamManageActivity;
import org.valtebex.warning.news.PersonActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TeamInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TeamInfoActivity";
    private CCSERConfig ccserConfig;
    private TextView teaminfo, teamname;
    private ImageView teampic;
    private ImageView manage, tuichu;
    private Team team;
    private RecyclerView team_member_list;
    private LinearLayoutManager recyclerViewLayoutManager;
    private ArrayList<Member> memberArrayList;
    private TeamMemberAdapter adapter;
    /**
     * type starts as "3" and keeps that value unless a member's nickname matches the stored user
     * nickname, so an unmatched user gets the leave button. tid, name and referral are copied from
     * team for the requests and the header.
     */
    private String type = "3", tid, name, referral;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_teaminfo);
        EventBus.getDefault().register(this);

        ccserConfig=CCSERConfig.getInstance(this);
        manage = (ImageView) findViewById(R.id.manage);
        tuichu = (ImageView) findViewById(R.id.tuichu);
        teaminfo = (TextView) findViewById(R.id.team_info);
        teamname = (TextView) findViewById(R.id.team_name);
        teampic = (ImageView) findViewById(R.id.team_pho);

        manage.setOnClickListener(this);
        tuichu.setOnClickListener(this);
        // The caller must supply a Team parcelable under "team"; every later step reads from it
        // through tid.
        team = getIntent().getParcelableExtra("team");
        tid = team.getTid();
        referral = team.getReferral();
        name = team.getName();
        setTitle(name);

        team_member_list = (RecyclerView) findViewById(R.id.team_member_list);
        teaminfo = (TextView) findViewById(R.id.team_info);
        memberArrayList = new ArrayList<>();

        teaminfo.setText(referral);
        teamname.setText(name);
        // pic_touxiang is shown until the team picture loads, and also stays if the load fails.
        Glide.with(this).load(team.getPic()).placeholder(R.mipmap.pic_touxiang).into(teampic);
        //首先去把成员列表取出来，
        GetTeamMember();


    }

    private void getTeamSuccessed(final ArrayList<Member> members) {
        /**
         * 把列表填充进去，判断是否为管理员，若是，则显示管理按钮
         */
        for (Member member : members) {
            // The role is found by matching nicknames, and the last matching member wins. Example:
            // members A (type "1") and B (type "2"), with the stored nickname equal to B's, give
            // type "2", so the leave button appears.
            if (member.getNickname().equals(ccserConfig.getUserNickName())) {
                type = member.getType();
            }

            memberArrayList.add(member);
        }
        // Only "1" shows manage; every other value, including the default "3", shows the leave
        // button instead.
        if (type.equals("1")) {
            manage.setVisibility(View.VISIBLE);
        }else{
            tuichu.setVisibility(View.VISIBLE);
        }
        // The layout manager, divider and adapter are set up only here, once members arrive, so
        // adapter stays null until the first successful member fetch.
        recyclerViewLayoutManager = new LinearLayoutManager(this);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        team_member_list.setLayoutManager(recyclerViewLayoutManager);
        team_member_list.addItemDecoration(new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL));
        adapter = new TeamMemberAdapter(this, R.layout.team_member, memberArrayList);
        adapter.setmOnItemClickListener(new BaseRecyclerAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(TeamInfoActivity.this, PersonActivity.class);
                // PersonActivity receives the member's uid under "id", read from memberArrayList
                // at the clicked position.
                intent.putExtra("id", memberArrayList.get(position).getUid());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        team_member_list.setAdapter(adapter);

    }

    public void GetTeamMember() {
        CCSERConfig ccserConfig = CCSERConfig.getInstance(CcserApplication.context);
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        // tid limits the member query to this team.
        params.put("tid", tid);
        params.put("v", "5");
        OkHttpClientManager.postAsyn("https://app.warning.example/Api/Versionport/tissueMemberIsNum", params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Member>>>() {
            @Override
            public void onError(Request request, Exception e) {
                // A failed request is only logged; neither the manage nor the leave button is made
                // visible by this code.
                MyLog.d(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Member>> response) {
                String erroCode = response.getCode();
                switch (erroCode) {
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
     * Sends the leave request for tid. Only a code of "10000" notifies the team list, closes this
     * screen and shows a toast; any other code is only logged.
     */
    public void tuichu() {
        CCSERConfig ccserConfig = CCSERConfig.getInstance(CcserApplication.context);
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token", ccserConfig.getToken());
        params.put("tid", tid);
        params.put("v", "5");
        OkHttpClientManager.postAsyn("https://app.warning.example/Api/Versionport/tissueMemberDel", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                String erroCode = response.getCode();
                switch (erroCode) {
                    case "10000":
                        MyLog.d(TAG, "获取团队列表成功:" + response.getMessage());
                        // With EventBus's default POSTING thread mode, TeamFragment's subscriber
                        // runs inside this post call, so its list is already updated before this
                        // activity finishes.
                        EventBus.getDefault().post(new TeamEvent("delete","",tid));
                        TeamInfoActivity.this.finish();
                        ToastShow.getInstance(TeamInfoActivity.this).toastShow("退出成功");
                        break;
                    default:
                        MyLog.d(TAG, "创建失败:" + response.getMessage());
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.manage:
                intent = new Intent(TeamInfoActivity.this, TeamManageActivity.class);
                // The whole Team object is forwarded, including any name, picture or intro already
                // updated by the event handler below.
                intent.putExtra("team", team);
                startActivity(intent);
                break;
            case R.id.tuichu:
                // Only the positive button calls tuichu; the negative button's empty handler
                // leaves the dialog's standard dismissal as its only effect.
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage("您确定要退出该团队吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                tuichu();
                            }

                        })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                        .show();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(BaseEvent event) {
        // For every case, the event's extra carries the new value: a name, picture URL, intro text
        // or member uid.
        switch (event.getType()) {
            case "name":
                setTitle(event.getExtra());
                teamname.setText(event.getExtra());
                // team is updated along with the views, so a later tap on manage passes the
                // current values to TeamManageActivity.
                team.setName(event.getExtra());
                break;
            case "photo":
                Glide.with(this).load(event.getExtra()).placeholder(R.mipmap.pic_touxiang).into(teampic);
                team.setPic(event.getExtra());

                break;
            case "referral":
                teaminfo.setText(event.getExtra());
                team.setReferral(event.getExtra());
                break;
            case "update":
                // For "update", the extra is the uid of a member to drop. Only the first match is
                // removed, and the break prevents the iterator from advancing after the removal.
                for (Member member : memberArrayList) {
                    if (member.getUid().equals(event.getExtra())) {
                        memberArrayList.remove(member);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case "delete":
                // Closes the screen without touching the member list or the team object.
                TeamInfoActivity.this.finish();
                break;
        }

    }
}

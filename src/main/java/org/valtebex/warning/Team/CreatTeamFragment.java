/*
 * Shows a form for creating a team and sends it to the server once the local checks pass. initView
 * binds the name and introduction fields, the agreement checkbox and the two clickable views.
 * onClick either toggles the agreement state or validates the form and calls CreatTeam. CreatTeam
 * posts the form with the stored token. On code "10000" it clears the form and unchecks the
 * agreement; on any other code it shows the server's message.
 */
package org.valtebex.warning.Team;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.HashMap;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.AlertManger.WarnningStatmentActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class CreatTeamFragment extends TeamBaseFragment implements View.OnClickListener {

    public static final String TAG = "CreatTeamFragment";
    private EditText team_name;
    private EditText team_referral;
    private TextView creat_team;
    private CheckBox mycheck;
    private LinearLayout mychose;
    private TextView yuedu;
    /**
     * Set in initView, and onClick reads the authentication state from it, so onClick relies on
     * initView having run first. CreatTeam does not use this field; it gets its own instance
     * through the application context.
     */
    public CCSERConfig ccserConfig;

    public static CreatTeamFragment newInstance() {
        CreatTeamFragment fragment = new CreatTeamFragment();
        return fragment;
    }

    public CreatTeamFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_creatteam;
    }

    @Override
    protected void initView(View rootView, Bundle state) {
        setTitle("创建团队");
        team_name=(EditText)rootView.findViewById(R.id.team_name);
        team_referral=(EditText)rootView.findViewById(R.id.team_referral);
        mycheck = (CheckBox) rootView.findViewById(R.id.my_checkbox);
        ccserConfig=CCSERConfig.getInstance(getActivity());

        creat_team=(TextView) rootView.findViewById(R.id.creat_team);
        // Both clickable views go to the same onClick, which tells them apart by view id.
        creat_team.setOnClickListener(this);

        yuedu=(TextView)rootView.findViewById(R.id.yuedu);

        mychose=(LinearLayout)rootView.findViewById(R.id.my_chose);
        mychose.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.creat_team:
                // The checks run in a fixed order and stop at the first failure, so only one toast
                // appears: real-name authentication, then the agreement checkbox, then a non-empty
                // name, then a non-empty introduction. GeneralUtil.isEmpty judges emptiness on the
                // raw text.
                if(!ccserConfig.getIsAuthed()){
                    ToastShow.getInstance(getActivity()).toastShow("您的账号尚未完成实名认证,无法创建团队");
                }else if(!mycheck.isChecked()){
                    ToastShow.getInstance(getActivity()).toastShow("请同意授权函");
                }else if(GeneralUtil.isEmpty(team_name.getText().toString())){
                    ToastShow.getInstance(getActivity()).toastShow("团队名称不能为空");
                } else if(GeneralUtil.isEmpty(team_referral.getText().toString())){
                    ToastShow.getInstance(getActivity()).toastShow("团队简介不能为空");
                } else {
                    // onClick passes "2" as the type for a team created from this form.
                    CreatTeam("2");
                }
                break;
            // The row around the checkbox works as a toggle. When the box is unchecked, the row
            // opens the statement screen and checks the box at once, without waiting for the user
            // to come back; when it is checked, the row just unchecks it. In both branches the
            // selected state of yuedu follows the checkbox.
            case R.id.my_chose:
                if(!mycheck.isChecked()){
                    startActivity(new Intent(getActivity(),WarnningStatmentActivity.class));
                    mycheck.setChecked(true);
                    yuedu.setSelected(true);
                }else{
                    mycheck.setChecked(false);
                    yuedu.setSelected(false);
                }
                break;
        }
    }

    /**
     * 创建团队
     */
    public void CreatTeam(String type) {
        // The token and token id come from a config obtained through the application context
        // rather than the activity.
        CCSERConfig ccserConfig = CCSERConfig.getInstance(CcserApplication.context);
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "CCSERM_KEY_PLACEHOLDER");
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("name", team_name.getText().toString());
        params.put("type",type);
        params.put("v","5");
        params.put("referral",team_referral.getText().toString());
        String url = "https://app.teamwarn.example/Api/Versionport/tissueAdd";
        // postAsyn returns at once, and a callback runs later with the response parsed into
        // M_Bean<String>. A network error is only logged, so the user sees no toast in that case.
        OkHttpClientManager.postAsyn(url, params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.toString());
            }
            @Override
            public void onResponse(M_Bean<String> response) {
                switch (response.getCode()){
                    // Only code "10000" counts as success. It empties both fields and resets the
                    // agreement, so the agreement must be confirmed again before another team can
                    // be created.
                    case "10000":
                        ToastShow.getInstance(getActivity()).toastShow("创建团队成功");
                        team_name.setText("");
                        team_referral.setText("");
                        mycheck.setChecked(false);
                        yuedu.setSelected(false);
                        MyLog.d(TAG, "创建结果:"+response.getMessage());
                        break;
                        default:
                            // Any other code shows the server's own message as a toast, so the
                            // text the user sees depends on the server.
                            ToastShow.getInstance(getActivity()).toastShow(response.getMessage());
                            MyLog.d(TAG, "创建失败:"+response.getMessage());
                            break;
                }
            }
        });
    }

}

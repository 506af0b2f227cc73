/*
 * Lets the user send a join request, with a message, to one team whose id arrives through the
 * fragment arguments. newInstance stores the id under TID, onCreate reads it back into tid, and
 * JoinTeam sends it with the token, the token id and the message text. While the message is empty,
 * a toast blocks the submission. On code "10000" the message box is cleared; on any other code the
 * server's message is shown.
 */
package org.valtebex.warning.Team;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.HashMap;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class JoinTeamFragment extends TeamBaseFragment implements View.OnClickListener {
    public static final String TAG = "JoinTeamFragment";

    /**
     * newInstance and onCreate share this argument key, so the team id survives only if both use
     * it.
     */
    public static final String TID = "tid";
    /**
     * Stays null when the fragment was created without arguments, and JoinTeam then sends null as
     * the tid value.
     */
    private String tid;
    private EditText join_content;
    private TextView sub_jointeam;

    public JoinTeamFragment() {
    }


    /**
     * The framework restores arguments, unlike constructor parameters, when it recreates the
     * fragment, so the team id is kept across recreation.
     */
    public static JoinTeamFragment newInstance(String tid) {
        JoinTeamFragment fragment = new JoinTeamFragment();
        Bundle args = new Bundle();
        args.putString(TID, tid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tid = getArguments().getString(TID);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_jointeam;
    }

    @Override
    protected void initView(View rootView, Bundle state) {
        setTitle("提交申请");
        join_content=(EditText)rootView.findViewById(R.id.join_content);
        sub_jointeam=(TextView)rootView.findViewById(R.id.sub_jointeam);
        sub_jointeam.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sub_jointeam:
                // The message is required. An empty one shows a toast, and no request is sent.
                if(GeneralUtil.isEmpty(join_content.getText().toString())){
                    ToastShow.getInstance(getActivity()).toastShow("请补充留言");
                }else{
                    JoinTeam();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 请求申请团队
     */
    public void JoinTeam() {
        // The token and token id come from a config obtained through the application context, not
        // through the fragment's activity.
        CCSERConfig ccserConfig = CCSERConfig.getInstance(CcserApplication.context);
        HashMap<String, String> params = new HashMap<>();
        params.put("ccserm", "CCSERM_KEY_PLACEHOLDER");
        params.put("token", ccserConfig.getToken());
        params.put("tokenid",ccserConfig.getTokenId());
        params.put("tid", tid);
        params.put("referral", join_content.getText().toString());
        params.put("v","5");

        String url = "https://app.teamwarn.example/Api/Versionport/tissueMemberAdd";
        // The request runs asynchronously. A network error is only logged, with no toast, and the
        // message text stays in place.
        OkHttpClientManager.postAsyn(url, params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                switch (response.getCode()){
                    // On success the toast tells the user to wait for review, and the message box
                    // is cleared so the same text is not sent twice by accident.
                    case "10000":
                        MyLog.d(TAG, "申请成功:"+response.getMessage());
                        ToastShow.getInstance(getActivity()).toastShow("申请成功，请耐心等待审核结果");
                        join_content.setText("");
                        break;
                    default:
                        MyLog.d(TAG, "申请失败:"+response.getMessage());
                        // Any other code shows the server's own message, and the typed message
                        // stays so the user can try again.
                        ToastShow.getInstance(getActivity()).toastShow(response.getMessage());
                        break;
                }
            }
        });
    }
}

/*
 * Collects report text and a contact for the item whose id arrives in the "wid" intent extra, and
 * posts them to the report endpoint in the background. onCreate binds the views, caps the report
 * text at 200 characters with a TextWatcher, and wires the submit view to instReport. instReport
 * validates both fields, shows a progress dialog and posts the form. A success code shows a
 * ReportDialog, and a Handler clears the fields and closes it 3 seconds later. onDestroy cancels
 * that pending work and dismisses the dialog.
 */
package org.valtebex.warning.AlertManger;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.view.ReportDialog;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

//举报提交处理页面
public class ReportActivity extends BaseActivity {

    private EditText jubao_content;
    private EditText jubao_contact;

    private TextView sub;
    /**
     * Taken unchanged from the intent extra and sent as "wid"; it is null when the extra is
     * missing.
     */
    private String wid;

    /**
     * Created during activity construction, so its posted work runs on the UI thread where the
     * EditTexts may be touched.
     */
    private final Handler handler = new Handler();
    private ReportDialog reportDialog;

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, so the delayed form reset cannot run
        // against the views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (reportDialog != null) {
            reportDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        sub = (TextView) findViewById(R.id.jubao_sub);
        sub.setVisibility(View.VISIBLE);

        wid = getIntent().getStringExtra("wid");
        jubao_content = (EditText) findViewById(R.id.report_con);
        jubao_contact = (EditText) findViewById(R.id.report_contact);


        jubao_content.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            private boolean isEdit = true;   //是否超过标志
            private int selectionStart;
            private int selectionEnd;
            // Maximum number of report characters.
            private int selectionCount=200;


            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Keeps the text reference passed before the change; afterTextChanged reads its
                // length for the limit check.
                temp = s;

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                }

            public void afterTextChanged(Editable s) {
                selectionStart = jubao_content.getSelectionStart();
                selectionEnd = jubao_content.getSelectionEnd();
                MyLog.d("gongbiao1", selectionStart + "");

                //如果字符大于200则提示
                if (temp.length() > selectionCount) {
                    ToastShow.getInstance(ReportActivity.this).toastShow("举报内容不能超过" + selectionCount + "个字");
                    // Deletes the character just before the cursor, the one just typed: typing a
                    // 201st character with the cursor at 201 removes the range 200 to 201 and
                    // leaves 200.
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    // Re-applies the trimmed text while keeping the cursor and selection state.
                    jubao_content.setTextKeepState(s);

                }
            }
        });


        sub.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       instReport();
                                   }
                               }
        );


    }

    //提交举报信息
    public void instReport() {
        // Content is checked before contact, and the first empty field shows a toast and returns
        // before any progress dialog is opened.
        if (GeneralUtil.isEmpty(jubao_content.getText().toString())) {
            ToastShow.getInstance(ReportActivity.this).toastShow("举报内容不能为空");
            return;
        }
        if (GeneralUtil.isEmpty(jubao_contact.getText().toString())) {
            ToastShow.getInstance(ReportActivity.this).toastShow("联系方式不能为空");
            return;
        }

        // Both callbacks below call stopProgressDialog first, so the dialog closes on success,
        // server error and network failure alike.
        startProgressDialog();

        Map<String, String> params2 = new HashMap<>();
        MyLog.d("举报的id", wid);

        params2.put("wid", wid);
        // The contact is trimmed but the report text is sent exactly as typed; "v" is always "2".
        params2.put("mobm", jubao_contact.getText().toString().trim());
        params2.put("report", jubao_content.getText().toString());
        params2.put("v", "2");


        OkHttpClientManager.postAsyn("https://app.alertservice.example/Three/Htmlapi/instReport", params2, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {

                    @Override
                    public void onError(Request request, Exception e) {
                        stopProgressDialog();

                        MyLog.e("举报有误", e.toString());
                        ToastShow.getInstance(ReportActivity.this).toastShow("举报提交失败，请检查网络后重试");


                    }

                    @Override
                    public void onResponse(M_Bean<String> mBean) {
                        stopProgressDialog();

                        // Only "10000" counts as success; any other code shows the server's
                        // message and leaves the form filled in.
                        switch (mBean.getCode()) {

                            case "10000":
                                final ReportDialog rd = new ReportDialog(ReportActivity.this, ReportActivity.this);
                                rd.show();
                                // Kept so onDestroy can dismiss it if the activity closes before
                                // the 3-second reset runs.
                                reportDialog = rd;

                                // After 3000 ms the form is cleared and the confirmation dialog
                                // dismissed, so the dialog stays visible for a moment before the
                                // fields reset.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        jubao_content.setText("");
                                        jubao_contact.setText("");
                                        rd.dismiss();


                                    }
                                }, 3000);


                                break;

                            default:
                                ToastShow.getInstance(ReportActivity.this).toastShow(mBean.getMessage());
                                break;

                        }


                    }
                }

        );


    }
}

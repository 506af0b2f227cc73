/*
 * Agreement screen. Two links open NotifyActivity pages; agreeing clears the first-in flag and
 * returns RESULT_OK; any other way out returns RESULT_CANCELED.
 */
package org.valtebex.warning;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.valtebex.Utils.CCSERConfig;
import org.valtebex.view.cascadingmenu.NotifyActivity;

/**
 * 首次进入时的用户协议。结果Intent带boolean "agree"，同意后不再显示。
 */
public class LawActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law);
        // Leaving by back or the toolbar counts as not agreeing.
        setResult(RESULT_CANCELED, new Intent().putExtra("agree", false));
        findViewById(R.id.law_manual).setOnClickListener(this);
        findViewById(R.id.law_privacy).setOnClickListener(this);
        findViewById(R.id.law_agree).setOnClickListener(this);
        findViewById(R.id.law_disagree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both links share one branch and differ only in the code they send.
        switch (v.getId()) {
            case R.id.law_manual:
            case R.id.law_privacy:
                // NotifyActivity: code 0 用户手册, 1 隐私协议
                Intent intent = new Intent(this, NotifyActivity.class);
                intent.putExtra("code", v.getId() == R.id.law_manual ? 0 : 1);
                startActivity(intent);
                break;
            case R.id.law_agree:
                // Saved before finish, so the agreement holds even if the caller ignores the
                // result.
                CCSERConfig.getInstance(this).saveFirstIn(false);
                setResult(RESULT_OK, new Intent().putExtra("agree", true));
                finish();
                break;
            case R.id.law_disagree:
                // Leaves the RESULT_CANCELED result set in onCreate in place.
                finish();
                break;
        }
    }
}

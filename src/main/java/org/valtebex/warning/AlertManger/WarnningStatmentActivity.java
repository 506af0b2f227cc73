/*
 * Shows the fixed warning-statement layout under BaseActivity's toolbar, which displays the
 * activity label and a back icon.
 */
package org.valtebex.warning.AlertManger;

import android.os.Bundle;

import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

/**
 * 预警声明
 */
public class WarnningStatmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warnning_statment);
    }
}

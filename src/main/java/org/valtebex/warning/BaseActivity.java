/*
 * Gives every screen a Toolbar-based action bar and one shared loading dialog. setContentView
 * wires up the toolbar after the layout is inflated, setTitle keeps the custom title view in step,
 * and startProgressDialog and stopProgressDialog are paired around requests.
 */
package org.valtebex.warning;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.valtebex.view.CustomProgressDialog;

/**
 * 基础activity
 * <p>
 * The layout's Toolbar (id toolbar, with the title TextView toolbar_title) becomes the action bar
 * in setContentView; toolbar_title shows the activity's label, then each setTitle.
 */
public class BaseActivity extends AppCompatActivity implements IBaseActivityView {

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    protected CustomProgressDialog progressDialog = null;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // A layout with no toolbar view, or with a view of another class under that id, leaves
        // mToolbar and mToolbarTitle null and the action bar untouched.
        View view = findViewById(R.id.toolbar);
        if (view instanceof Toolbar) {
            mToolbar = (Toolbar) view;
            setSupportActionBar(mToolbar);
            mToolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
            if (mToolbarTitle != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);  //去除默认Title显示
                mToolbarTitle.setText(getTitle());
            }
            // Checked only here, so a subclass returns false from isShowBacking to keep the back
            // icon off.
            if (isShowBacking()) {
                showBack();
            }
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public void setTitle(CharSequence title) {
        // super is called first, so getTitle also returns the new title. Before setContentView, or
        // with no toolbar_title, only that framework title changes.
        super.setTitle(title);
        setToolbarTitle(title);
    }

    @Override
    public void setToolbarTitle(CharSequence title) {
        if (mToolbarTitle != null) {
            mToolbarTitle.setText(title);
        }
    }

    /**
     * 是否显示返回图标
     */
    protected boolean isShowBacking() {
        return true;
    }

    /**
     * 显示返回图标
     */
    public void showBack() {
        mToolbar.setNavigationIcon(R.mipmap.btn_back_n);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void startProgressDialog() {
        // Skipped while the activity is finishing. The dialog is created once and reused by
        // repeated calls.
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = CustomProgressDialog.createDialog(this);
            }
            progressDialog.show();
        }
    }

    public void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Set to null after dismissing, so the next start builds a fresh dialog.
            progressDialog = null;
        }
    }
}

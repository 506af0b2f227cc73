/*
 * Shows one of two fixed web pages in a WebView, with the matching title in a custom toolbar. The
 * integer intent extra "code" picks the same index in both arrays.
 */
package org.valtebex.view.cascadingmenu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.warning.R;

public class NotifyActivity extends AppCompatActivity {

	private Toolbar toolbar;
	private TextView mTtoolbarTitle;
	private WebView web_notify;

	/**
	 * mTitles and mWebsites are parallel arrays: entry i of one goes with entry i of the other.
	 */
	private String[] mTitles = {"用户手册", "隐私协议"};
	private String[] mWebsites = {"https://app.notice.example/static/terms.html",
			"https://app.notice.example/static/privacy.html"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify);
		web_notify = findViewById(R.id.web_notify);
		View mView = findViewById(R.id.toolbar);
		if (mView != null) {
			toolbar = (Toolbar) mView;
			setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
			mTtoolbarTitle = mView.findViewById(R.id.toolbar_title);
			if (mTtoolbarTitle != null) {
				getSupportActionBar().setDisplayShowTitleEnabled(false);  //去除默认Title显示
			}
		}
		// A missing extra gives 0, the first entry. The code must be 0 or 1 to index both
		// two-element arrays.
		int code = getIntent().getIntExtra("code", 0);
		setToolbarTitle(mTitles[code]);
		// The URL goes through OkHttpClientManager.route before the WebView loads it.
		web_notify.loadUrl(OkHttpClientManager.route(mWebsites[code]));
	}

	/**
	 * Writes to the custom title view found in onCreate, not to the action bar's own title.
	 */
	public void setToolbarTitle(CharSequence title) {
		mTtoolbarTitle.setText(title);
	}
}

/*
 * Shows one news item passed in the launching intent, either as a web page or as native title,
 * time, image and text views. onCreate reads the item, wires the share button, and picks the
 * branch by the item's type; only the native branch calls initview. The share button opens a share
 * dialog for the item's title and link, and onActivityResult forwards results to the Umeng share
 * API so those share flows can finish. The WebView is looked up in both branches and destroyed in
 * onDestroy.
 */
package org.valtebex.warning.news;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.umeng.socialize.UMShareAPI;

import org.valtebex.Bean.News;
import org.valtebex.Utils.MyLog;
import org.valtebex.view.ShareDialog;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

public class NewDetialActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;
    private String TAG = "NewDetialActivity";
    private ImageView share;
    private News mynew;
    private String link;
    private ScrollView scrollView;
    private TextView new_title;
    private TextView new_time;
    private ImageView new_pic;
    private TextView new_content;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_detial);

        // The intent must carry a Parcelable News under "newdata"; without extras getExtras()
        // returns null and this line throws.
        mynew = getIntent().getExtras().getParcelable("newdata");
        link = mynew.getLink();
        MyLog.v("新闻地址", link);
        share = (ImageView) findViewById(R.id.share);
        share.setVisibility(View.VISIBLE);
        share.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.newweb);
        scrollView = (ScrollView) findViewById(R.id.newdetial_content);
        // Type "2" loads the item's link in the WebView with JavaScript and DOM storage on; any
        // other type shows the scroll view filled from the item's own fields.
        if (mynew.getType().equals("2")) {

            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(mynew.getLink());
        } else {
            scrollView.setVisibility(View.VISIBLE);
            initview();
        }
    }

    public void initview() {

        new_title = (TextView) findViewById(R.id.new_title);
        new_time = (TextView) findViewById(R.id.new_time);
        new_content = (TextView) findViewById(R.id.new_content);
        new_pic = (ImageView) findViewById(R.id.new_pic);
        new_title.setText(mynew.getTitle());
        new_time.setText(mynew.getTime());
        new_content.setText(mynew.getContent());
        Glide.with(this).load(mynew.getPic()).into(new_pic);
        // Link taps inside the WebView load in the same view instead of leaving the activity. This
        // client is set on the native-content branch; the type "2" branch sets a default client.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.share:
                MyLog.d("CESHI", mynew.getTitle() + "==" + mynew.getContent());
                // Shares the fixed heading with this item's title and the link read in onCreate.
                ShareDialog sharepop = new ShareDialog(this, this, "失踪预警平台动态", mynew.getTitle(), link, "");
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the share SDK so share flows started from the dialog get their
        // callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is assigned in onCreate before the branch, so it is non-null here in both
        // display modes.
        webView.destroy();
    }
}

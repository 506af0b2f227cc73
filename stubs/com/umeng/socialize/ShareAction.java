// Stand-in for the Umeng share SDK (com.umeng.socialize): a share. It hands the title, text, link
// (and the image's URL) to Android's share chooser and reports the share through the listener's
// onResult, or onError when nothing can take it.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener listener;
    private String title;
    private String text;
    private String targetUrl;
    private UMImage media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public void share() {
        StringBuilder body = new StringBuilder(text != null ? text : "");
        for (String link : new String[]{targetUrl, media != null ? media.getUrl() : null}) {
            if (link != null) {
                body.append('\n').append(link);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, body.toString());
        Throwable error = null;
        try {
            // Unlike Umeng's ShareAction, which sends the share straight to the chosen platform
            // and reports the result once that platform returns, this stub opens Android's share
            // chooser with the platform's name as its title. It reports success as soon as the
            // chooser starts.
            activity.startActivity(Intent.createChooser(send, platform.name()));
        } catch (ActivityNotFoundException e) {
            error = e;
        }
        final Throwable failure = error;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (failure == null) {
                        listener.onResult(platform);
                    } else {
                        listener.onError(platform, failure);
                    }
                }
            });
        }
    }
}

/*
 * WebView subclass whose four constructors all pass the context through getFixedContext before
 * calling the WebView constructor. On API levels 21 and 22 that context is replaced by a
 * configuration context built from a new, default Configuration; on every other level the caller's
 * context is used unchanged.
 */
package org.valtebex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * <P>
 * 在API 21-22上使用新的Configuration上下文创建WebView
 * </P>
 */

public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    /**
     * Like the other three constructors, this one swaps in the fixed context.
     */
    @TargetApi(21)
    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // This super constructor exists only from API 21 on. @TargetApi marks that for lint but
        // adds no runtime guard.
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    private static Context getFixedContext(Context context) {
        // The range is half-open: 23 and above fall through and keep the original context.
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}

// Stand-in for the chanven pull-to-refresh library (com.chanven.lib.cptr): the frame with the
// text header.
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;

public class PtrClassicFrameLayout extends PtrFrameLayout {

    public PtrClassicFrameLayout(Context context) {
        super(context);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in's header shows no last-update time, so the object it is kept under is not needed. */
    public void setLastUpdateTimeRelateObject(Object object) {
    }
}

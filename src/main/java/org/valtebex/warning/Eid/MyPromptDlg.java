/*
 * Dialog building in two steps. The Builder stores the title, text, button labels and listeners;
 * create() then makes the dialog and has build() copy them into the eid_dlg layout's views.
 * Subclasses create their own dialog type and pass it to build, so the same copying fills them in.
 */
package org.valtebex.warning.Eid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.valtebex.warning.R;

/**
 * Prompt of the eID screens: a title, a text and up to two buttons. A button does not dismiss the
 * dialog by itself; its listener decides. Setting a button twice keeps the last one.
 */
public class MyPromptDlg extends Dialog {

    public MyPromptDlg(Context context) {
        super(context);
        // Must come before setContentView, because the window accepts feature requests only before
        // content is set. The title then comes from the layout instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.eid_dlg);
    }

    /**
     * The window title is removed, so the title goes into the layout's own view, and a null title
     * leaves it empty.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.dlg_title)).setText(title);
    }

    public static class Builder {
        protected final Context context;
        private String title;
        private String text;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int resId) {
            return setTitle(context.getString(resId));
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public MyPromptDlg create() {
            return build(new MyPromptDlg(context));
        }

        /**
         * Generic, so a subclass builder gets its own dialog type back without a cast.
         */
        protected <D extends MyPromptDlg> D build(D dlg) {
            dlg.setTitle(title);
            TextView textView = (TextView) dlg.findViewById(R.id.dlg_text);
            textView.setText(text);
            // Only null hides the text view; an empty string still leaves it visible.
            textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
            bindButton(dlg, R.id.dlg_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dlg, R.id.dlg_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dlg;
        }

        private void bindButton(final Dialog dlg, int id, String text,
                                final DialogInterface.OnClickListener listener, final int which) {
            Button button = (Button) dlg.findViewById(id);
            // Visibility follows the listener, not the label, so a button without a listener is
            // hidden even if it has text.
            button.setVisibility(listener == null ? View.GONE : View.VISIBLE);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // which tells the listener whether the positive or the negative button was
                    // pressed.
                    listener.onClick(dlg, which);
                }
            });
        }
    }
}

/*
 * Prompt dialog with the PIN field shown. Its Builder returns this subclass, and the typed text is
 * read back with getPIN.
 */
package org.valtebex.warning.Eid;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.valtebex.warning.R;

/**
 * Asks for the eID card's PIN.
 */
public class MyPINDlg extends MyPromptDlg {

    public MyPINDlg(Context context) {
        super(context);
        // The field is part of the shared prompt layout, and only this dialog makes it visible.
        findViewById(R.id.dlg_pin).setVisibility(View.VISIBLE);
    }

    public String getPIN() {
        return ((EditText) findViewById(R.id.dlg_pin)).getText().toString();
    }

    public static class Builder extends MyPromptDlg.Builder {

        public Builder(Context context) {
            super(context);
        }

        /**
         * These resource-id overloads return MyPINDlg.Builder, so chains that use them keep the
         * subclass type up to create(). The inherited String versions return the base Builder
         * type.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            setPositiveButton(context.getString(textId), listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            setNegativeButton(context.getString(textId), listener);
            return this;
        }

        @Override
        public MyPINDlg create() {
            return build(new MyPINDlg(context));
        }
    }
}

/*
 * Wraps a Dialog built from the messagedialog layout, with a title, a text field and sure and
 * cancel buttons. setContent writes the given text into the title view, not into the field. Sure
 * hands the field's current text to the registered Dialogcallback, prints and swallows any
 * exception, and leaves the dialog open; cancel only dismisses. show(activity) displays the
 * dialog, then centers its window at 85 percent of the screen width, with the height fitted to its
 * content.
 */
package org.valtebex.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.valtebex.warning.R;

public class MessageDialog {
    Dialog dialog;
    Context context;
    TextView sure;
    TextView cancle;
    EditText editText;
    TextView title;

    /**
     * This field is read when sure is tapped. If it is still null, the NullPointerException is
     * caught below and only printed.
     */
    Dialogcallback dialogcallback;

    public MessageDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(this.context, R.style.dialog);
        this.dialog.setContentView(R.layout.messagedialog);
        this.title = (TextView) dialog.findViewById(R.id.dialog_title);
        this.sure = (TextView) dialog.findViewById(R.id.button_sure);
        this.editText = (EditText) dialog.findViewById(R.id.editText1);
        this.cancle = (TextView) dialog.findViewById(R.id.button_cancle);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Failures from the callback end at this catch, and no dismiss follows, so the
                    // dialog stays open either way.
                    dialogcallback.dialogdo(editText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public void setDialogCallback(Dialogcallback dialogcallback) {

        this.dialogcallback = dialogcallback;
    }

    public interface Dialogcallback {
        void dialogdo(String text) throws Exception;
    }

    /**
     * This targets the title view, so the message shown above the field changes, not the field
     * itself.
     */
    public void setContent(String text) {
        this.title.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Returns the live EditText, so callers can preset its text or input type before calling show.
     */
    public EditText getEditText() {
        return editText;
    }

    public void show(Activity activity) {
        dialog.show();
        setDialogWindowAttr(dialog, context, activity);
    }

    /**
     * hide keeps the dialog for a later show, while dismiss removes it.
     */
    public void hide() {
        dialog.hide();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setDialogWindowAttr(Dialog dlg, Context mContext, Activity activity) {
        Window window = dlg.getWindow();
        WindowManager m = activity.getWindowManager();
        WindowManager.LayoutParams p = window.getAttributes();
        // 获取对话框当前的参值
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
        p.gravity = Gravity.CENTER;
        // For example, a 720 px wide display gives (int)(720 * 0.85) = 612 px.
        p.width = (int) (d.getWidth() * 0.85); // 宽度设置为屏幕的0.85
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dlg.getWindow().setAttributes(p);
    }
}

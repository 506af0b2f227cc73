package org.valtebex.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.valtebex.warning.R;

/**
 * Confirms that a report was sent; drawn like Main.MyAlertDialog.
 */
public class ReportDialog {
    private final Dialog dialog;
    private final Activity activity;

    public ReportDialog(Context context, Activity activity) {
        this.activity = activity;
        dialog = new Dialog(context, R.style.reportdialog);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.myalert_dialog);
        dialog.findViewById(R.id.alert_title).setVisibility(View.GONE); // the layout's title is the nearby alert's
        ((TextView) dialog.findViewById(R.id.alert_show)).setText(R.string.report_dialog_done);
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Shows nothing once the screen that sent the report is closing.
     */
    public void show() {
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

/*
 * Shows a date picker, and a 24-hour time picker unless in MODE.YMD, inside an AlertDialog. The
 * pickers are limited to the range given as strings and parsed once in the constructor. On OK the
 * pickers are read into a Calendar, the result is clamped into the range, and the handler gets it
 * formatted back in the same pattern; cancel calls nothing.
 */
package org.valtebex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import org.valtebex.warning.R;

/**
 * Picks a moment between startDate and endDate (both "yyyy-MM-dd HH:mm") and hands it to the
 * ResultHandler in that pattern. In MODE.YMD only the day is picked and the time is 00:00.
 */
public class TimeSelector {
    private static final String FORMAT = "yyyy-MM-dd HH:mm";

    public interface ResultHandler {
        void handle(String time);
    }

    public enum MODE {
        YMD, YMDHM
    }

    private final Context context;
    private final ResultHandler handler;
    private final Date startDate;
    private final Date endDate;
    /**
     * Read both when the dialog is built, to hide the time picker, and when OK is pressed, to
     * decide which fields to read.
     */
    private MODE mode = MODE.YMDHM;

    public TimeSelector(Context context, ResultHandler resultHandler, String startDate, String endDate) {
        this.context = context;
        this.handler = resultHandler;
        this.startDate = DateUtil.parse(startDate, FORMAT);
        this.endDate = DateUtil.parse(endDate, FORMAT);
    }

    public void setMode(MODE mode) {
        this.mode = mode;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.time_selector, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.time_selector_date);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_selector_time);
        // Both pickers start at endDate, the latest moment allowed.
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        datePicker.setMinDate(startDate.getTime());
        datePicker.setMaxDate(endDate.getTime());
        datePicker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(end.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(end.get(Calendar.MINUTE));
        timePicker.setVisibility(mode == MODE.YMD ? View.GONE : View.VISIBLE);
        new AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar picked = Calendar.getInstance();
                        // Clearing first zeroes seconds and milliseconds, and in YMD mode hour and
                        // minute too, so the result is the exact picked minute or midnight.
                        picked.clear();
                        if (mode == MODE.YMD) {
                            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        } else {
                            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                    timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        }
                        // The picked time of the first or last day may lie outside the range.
                        Date time = picked.getTime();
                        // The date picker bounds only the day. With endDate at 18:30, choosing
                        // that day at 20:00 returns 18:30; in YMD mode, picking the first day when
                        // startDate is at 09:00 yields startDate itself rather than midnight.
                        time = time.after(endDate) ? endDate : time.before(startDate) ? startDate : time;
                        handler.handle(DateUtil.format(time, FORMAT));
                    }
                })
                .show();
    }
}

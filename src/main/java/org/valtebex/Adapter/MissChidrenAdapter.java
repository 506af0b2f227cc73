/*
 * Fills ListView rows with missing-child alerts from the given list, one row per Alert in list
 * order. Each row shows an unblurred medium-size photo, the sex icon state, the name, a relative
 * lose time, the place, the age, a distance from getM and the getMend text. getView reuses a
 * recycled row through the ViewHolder in its tag, so child views are looked up only when a row is
 * first inflated. The list is held by reference, so the caller must call notifyDataSetChanged
 * after changing it.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.valtebex.Bean.Alert;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.RelativeDateFormat;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class MissChidrenAdapter extends BaseAdapter {
    private ArrayList<Alert> mList;
    private Context mContext;
    private LayoutInflater mInflater;
    private final SimpleDateFormat mSdfParse;
    private final SimpleDateFormat mSdfFromat;

    public MissChidrenAdapter(Context context, ArrayList<Alert> list) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
        mSdfParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSdfFromat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an alert when the list changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        if (convertView != null) {
            mHolder = (ViewHolder) convertView.getTag();
        } else {
            // Inflating with a null parent leaves the item root's layout_ parameters unresolved
            // against the list.
            convertView = mInflater.inflate(R.layout.miss_alert_item_new_layout, null);
            mHolder = new ViewHolder();
            mHolder.pic_iv = (ImageView) convertView.findViewById(R.id.ceshi_pv);
            mHolder.age_tv = (TextView) convertView.findViewById(R.id.ceshi_age);
            mHolder.name_tv = (TextView) convertView.findViewById(R.id.ceshi_name);
            mHolder.addr_tv = (TextView) convertView.findViewById(R.id.ceshi_distance);
            mHolder.time_tv = (TextView) convertView.findViewById(R.id.ceshi_time);
            // The distance view appears only in this row layout's holder and is filled from getM
            // below.
            mHolder.distance_tv=(TextView)convertView.findViewById(R.id.distance);
            mHolder.style_tv = (TextView) convertView.findViewById(R.id.child_style);
            mHolder.sex_tv = (ImageView) convertView.findViewById(R.id.sex_icon);
            // The tag holds the holder so that later calls with this recycled view skip the
            // lookups.
            convertView.setTag(mHolder);
        }
        Alert mAlert = mList.get(position);
        // falls back to the current time when the lose time cannot be parsed
        Date lostDate = new Date();
        try {
            // The minute-precision pattern is used. SimpleDateFormat parses from the start and
            // ignores trailing text such as seconds.
            lostDate = mSdfFromat.parse(mAlert.getLosetime());
        } catch (ParseException e) {
        }
        if (mAlert.getPicy().size()>0){
            // Only the first picture is used.
            String url = BitmapUtil.getMediumUrl(mAlert.getPicy().get(0));
            // The placeholder doubles as the error image, so a failed load also shows it.
            Glide.with(CcserApplication.context).load(url).placeholder(R.mipmap.zhanweitu2).error(R.mipmap.zhanweitu2).into(mHolder.pic_iv);
        }else {
            Glide.with(CcserApplication.context).load("").placeholder(R.mipmap.zhanweitu2).into(mHolder.pic_iv);
        }
        // Both branches set the state because a recycled row may keep the earlier child's
        // selection. "1" selects the icon, and anything else clears it.
        if (mAlert.getSex().equals("1")) {
            mHolder.sex_tv.setSelected(true);
        } else {
            mHolder.sex_tv.setSelected(false);
        }
        mHolder.name_tv.setText(mAlert.getName());
        mHolder.time_tv.setText(RelativeDateFormat.format(lostDate));
        // The place and age get fixed suffix text. String.format shows a null value as the text
        // null.
        mHolder.addr_tv.setText(String.format("%s走失", mAlert.getLoseress()));
        mHolder.age_tv.setText(String.format("%s岁", mAlert.getBirth()));
        // getM is passed through GeneralUtil.getKiloMeter before it is shown.
        mHolder.distance_tv.setText(GeneralUtil.getKiloMeter(mAlert.getM()));
        mHolder.style_tv.setText(mAlert.getMend());
        return convertView;
    }

    public static class ViewHolder {
        ImageView pic_iv;
        TextView name_tv;
        TextView time_tv;
        TextView age_tv;
        TextView addr_tv;
        TextView distance_tv;
        ImageView sex_tv;
        TextView style_tv;
    }
}

/*
 * Fills ListView rows with missing-child alerts from the given list, one row per Alert in list
 * order. getView reuses a recycled row through the ViewHolder kept in its tag, so child views are
 * looked up only when a row is first inflated. It then rebinds every field from the Alert at that
 * position: a blurred thumbnail, the sex icon state, the name, a relative lose time, the place,
 * the age and the getMend text. The list is held by reference, so the caller must call
 * notifyDataSetChanged after changing it.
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
import org.valtebex.Glide.BlurTransformation;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.RelativeDateFormat;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class FindMissChildrenAdapter extends BaseAdapter {
    private ArrayList<Alert> mList;
    private Context mContext;
    private LayoutInflater mInflater;
    private final SimpleDateFormat mSdfParse;
    private final SimpleDateFormat mSdfFromat;

    public FindMissChildrenAdapter(Context context, ArrayList<Alert> list) {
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
        // The position doubles as the id, so ids do not stay with an alert when items are inserted
        // or removed.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        if (convertView != null) {
            mHolder = (ViewHolder) convertView.getTag();
        } else {
            // With a null parent, the layout_ parameters on the item layout's root are not
            // resolved against the list.
            convertView = mInflater.inflate(R.layout.find_miss_item, null);

            mHolder = new ViewHolder();
            mHolder.pic_iv = (ImageView) convertView.findViewById(R.id.ceshi_pv);
            mHolder.age_tv = (TextView) convertView.findViewById(R.id.ceshi_age);
            mHolder.name_tv = (TextView) convertView.findViewById(R.id.ceshi_name);
            mHolder.addr_tv = (TextView) convertView.findViewById(R.id.ceshi_distance);
            mHolder.time_tv = (TextView) convertView.findViewById(R.id.ceshi_time);
            mHolder.style_tv = (TextView) convertView.findViewById(R.id.child_style);
            mHolder.sex_tv = (ImageView) convertView.findViewById(R.id.sex_icon);
            // Storing the holder in the tag is what lets the recycled branch above skip the
            // findViewById lookups.
            convertView.setTag(mHolder);
        }
        Alert mAlert = mList.get(position);
        // falls back to the current time when the lose time cannot be parsed
        Date lostDate = new Date();
        try {
            // Parsing uses the minute-precision pattern. SimpleDateFormat reads from the start of
            // the text and ignores anything after the minutes, such as a seconds part.
            lostDate = mSdfFromat.parse(mAlert.getLosetime());
        } catch (ParseException e) {
        }
        // Only the first picture is shown, fetched at its small size and blurred with radius 4.
        // With no pictures the placeholder is loaded directly, so a recycled row does not keep
        // another child's photo.
        if (mAlert.getPicy().size()>0){
            String url = BitmapUtil.getSmallUrl(mAlert.getPicy().get(0));
            Glide.with(CcserApplication.context)
                    .load(url)
                    .bitmapTransform(new BlurTransformation(CcserApplication.context, 4))
                    .placeholder(R.mipmap.zhanweitu2)
                    .into(mHolder.pic_iv);
        }else {
            Glide.with(CcserApplication.context).load(R.mipmap.zhanweitu2).into(mHolder.pic_iv);
        }
        // Both branches set the state because a recycled row may still carry the previous child's
        // selection. "1" selects the icon, and any other value clears it.
        if (mAlert.getSex().equals("1")) {
            mHolder.sex_tv.setSelected(true);
        } else {
            mHolder.sex_tv.setSelected(false);
        }
        mHolder.name_tv.setText(mAlert.getName());
        mHolder.time_tv.setText(RelativeDateFormat.format(lostDate));
        // The place and age are wrapped in fixed suffix text. String.format shows a null value as
        // the text null.
        mHolder.addr_tv.setText(String.format("%s走失", mAlert.getLoseress()));
        mHolder.age_tv.setText(String.format("%s岁", mAlert.getBirth()));
        mHolder.style_tv.setText(mAlert.getMend());
        return convertView;
    }

    public static class ViewHolder {
        ImageView pic_iv;
        TextView name_tv;
        TextView time_tv;
        TextView age_tv;
        TextView addr_tv;
        ImageView sex_tv;
        TextView style_tv;
    }
}

/*
 * Shows a list of Area entries as province_item rows holding only the area's name, caching the
 * name TextView in a ViewHolder on the row tag so recycled rows skip the lookup.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.valtebex.Bean.Area;
import org.valtebex.warning.R;

public class ProvinceAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Area> mList;

    public static class ViewHolder {
        TextView name_tv;
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param list    地区的集合
     */
    public ProvinceAdapter(Context context, ArrayList<Area> list) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Kept by reference; changes to the caller's list appear once the adapter is notified.
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Area getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProvinceAdapter.ViewHolder holder;
        if (convertView != null) {
            holder = (ProvinceAdapter.ViewHolder) convertView.getTag();
        } else {
            // Only a fresh row is inflated and tagged; a recycled row reuses its holder and just
            // gets new text.
            convertView = mInflater.inflate(R.layout.province_item, null);
            holder = new ProvinceAdapter.ViewHolder();
            holder.name_tv = (TextView) convertView.findViewById(R.id.province_name);
            convertView.setTag(holder);
        }

        final Area area = mList.get(position);
        holder.name_tv.setText(area.getName());

        return convertView;
    }

}

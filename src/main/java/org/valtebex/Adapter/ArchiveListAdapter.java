/*
 * Shows ChildrenArchive entries in a ListView, one name per row plus a status label chosen from
 * the entry's isw value. Rows are recycled through a ViewHolder kept in the view tag, and getView
 * rebuilds the label state on every call.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.valtebex.Bean.ChildrenArchive;
import org.valtebex.warning.R;

public class ArchiveListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<ChildrenArchive> mList;
    private LayoutInflater mInflater;

    public ArchiveListAdapter(Context mContext, ArrayList<ChildrenArchive> mList) {
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mList = mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ChildrenArchive getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public static class ViewHolder{
        TextView name_tv;
        TextView alert_tv;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A non-null convertView is a recycled row whose tag was set in the else branch below, so
        // no views need to be looked up again.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.archive_list_item_layout, null);
            holder = new ViewHolder();
            holder.name_tv = (TextView) convertView.findViewById(R.id.child_name_tv);
            holder.alert_tv = (TextView) convertView.findViewById(R.id.child_list_alert_tv);
            convertView.setTag(holder);
        }
        ChildrenArchive bean = mList.get(position);
        // isw must be non-null. "1" shows "预警中" in the selected state, and "2" shows "审核中"
        // unselected. Any other value, such as "0", hides the label with GONE so it takes no
        // space. Each branch sets visibility because a recycled row may still show the previous
        // entry's label.
        if(bean.getIsw().equals("1")){
            holder.alert_tv.setText("预警中");
            holder.alert_tv.setSelected(true);
            holder.alert_tv.setVisibility(View.VISIBLE);
        }else if(bean.getIsw().equals("2")){
            holder.alert_tv.setText("审核中");
            holder.alert_tv.setSelected(false);
            holder.alert_tv.setVisibility(View.VISIBLE);
        }else{
            holder.alert_tv.setVisibility(View.GONE);
        }
        holder.name_tv.setText(bean.getName());

        return convertView;
    }
}

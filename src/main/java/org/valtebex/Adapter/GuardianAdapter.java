/*
 * Fills list rows with guardian entries from the given Custody list. Each row shows the entry's
 * name, and the extra juese_tv label appears only for entries whose getCtype is "1". Rows are
 * recycled through a ViewHolder stored in the view's tag. The list is used by reference, so the
 * caller must call notifyDataSetChanged after changing it.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.valtebex.Bean.Custody;
import org.valtebex.warning.R;

public class GuardianAdapter extends BaseAdapter {
    private ArrayList<Custody> mList;
    private Context mContext;
    private LayoutInflater mInflater;

    public GuardianAdapter(Context context, ArrayList<Custody> list) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Custody getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id does not follow an entry when the list changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        if (convertView != null) {
            mHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.guardian_list_item, null);
            mHolder = new ViewHolder();
            mHolder.name_tv = (TextView) convertView.findViewById(R.id.guardian_name);
            mHolder.juese_tv = (TextView) convertView.findViewById(R.id.guardian_juese);
            convertView.setTag(mHolder);
        }
        Custody mcustoryd = mList.get(position);
        // Both branches set visibility because a recycled row may still show the label from an
        // earlier entry.
        if (mcustoryd.getCtype().equals("1")) {
            mHolder.juese_tv.setVisibility(View.VISIBLE);
        } else {
            mHolder.juese_tv.setVisibility(View.GONE);
        }
        mHolder.name_tv.setText(mcustoryd.getName());
        return convertView;
    }

    public static class ViewHolder {
        TextView name_tv;
        TextView juese_tv;
    }
}

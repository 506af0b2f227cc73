/*
 * Fills list rows with Message entries. Each row gets an avatar, a title, content cut to 40
 * characters and a relative time built from a time in seconds. Unread messages, whose getIsread is
 * "0", have their three text views put in the selected state, and updataView clears that state on
 * a visible row without rebinding it. Type "5" rows show the launcher icon and a fixed title,
 * while types "1" to "4" load the sender's logo when there is one. Rows are recycled through a
 * ViewHolder kept in the view tag.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;

import org.valtebex.Bean.Message;
import org.valtebex.Glide.CircleTransform;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.RelativeDateFormat;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class MessageAdapter extends BaseAdapter {
    private ArrayList<Message> mList;
    private Context mContext;
    private LayoutInflater mInflater;

    public MessageAdapter(Context context, ArrayList<Message> mList) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mList = mList;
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
        // The position is returned as the id, so ids shift when messages are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        if (convertView != null) {
            mHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.message_item, null);
            mHolder = new ViewHolder();
            mHolder.pic_iv = (ImageView) convertView.findViewById(R.id.user_icon);
            mHolder.title_tv = (TextView) convertView.findViewById(R.id.message_tip);
            mHolder.content_tv = (TextView) convertView.findViewById(R.id.message_content);
            mHolder.time_tv = (TextView) convertView.findViewById(R.id.message_time);
            convertView.setTag(mHolder);
        }
        Message mMessage = mList.get(position);
        // message time is given in seconds
        Long timestamp = Long.parseLong(mMessage.getTime()) * 1000;
        String time = RelativeDateFormat.format(new Date(timestamp));
        // Both branches set the state, so a recycled row never keeps the unread look of the
        // message shown in it before.
        if (mMessage.getIsread().equals("0")) {
            mHolder.time_tv.setSelected(true);
            mHolder.title_tv.setSelected(true);
            mHolder.content_tv.setSelected(true);
        } else {
            mHolder.time_tv.setSelected(false);
            mHolder.title_tv.setSelected(false);
            mHolder.content_tv.setSelected(false);
        }
        switch (mMessage.getType()) {
            case "1":
            case "2":
            case "3":
            case "4":
                // The logo is loaded at its small size, center-cropped and made round, with the
                // default avatar as placeholder.
                if (!GeneralUtil.isEmpty(mMessage.getUser_logoy())) {
                    Glide.with(CcserApplication.context)
                            .load(BitmapUtil.getSmallUrl(mMessage.getUser_logoy()))
                            .centerCrop()
                            .transform(new CircleTransform(mContext))
                            .placeholder(R.mipmap.pic_touxiang)
                            .into(mHolder.pic_iv);
                }
                mHolder.title_tv.setText(mMessage.getTitle());
                break;
            case "5":
                Glide.with(CcserApplication.context).load(R.mipmap.ic_launcher)
                        .centerCrop()
                        .transform(new CircleTransform(mContext))
                        .into(mHolder.pic_iv);
                // System rows use a fixed title instead of the message's own title.
                mHolder.title_tv.setText("系统消息");
                break;
        }
        mHolder.time_tv.setText(time);
        // Every type other than "5", including types the switch does not list, gets the message
        // title here. This leaves only type "5" with its fixed title.
        if (!"5".equals(mMessage.getType())) {
            mHolder.title_tv.setText(mMessage.getTitle());
        }
        // For example, 45 characters of content show the first 40 followed by three dots, while
        // content of exactly 40 characters is shown whole.
        if (mMessage.getContent().length() > 40) {
            mHolder.content_tv.setText(mMessage.getContent().substring(0, 40) + "...");
        } else {
            mHolder.content_tv.setText(mMessage.getContent());
        }

        return convertView;
    }


    /**
     * Marks a row as read without rebinding it. The position is an adapter position; the row's
     * view is found among the attached children from the first visible position.
     */
    public void updataView(int position, ListView mLv) {
        // The position must be on screen. For example, position 7 with first visible position 5 is
        // child 2; a position outside the visible range has no child, and getChildAt returns null.
        ViewHolder mHolder = (ViewHolder) mLv.getChildAt(position - mLv.getFirstVisiblePosition()).getTag();
        // Clears the same three views that getView selects for unread messages. The Message itself
        // is not changed, so a later rebind uses its getIsread value again.
        mHolder.time_tv.setSelected(false);
        mHolder.title_tv.setSelected(false);
        mHolder.content_tv.setSelected(false);

    }

    public static class ViewHolder {
        ImageView pic_iv;
        TextView title_tv;
        TextView content_tv;
        TextView time_tv;
    }
}

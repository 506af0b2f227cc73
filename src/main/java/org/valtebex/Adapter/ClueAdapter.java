/*
 * Shows Clue replies in a ListView with avatar, nickname, time and reply text, plus picture and
 * phone buttons. The visibility of those buttons depends on the clue's pictures, its mobile number
 * and the ctype passed at construction. With ctype "1", the phone button dials the clue's mobile;
 * with any other value it shows a toast instead. Taps open PhotoPagerActivity for the pictures and
 * PersonActivity for the avatar. Rows are recycled through a ViewHolder stored in the view tag, so
 * every bind resets images, visibility, selection and listeners.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import me.iwf.photopicker.PhotoPagerActivity;

import org.valtebex.Bean.Clue;
import org.valtebex.Glide.CircleTransform;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.valtebex.warning.news.PersonActivity;

public class ClueAdapter extends BaseAdapter {
	// 列表中展示的数据集,范围
	private ArrayList<Clue> list;
	/**
	 * Only ever compared with "1", and must be non-null because getView calls equals on it.
	 */
	private String ctype;
	private Context mContext;
	private LayoutInflater mInflater;
	private CCSERConfig ccserConfig;

	public ClueAdapter(Context context, ArrayList<Clue> list, String ctype) {
		super();
		this.mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		this.ctype = ctype;
		ccserConfig = CCSERConfig.getInstance(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Clue getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		ImageView head_tv;
		TextView name_tv;
		TextView time_tv;
		TextView content_tv;
		ImageView phone_tv;
		ImageView photo_tv;
		ImageView photo_tv_2;
		TextView divider_tv;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ClueAdapter.ViewHolder holder = null;
		if (convertView != null) {
			holder = (ClueAdapter.ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.clue_item, null);

			holder = new ClueAdapter.ViewHolder();
			holder.head_tv = (ImageView) convertView
					.findViewById(R.id.user_icon);
			holder.name_tv = (TextView) convertView
					.findViewById(R.id.clue_user_name);
			holder.time_tv = (TextView) convertView
					.findViewById(R.id.clue_user_time);
			holder.content_tv = (TextView) convertView
					.findViewById(R.id.clue_content);
			holder.photo_tv = (ImageView) convertView
					.findViewById(R.id.tupian);
			holder.photo_tv_2 = (ImageView) convertView
					.findViewById(R.id.tupian2);
			holder.phone_tv = (ImageView) convertView.findViewById(R.id.phone_pic);
			holder.divider_tv = (TextView) convertView.findViewById(R.id.divider_tv);
			convertView.setTag(holder);

		}
		final Clue clue = list.get(pos);
		// A non-empty user logo is loaded through BitmapUtil.getSmallUrl and cropped to a circle.
		// Otherwise a built-in avatar is used: the female one when sex is "2", and the default one
		// for any other or null sex.
		if (!GeneralUtil.isEmpty(clue.getUser_logoy())){
			Glide.with(CcserApplication.context).load(BitmapUtil.getSmallUrl(clue.getUser_logoy())).centerCrop()
					.transform(new CircleTransform(mContext))
					.placeholder(R.mipmap.pic_touxiang)
					.error(R.mipmap.pic_touxiang)
					.into(holder.head_tv);
		}else{
			if (clue.getSex() != null && clue.getSex().equals("2")){
				Glide.with(CcserApplication.context).load(R.mipmap.pic_touxiang_nv).centerCrop()
						.transform(new CircleTransform(mContext))
						.into(holder.head_tv);
			}else{
				Glide.with(CcserApplication.context).load(R.mipmap.pic_touxiang).centerCrop()
						.transform(new CircleTransform(mContext))
						.into(holder.head_tv);
			}
		}
		holder.time_tv.setText(clue.getTime());
		holder.name_tv.setText(clue.getNickname());
		if (!GeneralUtil.isEmpty(clue.getRnickname())){
			// The colour span runs from 0 to the reply nickname's length plus one, covering the
			// "@" and the name but not ": ". For nickname "Li" and reply "ok", s is "@Li: ok" and
			// indices 0 to 3, that is "@Li", are coloured.
			String s = "@"+clue.getRnickname()+": " + clue.getReply();
			SpannableString ss = new SpannableString(s);
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#0091da")),
					0, clue.getRnickname().length()+1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			holder.content_tv.setText(ss);
		}else {
			holder.content_tv.setText(clue.getReply());
		}
		// getPicy() must be non-null. With ctype "1" and a mobile, the phone shows, and photo_tv
		// shows only if there are pictures. With pictures but no mobile, or with pictures and a
		// ctype other than "1", only photo_tv_2 shows. All other cases, such as no pictures and no
		// mobile, hide all three.
		if (clue.getPicy().size() == 0 && ctype.equals("1") && !GeneralUtil.isEmpty(clue.getMobile())){
			holder.photo_tv.setVisibility(View.INVISIBLE);
			holder.photo_tv_2.setVisibility(View.INVISIBLE);
			holder.phone_tv.setVisibility(View.VISIBLE);
		}else if (clue.getPicy().size() > 0 && ctype.equals("1") && !GeneralUtil.isEmpty(clue.getMobile())){
			holder.photo_tv.setVisibility(View.VISIBLE);
			holder.photo_tv_2.setVisibility(View.INVISIBLE);
			holder.phone_tv.setVisibility(View.VISIBLE);
		}else if (clue.getPicy().size() > 0 && GeneralUtil.isEmpty(clue.getMobile())){
			holder.photo_tv.setVisibility(View.INVISIBLE);
			holder.photo_tv_2.setVisibility(View.VISIBLE);
			holder.phone_tv.setVisibility(View.INVISIBLE);
		}else if (clue.getPicy().size() > 0 && !ctype.equals("1")){
			holder.photo_tv.setVisibility(View.INVISIBLE);
			holder.photo_tv_2.setVisibility(View.VISIBLE);
			holder.phone_tv.setVisibility(View.INVISIBLE);
		}else{
			holder.photo_tv.setVisibility(View.INVISIBLE);
			holder.photo_tv_2.setVisibility(View.INVISIBLE);
			holder.phone_tv.setVisibility(View.INVISIBLE);
		}
		// The selected state styles the phone icon by ctype, whether or not it is currently
		// visible.
		if (ctype.equals("1")){
			holder.phone_tv.setSelected(true);
		}else{
			holder.phone_tv.setSelected(false);
		}
		holder.photo_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clue.getPicy().size() > 0){
					// The pictures are copied into an ArrayList because putStringArrayListExtra
					// needs that type, and the pager opens at the first picture.
					ArrayList<String> list = new ArrayList<String>();
					for (String bean : clue.getPicy()){
						list.add(bean);
					}
					Intent intent = new Intent(mContext, PhotoPagerActivity.class);
					intent.putExtra("current_item", 0);
					intent.putStringArrayListExtra("photos", list);
					mContext.startActivity(intent);
				}
			}
		});
		holder.photo_tv_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clue.getPicy().size() > 0){
					ArrayList<String> list = new ArrayList<String>();
					for (String bean : clue.getPicy()){
						list.add(bean);
					}
					Intent intent = new Intent(mContext, PhotoPagerActivity.class);
					intent.putExtra("current_item", 0);
					intent.putStringArrayListExtra("photos", list);
					mContext.startActivity(intent);
				}
			}
		});
		holder.phone_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The permission check is repeated at tap time because the icon's listener is set
				// for every row, including rows where it is hidden.
				if (ctype.equals("1")){
					Intent intent  = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:"+clue.getMobile()));
					mContext.startActivity(intent);
				}else{
					// The toast says the current user has no permission to view this user's phone
					// number.
					ToastShow.getInstance(mContext).toastShow("您无权限查看该用户的手机号");
				}
			}
		});

		holder.head_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PersonActivity.class);
				// The clue's uid is passed under "id" so PersonActivity can show that user's
				// profile.
				intent.putExtra("id", clue.getUid());
				mContext.startActivity(intent);
			}
		});

		// The divider under the last row is hidden with INVISIBLE, so that row keeps the same
		// height as the others.
		if (pos == list.size()-1){
			holder.divider_tv.setVisibility(View.INVISIBLE);
		}else{
			holder.divider_tv.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}

/*
 * Binds TeamApply entries into rows of the team_apply layout for a ListView. Each row shows a
 * prompt, the applicant's message and two buttons. The caller registers an agree callback and a
 * refuse callback through the two setters. getView wires each row's buttons to pass the clicked
 * view and the row position to whichever callback is set when the tap happens. Rows are recycled
 * through a ViewHolder stored as the view tag, so every bind must overwrite all texts and
 * listeners.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.valtebex.Bean.TeamApply;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.warning.R;

public class ApplyAdapter extends BaseAdapter {
	// 列表中展示的数据集
	private ArrayList<TeamApply> list;
	private Context mContext;
	private LayoutInflater mInflater;
	private CCSERConfig ccserConfig;

	// 接口设置
	public interface OnItemClickLitener {
		void onItemClick(View view, int position);
	}

	/**
	 * Optional; while it is null, taps on the agree button do nothing, and the same holds for the
	 * refuse listener below.
	 */
	private OnItemClickLitener AgreeItemClickLitener;

	public void setAgreeOnItemClickListener(
			OnItemClickLitener AgreeItemClickLitener) {
		this.AgreeItemClickLitener = AgreeItemClickLitener;
	}

	private OnItemClickLitener RefuseItemClickLitener;

	public void setRefuseItemClickLitener(
			OnItemClickLitener RefuseItemClickLitener) {
		this.RefuseItemClickLitener = RefuseItemClickLitener;

	}

	public ApplyAdapter(Context context, ArrayList<TeamApply> list) {
		super();
		this.mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		ccserConfig = CCSERConfig.getInstance(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TeamApply getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		TextView name_tv;
		TextView apply_tv;
		TextView agree_tv;
		TextView refuse_tv;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			// A recycled row already carries the ViewHolder created for it in the else branch, so
			// the findViewById lookups are skipped.
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.team_apply, null);

			holder = new ViewHolder();
			holder.name_tv = (TextView) convertView.findViewById(R.id.apply_info);
			holder.agree_tv = (TextView) convertView.findViewById(R.id.agree);
			holder.refuse_tv = (TextView) convertView.findViewById(R.id.refuse);
			holder.apply_tv = (TextView) convertView.findViewById(R.id.apply_content);

			convertView.setTag(holder);

		}
		TeamApply person = list.get(position);
		MyLog.d("ApplyAdapter", person.toString());
		holder.name_tv.setText(person.getTishi());
		// The message is prefixed with "留言:" so it reads as the applicant's note rather than the
		// prompt shown above it.
		holder.apply_tv.setText("留言:" + person.getContent());
		// A new listener is set on every bind because a recycled button would otherwise still
		// report the position of the row it showed before.
		holder.agree_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 这里有两个回调可以供使用
				if (AgreeItemClickLitener != null) {
					AgreeItemClickLitener.onItemClick(v, position);
				}
			}
		});

		holder.refuse_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 这里有两个回调可以供使用
				if (RefuseItemClickLitener != null) {
					RefuseItemClickLitener.onItemClick(v, position);
				}
			}
		});

		return convertView;
	}
}

/*
 * Shows image paths in a RecyclerView, with an optional header view placed before them at adapter
 * position 0. When a header is set, every adapter position is one more than its index in data, and
 * getItemCount, onBindViewHolder and removeData(int) all apply that offset. Row clicks and long
 * clicks report the data index to OnItemClickLitener. Taps on a row's delete icon report the image
 * path itself to OndeleteItemClickLitener. data is the same list given to the base class, so the
 * remove methods change the caller's list.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.valtebex.warning.R;

public class ImageRecyclerAdapter extends BaseRecyclerAdapter<String> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_BODY = 1;
    private OnItemClickLitener mOnItemClickLitener;
    /**
     * Selects which value, "0" or "2", displayContents passes to setImageVisiable for the delete
     * icon.
     */
    private boolean flag=true;
    private OndeleteItemClickLitener deleteClickLitener;
    private View mHeaderView;
    private List<String> data;

    public ImageRecyclerAdapter(Context context, int layoutResId, List<String> data) {
        super(context, layoutResId, data);
        this.data = data;
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public interface OndeleteItemClickLitener {
        void onItemClick(View view, String path);
    }

    public void setmOnItemClickListener(OnItemClickLitener onItemClickListener) {
        this.mOnItemClickLitener = onItemClickListener;
    }


    public void setmdeleteOnItemClickListener(OndeleteItemClickLitener onItemClickListener) {
        this.deleteClickLitener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderView == null) {
            return TYPE_BODY;
        }
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_BODY;
    }

    @Override
    public BaseViewHolderHelper onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header view is wrapped as it is rather than inflated, so that one instance serves
        // position 0.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new BaseViewHolderHelper(mHeaderView);
        }
        View layout = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
        BaseViewHolderHelper holder = new BaseViewHolderHelper(layout);
        return holder;
    }


    @Override
    public void onBindViewHolder(BaseViewHolderHelper holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        // data index is shifted by one when a header is present
        if (mHeaderView != null) {
            position = position - 1;
        }
        // Listeners capture the data index at bind time. removeData(int) also notifies a range
        // change, so the remaining rows are rebound with their shifted indexes.
        holder.itemView.setTag(position);
        final int finalPosition = position;
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnItemClickLitener != null) {
                    mOnItemClickLitener.onItemClick(v, finalPosition);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickLitener != null) {
                    mOnItemClickLitener.onItemLongClick(v, finalPosition);
                }

                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        displayContents(holder, data.get(position));
    }

    public void addHeaderView(View headerView) {
        mHeaderView = headerView;
        // Only the reference is stored. Position 0 is announced as inserted, so existing rows
        // shift down by one.
        notifyItemInserted(0);
    }

    @Override
    protected void displayContents(BaseViewHolderHelper helper, final String itemData) {
        helper.setImageUri(R.id.pic, itemData);
        if (flag) {
            helper.setImageVisiable(R.id.delete_icon,"0");
        } else {
            helper.setImageVisiable(R.id.delete_icon,"2");
        }
        helper.setOnClickListener(R.id.delete_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteClickLitener != null) {
                    deleteClickLitener.onItemClick(v, itemData);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // For example, three paths with a header give four items.
        return mHeaderView == null ? data.size() : data.size() + 1;
    }

    public void removeHeader() {
        if (mHeaderView != null) {
            notifyItemRemoved(0);
            mHeaderView = null;
        }
    }

    public void removeData(int position) {
        // position is a data index. With a header, removing index 2 removes adapter position 3 and
        // rebinds from there on.
        int adapterPosition = position;
        if (mHeaderView != null) {
            adapterPosition = position + 1;
        }
        data.remove(position);
        notifyItemRemoved(adapterPosition);
        notifyItemRangeChanged(adapterPosition, getItemCount());
    }

    public void removeData(String itemData) {
        // Removes only the first path equal to itemData and then redraws all rows. A path that is
        // not in the list leaves data unchanged.
        data.remove(itemData);
        notifyDataSetChanged();
    }

    public boolean getflag() {
        return flag;
    }

    public void setflag(boolean flag) {
        // Only stores the value; rows show it the next time they are bound, for example after
        // notifyDataSetChanged.
        this.flag = flag;
    }

}

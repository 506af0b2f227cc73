/*
 * Puts a CascadingMenuView in a full-screen popup and passes each selection from that view on to
 * an outside listener, then closes the popup. The constructor builds the content view once, from
 * the areas it is given. The outside listener is read only when a selection arrives, so it can be
 * set at any time before then.
 */
package org.valtebex.view.cascadingmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

import java.util.ArrayList;

import org.valtebex.Bean.Area;
import org.valtebex.view.cascadingmenu.interfaces.CascadingMenuViewOnSelectListener;

public class CascadingMenuPopWindow extends PopupWindow {
	private Context context;
	private ArrayList<Area> areas = null;//menu对象数组
	private CascadingMenuView cascadingMenuView;

	private CascadingMenuViewOnSelectListener menuViewOnSelectListener;

	public CascadingMenuPopWindow(Context context, ArrayList<Area> areas) {
		super(context);
		this.context = context;
		this.areas = areas;
		init();
	}

	/**
	 * 设置显示的列表
	 * @param areas
	 */
	public void setMenuItems(ArrayList<Area> areas) {
		// This only stores the list. The CascadingMenuView built in init keeps the list it was
		// given, so a new list shows only if init runs again.
		this.areas = areas;
	}

	/**
	 * 选择完成后回调
	 * @param menuViewOnSelectListener
	 */
	public void setMenuViewOnSelectListener(CascadingMenuViewOnSelectListener menuViewOnSelectListener) {
		this.menuViewOnSelectListener = menuViewOnSelectListener;
	}

	/**
	 * 初始化pop
	 */
	public void init() {
		cascadingMenuView = new CascadingMenuView(context, areas);
		this.setContentView(cascadingMenuView);
		this.setBackgroundDrawable(new ColorDrawable());
		// -1 is MATCH_PARENT, so the popup fills the full width and height.
		this.setWidth(-1);
		this.setHeight(-1);
		cascadingMenuView.setCascadingMenuViewOnSelectListener(new MCascadingMenuViewOnSelectListener());
	}

	class MCascadingMenuViewOnSelectListener implements CascadingMenuViewOnSelectListener {
		@Override
		public void getString(String id, String code) {
			// With no outside listener set, the selection is dropped and the popup stays open.
			if(menuViewOnSelectListener != null) {
				menuViewOnSelectListener.getString(id, code);
				CascadingMenuPopWindow.this.dismiss();
			}
		}
	}

}

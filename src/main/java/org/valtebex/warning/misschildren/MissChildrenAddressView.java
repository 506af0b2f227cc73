/*
 * Contract between the place-filtered missing-child list and its presenter: load outcomes, the
 * place id read at each request, detail navigation and location results.
 */
package org.valtebex.warning.misschildren;

import java.util.ArrayList;

import org.valtebex.Bean.Alert;

public interface MissChildrenAddressView {

	void loadNewMissingChildren(
			ArrayList<Alert> mList);

	void loadMissingChilrenFaild();

	void loadMoreMissingChildren(
			ArrayList<Alert> mList);

	void showNoMoreData();

	String getPid();

	void showMissingChildDetails(String wid,String name);

	void getLocationSucceed(String city, String pid);

	void getLocationFaild();
}

/*
 * Callbacks the new-alert presenter relies on: getters return raw form text, photos and
 * coordinates, ShowErrorMessage takes a string resource id, and InitData plus the two location
 * methods receive results pushed back by the presenter.
 */
package org.valtebex.warning.AlertManger;

import java.io.File;
import java.util.ArrayList;

import org.valtebex.Bean.Children;

    public interface SendNewAlertView {

        void ReLogin();

        void ShowErrorMessage(int messageId);

        ArrayList<File> getPhotos();

        void SendAlertSucceed();

        void SendAlertFaild(String error);

        void StartProgress();

        void StopProgress();

        void InitData(Children children );

        String getLat();

        String getLon();

        /**
         * Longitude comes before latitude, matching the presenter's call.
         */
        void getLocationSucceed(String address,double lon,double lat);

        void getLocationFaild();

        String getChildrenBrith();

        String getChildrenPlace();

        String getChildrenSex();

        String getChilrenName();

        String getLoseAddress();

        String getLoseText();

        String getLoseTiem();

        String getMoreMessage();

        String getContactName();

        String getContactNum();

        String getbaojing();

        String getChldid();

    }

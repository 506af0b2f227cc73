/*
 * Drives the screen for raising a missing-child alert. It pulls form values from a
 * SendNewAlertView, checks them in a fixed order, and packs them into a parameter map. The map
 * goes, with photo paths and the view's "baojing" value, in a Bundle to EnsureAlertActivity;
 * nothing is posted from the submit methods themselves. sendAlert handles a fully entered child
 * and sendHavaAlert one already on record, sending only loss details plus the child id.
 * loadChildrenDetial fetches a stored child and fills the view. As a location listener it builds
 * an address string, caches it in CCSERConfig and reports it to the view.
 */
package org.valtebex.warning.AlertManger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.Children;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.view.SerializableMap;
import org.valtebex.warning.R;

public class SendNewAlertPresenter implements TencentLocationListener {

        /**
         * Set once in the constructor and used by every method: the view supplies inputs and
         * receives results, and the config supplies token, user id and cached coordinates.
         */
        private SendNewAlertView sendNewAlertView;
       private CCSERConfig ccserConfig;

    private Context context;

    private String TAG = "SendNewAlertPresenter";


    public SendNewAlertPresenter(SendNewAlertView sendNewAlertView, Context Context) {
            this.sendNewAlertView = sendNewAlertView;
            ccserConfig = CCSERConfig.getInstance(Context);
        this.context = Context;

        }


        //提交预警信息
        public void sendAlert() {

            //提取出图片地址
            ArrayList<File> files = sendNewAlertView.getPhotos();

            // Photo i gets key "pic"+i and its path, but only the path array leaves this method,
            // under the bundle key "filekey".
            String[] fileKeys = new String[files.size()];
            String[] filePath = new String[files.size()];

            for (int i = 0; i < files.size(); i++) {
                fileKeys[i] = "pic" + i;
                filePath[i] = files.get(i).toString();
            }

            String name = sendNewAlertView.getChilrenName();
            String brth = sendNewAlertView.getChildrenBrith();
            String place = sendNewAlertView.getChildrenPlace();
            String sex = sendNewAlertView.getChildrenSex();
            String loseTime = sendNewAlertView.getLoseTiem();
            String loseAddress = sendNewAlertView.getLoseAddress();
            String loseMend = sendNewAlertView.getMoreMessage();
            String fastname = sendNewAlertView.getContactName();
            String fastMobile = sendNewAlertView.getContactNum();

            Log.d("null====", loseAddress+"=="+loseAddress+"======="+loseMend);

            // Checks below stop at the first failure and show its message: name, birth, sex, loss
            // place, loss time, extra info, contact number, phone format, then at least one photo.
            // Native place and contact name are not required.
            MyLog.d("ceshi","儿童名字："+name+"生日："+brth+"性别"+sex+"籍贯"+place);

            //验证输入信息
            if (GeneralUtil.isEmpty(name)) {
                MyLog.d("儿童明明没有名字","shi ");

                sendNewAlertView.ShowErrorMessage(R.string.input_child_name);
            } else if (GeneralUtil.isEmpty(brth)) {
                sendNewAlertView.ShowErrorMessage(R.string.input_child_birth);
            } else if (GeneralUtil.isEmpty(sex)) {
                sendNewAlertView.ShowErrorMessage(R.string.input_child_sex);

            } else if (GeneralUtil.isEmpty(loseAddress)) {
                sendNewAlertView.ShowErrorMessage(R.string.input_child_loseplace);
            } else if (GeneralUtil.isEmpty(loseTime)) {
                sendNewAlertView.ShowErrorMessage(R.string.input_child_losetime);
            } else if (GeneralUtil.isEmpty(loseMend)) {
                sendNewAlertView.ShowErrorMessage(R.string.input_child_losemore);
            } else if (GeneralUtil.isEmpty(fastMobile)) {
                sendNewAlertView.ShowErrorMessage(R.string.input_contact_number);
            } else if (!GeneralUtil.isPhoneNum(fastMobile)) {
                sendNewAlertView.ShowErrorMessage(R.string.input_contact_number_eror);
            } else if (files.size() == 0) {
                sendNewAlertView.ShowErrorMessage(R.string.input_contact_pic_eror);
            } else {
                // Coordinates here come from the view as strings, while sendHavaAlert reads them
                // from the cached config.
                MyLog.d(TAG,"lon="+ sendNewAlertView.getLon()+"  lat="+ sendNewAlertView.getLat());


                // Uses the same keys as sendHavaAlert for the loss fields, but identifies the
                // child by name, sex, birth and place instead of "cid".
                Map<String, String> params = new HashMap<String, String>();

                // App key
                params.put("ccserm", "YOUR_CCSERM_APP_KEY");
                params.put("token", ccserConfig.getToken());
                // 相关用户id
                params.put("tokenid", ccserConfig.getTokenId());
                //儿童名
                params.put("name", name);
                //性别
                params.put("sex", sex);
                //生日
                params.put("birth", brth);
                //籍贯
                params.put("place", place);
                //参数，判断这个信息是否是寻人信息，此为寻人信息的版本
                params.put("warning", "1");
                //失踪时间
                params.put("losetime", loseTime);
                //失踪地点
                params.put("loseress", loseAddress);
                //补充信息
                params.put("mend", loseMend);
                //失踪经纬度
                params.put("loselon", sendNewAlertView.getLon());
                params.put("loselat", sendNewAlertView.getLat());
                //快速联系人
                params.put("fastname", fastname);
                //联系人电话
                params.put("fastmobile", fastMobile);


                //验证完成准备跳转页面
                Intent intent = new Intent(context, EnsureAlertActivity.class);
                SerializableMap serializableMap = new SerializableMap();
                serializableMap.setMap(params);
                Bundle bundle = new Bundle();
                bundle.putSerializable("map", serializableMap);
                bundle.putStringArray("filekey",filePath);
                bundle.putString("baojing",sendNewAlertView.getbaojing());
                intent.putExtras(bundle);
                context.startActivity(intent);

            }
    }

        //加载儿童详情
        public void loadChildrenDetial( String chldId ) {

            Map<String, String> params = new HashMap<String, String>();

            // App key
            params.put("ccserm", "YOUR_CCSERM_APP_KEY");
            params.put("token", ccserConfig.getToken());
            // 相关用户id
            params.put("tokenid", ccserConfig.getTokenId());
            //儿童id
            params.put("chldid", chldId);

            // Child record request; the payload type is Children.
            OkHttpClientManager.postAsyn("https://app.alertservice.example/Api/Family/chldMessage", params, new OkHttpClientManager.ResultCallback<M_Bean<Children>>() {
                        @Override
                        public void onError(Request request, Exception e) {
                            MyLog.d(TAG, e.toString());
                        }

                        @Override
                        public void onResponse(M_Bean<Children> response) {

                            // Only "10000" updates the view; other codes are ignored and network
                            // errors are only logged.
                            switch (response.getCode()) {
                                case "10000":
                                    //初始化界面数据
                                    sendNewAlertView.InitData(response.getResultCode());
                                    break;

                            }
                        }
                    }
            );
        }

        //已有儿童信息时提交预警
        public void sendHavaAlert(){
            // The child is already known, so only the three loss fields are validated here.
            String loseTime = sendNewAlertView.getLoseTiem();
            String loseAddress = sendNewAlertView.getLoseAddress();
            String loseMend = sendNewAlertView.getMoreMessage();


            if (GeneralUtil.isEmpty(loseAddress)) {
                sendNewAlertView.ShowErrorMessage(R.string.input_child_loseplace);
            } else if (GeneralUtil.isEmpty(loseTime)) {
                sendNewAlertView.ShowErrorMessage(R.string.input_child_losetime);
            } else if (GeneralUtil.isEmpty(loseMend)) {
                sendNewAlertView.ShowErrorMessage(R.string.input_child_losemore);
            } else {

                Map<String, String> params = new HashMap<String, String>();

                // App key
                params.put("ccserm", "YOUR_CCSERM_APP_KEY");
                params.put("token", ccserConfig.getToken());
                // 相关用户id
                params.put("tokenid", ccserConfig.getTokenId());
                //儿童id
                params.put("cid", sendNewAlertView.getChldid());
                //参数，判断这个信息是否是寻人信息，此为寻人信息的版本
                params.put("warning", "1");
                //失踪时间
                params.put("losetime", loseTime);
                //失踪地点
                params.put("loseress", loseAddress);
                //补充信息
                params.put("mend", loseMend);
                //失踪经纬度
                params.put("loselon", ccserConfig.getLongitude()+"");
                // String concatenation turns the stored numeric coordinates into the string values
                // the map needs.
                params.put("loselat", ccserConfig.getLatitude()+"");

                //验证完成准备跳转页面
                Intent intent = new Intent(context, EnsureAlertActivity.class);
                SerializableMap serializableMap = new SerializableMap();
                serializableMap.setMap(params);
                Bundle bundle = new Bundle();
                bundle.putSerializable("map", serializableMap);
                // An empty array rather than null, so the next screen always finds a path list
                // under "filekey".
                bundle.putStringArray("filekey",new String[]{});
                bundle.putString("baojing",sendNewAlertView.getbaojing());
                intent.putExtras(bundle);
                context.startActivity(intent);



            }
        }

        //定位完成回调
        @Override
        public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {

            // ERROR_OK is treated as a successful fix; any other value reports failure to the view.
            if (error == TencentLocation.ERROR_OK) {

                // Joins province, city, district, town, village and street number with no
                // separators into one address line.
                String mAddress = "";
                String provice = tencentLocation.getProvince();
                // A province containing "市" is left out and the address starts at the city; any
                // other province is put first.
                if (provice.contains("市")) {
                    mAddress = mAddress + "";
                } else {
                    mAddress = mAddress + provice;
                }
                mAddress = mAddress
                        + tencentLocation.getCity()
                        + tencentLocation.getDistrict()
                        + tencentLocation.getTown()
                        + tencentLocation.getVillage()
                        + tencentLocation.getStreetNo();

                MyLog.d(TAG, "详细地址：" + mAddress + "经纬度"+tencentLocation.getLatitude()+""+tencentLocation.getLongitude());

                //保存到缓存文件
                ccserConfig.saveUserAddress(mAddress);

                //通知界面定位成功
                sendNewAlertView.getLocationSucceed(mAddress, tencentLocation.getLongitude(), tencentLocation.getLatitude());
            } else {
                // On failure nothing is saved, so any previously cached address stays as it was.
                sendNewAlertView.getLocationFaild();
            }

        }

        /**
         * Status updates from the location service are ignored.
         */
        @Override
        public void onStatusUpdate(String s, int i, String s1) {

        }

    }

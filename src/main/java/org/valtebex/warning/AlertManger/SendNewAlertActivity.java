/*
 * Builds the form for a missing-child alert and hands its values to SendNewAlertPresenter, which
 * reads them back through the SendNewAlertView getters below and reports results through
 * SendAlertSucceed, SendAlertFaild, ReLogin and the progress calls. When the launching intent
 * carries a child ID, the presenter loads that child and InitData fills the form; the edit rows
 * and photo add and remove actions then stay inactive. Without an ID, every field is editable.
 * Region lists come from an async POST in getData, the loss place from location updates routed
 * through the presenter or from a CloseSendEvent, and photos from a picker capped at four.
 */
package org.valtebex.warning.AlertManger;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.valtebex.Adapter.ImageRecyclerAdapter;
import org.valtebex.Bean.Area;
import org.valtebex.Bean.Children;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.AppManager;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.EasyPermission;
import org.valtebex.Utils.FileUtil;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.CloseSendEvent;
import org.valtebex.view.MyDialog;
import org.valtebex.view.TimeSelector;
import org.valtebex.view.cascadingmenu.CascadingMenuPopWindow;
import org.valtebex.view.cascadingmenu.interfaces.CascadingMenuViewOnSelectListener;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.LoginAndRegister.LoginActivity;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 编辑预警信息的Activity
 */

public class SendNewAlertActivity extends BaseActivity implements View.OnClickListener, SendNewAlertView, View.OnTouchListener,EasyPermission.PermissionCallback {
    private String TAG = "SendNewAlertActivity";
    private TextView back,name,sex,place,brith,lose_time,lose_address,contant_name,contant_num;
    private RelativeLayout edit_brith,edit_name,edit_sex,edit_palce;
    /**
     * Paths of the shown photos, given to ImageRecyclerAdapter at construction; code here changes
     * this list and then calls notifyDataSetChanged, and getPhotos turns each entry into an upload
     * file.
     */
    private ArrayList<String> mpath = new ArrayList<>();
    /**
     * Filled by getData's response; both cascading menus are built from the list held at the time
     * they are created.
     */
    private ArrayList<Area> provinceList = new ArrayList<>();
    private Button sendAlert;
    /**
     * Shared by the photo picker and PhotoPagerActivity, so onActivityResult merges both results
     * the same way.
     */
    private static final int REQUEST_CODE = 123;
    /**
     * True when no child ID came in the intent; it decides whether the header tile, edit rows and
     * photo removal are active and whether sendAlert or sendHavaAlert is called.
     */
    private boolean flag;//判断是否找到宝贝
    private String child;//孩子ID
    private ImageRecyclerAdapter imageRecyclerAdapter;
    private LinearLayoutManager recyclerViewLayoutManager;
    private RecyclerView recyclerView;
    /**
     * Intent extra key under which callers pass the child ID.
     */
    public static final String Chldid = "child";
    private LinearLayout chose_address,chose_time;
    private CheckBox checkbox;
    private TimeSelector timeSelector,brithSelector;
    /**
     * palce_id is set by the region menu and returned by getChildrenPlace; address_id is set by
     * the address menu.
     */
    private String palce_id,address_id;
    private ArrayList<File> filelist = new ArrayList<>();
    private TencentLocationManager mLocationManager;
    /**
     * Zero until a location fix or a CloseSendEvent sets them; passed to ChoseAddressActivity and
     * returned as strings by getLat and getLon.
     */
    private double lat,lon;
    private TextView alert_agrement;
    /**
     * Built lazily by showPopMenu and reset to null when new region data arrives, so it is rebuilt
     * from the fresh list.
     */
    private CascadingMenuPopWindow cascadingMenuPopWindow = null;
    private CascadingMenuPopWindow choseAddressPopWindow = null;
    private SendNewAlertPresenter sendNewAlertPresenter;
    private EditText text_more;
    private static final String Tag = "Warnning";
    /**
     * Pending choice in the sex dialog; reset to "男" each time the dialog opens so it matches the
     * preselected item 0.
     */
    private static String sexchoice;
    /**
     * Request code for the storage and camera permission request in checkRead.
     */
    private int READ_PERMISSION=10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; onEventMainThread receives the
        // CloseSendEvent.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_warnning);
        AppManager.getAppManager().addActivity(this);
        // A missing extra gives null, which makes flag true below.
        child = getIntent().getStringExtra(Chldid);
        // Starts the async region fetch with pid "0" into provinceList.
        getData("0");
        // The presenter must exist before startLocation, which passes it as the location listener.
        sendNewAlertPresenter = new SendNewAlertPresenter(this,this);
        // flag has to be set before initview and view_main, which read it to decide on the header
        // tile and edit listeners.
        flag = GeneralUtil.isEmpty(child);
        if(!flag){sendNewAlertPresenter.loadChildrenDetial(child);}
        mLocationManager = TencentLocationManager.getInstance(this);
        // Fixes are requested in GCJ-02 coordinates, so lat and lon are in that system.
        mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
        startLocation();//开启定位
        initview();
        view_main();
    }



    private void initview() {
        back = (TextView) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);//打开返回键
        back.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.photo_recycler);
        recyclerViewLayoutManager = new LinearLayoutManager(this);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter gets mpath itself, so later adds and removes on mpath show up after
        // notifyDataSetChanged.
        imageRecyclerAdapter = new ImageRecyclerAdapter(this, R.layout.pic_item, mpath);
        imageRecyclerAdapter.setflag(flag);
        recyclerView.setAdapter(imageRecyclerAdapter);
        // Header tile that starts the photo picker; it is only added for a new child, so a loaded
        // child's photos cannot be extended.
        final View headerView = LayoutInflater.from(this).inflate(R.layout.head,null);//设置Recycler和头布局点击事件
        if(flag){
            imageRecyclerAdapter.addHeaderView(headerView);}
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the permission request; the picker opens only from onPermissionGranted.
                checkRead();

            }
        });
        imageRecyclerAdapter.setmOnItemClickListener(new ImageRecyclerAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Opens the full-screen viewer on the tapped photo; its result comes back under
                // REQUEST_CODE and is merged in onActivityResult.
                Intent intent = new Intent(SendNewAlertActivity.this, PhotoPagerActivity.class);
                intent.putExtra("current_item", position);
                intent.putStringArrayListExtra("photos", mpath);
                MyLog.e("mypostion:"+position,"path" +mpath.get(position));
                startActivityForResult(intent, REQUEST_CODE);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Removal only applies to a new child. When the item count has dropped to the path
                // count, no header row is counted, so the header is added back and more photos can
                // be picked.
                if(flag){
                    imageRecyclerAdapter.removeData(position);
                    if(imageRecyclerAdapter.getItemCount()==mpath.size()){
                        imageRecyclerAdapter.addHeaderView(headerView);
                    }
                }
            }
        });
            imageRecyclerAdapter.setmdeleteOnItemClickListener(new ImageRecyclerAdapter.OndeleteItemClickLitener() {
                @Override
                public void onItemClick(View view, String path) {
                    // Same rule as the long click: removal by path for a new child, then the
                    // header comes back once the count equals mpath.size().
                    if (flag){
                        imageRecyclerAdapter.removeData(path);
                        if(imageRecyclerAdapter.getItemCount()==mpath.size()){
                                imageRecyclerAdapter.addHeaderView(headerView);
                        }
                    }
                }
            });
    }

    private void view_main() {//赋值
        name = (TextView) findViewById(R.id.name_children);
        brith = (TextView) findViewById(R.id.age_children);
        sex = (TextView) findViewById(R.id.sex_child);
        place = (TextView) findViewById(R.id.place_children);
        lose_time = (TextView) findViewById(R.id.time_chilren);
        lose_address = (TextView) findViewById(R.id.lose_address);
        text_more = (EditText) findViewById(R.id.text_more);
        contant_name = (TextView) findViewById(R.id.contact_people);
        contant_num = (TextView) findViewById(R.id.contant_number);
        // Lets the multi-line text box scroll inside its scrolling parent; see onTouch.
        text_more.setOnTouchListener(this);//多行文本障碍
        edit_brith = (RelativeLayout) findViewById(R.id.edit_age);
        edit_name = (RelativeLayout) findViewById(R.id.edit_name);
        edit_sex = (RelativeLayout) findViewById(R.id.edit_sex);
        edit_palce = (RelativeLayout) findViewById(R.id.edit_palce);
        sendAlert = (Button) findViewById(R.id.send_new_alert);
        contant_name.setOnClickListener(this);
        contant_num.setOnClickListener(this);
        chose_address = (LinearLayout) findViewById(R.id.lin_miss_address);
        chose_time = (LinearLayout) findViewById(R.id.lin_miss_time);
        chose_time.setOnClickListener(this);
        chose_address.setOnClickListener(this);
        checkbox = (CheckBox) findViewById(R.id.check_box);
        // Grows the checkbox's tap area by 70 px on each side through the parent's TouchDelegate.
        TouchDelegate(checkbox,70);
        alert_agrement = (TextView) findViewById(R.id.alert_agrement);
        alert_agrement.setOnClickListener(this);
        // A loaded child keeps name, birth, sex and region fixed, since these rows get no click
        // listener.
        if(flag){//如果没有找到孩子，每项都有编辑功能，可以自己编辑信息
            edit_brith.setOnClickListener(this);
            edit_name.setOnClickListener(this);
            edit_sex.setOnClickListener(this);
            edit_palce.setOnClickListener(this);

        }
        lose_time.setOnClickListener(this);
        lose_address.setOnClickListener(this);
        sendAlert.setOnClickListener(this);

        // One pattern is shared by the default loss time and both selectors' ranges, so the
        // selectors get strings they can parse in the same layout.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The loss time defaults to now until the user picks another.
        lose_time.setText(format.format(new Date()));
        // Loss time may be chosen from the fixed start up to the moment the form was built.
        timeSelector = new TimeSelector(this, new TimeSelector.ResultHandler() {
            @Override
            public void handle(String time) {
                lose_time.setText(time);
            }
        }, "2008-10-27 09:33", format.format(new Date()));
        // Birth range runs from 17 years ago (getTime) to now; the handler keeps only the text
        // before the first space, so "yyyy-MM-dd HH:mm" becomes "yyyy-MM-dd".
        brithSelector = new TimeSelector(this, new TimeSelector.ResultHandler() {
            @Override
            public void handle(String time) {
                brith.setText(time.split(" ")[0]);
            }
        },getTime(),format.format(new Date()));
        // Year-month-day mode hides the time part for birth.
        brithSelector.setMode(TimeSelector.MODE.YMD);
}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or viewer leaves the photo list as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (data != null) {
                ArrayList<String> photos =
                        data.getStringArrayListExtra("SELECTED_PHOTOS");
                // Merges by path, skipping duplicates, so paths returned again by the viewer or
                // picked twice are not added twice.
                for(String get:photos){
                    if(!mpath.contains(get)){
                        mpath.add(get);
                    }
                }
              imageRecyclerAdapter.notifyDataSetChanged();
                // The count minus the header row gives the photo count; at four or more the add
                // tile is removed, e.g. 4 photos plus header give 5, and 5 - 1 = 4 removes it.
                if(imageRecyclerAdapter.getItemCount() - 1>=4){//这里判断是否到达4张pic,是的话就移除头布局
                    imageRecyclerAdapter.removeHeader();
                }
            }
        }
    }
    @TargetApi(21)
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back://返回
                // Same confirm-before-leaving dialog as the hardware back key in onKeyDown.
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("您确定要退出该编辑页面吗？")
                        .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
            case R.id.edit_age://编辑年龄
                brithSelector.show();
                break;
            case R.id.edit_name://编辑宝贝名字
                // Prefills the dialog with the current name and puts the caret at its end; the
                // callback writes the entered text back.
                MyDialog dialog = new MyDialog(this);
                dialog.getEditText().setText(name.getText().toString());
                dialog.getEditText().setSelection(name.getText().length());
                dialog.setContent("请输入孩子姓名");
                dialog.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String edittext) {
                        name.setText(edittext);
                    }
                });
                dialog.show(this);
                break;
            case R.id.edit_sex://编辑宝贝性别
                // The dialog starts with item 0 checked, so confirming without a tap saves "男".
                sexchoice = "男";
                final String[] arrsy = new String[]{"男","女"};
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("请选择性别")
                        .setSingleChoiceItems(arrsy, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sexchoice = arrsy[which];
                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sex.setText(sexchoice);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", null).show();

                break;
            case R.id.lin_miss_address://点击地点
            case R.id.lose_address:
                // Passes the current fix so the picker can start there; the chosen place arrives
                // through onEventMainThread, not onActivityResult.
                Intent intent = new Intent(this, ChoseAddressActivity.class);
                intent.putExtra("lat",lat);
                intent.putExtra("lon",lon);
                startActivity(intent);
                break;
            case R.id.lin_miss_time://点击时间
            case R.id.time_chilren:
                timeSelector.show();
                break;
            case R.id.alert_agrement://预警声明
                Intent intent2 = new Intent(this,WarnningStatmentActivity.class);
                startActivity(intent2);
                break;
            case R.id.contant_number://编辑联系方式
                MyDialog Contantdialog = new MyDialog(this);
                Contantdialog.getEditText().setText(contant_num.getText().toString());
                Contantdialog.getEditText().setSelection(contant_num.getText().length());
                Contantdialog.setContent("请输入联系人电话");
                Contantdialog.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String edittext) {
                        contant_num.setText(edittext);
                    }
                });
                Contantdialog.show(this);
                break;
            case R.id.contact_people://编辑联系人
                MyDialog mydialog = new MyDialog(this);
                mydialog.getEditText().setText(contant_name.getText().toString());
                mydialog.getEditText().setSelection(contant_name.getText().length());
                mydialog.setContent("请输入联系人姓名");
                mydialog.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String edittext) {
                        contant_name.setText(edittext);
                    }
                });
                mydialog.show(this);
                break;

            case R.id.send_new_alert://发送预警
                // The agreement checkbox must be ticked first; a new child goes to sendAlert and a
                // loaded child to sendHavaAlert.
                if(!checkbox.isChecked()){
                    ToastShow.getInstance(SendNewAlertActivity.this).toastShow("您没有同意《预警协议》,无法发布预警。");
                }else if(flag){//判断是否找到宝贝
                    sendNewAlertPresenter.sendAlert();
                }else{
                    sendNewAlertPresenter.sendHavaAlert();
                }
                break;

            case R.id.edit_palce://编辑位置
                // The refetch is async, so the menu shown right after still uses the old list;
                // when the data arrives, onResponse drops the menu so the next tap rebuilds it.
                if (provinceList == null || provinceList.isEmpty()) {
                    getData("0");
                }
                showPopMenu();
                break;
        }
    }
    /**
     * Toggles the region menu: builds and shows it on first use, dismisses it when showing,
     * otherwise shows the existing one again.
     */
    private void showPopMenu() {
        if (cascadingMenuPopWindow == null) {
            cascadingMenuPopWindow = new CascadingMenuPopWindow(getApplicationContext(),provinceList);
            cascadingMenuPopWindow.setFocusable(true);
            cascadingMenuPopWindow.setMenuViewOnSelectListener(new NMCascadingMenuViewOnSelectListener());
            cascadingMenuPopWindow.showAsDropDown(edit_palce, 5, 5);
        } else if (cascadingMenuPopWindow != null && cascadingMenuPopWindow.isShowing()) {
            cascadingMenuPopWindow.dismiss();
        } else {
            cascadingMenuPopWindow.showAsDropDown(edit_palce, 5, 5);
        }
    }
    /**
     * Same toggle as showPopMenu for a separate address menu, anchored on the same region row.
     */
    private void showPopAddress() {
        if (choseAddressPopWindow == null) {
            choseAddressPopWindow = new CascadingMenuPopWindow(getApplicationContext(),provinceList);
            choseAddressPopWindow.setFocusable(true);
            choseAddressPopWindow.setMenuViewOnSelectListener(new ChoseAddressOnSelectListener());
            choseAddressPopWindow.showAsDropDown(edit_palce, 5, 5);
        } else if (choseAddressPopWindow != null && choseAddressPopWindow.isShowing()) {
            choseAddressPopWindow.dismiss();
        } else {
            choseAddressPopWindow.showAsDropDown(edit_palce, 5, 5);
        }
    }
    /**
     * 选择地区回调方法
     */
    class NMCascadingMenuViewOnSelectListener implements CascadingMenuViewOnSelectListener {
        @Override
        public void getString(String id, String text) {
            // The ID goes into the request through getChildrenPlace; the text is only for display.
            palce_id = id;
            place.setText(text);
        }
    }
    class ChoseAddressOnSelectListener implements CascadingMenuViewOnSelectListener {
        @Override
        public void getString(String id, String text) {
            address_id = id;
            // Drops a three-character city prefix when its third character is '市', e.g. "北京市朝阳区"
            // becomes "朝阳区".
            if(text.charAt(2)=='市'){
                text = text.substring(3);
            }
            lose_address.setText(text);
        }
    }
    @Override
    public void SendAlertSucceed() {
        ToastShow.getInstance(SendNewAlertActivity.this).toastShow("发布成功");
        // Empties the photo list and calls FileUtil.deleteFile before returning to MainActivity.
        mpath.clear();
        String xPath = FileUtil.getDataPath()  + "/IMAGE/UP";
        FileUtil.deleteFile();
        imageRecyclerAdapter.notifyDataSetChanged();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void SendAlertFaild(String errorMessage) {
        ToastShow.getInstance(SendNewAlertActivity.this).toastShow(errorMessage);
    }

    @Override
    public void ShowErrorMessage(int error) {
        ToastShow.getInstance(SendNewAlertActivity.this).toastShow(getString(error));
    }

    @Override
    protected boolean isShowBacking() {
        return false;
    }

    @Override
    public void ReLogin() {
        ToastShow.getInstance(this).toastShow(getString(R.string.relogin));
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void StartProgress() {
        startProgressDialog();
    }

    @Override
    public void StopProgress() {
        stopProgressDialog();
    }

    @Override
    public void InitData(Children chiren) {
        // Birth is shown with a "岁" suffix; getbaojing reads such short text as an age, not a
        // date.
        name.setText(chiren.getName());
        place.setText(chiren.getPlace());
        brith.setText(chiren.getBirth()+"岁");
        // Sex code "1" shows "男" and any other value shows "女".
        if(chiren.getSex().equals("1")){sex.setText("男");}else {sex.setText("女");}
        // Server photo paths are appended to mpath; no header was added for a loaded child, so the
        // list is display only.
        if(chiren.getPicy().size()>0){
            for(String path:chiren.getPicy()){
                mpath.add(path);
            }
            imageRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void getLocationSucceed(String location,double lon,double lat) {
        lose_address.setText(location);
        this.lon = lon;
        this.lat = lat;
        stopLocation();
    }

    @Override
    public void getLocationFaild() {
        stopLocation();
    }

    @Override
    public String getChilrenName() {
        return name.getText().toString();
    }

    @Override
    public String getChildrenSex() {
        // Maps the shown text to the code the presenter sends: "男" to "1", "女" to "2", and null
        // when nothing was chosen.
        if(sex.getText().toString().equals("男")){return "1";}
        if(sex.getText().toString().equals("女")){return "2";}
        return null;
    }

    @Override
    public String getChildrenBrith() {//出生年份
        return brith.getText().toString();
    }

    @Override
    public String getChildrenPlace() {
        return palce_id;
    }

    @Override
    public ArrayList<File> getPhotos() {
        // Each call clears and rebuilds the list, recompressing every photo.
        filelist.clear();
        for(int i=0;i<mpath.size();i++){
            // Each file is named "ccser" plus the photo's position and the last path segment, e.g.
            // the first photo "/sdcard/DCIM/a.jpg" becomes "ccser0_a.jpg" in the data directory, so
            // two sources with the same file name keep separate targets.
            int begin = mpath.get(i).lastIndexOf("/");
            String head = "ccser"+i+"_"+mpath.get(i).substring(begin+1,mpath.get(i).length());
            Log.v("devlog","path   "+mpath.get(i));
            Log.v("devlog","fileName   "+head);
            File file = new File(FileUtil.getDataPath(),head);
                // The file is created through FileUtil before the compressed bitmap is written
                // into it.
                FileUtil.createFileJpg(head);
            BitmapUtil.compressBmpToFile(BitmapUtil.getSmallBitmap(mpath.get(i)),file);
            filelist.add(file);
        }
        return filelist;
    }

    @Override
    public String getLoseTiem() {//丢失时间
        return lose_time.getText().toString();
    }

    @Override
    public String getLoseAddress() {//丢失位置
        // getLoseText returns this same trimmed address text.
        return lose_address.getText().toString().trim();
    }

    @Override
    public String getMoreMessage() {//补充信息
        return text_more.getText().toString().trim();
    }

    @Override
    public String getChldid() {
        return child;
    }
    @Override
    public String getContactName() {
        return contant_name.getText().toString().trim();
    }

    @Override
    public String getContactNum() {
        return contant_num.getText().toString().trim();
    }

    @Override
    public String getLoseText() {
        return lose_address.getText().toString().trim();
    }

    @Override
    public String getbaojing() {//合成后的预警文本
        // A birth text longer than four characters is read as a date, and the age is this year
        // minus its first four digits, e.g. "2010-05-01" in 2016 gives "6岁"; shorter text such as
        // "5岁" is used as is.
        String age;
        if(brith.getText().toString().length()>4){
            int birth = Integer.parseInt(brith.getText().toString().substring(0,4));
            age = ""+(Calendar.getInstance().get(Calendar.YEAR)-birth)+"岁";
        }else {age = brith.getText().toString();}
        // Joins the fields into one sentence: name, sex and age separated by spaces, then "于" with
        // the time, "在" with the place, "丢失，联系电话" and the phone number.
        return name.getText().toString()+" "+sex.getText().toString()+" "+age+"于"+lose_time.getText().toString()+"在"+lose_address.getText().toString()+"丢失，联系电话"+contant_num.getText().toString();
    }

    @Override
    public String getLat() {
        // Gives "0.0" until a fix or CloseSendEvent has set the coordinate.
        return ""+lat;
    }

    @Override
    public String getLon() {
        MyLog.d(TAG,""+lat+lon);
        return ""+lon;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {//多行文本障碍
        if (v.getId() == R.id.text_more) {
            //允许对scrollView滑动中断的操作，这里是对EditText的父布局对象
            v.getParent().requestDisallowInterceptTouchEvent(true);
            /**再对EditText进行滑动的时候，将滑动事件拦截掉，不交给它的父布局对象处理**/
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    // On release the parent may intercept again, so scrolling outside the box
                    // works as before.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        // Returning false leaves the event to the EditText for cursor and scroll handling.
        return false;
    }
    private void checkRead(){
        // Asks for storage read, camera and storage write together with the save_archive
        // rationale; the outcome arrives in onPermissionGranted or onPermissionDenied under
        // READ_PERMISSION.
        EasyPermission.with(this)
                //此处的是否同意弹窗向用户提供申请权限的原因，会显示在弹窗上面向用户解释
                .rationale(getString(R.string.save_archive))
                .addRequestCode(READ_PERMISSION)
                .permissions(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.CAMERA",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                )
                .request();
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {//readImage
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        // Each pick allows up to four photos with a camera option; the result comes back under
        // REQUEST_CODE.
        intent.setPhotoCount(4);
        intent.setShowCamera(true);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        MyLog.d("ceshi", "未获取到权限");
        // Passes the denied list with the read_allow message and the setting and cancel labels to
        // EasyPermission.
        EasyPermission.checkDeniedPermissionsNeverAskAgain(this,
                getString(R.string.read_allow),
                R.string.setting,
                R.string.cancel,
                null,
                perms);
    }
    public void getData(String pid){
        Map<String, String> params = new HashMap<String, String>();
        // Posts pid and the ccserm parameter; the response body is parsed as M_Bean holding a list
        // of Area.
        params.put("pid", pid);
        params.put("ccserm", "YOUR_API_KEY");
        String EXEUR = "https://app.example/Api/Userinfo/address";
        OkHttpClientManager.postAsyn(EXEUR, params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Area>>>() {

            @Override
            public void onError(Request request, Exception e) {
                Log.d("ceshi", e.toString());
                // A failed load leaves provinceList as it was, and tapping the region row fetches
                // again when it is empty.
                ToastShow.getInstance(SendNewAlertActivity.this).toastShow("地区加载失败，请重试");
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Area>> s) {
                // Replaces the list reference; a menu already built is dropped so the next tap
                // builds it from the new list.
                provinceList = s.getResultCode();
                if (cascadingMenuPopWindow != null && cascadingMenuPopWindow.isShowing()) {
                    cascadingMenuPopWindow.dismiss();
                }
                cascadingMenuPopWindow = null;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, back included, makes this method return false; back also shows the leave
        // confirmation.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您确定要退出该编辑页面吗？")
                    .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
        return false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Location updates are removed here too, in case no fix or failure has stopped them.
        stopLocation();
    }

    @Subscribe
    public void onEventMainThread(CloseSendEvent event) {
     // An event with no address closes this form; one with an address sets the place and its
     // coordinates.
     if(GeneralUtil.isEmpty(event.getAddress())){
         finish();
     }else {
         lose_address.setText(event.getAddress());
         this.lat = event.getLat();
         this.lon = event.getLon();
     }
    }

    //开始定位
    public void startLocation() {
        TencentLocationRequest request = TencentLocationRequest.create();
        // Admin-area level asks for region names with the fix; updates repeat every 3000 ms until
        // stopLocation.
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
        request.setInterval(3000);
        mLocationManager.requestLocationUpdates(request, sendNewAlertPresenter);
        MyLog.d(TAG,"启动定位");
    }
    /**
     * 结束定位
     */
    public void stopLocation() {
        // Removes the presenter that startLocation registered, so it must be the same instance.
        mLocationManager.removeUpdates(sendNewAlertPresenter);
        Log.d(TAG,"结束定位");
    }

    private String getTime(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");//可以方便地修改日期格式
        Calendar calendar = Calendar.getInstance();
        calendar.get(Calendar.YEAR);
        // Moves the current date back 17 years with the same month, day and time, e.g. a current
        // year of 2020 gives 2003; this is the lower bound of the birth selector.
        int year = calendar.get(Calendar.YEAR) - 17;
        System.out.println(""+year);
        calendar.set(Calendar.YEAR,year);
        return dateFormat.format(calendar.getTime());
    }
    /**
     * 扩展View的响应热区
     *
     * @param view 需要扩展的View
     * @param rect 扩展的热区大小
     */
    private void TouchDelegate(final View view, final int rect) {
        // The delegate sits on the direct parent, which holds one delegate, so a second call on a
        // sibling would replace this one; the bounds grow by rect on every side, e.g. 70 adds 140
        // px to both width and height.
        final View parent = (View) view.getParent();
        parent.post( new Runnable() {
                         // Post in the parent's message queue to make sure the parent  lays out its children before you call getHitRect()
                         public void run() {
                             final Rect bounds = new Rect();
                             view.getHitRect(bounds);
                             bounds.top -= rect;     // increase top hit area
                             bounds.bottom += rect;  // increase bottom hit area
                             bounds.left -= rect;    // increase left hit area
                             bounds.right += rect;   // increase right hit area
                             parent.setTouchDelegate( new TouchDelegate( bounds , view));
                         }
                     });
    }

}

package org.valtebex.warning.ChildrenArchive;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Request;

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
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.EasyPermission;
import org.valtebex.Utils.FileUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.view.MyDialog;
import org.valtebex.view.TimeSelector;
import org.valtebex.view.cascadingmenu.CascadingMenuPopWindow;
import org.valtebex.view.cascadingmenu.interfaces.CascadingMenuViewOnSelectListener;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

/**
 * Form screen for a new child record; it holds the selected photo paths and hands field values to
 * the presenter on save.
 */
public class AddChildrenArchivesActivity extends BaseActivity implements View.OnClickListener, AddChildrenArchivesView, EasyPermission.PermissionCallback {
    private TextView save;
    private TextView name;
    private TextView age;
    private TextView sex;
    private TextView place;
    private static final int REQUEST_CODE = 123;
    private static final int REQUEST_CODE_LOOK = 456;
    private RecyclerView recyclerView;
    private LinearLayoutManager recyclerViewLayoutManager;
    private ImageRecyclerAdapter imageRecyclerAdapter;
    private int READ_PERMISSION = 10;
    private TimeSelector timeSelector;
    private ArrayList<String> mpath = new ArrayList<String>();
    private RelativeLayout add_name, add_sex, add_age, add_place;
    private CascadingMenuPopWindow cascadingMenuPopWindow = null;
    private ArrayList<Area> provinceList = new ArrayList<>();
    private AddChildrenArchivesPresenter presenter;
    private String palce_id;
    private static String sexchoice;
    private ArrayList<File> filelist = new ArrayList<File>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_children);
        setTitle("新增儿童档案");
        //加载所有省份的id以及对应各自的名字；
        getData("0");
        // The activity is passed both as the view and as the context.
        presenter = new AddChildrenArchivesPresenter(this,this);
        initrecycler();
        initview();
    }

    private void initrecycler(){
        recyclerView = (RecyclerView) findViewById(R.id.archive_add_photo);
        recyclerViewLayoutManager = new LinearLayoutManager(this);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        imageRecyclerAdapter = new ImageRecyclerAdapter(AddChildrenArchivesActivity.this, R.layout.pic_item, mpath);
        recyclerView.setAdapter(imageRecyclerAdapter);
        // The header acts as the "add photo" tile; tapping it requests permissions, and the picker
        // opens only once they are granted.
        final View headerView = LayoutInflater.from(this).inflate(R.layout.head, null);
        imageRecyclerAdapter.addHeaderView(headerView);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRead();
            }
        });

        imageRecyclerAdapter.setmOnItemClickListener(new ImageRecyclerAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(AddChildrenArchivesActivity.this, PhotoPagerActivity.class);
                intent.putExtra("current_item", position);
                intent.putStringArrayListExtra("photos", mpath);
                MyLog.e("mypostion:"+position,"path"+mpath.get(position));
                startActivityForResult(intent, REQUEST_CODE_LOOK);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                imageRecyclerAdapter.removeData(position);
                // The adapter count includes the header when it is shown, so equal counts mean the
                // tile is hidden; re-add it so more photos can be picked.
                if (imageRecyclerAdapter.getItemCount() == mpath.size()) {
                    imageRecyclerAdapter.addHeaderView(headerView);
                }
            }
        });
        imageRecyclerAdapter.setmdeleteOnItemClickListener(new ImageRecyclerAdapter.OndeleteItemClickLitener() {
            @Override
            public void onItemClick(View view, String data) {
                imageRecyclerAdapter.removeData(data);
                if (imageRecyclerAdapter.getItemCount() == mpath.size()) {
                    imageRecyclerAdapter.addHeaderView(headerView);
                }
            }
        });
    }

    private void initview() {

        save = (TextView) findViewById(R.id.save);
        name = (TextView) findViewById(R.id.archive_add_name);
        age = (TextView) findViewById(R.id.archive_add_age);
        sex = (TextView) findViewById(R.id.archive_add_sex);
        place = (TextView) findViewById(R.id.archive_add_place);
        add_name = (RelativeLayout) findViewById(R.id.new_children_add_name);
        add_age = (RelativeLayout) findViewById(R.id.new_children_add_age);
        add_sex = (RelativeLayout) findViewById(R.id.new_children_add_sex);
        add_place = (RelativeLayout) findViewById(R.id.new_children_add_place);
        save.setVisibility(View.VISIBLE);
        add_name.setOnClickListener(this);
        add_sex.setOnClickListener(this);
        add_age.setOnClickListener(this);
        add_place.setOnClickListener(this);
        save.setOnClickListener(this);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        timeSelector = new TimeSelector(this, new TimeSelector.ResultHandler() {
            @Override
            public void handle(String time) {
                // Keeps only the part before the first space, e.g. "2010-05-03 00:00" becomes
                // "2010-05-03".
                age.setText(time.split(" ")[0]);
            }
        }, getTime(), format.format(new Date()));
        timeSelector.setMode(TimeSelector.MODE.YMD);
    }

    // Earliest selectable birth date: same moment, 17 years ago
    private String getTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int year2 = calendar.get(Calendar.YEAR) - 17;
        System.out.println("" + year2);
        calendar.set(Calendar.YEAR, year2);
        return format.format(calendar.getTime());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers are ignored; results from the photo viewer (REQUEST_CODE_LOOK) are
        // never read.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (data != null) {
                ArrayList<String> photos =
                        data.getStringArrayListExtra("SELECTED_PHOTOS");
                // Merges the new selection and skips paths already listed, so a photo picked twice
                // appears once.
                for (String photo : photos) {
                    if (!mpath.contains(photo)) {
                        mpath.add(photo);
                    }
                }
                imageRecyclerAdapter.notifyDataSetChanged();
                // Minus one for the header gives the photo count; at 4 or more the add tile is
                // removed, matching the picker limit.
                if (imageRecyclerAdapter.getItemCount() - 1 >= 4) {
                    imageRecyclerAdapter.removeHeader();
                }
            }
        }
    }

    private void showPopMenu() {
        // Built on first tap from the list provinceList holds then, and again after the list
        // loads; later taps toggle it shown or dismissed.
        if (cascadingMenuPopWindow == null) {
            cascadingMenuPopWindow = new CascadingMenuPopWindow(getApplicationContext(), provinceList);
            cascadingMenuPopWindow.setFocusable(true);
            cascadingMenuPopWindow.setMenuViewOnSelectListener(new NMCascadingMenuViewOnSelectListener());
            cascadingMenuPopWindow.showAsDropDown(place, 5, 5);

        } else if (cascadingMenuPopWindow != null && cascadingMenuPopWindow.isShowing()) {
            cascadingMenuPopWindow.dismiss();
        } else {
            cascadingMenuPopWindow.showAsDropDown(place, 5, 5);
        }
    }

    class NMCascadingMenuViewOnSelectListener implements CascadingMenuViewOnSelectListener {

        @Override
        public void getString(String valueStr, String source) {
            // valueStr is the id sent to the server; source is only the text shown.
            palce_id = valueStr;
            place.setText(source);
        }
    }
    @Override
    public String getChilrenName() {
        return name.getText().toString();
    }

    @Override
    public String getChildrenSex() {
        // Maps the shown label to the server code "1" or "2"; returns null while no sex is chosen.
        if (sex.getText().toString().equals("男")) {
            return "1";
        }else if (sex.getText().toString().equals("女")){
            return "2";
        }
        return null;
    }

    @Override
    public String getChildrenBrith() {
        return age.getText().toString();
    }

    @Override
    public String getContactName() {
        // Contact fields are always empty on this screen.
        return "";
    }

    @Override
    public String getContactPhone() {
        return "";
    }

    @Override
    public String getChildrenPlace() {
        return palce_id;
    }

    @Override
    public ArrayList<File> getPhotos() {
        // Rebuilt on every call: each selected photo is compressed again into the data directory,
        // and the presenter calls this several times per save.
        filelist.clear();
        for (int i=0;i<mpath.size();i++){
            int i1 = mpath.get(i).lastIndexOf("/");
            // Target name is "ccser" plus the index and the source file name, e.g. the first
            // "/sdcard/DCIM/a.jpg" gives "ccser0_a.jpg", so same-named files stay distinct.
            String fileName = "ccser"+ i + "_" + mpath.get(i).substring(i1+1, mpath.get(i).length());
            Log.v("dalong","path   "+ mpath.get(i));
            Log.v("dalong","fileName   "+fileName);
            File savef = new File(FileUtil.getDataPath(), fileName);
            FileUtil.createFileJpg(fileName);
            BitmapUtil.compressBmpToFile(BitmapUtil.getSmallBitmap(mpath.get(i)),savef);
            filelist.add(savef);
        }
        return filelist;
    }

    @Override
    public void AddChildrenArchiveSuccessed() {
        ToastShow.getInstance(this).toastShow("保存成功");
        // Set before finish() so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        String cachePath= FileUtil.getDataPath() + "/IMAGE/UP";
        FileUtil.deleteFile();
        finish();
    }

    @Override
    public void AddChildrenArchiveFailed(String message) {
        ToastShow.getInstance(this).toastShow(message);
    }

    @Override
    public void ShowErrorMessage(int messageResId) {
        // Validation errors arrive after save has already started the progress dialog, so it is
        // stopped here.
        stopProgressDialog();
        ToastShow.getInstance(this).toastShow(getString(messageResId));
    }

    @Override
    public void StopProgress() {
        stopProgressDialog();
    }
    @Override
    public void StartProgress() {
        startProgressDialog();
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        // Up to 4 photos per pick, with a camera option.
        intent.setPhotoCount(4);
        intent.setShowCamera(true);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        MyLog.d("ceshi", "未获取到权限");
        EasyPermission.checkDeniedPermissionsNeverAskAgain(
                this,
                getString(R.string.read_allow),
                R.string.setting,
                R.string.cancel,
                null,
                perms);
    }

    public void getData(String pid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("pid", pid);
        String url = "https://app.childguard.example/Api/Userinfo/address";
        OkHttpClientManager.postAsyn(url, params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Area>>>() {
            @Override
            public void onError(Request request, Exception e) {
                Log.d("ceshi", e.toString());
                ToastShow.getInstance(AddChildrenArchivesActivity.this).toastShow("地区加载失败，请重试");

            }

            @Override
            public void onResponse(M_Bean<ArrayList<Area>> response) {
                // Replaces the list reference; a popup already built is dropped so the next tap
                // builds it from the new list.
                provinceList = response.getResultCode();
                if (cascadingMenuPopWindow != null && cascadingMenuPopWindow.isShowing()) {
                    cascadingMenuPopWindow.dismiss();
                }
                cascadingMenuPopWindow = null;
            }
        });
    }

    private void checkRead() {
        // All three permissions are requested together; only a full grant reaches
        // onPermissionGranted.
        EasyPermission.with(AddChildrenArchivesActivity.this)
                .rationale(getString(R.string.save_archive))
                .addRequestCode(READ_PERMISSION)
                .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.new_children_add_name:
                // Pre-fills the current name and puts the cursor at its end.
                final MyDialog dialog = new MyDialog(this);
                dialog.getEditText().setText(name.getText().toString());
                int length = name.getText().length();
                dialog.getEditText().setSelection(length);
                dialog.setContent("请输入儿童姓名:");
                dialog.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String content) {
                        name.setText(content);
                    }
                });
                dialog.show(this);
                break;
            case R.id.new_children_add_place:
                if (provinceList == null || provinceList.isEmpty()) {
                    getData("0");
                }
                showPopMenu();
                break;
            case R.id.new_children_add_age:
                timeSelector.show();
                break;
            case R.id.new_children_add_sex:
                // Reset because the dialog always pre-checks index 0; otherwise an earlier "女"
                // would be stored when OK is tapped without a new choice. The field is static, so
                // it is shared by all instances.
                sexchoice = "男";
                final String[] arrsy = {"男","女"};
                new AlertDialog.Builder(this)
                        .setTitle("请选择性别")
                        .setSingleChoiceItems(arrsy, 0,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        sexchoice = arrsy[which];
                                    }
                                })
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        sex.setText(sexchoice);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("取消", null)
                        .show();
                break;
            case R.id.save:
                // Progress starts here; the presenter's error and response paths stop it.
                startProgressDialog();
                presenter.addchildren();
                break;
            default:
                break;
        }
    }
}

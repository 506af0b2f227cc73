/*
 * Shows one child's archive and lets the user switch into an edit mode to rename the child and add
 * or remove photos, capped at 10. onCreate asks ChildrenDetialPresenter to load, and doload fills
 * the screen. The save button calls presenter.ChangeDetial. The ChildrenDetialView getters expose
 * the name, age text, compressed local photo files and removed remote URLs, and ChangeSuccessed or
 * ChangeFailed report the outcome. mpath is given to the image adapter, and any path containing
 * "http" counts as already on the server while other paths count as local files. Entering edit
 * mode copies mpath into editpath so cancel can put it back.
 */
package org.valtebex.warning.ChildrenArchive;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.valtebex.Adapter.ImageRecyclerAdapter;
import org.valtebex.Bean.Children;
import org.valtebex.Bean.Custody;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.EasyPermission;
import org.valtebex.Utils.FileUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.ChildrenListEvent;
import org.valtebex.view.MyDialog;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;

public class ChildrenDetialActivity extends BaseActivity implements View.OnClickListener,ChildrenDetialView,EasyPermission.PermissionCallback {
    public String TAG="ChildrenDetialActivity";

    /**
     * Intent extra key under which the caller passes the child id; read once in onCreate.
     */
    public static final String CHILD_I="chldid";

    private CCSERConfig ccserConfig;
    private TextView save,back,edit,quxiao,shengri;
    private RecyclerView recyclerView;
    private LinearLayoutManager recyclerViewLayoutManager;
    private ChildrenDetialPresenter presenter;
    private ImageRecyclerAdapter imageRecyclerAdapter;
    /**
     * Set to 10 minus the shown photo count when editing starts, lowered for each newly picked
     * photo and raised for each removed one; it becomes the picker's limit.
     */
    private int count;// 相册里最多选择图片的数量
    private View headerView;//添加照片的view
    /**
     * Request code for the joint storage and camera permission request.
     */
    private int READ_PERMISSION=12;//读写权限
    /**
     * onActivityResult acts only on results carrying this code.
     */
    private static final int REQUEST_CODE = 123;
    /**
     * Used when opening the full-screen pager; onActivityResult does not handle this code, so that
     * result is ignored.
     */
    private static final int REQUEST_CODE_LOOK = 234;
    /**
     * Name and age texts captured in doload, written back into the views when editing is
     * cancelled.
     */
    private String childname,childage,childsheng;
    private TextView name,age,sex,place;
    private RelativeLayout add_name,add_age,yaoqing;

    /**
     * Paths shown in the gallery: remote URLs from the server mixed with local paths picked while
     * editing.
     */
    private ArrayList<String> mpath=new ArrayList<>();
    private ArrayList<File> filelist=new ArrayList<>();
    /**
     * Remote URLs removed while editing, reported by getDelPhotos; cleared on cancel.
     */
    private ArrayList<String> deletephoto=new ArrayList<>();
    /**
     * Copy of mpath taken when edit mode starts, restored when editing is cancelled.
     */
    private ArrayList<String> editpath=new ArrayList<>();
    private ArrayList<String> upphoto=new ArrayList<>();
    private ArrayList<Custody> custodyArrayList;

    private String chldid;
    /**
     * edit_status is true between the edit button and a cancel or successful save; photo removal
     * and the name dialog act only while it is true.
     */
    private boolean onetime=true,edit_status=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_children);
        setTitle("儿童档案详情");
        ccserConfig=CCSERConfig.getInstance(this);
        chldid=getIntent().getStringExtra(CHILD_I);
        presenter=new ChildrenDetialPresenter(this,this);
        // Precondition: doload must not run before initview has assigned the text views and
        // adapter, since it writes to them.
        presenter.loaddetial();
        initview();
    }
    /**
     * Binds the views and wires the adapter callbacks; the gallery starts with the adapter flag
     * false and no add header, which are set only when editing starts.
     */
    public void initview(){
        save= (TextView) findViewById(R.id.save);
        edit=(TextView) findViewById(R.id.edit_some);
        quxiao= (TextView) findViewById(R.id.cancle);
        shengri= (TextView) findViewById(R.id.shengri);
        recyclerView= (RecyclerView) findViewById(R.id.archive_add_photo);
        recyclerViewLayoutManager=new LinearLayoutManager(this);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        imageRecyclerAdapter=new ImageRecyclerAdapter(this,R.layout.pic_item,mpath);
        imageRecyclerAdapter.setflag(false);
        recyclerView.setAdapter(imageRecyclerAdapter);
        // Inflated once and reused as the add-photo tile; the same view is added to and removed
        // from the adapter as its header.
        headerView= LayoutInflater.from(this).inflate(R.layout.head,null);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only from onPermissionGranted, after the permission request.
                checkRead();
            }
        });
        imageRecyclerAdapter.setmOnItemClickListener(new ImageRecyclerAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(ChildrenDetialActivity.this, PhotoPagerActivity.class);
                intent.putExtra("current_item",position);
                intent.putStringArrayListExtra("photos", mpath);
                MyLog.e("mypostion:"+position,"path"+mpath.get(position));
                startActivityForResult(intent, REQUEST_CODE_LOOK);
            }
            @Override
            public void onItemLongClick(View view, int position) {
                // Long-press removal works only in edit mode. Remote photos (path containing
                // "http") are kept in deletephoto for getDelPhotos; local picks are simply
                // dropped.
                if (edit_status) {
                    if (mpath.get(position).contains("http")) {
                        deletephoto.add(mpath.get(position));
                    }
                    imageRecyclerAdapter.removeData(position);
                    // Frees one slot of the picker limit.
                    count++;
                    // An item count equal to mpath.size() is read as the header being absent, so
                    // the add tile is attached again.
                    if (imageRecyclerAdapter.getItemCount()==mpath.size()){
                        imageRecyclerAdapter.addHeaderView(headerView);
                    }
                }
            }
        });
        imageRecyclerAdapter.setmdeleteOnItemClickListener(new ImageRecyclerAdapter.OndeleteItemClickLitener() {
            @Override
            public void onItemClick(View view, String image_path) {
                // Same rules as the long-press removal, but the photo is identified by path
                // instead of position.
                if (edit_status) {
                    if (image_path.contains("http")) {
                        deletephoto.add(image_path);
                    }
                    imageRecyclerAdapter.removeData(image_path);
                    count++;
                    if (imageRecyclerAdapter.getItemCount()==mpath.size()){
                        imageRecyclerAdapter.addHeaderView(headerView);
                    }
                }
            }
        });
        name= (TextView) findViewById(R.id.archive_add_name);
        age= (TextView) findViewById(R.id.archive_add_age);
        sex= (TextView) findViewById(R.id.archive_add_sex);
        place= (TextView) findViewById(R.id.archive_add_place);
        add_name= (RelativeLayout) findViewById(R.id.new_children_add_name);
        add_name.setOnClickListener(this);
        add_age= (RelativeLayout) findViewById(R.id.new_children_add_age);
        add_age.setOnClickListener(this);
        save.setOnClickListener(this);
        yaoqing= (RelativeLayout) findViewById(R.id.yaoqingjianhuren);
        yaoqing.setOnClickListener(this);
        back= (TextView) findViewById(R.id.back);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        edit.setVisibility(View.VISIBLE);
        edit.setOnClickListener(this);
        quxiao.setOnClickListener(this);
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    @Override
    public void doload(Children children) {
        name.setText(children.getName());
        childname=children.getName();
        // Age text is the birth value plus the 岁 suffix, e.g. birth "5" gives "5岁"; the same text
        // goes into the age view.
        childage=children.getBirth()+"岁";
        childsheng="年龄";
        place.setText(children.getPlace());
        age.setText(children.getBirth()+"岁");
        custodyArrayList=children.getCustody();
        // Any sex value other than "1" shows 女.
        if (children.getSex().equals("1")){
            sex.setText("男");
        }else {
           sex.setText("女");
        }
        // Photos are replaced, not appended, on each load.
        mpath.clear();
        if (children.getPicy().size()>0){
            for (String path:children.getPicy()){
                mpath.add(path);
                MyLog.d("图片路径:",path);
            }
            imageRecyclerAdapter.notifyDataSetChanged();
        }
        // ctype "1" shows the invite-guardian row; any other value hides it.
        if (children.getCtype().equals("1")){
            yaoqing.setVisibility(View.VISIBLE);
        }else {
            yaoqing.setVisibility(View.GONE);
        }
    }
    @Override
    public String getChildrenBrith() {
        return age.getText().toString();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // With onetime true the screen closes at once; otherwise the user confirms leaving
                // first.
                if (onetime){
                    finish();
                    }else {
                    new AlertDialog.Builder(this).setTitle("提示").setMessage("您确定要放弃本次编辑并退出吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
                break;
            // Leaves edit mode and rolls back the buttons, photos, removed-URL list, adapter
            // header and flag, and the name, age and shengri texts and colours.
            case R.id.cancle://取消编辑
                edit.setVisibility(View.VISIBLE);
                back.setVisibility(View.VISIBLE);
                quxiao.setVisibility(View.GONE);
                save.setVisibility(View.GONE);
                edit_status=false;
                // mpath is refilled in place rather than reassigned, keeping the same list object
                // that was given to the adapter.
                mpath.clear();
                mpath.addAll(editpath);
                deletephoto.clear();
                imageRecyclerAdapter.removeHeader();
                imageRecyclerAdapter.setflag(false);
                imageRecyclerAdapter.notifyDataSetChanged();
                name.setText(childname);
                age.setText(childage);
                shengri.setText(childsheng);
                name.setTextColor(getResources().getColor(R.color.personal_text_color));
                age.setTextColor(getResources().getColor(R.color.personal_text_color));
                break;
            case R.id.edit_some:
                edit.setVisibility(View.GONE);
                back.setVisibility(View.GONE);
                quxiao.setVisibility(View.VISIBLE);
                save.setVisibility(View.VISIBLE);
                edit_status=true;
                // Snapshot taken before any change so cancel can roll back to it.
                editpath.clear();
                editpath.addAll(mpath);
                // The header and adapter flag are set only below 10 photos, e.g. 7 photos gives
                // count 3; at 10 or more only a toast appears and count keeps its old value.
                if (mpath.size()<10) {
                    imageRecyclerAdapter.addHeaderView(headerView);
                    imageRecyclerAdapter.setflag(true);
                    imageRecyclerAdapter.notifyDataSetChanged();
                    count=10-mpath.size();
                }else {
                    ToastShow.getInstance(this).toastShow("图片数量不能超过10张");
                }
                name.setTextColor(getResources().getColor(R.color.black));
                age.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.new_children_add_name:
                // The dialog starts with the current name and the cursor at its end, and its
                // result goes straight into the name view.
                if (edit_status){
                    final MyDialog myDialog=new MyDialog(this);
                    myDialog.setContent("请输入儿童姓名:");
                    myDialog.getEditText().setText(name.getText().toString());
                    myDialog.getEditText().setSelection(name.getText().length());
                    myDialog.setDialogCallback(new MyDialog.Dialogcallback() {
                        @Override
                        public void dialogdo(String content) {
                            name.setText(content);
                        }
                    });
                    myDialog.show(this);
                }
                break;
            case R.id.new_children_add_age:
                // Only relabels shengri; the age value itself is not changed here.
                if (edit_status){
                    shengri.setText("生日");
                }
                break;
            case R.id.save://保存
                // ChangeSuccessed does not close this progress dialog; only StopProgress does.
                startProgressDialog();
                presenter.ChangeDetial();
                break;
            case R.id.yaoqingjianhuren:
                // Passes the guardian list from the last doload; it is null if doload has not run
                // yet.
                Intent intent=new Intent(ChildrenDetialActivity.this, AddGuardianActivity.class);
                Bundle bundle=new Bundle();
                bundle.putParcelableArrayList("custody",custodyArrayList);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    @Override
    public String getChldid() {
        return chldid;
    }

    @Override
    public String getName() {
        return name.getText().toString();
    }

    @Override
    public ArrayList<File> getPhotos() {
        filelist.clear();
        for (int i=0;i<mpath.size();i++){
            if (!mpath.get(i).contains("http")){
                // With no slash, lastIndexOf gives -1 and the substring below starts at 0, so the
                // whole path becomes the name part.
                int imgnum=mpath.get(i).lastIndexOf("/");
                String filename="ccser"+i+"_"+mpath.get(i).substring(imgnum+1,mpath.get(i).length());
                Log.v("PhotoDebug","path   "+mpath.get(i));
                Log.v("PhotoDebug","fileName   "+filename);
                File file=new File(FileUtil.getDataPath(),filename);
                FileUtil.createFileJpg(filename);
                Bitmap bitmap=BitmapUtil.getSmallBitmap(mpath.get(i));
                BitmapUtil.compressBmpToFile(bitmap,file);
                filelist.add(file);
            }
        }
        return filelist;
    }

    @Override
    public ArrayList<String> getDelPhotos() {
        // Returns the live list, not a copy.
        return deletephoto;
    }

    @Override
    public ArrayList<String> getPath() {
        // Returns the live list the gallery uses, not a copy.
        return mpath;
    }

    @Override
    public void ChangeSuccessed() {
        EventBus.getDefault().post(new ChildrenListEvent());
        ToastShow.getInstance(this).toastShow("保存成功");
        imageRecyclerAdapter.removeHeader();
        imageRecyclerAdapter.setflag(false);
        imageRecyclerAdapter.notifyDataSetChanged();
        edit.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        quxiao.setVisibility(View.GONE);
        save.setVisibility(View.GONE);
        edit_status=false;
        name.setTextColor(getResources().getColor(R.color.personal_text_color));
        age.setTextColor(getResources().getColor(R.color.personal_text_color));
    }

    @Override
    public void ChangeFailed(String message) {
        ToastShow.getInstance(this).toastShow(message);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results, e.g. a cancelled picker, are dropped here.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (resultCode == RESULT_OK
                && requestCode == REQUEST_CODE) {
            if (data != null) {
                ArrayList<String> photos = data
                        .getStringArrayListExtra("SELECTED_PHOTOS");
                for (String image_path : photos) {
                    // A path that is already shown is skipped and uses up no slot of count.
                    if (!mpath.contains(image_path)) {
                        mpath.add(image_path);
                        count--;
                    }
                    if (!upphoto.contains(image_path)) {
                        upphoto.add(image_path);
                    }
                }
                imageRecyclerAdapter.notifyDataSetChanged();
                // With the header counted as one item, 10 or more other items remove the add
                // header.
                if (imageRecyclerAdapter.getItemCount()-1>=10){
                    imageRecyclerAdapter.removeHeader();
                }
            }
        }
    }
    /**
     * Asks for storage read/write and camera together; the answer arrives in onPermissionGranted
     * or onPermissionDenied.
     */
    private void checkRead() {
        EasyPermission.with(this)
                .rationale(getString(R.string.save_archive))
                .addRequestCode(READ_PERMISSION)
                .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        // The picker limit is count, the slots left below 10, e.g. 4 photos shown leaves 6; the
        // camera option is enabled.
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        intent.setPhotoCount(count);
        intent.setShowCamera(true);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        MyLog.d("ceshi","未获取到权限");
        // Passes the denied permissions to EasyPermission's never-ask-again check, with the
        // read_allow text and the setting and cancel labels.
        EasyPermission.checkDeniedPermissionsNeverAskAgain(
                this,
                getString(R.string.read_allow),
                R.string.setting,
                R.string.cancel,
                null, perms);
    }
    private String getTime() {
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar c = Calendar.getInstance();
        c.get(Calendar.YEAR);
        int time=c.get(Calendar.YEAR)-17;
        System.out.println(time+"");
        c.set(Calendar.YEAR, time);
        return format.format(c.getTime());
    }

    @Override
    protected boolean isShowBacking() {
        return false;
    }

}

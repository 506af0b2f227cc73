/*
 * Provides the screen for writing a reply to the item named by the wid extra, which may be
 * addressed to a user (uid, nickname) and may carry up to six photos. Picked photo paths collect
 * in mpath and show in a three-column grid. The grid's header tile starts a permission request and
 * then the photo picker. Tapping reply shows a progress dialog and hands off to ContentPresenter,
 * which pulls the text, ids and compressed photo files back through the CommentView methods and
 * reports the outcome through the same interface. count tracks how many more photos may be picked
 * and must move in step with every add and remove.
 */
package org.valtebex.warning.AlertManger;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.valtebex.Adapter.ImageRecyclerAdapter;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.EasyPermission;
import org.valtebex.Utils.FileUtil;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.ClueEvent;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;

public class CommentActivity extends BaseActivity implements View.OnClickListener, CommentView, EasyPermission.PermissionCallback {
        private String TAG = "CommentActivity";
        private TextView back;
        private TextView sure;
        private EditText content;
        /**
         * Id of the item being replied to, taken from the wid extra and returned unchanged by
         * getWid.
         */
        private String wid;
        /**
         * Paths of the picked photos in pick order; the adapter, the photo pager and getPhotos all
         * read this list.
         */
        private ArrayList<String> mpath = new ArrayList<>();
        private RecyclerView imageRecycler;
        private ImageRecyclerAdapter imageRecyclerAdapter;
        private ContentPresenter contentPresenter;
        private static final int REQUEST_CODE = 123;
        private static final int REQUEST_PHOTO = 234;
        private Toolbar toolbar;
        private String uid;
        private String nickname;
        /**
         * Remaining photo slots out of six, passed to the picker as its maximum. It drops by one
         * per returned path and rises by one per removal, e.g. picking 2 and then deleting 1
         * leaves 6 - 2 + 1 = 5.
         */
        private int count = 6;
        /**
         * Request code for the storage and camera permission request; the permission callbacks
         * below do not check it.
         */
        private int READ_PERMISSION = 10;
        /**
         * Output list of getPhotos, cleared and refilled on every call.
         */
        private ArrayList<File> filelist = new ArrayList<>();
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_commetn);
                Intent intent = getIntent();
                // The presenter is created before the views are looked up; it only calls back into
                // this activity once reply is tapped.
                contentPresenter = new ContentPresenter(CommentActivity.this, CommentActivity.this);
                wid = intent.getStringExtra("wid");
                uid = intent.getStringExtra("uid");
                nickname = intent.getStringExtra("nickname");
                MyLog.d(TAG, "uid=" + uid + ",nickname+" + nickname);
                content = (EditText) findViewById(R.id.clue_comment);
                // With a target user, the title and the hint are set to a reply prefix plus the
                // nickname; without a uid the layout's defaults stay.
                if (!GeneralUtil.isEmpty(uid)) {
                        setTitle("回复" + nickname);
                        content.setHint("回复" + nickname);
                }
                initview();
        }
        @Override
        protected boolean isShowBacking() {
                return false;
        }

        private void initview() {
                sure = (TextView) findViewById(R.id.reply);
                back = (TextView) findViewById(R.id.back);
                imageRecycler = (RecyclerView) findViewById(R.id.commetn_recycler);
                // Three columns; the header added below is the tile that adds photos.
                imageRecycler.setLayoutManager(new GridLayoutManager(this, 3));
                imageRecycler.setItemAnimator(new DefaultItemAnimator());
                imageRecyclerAdapter = new ImageRecyclerAdapter(this, R.layout.pic_item, mpath);
                imageRecycler.setAdapter(imageRecyclerAdapter);
                // Inflated without a parent and kept final so the listeners below can add it back
                // after it has been removed.
                final View headerView = LayoutInflater.from(this).inflate(R.layout.head, null);
                imageRecyclerAdapter.addHeaderView(headerView);
                sure.setVisibility(View.VISIBLE);
                back.setVisibility(View.VISIBLE);
                sure.setOnClickListener(this);
                back.setOnClickListener(this);
                headerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Picking starts with a permission request; the picker itself
                                // opens in onPermissionGranted.
                                checkRead();
                        }
                });
                imageRecyclerAdapter.setmOnItemClickListener(new ImageRecyclerAdapter.OnItemClickLitener() {
                        @Override
                        public void onItemClick(View view, int position) {
                                // Tapping a photo opens a full-screen pager at that position over
                                // the path list. Request code 3 is not REQUEST_CODE, so
                                // onActivityResult ignores its result.
                                Intent intent = new Intent(CommentActivity.this, PhotoPagerActivity.class);
                                intent.putExtra("current_item", position);
                                intent.putStringArrayListExtra("photos", mpath);
                                startActivityForResult(intent, 3);
                        }
                        @Override
                        public void onItemLongClick(View view, int position) {
                                MyLog.d(TAG, "删除序号：" + position);
                                // Removes by position here and by path in the delete listener
                                // below; both give the slot back through count.
                                imageRecyclerAdapter.removeData(position);
                                count++;
                                // Show the "add" header again once there is room for more photos
                                if (imageRecyclerAdapter.getItemCount() == mpath.size()) {
                                        imageRecyclerAdapter.addHeaderView(headerView);
                                }
                        }
                });
                imageRecyclerAdapter.setmdeleteOnItemClickListener(new ImageRecyclerAdapter.OndeleteItemClickLitener() {
                        @Override
                        public void onItemClick(View view, String path) {
                                imageRecyclerAdapter.removeData(path);
                                count++;
                                if (imageRecyclerAdapter.getItemCount() == mpath.size()) {
                                        imageRecyclerAdapter.addHeaderView(headerView);
                                }
                        }
                });
        }
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // Cancelled picks return early, so count and mpath only change on a successful
                // pick.
                if (resultCode != RESULT_OK) {
                        return;
                }
                if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
                        if (data != null) {
                                // Each returned path takes one slot, e.g. 3 picks from a fresh
                                // screen leave count at 3 for the next picker.
                                ArrayList<String> list = data.getStringArrayListExtra("SELECTED_PHOTOS");
                                for (String photopath : list) {
                                        count--;
                                        mpath.add(photopath);
                                }
                                // The grid is refreshed once, after all paths are appended, rather
                                // than once per item.
                                imageRecyclerAdapter.notifyDataSetChanged();
                                // Hide the "add" header once the photo limit is reached
                                if (imageRecyclerAdapter.getItemCount() - 1 >= 6) {
                                        imageRecyclerAdapter.removeHeader();
                                }
                        }
                }
        }
        private void checkRead() {
                // Asks for storage read and write plus camera with a rationale string;
                // EasyPermission reports back through onPermissionGranted or onPermissionDenied.
                EasyPermission.with(CommentActivity.this)
                        .rationale(getString(R.string.save_archive))
                        .addRequestCode(READ_PERMISSION)
                        .permissions("android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE",
                                "android.permission.CAMERA")
                        .request();
        }
        @Override
        public void onClick(View v) {
                switch (v.getId()) {
                        case R.id.reply:
                                // The dialog started here is closed by the presenter through
                                // StopProgress or ShowErrorMessage, including when the text turns
                                // out to be empty.
                                startProgressDialog();
                                contentPresenter.submitClue();
                                break;
                        case R.id.back:
                                // Leaves at once when no text was typed, and attached photos alone
                                // do not trigger the confirmation. Text made only of whitespace
                                // counts as text here because it is not trimmed. The confirm
                                // dialog's negative button does nothing, so the dialog just closes
                                // and editing continues.
                                if (content.getText().toString().equals("")) {
                                        finish();
                                } else {
                                        new AlertDialog.Builder(CommentActivity.this).setMessage("您确定要退出该编辑页面吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                        }).show();
                                }
                }
        }
        @Override
        public String getWid() {
                return wid;
        }
        @Override
        public String getContent() {
                // Returned untrimmed; the presenter trims it before checking for empty.
                return content.getText().toString();
        }
        @Override
        public ArrayList<File> getPhotos() {
                // Every call rebuilds the list, so each call re-reads and re-compresses all
                // photos; the presenter calls this more than once per submission.
                filelist.clear();
                for (int i = 0; i < mpath.size(); i++) {
                        int index = mpath.get(i).lastIndexOf("/");
                        // The upload copy is named "ccser" plus the photo's position and the source
                        // file name. For example, the first photo "/sdcard/DCIM/a.jpg" becomes
                        // "ccser0_a.jpg". A path without "/" gives index -1, so the whole path is kept.
                        String filename = "ccser" + i + "_" + mpath.get(i).substring((index + 1), mpath.get(i).length());
                        Log.v("dalong", "path   " + mpath.get(i));
                        Log.v("dalong", "fileName   " + filename);
                        // The copy lives in FileUtil's data directory; a later call that yields
                        // the same name points at the same file.
                        File file = new File(FileUtil.getDataPath(), filename);
                        FileUtil.createFileJpg(filename);
                        // Store a compressed copy of each picked photo for upload
                        Bitmap th = BitmapUtil.getSmallBitmap(mpath.get(i));
                        BitmapUtil.compressBmpToFile(th, file);
                        filelist.add(file);
                }
                return filelist;
        }
        @Override
        public String getRid() {
                // A missing uid becomes an empty string and is stored back, so the presenter
                // always sends a non-null rid.
                if (uid == null) {
                        uid = "";
                }
                return uid;
        }
        @Override
        public void SendClueSucceed() {
                ToastShow.getInstance(CommentActivity.this).toastShow("发布成功");
                FileUtil.deleteFile();
                // Posts a ClueEvent on the default EventBus so any registered subscriber can react
                // to the new reply before this screen closes.
                EventBus.getDefault().post(new ClueEvent("2"));
                finish();
        }
        @Override
        public void SendClueFaild(String message) {
                // Only shows the message; the presenter stops the progress dialog itself before
                // calling this.
                ToastShow.getInstance(CommentActivity.this).toastShow(message);
        }
        @Override
        public void ShowErrorMessage(int message) {
                // message is a string resource id, resolved with getString after the dialog is
                // stopped.
                stopProgressDialog();
                ToastShow.getInstance(CommentActivity.this).toastShow(getString(message));
        }
        @Override
        public void StrarProgress() {
                startProgressDialog();
        }
        @Override
        public void StopProgress() {
                stopProgressDialog();
        }
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Uses the same exit rule as the back view: empty text leaves at once, otherwise a
                // confirm dialog asks first.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (content.getText().toString().equals("")) {
                                finish();
                        } else {
                                new AlertDialog.Builder(CommentActivity.this).setMessage("您确定要退出该编辑页面吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                        }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                }).show();
                        }
                }
                // Returns false for every key, including back, without calling super.
                return false;
        }
        @Override
        public void onPermissionGranted(int requestCode, List<String> list) {
                // The picker is limited to count, the slots left, and also offers the camera; its
                // result arrives in onActivityResult under REQUEST_CODE.
                PhotoPickerIntent intent = new PhotoPickerIntent(CommentActivity.this);
                intent.setPhotoCount(count);
                intent.setShowCamera(true);
                startActivityForResult(intent, REQUEST_CODE);
        }
        @Override
        public void onPermissionDenied(int requestCode, List<String> list) {
                // Passes the denied permissions to EasyPermission together with a message and the
                // settings and cancel button labels.
                EasyPermission.checkDeniedPermissionsNeverAskAgain(this,
                        getString(R.string.read_allow),
                        R.string.setting, R.string.cancel, null,
                        list);
        }
}

/*
 * Full-screen invite-friends screen. Once READ_CONTACTS is granted, it reads every phone contact,
 * cleans up and de-duplicates the numbers, and posts them to the server as one comma-separated
 * list. The reply is matched to the contacts by position, and contacts the server marks as
 * registered get type "1". changeArraylist then shows registered contacts first, then an extra
 * Contact built from "1", then the rest, all in one RecyclerView. Data moves from ReadAllContacts
 * to getNum to changeArraylist through the shared allArraylist and sb. The skip button closes the
 * screen, and opens MainActivity first only when the launching Intent carried the extra "ok".
 */
package org.valtebex.warning.LoginAndRegister;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.okhttp.Request;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valtebex.Adapter.ContactAdapter;
import org.valtebex.Bean.Contact;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Bean.ResiveMobile;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.EasyPermission;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.Main.MainActivity;
import org.valtebex.warning.R;

//邀请好友界面
public class InviteFriendsActivity extends BaseActivity implements EasyPermission.PermissionCallback {
    public static final String TAG = "InviteFriendsActivity";
    private RecyclerView haverecyclerView;
    /**
     * allArraylist holds each unique contact in cursor order, and its positions must match the
     * server reply; changeArraylist fills haveArrayList and contactArrayList from it.
     */
    private ArrayList<Contact> allArraylist, contactArrayList, haveArrayList;
    /**
     * Request code handed to EasyPermission for the contacts permission request.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_CONTACT = 913;
    private ImageView skip;
    private CCSERConfig ccserConfig;
    private String extra = "";
    /**
     * ReadAllContacts builds this comma-separated number list and getNum sends it.
     */
    private StringBuilder sb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pixel format and full-screen flags are set before setContentView.
        getWindow().setFormat(PixelFormat.RGB_565);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_invite);
        // This is null when the activity is started without the extra; the skip handler checks for
        // that.
        extra = getIntent().getStringExtra("extra");

        ccserConfig = CCSERConfig.getInstance(this);

        contactArrayList = new ArrayList<>();
        haveArrayList = new ArrayList<>();
        allArraylist = new ArrayList<>();
        haverecyclerView = (RecyclerView) findViewById(R.id.have_recycler);
        haverecyclerView.setLayoutManager(new LinearLayoutManager(this));


        skip = (ImageView) findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the value "ok" opens MainActivity; in every case the screen then finishes.
                if (extra != null && extra.equals("ok")){
                    Intent it = new Intent(InviteFriendsActivity.this, MainActivity.class);
                    startActivity(it);
                }
                finish();
            }
        });
        // The result comes back through onPermissionGranted or onPermissionDenied, which this
        // class implements.
        EasyPermission.with(this)
                .rationale( getString(R.string.save_archive))
                .addRequestCode(MY_PERMISSIONS_REQUEST_READ_CONTACT)
                .permissions(Manifest.permission.READ_CONTACTS)
                .request();

    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        MyLog.w(TAG,"获取读取通讯录权限");
        ReadAllContacts();
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        MyLog.w(TAG,"没有获取通讯录权限");

        // On denial, EasyPermission receives the text and button strings to use if the user has
        // chosen never to be asked again.
        EasyPermission.checkDeniedPermissionsNeverAskAgain(this,
                getString(R.string.location), R.string.setting, R.string.cancel,
                null, perms);
    }

    public void ReadAllContacts() {
        Cursor phoneCursor = null;
        try {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            ContentResolver resolver = this.getContentResolver();
            String[] PHONES_PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            // Rows are sorted by SORT_KEY_PRIMARY, and that order carries through to allArraylist
            // and to the list sent to the server.
            phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);
            int columns = phoneCursor.getColumnCount();
            // This loop only logs the column names.
            for (int i = 0; i < columns; i++) {

                MyLog.d("第" + i + "列", phoneCursor.getColumnName(i));
            }
            sb = new StringBuilder();
            while (phoneCursor.moveToNext()) {
                String contactName = phoneCursor.getString(phoneCursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = phoneCursor.getString(
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                );
                // Removes a "+86" prefix and all spaces, so "+86 1 23" becomes "123" before the
                // duplicate check.
                number = number.replace("+86", "");
                number = number.replace(" ", "");
                // The leading comma lets the first entry match too: with sb "123,456," the check
                // searches ",123,456," for ",456,", so a second 456 is neither appended nor added
                // as a contact.
                if (("," + sb.toString()).contains("," + number + ","))
                    continue;
                sb.append(number).append(",");
                allArraylist.add(new Contact(number, "0", contactName));
                MyLog.i(contactName, "" + number);
            }
            // Drops the trailing comma, turning "123,456," into "123,456"; an empty builder is
            // left as it is.
            if (sb.length() > 1)
                sb.deleteCharAt(sb.length() - 1);
            MyLog.i("再一次检查", "" + sb.toString().split(",").length);
            phoneCursor.close();

            // getNum runs only after the cursor is closed and the list is complete; it is skipped
            // if anything above throws.
            getNum();
        } catch (Exception e) {
            if (phoneCursor != null && !phoneCursor.isClosed())
                phoneCursor.close();
            e.printStackTrace();
            MyLog.i(TAG, e.toString());
        }
    }

    //    首先要做的是检查否已经注册 已经注册的名单和未注册的名单  并进行区分提出
    public void changeArraylist() {
        // Type "1" is set by getNum for registered numbers; any other type goes to
        // contactArrayList.
        for (Contact c : allArraylist) {
            if (c.getType().equals("1")) {
                haveArrayList.add(c);
            } else contactArrayList.add(c);
        }
        // With registered contacts, the shown list is the registered ones, then Contact("1"), then
        // the unregistered ones; with none registered, only contactArrayList is shown.
        if (haveArrayList.size() > 0) {
            haveArrayList.add(new Contact("1"));
            haveArrayList.addAll(contactArrayList);
            haverecyclerView.setAdapter(new ContactAdapter(this, haveArrayList));
        } else haverecyclerView.setAdapter(new ContactAdapter(this, contactArrayList));
    }

    //检查这些手机号是否有注册的
    public void getNum() {
        Map<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        // sb must already be built, and getNum is called only from ReadAllContacts after building
        // it.
        params.put("mobile", sb.toString());
        params.put("token", ccserConfig.getToken());
        params.put("v", "4");
        MyLog.d("检查结果", sb.toString());
        OkHttpClientManager.postAsyn("https://api.example/Api/Versionport/reviseMobile", params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<ResiveMobile>>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.e(TAG, e.toString());
                // Only timeouts and connection failures get a toast; no adapter is set, so the
                // list stays empty.
                if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                    ToastShow.getInstance(CcserApplication.context).toastShow("网络超时");

                }
                e.printStackTrace();
            }

            @Override
            public void onResponse(M_Bean<ArrayList<ResiveMobile>> response) {
                // Only code "10000" is handled; any other code leaves the RecyclerView without an
                // adapter.
                switch (response.getCode()) {
                    case "10000":
                        ArrayList<ResiveMobile> arrayList = response.getResultCode();
                        // The reply must have one entry per contact in the same order; a size
                        // mismatch is logged and nothing is shown.
                        if (arrayList.size() != allArraylist.size()) {
                            MyLog.w(TAG, "数据传递失败" + arrayList.size() + "实际数量" + allArraylist.size());
                            return;
                        }
                        for (int i = 0; i < arrayList.size(); i++) {
                            ResiveMobile resiveMobile = arrayList.get(i);
                            // A contact is marked only when the number at that position matches
                            // and isregister is "1", which guards against a misaligned reply.
                            if (allArraylist.get(i).getNumber().equals(resiveMobile.getMobile()) && resiveMobile.getIsregister().equals("1")) {
                                allArraylist.get(i).setType("1");
                                MyLog.i("检查改变", "哈哈");
                            }
                        }
                        changeArraylist();
                        break;
                }


            }
        });
    }

}

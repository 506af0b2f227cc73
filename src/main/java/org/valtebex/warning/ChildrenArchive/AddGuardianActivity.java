/*
 * Shows one child's guardians in a list and lets the user add a guardian by phone number, move
 * custody to a listed guardian, or delete one. User actions go to AddGuardianPresenter, which
 * answers through the AddGuardianView methods below. The activity keeps custodyArrayList as the
 * rows behind guardianAdapter, edits it in place and then notifies the adapter. The selected state
 * of show_guardian tracks whether the list is shown.
 */
package org.valtebex.warning.ChildrenArchive;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.valtebex.Adapter.GuardianAdapter;
import org.valtebex.Bean.Custody;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.view.ChildrenDialog;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

public class AddGuardianActivity extends BaseActivity implements View.OnClickListener,AddGuardianView {

    private EditText guardian_number;
    private Button add_guandian;
    private ImageView show_guardian;
    private ListView listView;
    private String cid;
    private ArrayList<Custody> custodyArrayList;
    private AddGuardianPresenter presenter;
    private String TAG = "AddGuardianActivity";
    private GuardianAdapter guardianAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_guardian);
        // The launching intent must carry a parcelable list under "custody". The child id comes
        // from its first entry, so an absent or empty list fails here, before any view is set up.
        custodyArrayList = getIntent().getExtras().getParcelableArrayList("custody");
        cid = custodyArrayList.get(0).getChldid();
        MyLog.d(TAG,"查看数量："+custodyArrayList.size());
        // The activity is passed both as the view and as the Context the presenter reads its
        // config from.
        presenter = new AddGuardianPresenter(this,this);
        initview();
    }
    private void initview(){
        guardian_number = (EditText) findViewById(R.id.guardian_number);
        add_guandian = (Button) findViewById(R.id.btn_add_guardian);
        show_guardian = (ImageView) findViewById(R.id.show_guardian);
        listView = (ListView) findViewById(R.id.guardian_list);
        // It starts selected to match the list being visible, so the first tap on show_guardian
        // hides the list.
        show_guardian.setSelected(true);
        guardianAdapter = new GuardianAdapter(this,custodyArrayList);
        listView.setAdapter(guardianAdapter);
        /**
         * 监听长按事件
         */
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                ChildrenDialog dialog = new ChildrenDialog(AddGuardianActivity.this);
                dialog.setDialogCallback(new ChildrenDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String s) {
                        // The dialog reports the choice as a string: "0" moves custody to that
                        // guardian, and any other value deletes them.
                        if (s.equals("0")){
                            //调用移动权
                            presenter.moveCustody(custodyArrayList.get(position).getId());
                        }else {
                            //删除监护人
                            presenter.deleteCustody(custodyArrayList.get(position).getId());
                            // DeleteSuccessed gets this id back and removes the row that holds it,
                            // wherever the row is by then.
                        }
                    }
                });
                dialog.show(AddGuardianActivity.this);
                return true;
            }
        });
        show_guardian.setOnClickListener(this);
        add_guandian.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.show_guardian:
                // Selected state and list visibility flip together, so selected always means
                // VISIBLE and unselected means GONE.
                if (show_guardian.isSelected()){
                    show_guardian.setSelected(false);
                    listView.setVisibility(View.GONE);
                }else {
                    show_guardian.setSelected(true);
                    listView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_add_guardian:
                //添加监护人
                presenter.addGuardian();
                break;
        }
    }

    @Override
    public String getCid() {
        return cid;
    }

    @Override
    public String getPhone() {
        // Returns the raw text without trimming; the presenter checks it with
        // GeneralUtil.isPhoneNum before sending.
        return guardian_number.getText().toString();
    }

    @Override
    public void ShowSome(int id) {
        ToastShow.getInstance(this).toastShow(getString(id));
    }

    @Override
    public void AddSuccessed() {

    }

    @Override
    public void AddFaided(String msg) {
        ToastShow.getInstance(this).toastShow(msg);
    }

    @Override
    public void DeleteSuccessed(String cuid) {
        //删除成功需要在前台Custody数组中删除
        for (int i = 0; i < custodyArrayList.size(); i++) {
            if (custodyArrayList.get(i).getId().equals(cuid)) {
                custodyArrayList.remove(i);
                break;
            }
        }
        guardianAdapter.notifyDataSetChanged();
    }

    @Override
    public void MoveSuccessed(ArrayList<Custody> mcustodyArrayList) {
        // Replaces the rows in place with the server's fresh list. If that list is null, the loop
        // throws after the rows have already been cleared.
        custodyArrayList.clear();
        for (Custody custody : mcustodyArrayList){
            custodyArrayList.add(custody);
        }
        guardianAdapter.notifyDataSetChanged();

    }

    @Override
    public void ShowResponse(String data) {
        ToastShow.getInstance(this).toastShow(data);
    }
}

/*
 * Lists child archives, loading them through ChildrenArchivesListPresenter at start, on
 * swipe-to-refresh, after an archive is added, and whenever a ChildrenListEvent arrives. A tap
 * goes to the presenter, which calls back showChildArchiveDetail. That method either asks the user
 * to accept guardianship or, depending on the target extra, opens alert sending or the archive
 * detail. A long press deletes an archive after confirmation, and the footer row starts a new
 * alert or adds an archive. The activity subscribes to EventBus in onCreate and unsubscribes in
 * onDestroy.
 */
package org.valtebex.warning.ChildrenArchive;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.valtebex.Adapter.ArchiveListAdapter;
import org.valtebex.Bean.ChildrenArchive;
import org.valtebex.Utils.AppManager;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.ToastShow;
import org.valtebex.event.ChildrenListEvent;
import org.valtebex.warning.AlertManger.SendNewAlertActivity;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;
import org.valtebex.warning.person.RealNameAcitivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChildrenArchivesListActivity extends BaseActivity implements ChildrenArchivesListView, AdapterView.OnItemClickListener {
    /**
     * The same string is the log tag and the intent extra key that target is read from.
     */
    public static final String TAG = "ChArchives";

    private SwipeRefreshLayout mSwipRefreshLy;
    private ChildrenArchivesListPresenter mPresenter;
    private ListView mArchiveList;
    private ArchiveListAdapter mAdapter;
    private View footview;
    private CCSERConfig ccserConfig;
    /**
     * Read from the launching intent. The value "2" makes both the footer and confirmed rows lead
     * to SendNewAlertActivity. It is compared with equals in the click paths, so the extra must be
     * present.
     */
    private String target;
    /**
     * Request code for AddChildrenArchivesActivity; a RESULT_OK return reloads the list.
     */
    private static final int ADD_CHILD_ARCHIVE = 0x2001; //添加档案
    private static final int REQ_DEATIL_NEED_REFRESH = 0x2002;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children_archives_list);
        AppManager.getAppManager().addActivity(this);

        getSupportActionBar();

        ccserConfig = CCSERConfig.getInstance(this);

        target = getIntent().getStringExtra(TAG);

        // Registered here and unregistered in onDestroy, so events reach this activity for its
        // whole lifetime.
        EventBus.getDefault().register(this);

        mSwipRefreshLy = (SwipeRefreshLayout) findViewById(R.id.swipe_ly);
        // The listener uses mPresenter, which is assigned a few lines below. That works because
        // onRefresh only runs on a later swipe.
        mSwipRefreshLy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                MyLog.d(TAG, "开始刷新");
                mPresenter.doLoadArchiveList(true);
            }
        });

        mPresenter = new ChildrenArchivesListPresenter(this, this);
        mArchiveList = (ListView) findViewById(R.id.archive_list);
        mArchiveList.setOnItemClickListener(this);

        mArchiveList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The user confirms before anything is deleted. The presenter receives only the
                // row position, and returning true keeps the press from also counting as a tap.
                new AlertDialog.Builder(ChildrenArchivesListActivity.this)
                        .setTitle("提示")
                        .setMessage("您确定要删除该档案吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPresenter.doDeleteChildren(position);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                return true;
            }
        });

        // Inflated once with no parent, and attached as the list footer on the first load.
        footview = View.inflate(ChildrenArchivesListActivity.this, R.layout.archive_list_item_footer, null);

        footview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.d(TAG,target);
                // When target is "2", the footer opens a blank new alert. Otherwise adding an
                // archive needs a verified account, and an unverified user is offered the
                // real-name screen instead.
                if (target.equals("2")) {

                    Intent sintent = new Intent(ChildrenArchivesListActivity.this, SendNewAlertActivity.class);
                    startActivity(sintent);


                } else {

                    if (ccserConfig.getIsAuthed()) {
                        Intent i = new Intent(ChildrenArchivesListActivity.this, AddChildrenArchivesActivity.class);
                        // Started for a result, so that a successful add reloads the list in
                        // onActivityResult.
                        startActivityForResult(i, ADD_CHILD_ARCHIVE);
                    } else {

                        new AlertDialog.Builder(ChildrenArchivesListActivity.this)
                                .setTitle("提示")
                                .setMessage("您的账号尚未认证，现在去认证吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(ChildrenArchivesListActivity.this, RealNameAcitivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                    }
                }
            }

        });
        // The first load runs last, after the list, its listeners and the footer it relies on are
        // all set up.
        mPresenter.doLoadArchiveList(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_CHILD_ARCHIVE:
                if (resultCode == Activity.RESULT_OK) {
                    mPresenter.doLoadArchiveList(false);
                }
                break;
            case REQ_DEATIL_NEED_REFRESH:
                if (resultCode == Activity.RESULT_OK) {
                    mPresenter.doLoadArchiveList(true);
                }
                break;
        }

    }


    @Override
    public void loadArchivesList(ArrayList<ChildrenArchive> archiveList) {
        // Every load, first or later, stops the swipe spinner.
        mSwipRefreshLy.setRefreshing(false);
        // The first load builds the adapter and adds the footer before setAdapter, which older
        // ListView versions require. Later loads only notify the existing adapter, so archiveList
        // is used only on that first call.
        if (mAdapter == null) {
            mAdapter = new ArchiveListAdapter(this, archiveList);
            mArchiveList.addFooterView(footview);
            mArchiveList.setAdapter(mAdapter);
            MyLog.d(TAG, "Create new Archive List, list size " + archiveList.size());

        } else {

            mAdapter.notifyDataSetChanged();
            MyLog.d(TAG, "notifyDataSetChanged");
        }

    }

    @Override
    public void loadArchivesListFaild() {

    }

    @Override
    public void showChildArchiveDetail(final String childid, final String status, final String believe, final int position) {

        // Unless believe is "1", the user is first asked to accept guardianship. Accept sends "1"
        // and refuse sends "2" to agreeToBe, along with the same child, status and position.
        if (!believe.equals("1")) {

            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您是否接受成为该儿童的监护人？")
                    .setPositiveButton("接受", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPresenter.agreeToBe(childid, status, position, "1");

                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPresenter.agreeToBe(childid, status, position, "2");

                        }
                    }).show();
        } else {
            // When target is "2", a status of "1" or "2" blocks resending with a toast, while for
            // example status "0" opens SendNewAlertActivity with the child id under "child". Other
            // targets open ChildrenDetialActivity with the id under "chldid".
            if (target.equals("2")) {

                if (status.equals("1") || status.equals("2")) {
                    ToastShow.getInstance(this).toastShow("该档案已经发布过，无需重新发布");
                } else {
                    Intent intent = new Intent(this,SendNewAlertActivity.class);
                    intent.putExtra("child",childid);
                    startActivity(intent);
                }
            } else {

                Intent intent = new Intent(this, ChildrenDetialActivity.class);
                intent.putExtra("chldid", childid);
                startActivity(intent);
            }
        }
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        ToastShow.getInstance(this).toastShow(errorMessage);
    }

    @Override
    public void StartProgress() {
        startProgressDialog();
    }

    @Override
    public void DeleteSuccessed() {
        ToastShow.getInstance(this).toastShow("删除成功");
    }

    @Override
    public void DeleteFailed(String msg) {
        ToastShow.getInstance(this).toastShow(msg);
    }

    @Override
    public void StopProgress() {
        stopProgressDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        mPresenter.showChildArchiveDetail(position);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume");

    }

    /**
     * With no threadMode set, EventBus calls this on the thread that posted the event. Any
     * ChildrenListEvent reloads the list.
     */
    @Subscribe
    public void onEventMainThread(ChildrenListEvent event) {

        mPresenter.doLoadArchiveList(true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate; without it the bus would keep delivering events
        // to a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

}

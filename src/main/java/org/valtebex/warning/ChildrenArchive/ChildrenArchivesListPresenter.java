/*
 * Keeps an in-memory list of ChildrenArchive records for a view and syncs it with the server
 * through asynchronous OkHttpClientManager posts. The load, delete and agree/decline calls each
 * send the token and tokenid from CCSERConfig plus a fixed ccserm field. On a "10000" response
 * code they change mChildrenList and pass the whole list back through the view. The delete and
 * detail methods address the list by adapter position, so they assume the view shows mChildrenList
 * in the same order. agreeToBe instead finds the record again by chldid once its response arrives.
 */
package org.valtebex.warning.ChildrenArchive;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Bean.ChildrenArchive;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.Utils.ToastShow;

public class ChildrenArchivesListPresenter {
    /**
     * The one list object handed to every loadArchivesList call; it is cleared and edited but only
     * assigned in the constructor, so the same instance lives as long as the presenter.
     */
    private ArrayList<ChildrenArchive> mChildrenList;
    private ChildrenArchivesListView mView;
    private  Context context;
    private CCSERConfig ccserConfig;
    private static final String TAG="ChildrenArchivesListPresenter";
    public ChildrenArchivesListPresenter(ChildrenArchivesListView mView,Context context){
        this.mView=mView;
        this.context=context;
        ccserConfig=CCSERConfig.getInstance(context);
        mChildrenList=new ArrayList<>();
    }
    /**
     * FIRST_REQUSET true rebuilds the whole list from the response; false keeps the current list
     * and inserts only element 0 of the response at the front, e.g. a list of 3 becomes 4 with the
     * new record at index 0.
     */
    public void doLoadArchiveList(final boolean FIRST_REQUSET) {
        // Clearing before the request means a failed first load hands the view an empty list from
        // onError.
        if (FIRST_REQUSET)
            mChildrenList.clear();
        Map<String, String> params = new HashMap<>();
        params.put("ccserm", "YOUR_CCSERM_KEY");
        params.put("token",ccserConfig.getToken());
        params.put("tokenid",ccserConfig.getTokenId());
        OkHttpClientManager.postAsyn("https://app.service.example/Api/Family/chldList", params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<ChildrenArchive>>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.e(TAG,e.toString());
                // Errors still refresh the view with whatever the list holds at that moment: empty
                // after a first load, unchanged otherwise.
                mView.loadArchivesList(mChildrenList);
            }

            @Override
            public void onResponse(M_Bean<ArrayList<ChildrenArchive>> response) {
                switch (response.getCode()) {
                    case "10000":
                        //新建孩子后及时更新页面
                        if (FIRST_REQUSET){
                            // Cleared again because two first loads can overlap; both cleared
                            // before sending, and without this second clear each response would
                            // append and the records would appear twice.
                            mChildrenList.clear();
                            for (ChildrenArchive children:response.getResultCode()){
                                mChildrenList.add(children);
                            }
                        }else {
                            // With code 10000 but an empty result list, get(0) throws
                            // IndexOutOfBoundsException.
                            mChildrenList.add(0, response.getResultCode().get(0));
                        }
                        mView.loadArchivesList(mChildrenList);
                        break;
                    // Any other code leaves the list as it is and only shows the server message.
                    default:
                        mView.showErrorMessage(response.getMessage());
                }
            }
        });
    }

    /**
     * Precondition: position is valid in mChildrenList and the list keeps its order until the
     * response arrives, because success removes by this same position.
     */
    public void doDeleteChildren(final int position)  {
        final String chldid=mChildrenList.get(position).getChldid();
        Map<String, String> params = new HashMap<>();
        params.put("token",ccserConfig.getToken());
        params.put("tokenid",ccserConfig.getTokenId());
        params.put("chldid",chldid);
        params.put("ccserm", "YOUR_CCSERM_KEY");
        // Progress is stopped on each callback path: onError and both response branches call
        // StopProgress.
        mView.StartProgress();
        OkHttpClientManager.postAsyn("https://app.service.example/Api/Family/delChld", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.e(TAG,e.toString());
                mView.DeleteFailed(e.toString());
                mView.StopProgress();
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                if (response.getCode().equals("10000")) {
                    // On success the view is told first, then the row is removed and the shortened
                    // list is sent again.
                    mView.DeleteSuccessed();
                    mChildrenList.remove(position);
                    mView.loadArchivesList(mChildrenList);
                    mView.StopProgress();
                } else {
                    mView.DeleteFailed(response.getMessage());
                    mView.StopProgress();
                }
            }
        });
    }

    /**
     * Removes locally with no server call; the same position precondition as doDeleteChildren
     * applies.
     */
    public void deleteItem(int position){
        mChildrenList.remove(position);
        mView.loadArchivesList(mChildrenList);
    }

    /*
    * 展示孩子档案详情
    * */
    public void showChildArchiveDetail(int position){
        // Reads the three fields the detail screen needs and forwards position unchanged.
        final String chldid=mChildrenList.get(position).getChldid();
        String isw=mChildrenList.get(position).getIsw();
        String agree=mChildrenList.get(position).getAgree();
        mView.showChildArchiveDetail(chldid,isw,agree,position);
    }

    /**
     * type "1" marks the invitation accepted and keeps the record; any other type removes it from
     * the list on success. postion is not read: the row is found again by chldid when the response
     * arrives.
     */
    public void agreeToBe(final String chldid, final String isw, final int postion, final String type){
        Map<String, String> params = new HashMap<>();
        params.put("chldid", chldid);
        params.put("token", ccserConfig.getToken());
        params.put("tokenid", ccserConfig.getTokenId());
        params.put("type", type);
        params.put("ccserm", "YOUR_CCSERM_KEY");
        OkHttpClientManager.postAsyn("https://app.service.example/Api/Family/isInviteY", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.e(TAG,e.toString());
                ToastShow.getInstance(context).toastShow(e.toString());
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                switch (response.getCode()) {
                    case "10000":
                        // Looking up by chldid finds the right row even if the list was reloaded
                        // or shortened while the request ran; a missing id (-1) skips the update.
                        int index=indexOfChild(chldid);
                        if(index<0){
                            break;
                        }
                        if(type.equals("1")){
                            mChildrenList.get(index).setAgree("1");
                            // The detail view gets the index found now and agree "1".
                            mView.showChildArchiveDetail(chldid,isw,"1",index);
                        } else {
                            mChildrenList.remove(index);
                            mView.loadArchivesList(mChildrenList);
                        }
                        break;
                    default:
                        ToastShow.getInstance(context).toastShow(response.getMessage());
                }
            }
        });
    }

    /**
     * Linear search; TextUtils.equals treats two nulls as equal, so a null chldid matches the
     * first record whose id is also null.
     */
    private int indexOfChild(String chldid){
        for (int i=0;i<mChildrenList.size();i++){
            if (TextUtils.equals(chldid,mChildrenList.get(i).getChldid()))
                return i;
        }
        return -1;
    }
}

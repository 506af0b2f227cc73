/*
 * Hosts the missing-children screen: a row of tabs (time, distance, city, find) that swap child
 * fragments into one container, plus a province picker. onCreate registers with EventBus and
 * starts fetching the province list. onCreateView wires every tab to onClick and shows the time
 * tab first. Tab switches go through MissFragmentFactory, which creates each child once and then
 * reuses it. Picking a province in the popup renames the city tab, shows the city child and posts
 * UpdateFragmentEvent with that province's id; an UpdateCityEvent posted elsewhere renames the tab
 * too.
 */
package org.valtebex.warning.misschildren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valtebex.Adapter.ProvinceAdapter;
import org.valtebex.Bean.Area;
import org.valtebex.Bean.M_Bean;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.Utils.MyLog;
import org.valtebex.Utils.OkHttpClientManager;
import org.valtebex.event.UpdateCityEvent;
import org.valtebex.event.UpdateFragmentEvent;
import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MissChildrenFragment extends BaseFragment implements View.OnClickListener{

    private String TAG = "MissChildrenFragment";
    private LinearLayout mycity;
    private TextView city;
    private TextView time;
    private TextView distance;
    private TextView find;
    /**
     * Each instance keeps its own content view and factory; onDetach clears them.
     */
    private FrameLayout content;
    private MissFragmentFactory mFragmentFactory;
    /**
     * Static, so every instance shares it; onCreateView sets it to this fragment's child manager
     * and onDetach nulls it through reflection.
     */
    private static FragmentManager mFragmentManager;
    private View view;
    /**
     * Empty until getData succeeds; onClick uses that emptiness to choose between refetching and
     * opening the picker.
     */
    private ArrayList<Area> provinceList = new ArrayList<Area>();
    private LinearLayout miss_menu;
    private CCSERConfig ccserConfig;
    private FragmentManager fm;
    private ImageView location;

    public static MissChildrenFragment newInstance(){
        return new MissChildrenFragment();
    }
    public MissChildrenFragment() {
        // Required empty public constructor
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MyLog.d(TAG, " onAttach");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so events reach the fragment for its whole created
        // lifetime, even while its view does not exist.
        EventBus.getDefault().register(this);
        fm = getChildFragmentManager();
        // Fetched at creation so the picker usually has data by the first tap on the city tab.
        getData();
        ccserConfig = CCSERConfig.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_miss_main , container, false);

        time = (TextView) view.findViewById(R.id.time);
        distance = (TextView) view.findViewById(R.id.distance);
        city = (TextView) view.findViewById(R.id.miss_city);
        find = (TextView) view.findViewById(R.id.find);
        location = (ImageView) view.findViewById(R.id.btn_location);

        content = (FrameLayout) view.findViewById(R.id.miss);
        mycity = (LinearLayout) view.findViewById(R.id.city);
        mycity.setOnClickListener(this);
        time.setOnClickListener(this);
        find.setOnClickListener(this);
        distance.setOnClickListener(this);
        city.setOnClickListener(this);
        location.setOnClickListener(this);
        miss_menu = (LinearLayout) view.findViewById(R.id.miss_menu);
        // The child manager ties the tab fragments to this fragment's lifecycle.
        mFragmentManager = getChildFragmentManager();
        mFragmentFactory = new MissFragmentFactory(mFragmentManager, getActivity());
        // Shows the time tab at start; its selected state is set by hand because no click
        // happened.
        switchContent(R.id.time);
        time.setSelected(true);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_location:
            case R.id.city:
            case R.id.miss_city:
                // With no provinces yet, a tap only retries the fetch; a later tap opens the
                // picker once the data has arrived.
                if (provinceList.size() == 0){
                    getData();
                    return;
                }else {
                    initPopWindow();
                }
                break;
            // Exactly one tab keeps the selected state; each branch clears the other three.
            case R.id.time:
                switchContent(v.getId());
                time.setSelected(true);
                distance.setSelected(false);
                city.setSelected(false);
                find.setSelected(false);
                break;
            case R.id.distance:
                distance.setSelected(true);
                time.setSelected(false);
                city.setSelected(false);
                find.setSelected(false);
                switchContent(v.getId());
                break;
            case R.id.find:
                distance.setSelected(false);
                time.setSelected(false);
                city.setSelected(false);
                find.setSelected(true);
                switchContent(v.getId());
                break;
        }
    }

    //切换fragment
    public void switchContent(int resourceId) {
        // instantiateItem reattaches a child tagged with this container and id, or calls getItem
        // to create one. setPrimaryItem picks the primary page by the fragment object, not by the
        // 0, and turns menu visibility off on the previous primary, which the children turn into
        // hiding their view. finishUpdate commits the queued transaction; without it nothing
        // changes on screen.
        Fragment fragment = (Fragment) mFragmentFactory.instantiateItem(content,resourceId);
        mFragmentFactory.setPrimaryItem(content,0,fragment);
        mFragmentFactory.finishUpdate(content);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        try {
            // Looks the static field up by name, so renaming mFragmentManager makes detach throw a
            // RuntimeException; content and the factory are cleared along with it.
            Field childFragmentManager = MissChildrenFragment.class.getDeclaredField("mFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
            content = null;
            mFragmentFactory = null;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    @Subscribe
    public void onEventMainThread(UpdateCityEvent event){
        String s = event.getmCity();
        city.setText(s);
    }
    private void initPopWindow() {

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow, null);
        contentView.setBackgroundColor(Color.WHITE);
        // The popup starts out wrapping miss_menu at 400 by 800 pixels; setContentView then swaps
        // in the inflated list.
        final PopupWindow popupWindow = new PopupWindow(view.findViewById(R.id.miss_menu), 400, 800);
        popupWindow.setContentView(contentView);

        // 点击外部消失
        popupWindow.setOutsideTouchable(true);

        popupWindow.setFocusable(true);

        // A background must be set, here a transparent one, for outside touches and the back key
        // to dismiss the window on older Android versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener
                (new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        popupWindow.dismiss();
                    }
                });

        // 实现popupWindow 点击外部取消
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE arrives because the window is outside-touchable; consuming it
                // dismisses the popup.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        ListView p_list = (ListView) contentView.findViewById(R.id.province_list);
        p_list.setAdapter(new ProvinceAdapter(getActivity(),provinceList));
        p_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tab shows only the first two characters of the chosen name.
                city.setText(provinceList.get(position).getName().substring(0,2));
                city.setSelected(true);
                distance.setSelected(false);
                time.setSelected(false);
                find.setSelected(false);
                switchContent(R.id.miss_city);
                // Sends the chosen area's id, which is "0" for the entry getData puts in front, so
                // subscribers can reload for that area.
                EventBus.getDefault().post(new UpdateFragmentEvent(provinceList.get(position).getId()));
                popupWindow.dismiss();
            }
        });
        // Anchored below the menu row.
        popupWindow.showAsDropDown(miss_menu);

    }

    public void getData() {
        Map<String, String> Params = new HashMap<String, String>();
        Params.put("ccserm", "YOUR_CCSERM_KEY");
        Params.put("pid","0");
        String url = "https://api.example/Api/Userinfo/address";
        OkHttpClientManager.postAsyn(url, Params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Area>>>() {
            @Override
            public void onError(Request request, Exception e) {
                // Failures are only logged; provinceList keeps its previous contents, so the next
                // city tap retries.
                Log.d("ceshi",e.toString());
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Area>> response) {
                // Replaces the list object, so a picker opened afterwards gets the new list; an
                // added entry with id and pid "0" then takes position 0, e.g. 34 returned areas
                // become 35 rows.
                provinceList = response.getResultCode();
                Area province = new Area();
                province.setId("0");
                province.setName("全国");
                province.setPid("0");
                provinceList.add(0, province);
            }
        });

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // getView() is null before onCreateView, so early calls only record the flag.
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs visibility changes.
        if (isVisibleToUser) {
            MyLog.w(TAG, "onResume");

        } else {
            MyLog.w(TAG, "onPause");
        }
    }
}

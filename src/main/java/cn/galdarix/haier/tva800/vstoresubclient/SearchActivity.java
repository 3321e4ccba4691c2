/*
 * Lets the user type a keyword, searches apps on a background task, and shows the results as pages
 * in a HorizontalGridView, using cover views for the loading, empty and network-error states.
 * requestSearchApps disables the search button. responseSearchApp, run on the main thread, stores
 * the result list in apps, builds a new adapter, clears appsRetInvoker and enables the button
 * again. A data-update receiver registered in onCreate and unregistered in onDestroy bumps cached
 * support counts and refreshes the adapter. Selecting an item loads that app's details by its
 * package name.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.galdarix.tv.vstoresubclient.adapter.HorizontalGridViewPagerAdapter;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.ApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.AppsRet;
import cn.galdarix.tv.vstoresubclient.component.HorizontalGridView;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.receiver.AppDataUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.task.LoadAppDetailTask;
import cn.galdarix.tv.vstoresubclient.utils.AppStateCallback;
import cn.galdarix.tv.vstoresubclient.utils.MLog;
import cn.galdarix.tv.vstoresubclient.utils.NetworkUtils;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private EditText searchEdit;
    private Button searchBtn;

    /**
     * Items per page; delOtherPageData keeps the first two pages, that is, indexes 0 to 13.
     */
    private final int PAGE_COUNT = 7;

    private HorizontalGridView mTopicAppView;
    /**
     * 默认显示无搜索内容
     */
    private TextView searchNoContent;
    /**
     * Replaced by each successful search; item clicks and getAppByPkgName index into it, so
     * positions match the adapter built from the same list.
     */
    private ArrayList<AppsRet.App> apps;
    /**
     * Filled by the background task and set back to null by responseSearchApp after use; null at
     * response time is shown as a network error.
     */
    private ApiInvoker<AppsRet> appsRetInvoker;
    private HorizontalGridViewPagerAdapter adapter;
    private AppDataUpdateReceiver dataUpdateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        initView();
        addReceiver();
    }

    //初始化UI
    private void initView() {
        searchNoContent=(TextView) findViewById(R.id.searchNoContent);
        searchBtn = (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);
        mTopicAppView = (HorizontalGridView) findViewById(R.id.grid_view);
        // Before any search the grid shows the no-data cover.
        mTopicAppView.showCoverView(HorizontalGridView.COVER_TYPE_DATA_NONE);
        mTopicAppView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position indexes apps directly, which lines up with the adapter built from
                // that list.
                String pkgName = apps.get(position).getPkg();
                new LoadAppDetailTask(SearchActivity.this).execute(pkgName);
            }
        });
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field shows the search icon on the left, and any text removes it.
                if (s != null && s.length() != 0) {
                    // 非空时无drawable
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    // 空时以drawable
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iv_search_icon,
                            0, 0, 0);
                }
            }
        });

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each time the field gains focus the soft keyboard is toggled, so it opens if it
                // was closed.
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }

    // 隐藏软键盘
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the keyboard on pause keeps it from lingering over the next screen.
        hideKeyboard();
    }

    //请求网路数据
    private void requestSearchApps(final String searchStr) {
        // Disabled first so a second click cannot start another request; the no-network branch and
        // every path through responseSearchApp turn it back on.
        searchBtn.setEnabled(false);
        if(NetworkUtils.isNetworkOpen(this)) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    mTopicAppView.showCoverView(HorizontalGridView.COVER_TYPE_LOADING);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    AndroidApiService apiService = AndroidApiService.getInstance(getApplicationContext());
                    // Runs off the main thread; the result is only read on the main thread in
                    // onPostExecute.
                    appsRetInvoker = apiService.searchApps(SearchActivity.this, searchStr);
                    appsRetInvoker.invoke();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                  responseSearchApp();
                }

            }.execute();
        } else {
            showToast(R.string.please_check_network);
            searchBtn.setEnabled(true);
        }
    }

    //根据网络请求结果更新UI
    private void responseSearchApp() {
      //网络请求异常
        if (appsRetInvoker == null) {
          //异常情况下显示网络重新连接图片
            mTopicAppView.showCoverView(HorizontalGridView.COVER_TYPE_NET_ERROR);
            // Leaves before the result checks, so the button must be re-enabled here as well.
            searchBtn.setEnabled(true);
            return;
        }

        // A null or failed AppsRet shows the network-error cover; a successful one with no apps
        // shows the empty cover with the no-content message.
        AppsRet appsRet = appsRetInvoker.getRet();
        if (appsRet == null || !appsRet.isSuccess()) {
          //异常情况下显示网络异常
            mTopicAppView.showCoverView(HorizontalGridView.COVER_TYPE_NET_ERROR);
        } else {
          //正常情况下显示上方的提示语
            apps = appsRet.getApps();
            if(apps != null && apps.size() > 0) {
                mTopicAppView.setTitleVisibility(true);
                // The title reports the hit count; for example, 12 apps format
                // search_find_apps_str with 12.
                mTopicAppView.setMessage(getString(R.string.search_find_apps_str,
                        apps.size()));
                // A new adapter is built over the new list for each non-empty search, and the
                // receiver later refreshes it through forceNotifyDataSetChanged.
                adapter = new HorizontalGridViewPagerAdapter(
                        this, apps, R.layout.recommend_app_item,
                        new String[] { "icon", "title", "supportCount", "price","pkg" },
                        new int[] { R.id.recommend_item_icon, R.id.recommend_item_title,
                                R.id.app_support_count, R.id.app_item_price },
                        new int[] { 7, 2, 30, 40 },
                        new AppStateCallback(getApplicationContext()), null);
                mTopicAppView.setViewPagerMargin(10, 30);
                mTopicAppView.setAdapter(adapter);
            }else{
              //当搜索结果为空时，显示提示语
            	mTopicAppView.showCoverView(HorizontalGridView.COVER_TYPE_DATA_EMPTY, R.string.search_no_content);
            }
        }
        // clear task
        appsRetInvoker = null;
        // Re-enabled on every outcome that reaches here, including an empty result.
        searchBtn.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_btn:
            hideKeyboard();
            searchNoContent.setVisibility(View.GONE);
            String searchStr = searchEdit.getText().toString();
            // Blank or whitespace-only text sends nothing and only shows a toast; otherwise the
            // untrimmed text is searched and reported to UserAction.
            if (searchStr != null && !searchStr.trim().equals("")) {
                requestSearchApps(searchStr);
                UserAction.getInstance().listenerSearchAction(searchStr);
            } else {
                showToast(R.string.search_no_keyword);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        if(dataUpdateReceiver != null) {
            // The null check covers an onCreate that never reached addReceiver; unregistering
            // happens before super.onDestroy.
            unregisterReceiver(dataUpdateReceiver);
        }
        super.onDestroy();
    }

    private void addReceiver() {
        dataUpdateReceiver = new AppDataUpdateReceiver() {

            @Override
            protected void updateAppTopCount(String pkgName, int flag) {
                MLog.d("应用分类页面接收到更改顶数量广播 pkgName:" + pkgName + " ,flag:" + flag);
                // Only flag 1 adds one to the cached support count, for example 41 becomes 42, and
                // other flags are ignored.
                if(flag == 1) {
                  AppsRet.App app = getAppByPkgName(pkgName);
                  if(app != null) {
                      int curSupport = app.getSupportCount() + 1;
                      app.setSupportCount(curSupport);
                      adapter.forceNotifyDataSetChanged();
                  }
                }
            }

            @Override
            protected void updateAppState(String pkgName) {
                MLog.d("搜索页面接收到更改顶数量广播 ");
                // The adapter stays null until the first non-empty search, hence the check.
                if(adapter != null)
                    adapter.forceNotifyDataSetChanged();
            }
            
        };
        dataUpdateReceiver.register(this);
    }

    /**
     * Linear scan that returns the first non-null app whose package equals pkgName, or null when
     * apps is unset or nothing matches; pkgName must not be null.
     */
    private AppsRet.App getAppByPkgName(String pkgName) {
        if(apps != null) {
            int size = apps.size();
            for(int i = 0;i < size;i++) {
                AppsRet.App app = apps.get(i);
                if(app != null && pkgName.equals(app.getPkg())) {
                    return app;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * 删除掉除了当前页的数据
     * 
     * @param preApps
     * @return
     */
    @SuppressWarnings("unused")
    private ArrayList<AppsRet.App> delOtherPageData(ArrayList<AppsRet.App> preApps) {
        // Removes items from the end down to index PAGE_COUNT * 2, so 20 items become 14, and a
        // list of 14 or fewer comes back unchanged; the same list is modified in place and
        // returned.
        int size = preApps.size();
        for(int i = size - 1;i >= PAGE_COUNT * 2;i--) {
            preApps.remove(i);
        }
        return preApps;
    }
}

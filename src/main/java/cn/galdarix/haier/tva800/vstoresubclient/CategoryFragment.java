/*
 * Shows a two-level catalogue: a horizontal row of categories and, below it, a paged grid of the
 * apps in the selected category. Two AsyncTaskLoaders fetch the data in the background. Because
 * they are static nested classes, they share the category id and the API invokers with the
 * fragment through static fields. Control runs from onCreate to the title loader, then
 * responseCategory, then requestCategoryApps for the first category, then the apps loader, then
 * responseCategoryApps. A broadcast receiver, registered with each created view, updates support
 * counts and app states in the grid adapter.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.galdarix.tv.vstoresubclient.adapter.HorizontalGridViewPagerAdapter;
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.ApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.ApiService;
import cn.galdarix.tv.vstoresubclient.api.AppsRet;
import cn.galdarix.tv.vstoresubclient.api.CategoriesRet;
import cn.galdarix.tv.vstoresubclient.api.CategoryAppsRet;
import cn.galdarix.tv.vstoresubclient.component.HorizontalGridView;
import cn.galdarix.tv.vstoresubclient.component.HorizontalListView;
import cn.galdarix.tv.vstoresubclient.component.UserAction;
import cn.galdarix.tv.vstoresubclient.receiver.AppDataUpdateReceiver;
import cn.galdarix.tv.vstoresubclient.task.LoadAppDetailTask;
import cn.galdarix.tv.vstoresubclient.utils.AppStateCallback;
import cn.galdarix.tv.vstoresubclient.utils.CompatibleAdapterExt;
import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class CategoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Integer> {

    /**
     * Loader IDs; onCreateLoader and onLoadFinished switch on these values to tell the two loaders
     * apart.
     */
    private static final int LOADER_ID_TITLE = 17;
    private static final int LOADER_ID_APPS = 18;

    /**
     * Static so the static loader classes can fill them and the fragment can read the results in
     * onLoadFinished; a cached result also lets onStartLoading deliver without a new request.
     */
    private static ApiInvoker<CategoriesRet> mCategoryTitleApiInvoker;
    private static ApiInvoker<CategoryAppsRet> mCategoryAppsApiInvoker;

    /**
     * Id of the category whose apps are shown or loading; AppsDataLoader reads it when building
     * its request, and requestCategoryApps compares against it to skip repeat requests.
     */
    private static String mCategoryId = "";

    private View mView;
    private HorizontalListView mCategoryTitleView;
    private HorizontalGridView mCategoryAppsView;

    private ArrayList<CategoriesRet.Category> mCategoryTitleBuffer;
    private ArrayList<AppsRet.App> mCategoryAppBuffer;
    /**
     * Set by requestCategoryApps so the next apps result replaces the grid adapter even though one
     * already exists; cleared once that result is handled.
     */
    private boolean isNecessaryRequestApps;

    // 更新应用状态数据的广播
    private AppDataUpdateReceiver dataUpdateReceiver;
    // 应用列表的adapter
    private HorizontalGridViewPagerAdapter categoryAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here because the static field outlives the fragment; otherwise
        // requestCategoryApps would ignore the first category if its id matched one left by an
        // earlier instance.
        mCategoryId = "";
        getLoaderManager().initLoader(LOADER_ID_TITLE, null, CategoryFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is kept across onDestroyView and onCreateView, so views, listeners and
        // adapters are built only once per fragment instance.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_category, container, false);
            mCategoryTitleView = (HorizontalListView) mView.findViewById(R.id.category_title);
            mCategoryTitleView.setHorizontalSpacing(0);
            mCategoryTitleView.setEvaluateDisplaySize(7.5f);
            mCategoryTitleView.setRecordType(1);
            mCategoryTitleView
                    .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            // Clicking the category already shown does nothing, since
                            // requestCategoryApps ignores an unchanged id.
                            requestCategoryApps(mCategoryTitleBuffer.get(position).getId());
                            UserAction.getInstance().addClickEventToEventHash(UserAction.subCategoryClick);

                        }

                    });

            mCategoryAppsView = (HorizontalGridView) mView.findViewById(R.id.category_apps);
            mCategoryAppsView.setViewPagerMargin(23, 80);
            mCategoryAppsView
                    .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            // The position indexes mCategoryAppBuffer, the same list handed to the
                            // grid adapter.
                            String pkgName = mCategoryAppBuffer.get(position).getPkg();
                            new LoadAppDetailTask(getActivity()).execute(pkgName);
                        }

                    });

        }
        // Runs on every view creation, matching the unregister in onDestroyView, so each created
        // view has its own registration.
        addReceiver();
        return mView;
    }

    @Override
    public void onDestroyView() {
        if (dataUpdateReceiver != null) {
            // Pairs with addReceiver; the field is reassigned on each registration, so this
            // removes the most recent one.
            getActivity().unregisterReceiver(dataUpdateReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<Integer> loader = null;
        switch (id) {
            case LOADER_ID_TITLE:
                loader = new TitleDataLoader(getActivity());
                break;
            case LOADER_ID_APPS:
                loader = new AppsDataLoader(getActivity());
                break;
            default:
                // Only the two IDs above are known; any other id means a loader was requested that
                // this fragment cannot build.
                throw new IllegalArgumentException("没有对应的Loader ID:" + id);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer result) {
        switch (loader.getId()) {
            case LOADER_ID_TITLE:
                // 初始化分类列表
                if (mCategoryTitleView.getAdapter() == null) {
                    responseCategory();
                }
                break;
            case LOADER_ID_APPS:
                // An existing grid is replaced only after a new category was requested; repeated
                // deliveries of the same result are ignored.
                if (mCategoryAppsView.getAdapter() == null || isNecessaryRequestApps) {
                    isNecessaryRequestApps = false;
                    responseCategoryApps();
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Integer> loader) {

    }

    /**
     * Turns the category result into title and new-app-count rows, keeps the category objects for
     * click handling and starts loading the first category's apps; a missing or failed result
     * shows the network error cover in the app grid instead.
     */
    private void responseCategory() {
        CategoriesRet cateRet = mCategoryTitleApiInvoker.getRet();
        if (cateRet != null && cateRet.isSuccess()) {
            if (cateRet.getCategories() != null) {
                List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
                for (CategoriesRet.Category c : cateRet.getCategories()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("title", c.getTitle());
                    map.put("appSize", c.getNewAppCount());
                    data.add(map);
                }
                CompatibleAdapterExt adapterExt = new CompatibleAdapterExt(getActivity(), data,
                        R.layout.category_title_item, new String[] {
                            "title","appSize"
                        }, new int[] {
                            R.id.category_title, R.id.category_app_size
                        }, null, null);
                adapterExt.setReuseConvertView(false);
                mCategoryTitleView.setAdapter(adapterExt);
                mCategoryTitleBuffer = cateRet.getCategories();
                // Selects the first category by default; row positions match mCategoryTitleBuffer
                // indices because both come from the same list.
                requestCategoryApps(mCategoryTitleBuffer.get(0).getId());
            }

        } else {
            mCategoryAppsView.showCoverView(HorizontalGridView.COVER_TYPE_NET_ERROR);
        }
    }

    /**
     * A null result shows the network error cover, a result with a null or empty app list shows
     * the empty cover, and otherwise a new adapter replaces the old one.
     */
    private void responseCategoryApps() {
        CategoryAppsRet cateRet = mCategoryAppsApiInvoker.getRet();
        if (cateRet == null) {
            mCategoryAppsView.showCoverView(HorizontalGridView.COVER_TYPE_NET_ERROR);
        } else {
            // Assigned before the size check, so clicks and receiver lookups always use the newest
            // list, even when it is empty.
            mCategoryAppBuffer = cateRet.getApps();
            if (cateRet.getApps()!=null && cateRet.getApps().size() > 0) {
                // Kept in categoryAdapter so the broadcast receiver can force a redraw after
                // changing app data.
                categoryAdapter = new HorizontalGridViewPagerAdapter(getActivity(),
                        mCategoryAppBuffer, R.layout.catrgory_app_item, new String[] {
                                "icon", "title", "price", "supportCount", "pkg"
                        }, new int[] {
                                R.id.recommend_item_icon, R.id.recommend_item_title,
                                R.id.app_item_pay_price, R.id.app_support_count,
                        }, new int[] {
                                7, 2, 34, 52
                        }, new AppStateCallback(getActivity()), null);

                mCategoryAppsView.setAdapter(categoryAdapter);

            } else {
                mCategoryAppsView.showCoverView(HorizontalGridView.COVER_TYPE_DATA_EMPTY);
            }

        }
    }

    /**
     * Example: with "5" shown, requesting "5" returns at once; requesting "7" stores "7", raises
     * the refresh flag, drops the old invoker, shows the loading cover, restarts the apps loader
     * and reports the category action with the current time in milliseconds as a string.
     */
    private void requestCategoryApps(String categoryId) {
        if (!mCategoryId.equals(categoryId)) {
            mCategoryId = categoryId;
            isNecessaryRequestApps = true;
            // Clearing the invoker makes AppsDataLoader.onStartLoading take the
            // NullPointerException path and force a fresh fetch instead of delivering the previous
            // category's apps.
            mCategoryAppsApiInvoker = null;
            mCategoryAppsView.showCoverView(HorizontalGridView.COVER_TYPE_LOADING);
            // restartLoader rather than initLoader, so a new load runs for the new id even when an
            // apps loader already exists.
            getLoaderManager().restartLoader(LOADER_ID_APPS, null, CategoryFragment.this);

            UserAction.getInstance().listenerCategoryAction(categoryId,
                    System.currentTimeMillis() + "");
        }

    }

    /**
     * 注册广播
     */
    private void addReceiver() {
        // Anonymous receiver subclass; it captures this fragment to reach categoryAdapter and
        // mCategoryAppBuffer.
        dataUpdateReceiver = new AppDataUpdateReceiver() {

            @Override
            protected void updateAppTopCount(String pkgName, int flag) {
                MLog.d("应用分类页面接收到更改顶数量广播 pkgName:" + pkgName + " ,flag:" + flag);
                // Only flag 1 is handled; other flags are just logged. Example: an app with 10
                // supports becomes 11 and the grid is redrawn.
                if (flag == 1) { // 顶，增加顶的数量
                    AppsRet.App app = getAppByPkgName(pkgName);
                    if (app != null) {
                        int curSupport = app.getSupportCount() + 1;
                        app.setSupportCount(curSupport);
                        categoryAdapter.forceNotifyDataSetChanged();
                    }
                }
            }

            @Override
            protected void updateAppState(String pkgName) {
                // Null until the first non-empty app list arrives.
                if (categoryAdapter != null) {
                    categoryAdapter.forceNotifyDataSetChanged();
                }
            }

        };
        dataUpdateReceiver.register(getActivity());
    }

    /**
     * Static, so it holds no reference to the fragment; it reads mCategoryId and writes
     * mCategoryAppsApiInvoker instead.
     */
    private static class AppsDataLoader extends AsyncTaskLoader<Integer> {

        public AppsDataLoader(Context context) {
            super(context);
        }

        @Override
        public Integer loadInBackground() {
            AndroidApiService apiService = AndroidApiService.getInstance(getContext());
            // The invoker is stored before invoke so the fragment reads its result from the static
            // field in onLoadFinished; the returned Integer carries no data.
            mCategoryAppsApiInvoker = apiService.categoryApps(null, mCategoryId, ApiService.AppsType.ALL,
                    null, 1, 200000);
            mCategoryAppsApiInvoker.invoke();
            return 0;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // 判断是否要拉取数据
            try {
                // If a cached result has apps, it delivers at once without fetching; a null
                // invoker, result or list throws NullPointerException, which is caught and handled
                // like an empty list by forcing a load.
                if (mCategoryAppsApiInvoker.getRet().getApps().size() > 0) {
                    deliverResult(null);
                } else {
                    forceLoad(); // 拉取数据
                }
            } catch (NullPointerException e) {
                forceLoad(); // 拉取数据
            }
        }
    }

    /**
     * Same scheme as AppsDataLoader, but for the category list; its query takes no category id, so
     * once a non-empty list is cached in the static field, later fragment instances reuse it.
     */
    private static class TitleDataLoader extends AsyncTaskLoader<Integer> {

        public TitleDataLoader(Context context) {
            super(context);
        }

        @Override
        public Integer loadInBackground() {
            AndroidApiService apiService = AndroidApiService.getInstance(getContext());
            mCategoryTitleApiInvoker = apiService.categories(null, "");
            mCategoryTitleApiInvoker.invoke();
            return 0;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            try {
                if (mCategoryTitleApiInvoker.getRet().getCategories().size() > 0) {
                    deliverResult(null);
                } else {
                    forceLoad(); // 拉取数据
                }
            } catch (NullPointerException e) {
                forceLoad(); // 拉取数据
            }
        }
    }



    /**
     * Linear scan that returns the first app whose package equals pkgName, or null if nothing
     * matches or no list is loaded; null entries are skipped, and pkgName must not be null since
     * equals is called on it.
     */
    private AppsRet.App getAppByPkgName(String pkgName) {
        if (mCategoryAppBuffer != null) {
            int size = mCategoryAppBuffer.size();
            for (int i = 0; i < size; i++) {
                AppsRet.App app = mCategoryAppBuffer.get(i);
                if (app != null && pkgName.equals(app.getPkg())) {
                    return app;
                }
            }
        }
        return null;
    }
}

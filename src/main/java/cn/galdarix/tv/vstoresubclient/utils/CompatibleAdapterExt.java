/*
 * Binds rows of data to list item views and can page in more rows as the list scrolls. Rows come
 * either from maps of key to value or from plain objects, whose values are read through getters
 * named after the keys. Each getView call first runs checkDataLoad. When a loader is set and the
 * last loaded row is reached, it starts a background thread for the next page and posts the result
 * to mHandler, which appends the rows, advances pageIndex and allows the next request. Each row is
 * then inflated or reused, given a background, passed to an optional BindViewCallback and filled
 * view by view in bindView, where an optional ViewBinder can take over any view. SimpleFilter
 * replaces the visible list with the rows that have a word starting with a typed prefix, while
 * keeping a copy of the full list.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompatibleAdapterExt extends BaseAdapter implements Filterable
{
    private final String TAG = "CompatibleAdapterExt";
    // 底部加载
    private boolean isStopCallBack;
    /**
     * Cleared while a page request is running and set again only after a non-empty page arrives,
     * so getView never starts a second loader thread at the same time; isStopCallBack, above,
     * stays set once a short or empty page shows there is nothing more to load.
     */
    private boolean isAllowCallBack;
    /**
     * Invisible GONE footer, added only when the ListView has no footer yet, so it takes no space
     * in the list.
     */
    private View tempView = null;
    // 底部加载布局对象
    private RelativeLayout footView;
    // 初始页码
    private int pageIndex;
    // 从第几页开始加载
    private int pageStart;
    // 每页加载的数据量
    private int pageSize;
    // 已加载到的最大条目位置
    private int pageLoaded;
    /**
     * Page loader; while it is null, checkDataLoad returns at once and paging never happens.
     */
    private AdapterLoadData mAdapterLoadData;
    /**
     * Rows in map mode; paging appends to this list and publishResults replaces it with the
     * filtered list.
     */
    private List<Map<String, Object>> mData;
    protected Context mContext;
    private int mResource;
    private int mDropDownResource;
    private LayoutInflater mInflater;
    /**
     * mFrom[i] is the key whose value fills the view with id mTo[i]; bindView and the filter loop
     * over mTo's length, so mFrom needs at least as many entries.
     */
    private int[] mTo;
    private String[] mFrom;
    private ViewBinder mViewBinder;
    private SimpleFilter mFilter;
    /**
     * Copy of the full row list, made on the first filter run; later filter runs search this copy,
     * and the handler also appends new pages to it while it is a different list from mData.
     */
    private ArrayList<Object> mUnfilteredData;
    private BindViewCallback mAdapterCallBack;
    /**
     * Background resources used in turn by row position; with three entries, row 4 uses entry 4 %
     * 3 = 1.
     */
    private int[] mBackgroud;
    private ListView mListView;
    private boolean isReuseConvertView;
    /**
     * Rows in object mode, read through reflection by convertMap.
     */
    private List<?> mObjData;
    private String mErrorMessage = "sorry,can't get data from server";
    private Dialog mProgressDialog;
    private Map<Integer, SoftReference<View>> mItemsViewCache;
    private View mItemView;

    /**
     * loadData is called on a background thread started by checkDataLoad, so it may block; its
     * result goes to mHandler, where null or an empty list ends paging and a list shorter than
     * pageSize marks the last page.
     */
    public interface AdapterLoadData
    {
        /**
         * 添加新数据的接口
         * 
         * @param pageIndex 页码 用于访问服务器请求数据
         * @param adapter CompatibleAdapterExt
         * @return List<Map<String, Object>>,返回的新数据
         */
        public List<Map<String, Object>> loadData(int pageIndex, CompatibleAdapterExt adapter);
    }

    /**
     * Stores only the context, the list and the message; the data, layout, inflater and paging
     * fields keep their defaults.
     */
    public CompatibleAdapterExt(Context context, ListView lv, String message)
    {
        mContext = context;
        mListView = lv;
        mErrorMessage = message;
    }

    /**
     * 构造器
     * 
     * @param context
     * @param data 数据
     * @param resource 适配器布局xml资源文件
     * @param from 每一行数据对应的属性key
     * @param to 每一行对应布局xml资源中控件的ID
     * @param backColor 每一行布局的背景资源
     * @param mListView 用于底部加载更多,如果为null 则不加载更多
     * @param pageSize 每页数据量 mListView不为空才有意义
     * @param pageStart 开始页面 mListView不为空才有意义
     * @param loadDataCallBack 加载数据接口,底部加载更多 mListView不为空才有意义
     * 
     * */
    private CompatibleAdapterExt(Context context, List<Map<String, Object>> data, int resource, String[] from,
            int[] to, int[] backColor, BindViewCallback callBack, ListView mListView, int pageSize,
            int pageStart, AdapterLoadData loadDataCallBack)
    {
        mContext = context;
        mData = data;
        // Drop-down rows use the same layout as normal rows until setDropDownViewResource changes
        // it.
        mDropDownResource = mResource = resource;
        mFrom = from;
        mTo = to;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapterCallBack = callBack;
        mBackgroud = backColor;
        isReuseConvertView = true;
        // Map mode, so getCount, getItem, bindView and the filter read mData rather than mObjData.
        isObjData = false;
        // Paging is set up only when a ListView is passed; the shorter constructors pass null, so
        // mAdapterLoadData stays null and checkDataLoad never loads.
        if (mListView != null)
        {
            // 底部加载相关参数
            this.mListView = mListView;
            this.mAdapterLoadData = loadDataCallBack;
            // pageIndex is the page number sent with the next request and rises by one with every
            // response; pageStart keeps the first value.
            this.pageStart = pageIndex = pageStart;
            this.pageSize = pageSize;
            pageLoaded = 0;
            isStopCallBack = false;
            isAllowCallBack = true;
            if (mListView.getFooterViewsCount() < 1)
            {
                tempView = new View(context);
                tempView.setVisibility(View.GONE);
                mListView.addFooterView(tempView);
            }
            // When a loader is given and the list is still empty, position 0 passes the
            // mData.size() == 0 test, so the first page is requested at once; the progress dialog
            // stays up until the handler receives that page.
            checkDataLoad(0, loadDataCallBack);
            createDialog();
        }
        mItemsViewCache = new HashMap<Integer, SoftReference<View>>();
    }

    public CompatibleAdapterExt(Context context, List<Map<String, Object>> data, int resource, String[] from,
            int[] to, int[] backgroud, BindViewCallback callBack)
    {
        // Passes a null ListView, so this and the shorter map constructors never page.
        this(context, data, resource, from, to, backgroud, callBack, null, 0, 0, null);
    }

    public CompatibleAdapterExt(Context context, List<Map<String, Object>> data, int resource, String[] from,
            int[] to, int[] backgroud)
    {
        this(context, data, resource, from, to, backgroud, null);
    }

    public CompatibleAdapterExt(Context context, List<Map<String, Object>> data, int resource, String[] from,
            int[] to)
    {
        this(context, data, resource, from, to, null, null);
    }

    /**
     * Object mode: each element's values are read through getters named from the keys in from (see
     * convertMap); this constructor sets no row backgrounds and no paging.
     */
    public CompatibleAdapterExt(Context context, List<?> data, int resource, String[] from, int[] to,
            BindViewCallback callBack)
    {
        mContext = context;
        mObjData = data;
        mDropDownResource = mResource = resource;
        mFrom = from;
        mTo = to;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapterCallBack = callBack;
        isReuseConvertView = true;
        isObjData = true;
        mItemsViewCache = new HashMap<Integer, SoftReference<View>>();
    }

    /**
     * 构造器
     * 
     * @param context
     * @param resource 适配器布局xml资源文件
     * @param mListView 用于底部加载更多,如果为null 则不加载更多
     * @param from 每一行数据对应的属性key
     * @param to 每一行对应布局xml资源中控件的ID
     * @param backColor 每一行布局的背景资源
     * @param pageSize 每页数据量 mListView不为空才有意义
     * @param pageStart 开始页面 mListView不为空才有意义
     * @param loadDataCallBack 加载数据接口,底部加载更多 mListView不为空才有意义
     */
    public CompatibleAdapterExt(Context context, int resource, String[] from, int[] to, int[] backColor,
            ListView mListView, int pageSize, int pageStart, AdapterLoadData loadDataCallBack)
    {
        // Starts from an empty list that the first loaded page fills.
        this(context, new ArrayList<Map<String, Object>>(), resource, from, to, backColor, null, mListView,
                pageSize, pageStart, loadDataCallBack);
    }

    public CompatibleAdapterExt(Context context, int resource, String[] from, int[] to, int[] backColor,
            BindViewCallback callBack, int cacheSize, ListView mListView, int pageSize, int pageStart,
            AdapterLoadData loadDataCallBack)
    {
        // Same as the constructor above, but with a BindViewCallback.
        this(context, new ArrayList<Map<String, Object>>(), resource, from, to, backColor, callBack, mListView,
                pageSize, pageStart, loadDataCallBack);
    }

    /**
     * {@inheritDoc}
     */
    public int getCount()
    {
        // After filtering, this is the size of the filtered list, because publishResults swaps
        // that list in.
        return isObjData ? mObjData.size() : mData.size();
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position)
    {
        return isObjData ? mObjData.get(position) : mData.get(position);
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The paging check runs before the row is built, so showing the last loaded row starts the
        // next page request.
        checkDataLoad(position, mAdapterLoadData);
        return createViewFromResource(position, convertView, parent, mResource, mAdapterCallBack);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource,
            BindViewCallback callBack)
    {
        View v;
        // convertView is reused only while reuse is on; setReuseConvertView(false) makes every
        // call inflate a new row.
        if (isReuseConvertView && convertView != null)
        {
            v = convertView;
        } else
        {
            v = mInflater.inflate(resource, parent, false);
        }
        if (mBackgroud != null)
        {
            v.setBackgroundResource(mBackgroud[position % mBackgroud.length]);
        }
        if (callBack != null)
        {
            // The callback may return a different view, and that view is the one bindView then
            // fills; in object mode it receives a new map built through reflection.
            v = callBack.bindView(v, position, isObjData ? convertMap(mObjData.get(position)) : mData
                    .get(position));
        }
        bindView(position, v);
        return v;
    }

    /**
     * <p>
     * Sets the layout resource to create the drop down views.
     * </p>
     * 
     * @param resource the layout resource defining the drop down views
     * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    public void setDropDownViewResource(int resource)
    {
        mDropDownResource = resource;
    }

    /**
     * {@inheritDoc}
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return createViewFromResource(position, convertView, parent, mDropDownResource, mAdapterCallBack);
    }

    private void bindView(int position, View view)
    {
        // In object mode, the getters are called again on every bind.
        final Map<String, Object> dataSet = isObjData ? convertMap(mObjData.get(position)) : mData
                .get(position);
        if (dataSet == null)
        {
            return;
        }
        final ViewBinder binder = mViewBinder;
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;
        for (int i = 0; i < count; i++)
        {
            final View v = view.findViewById(to[i]);
            // Every mapped view of the selected row turns yellow, and a view whose background is
            // exactly yellow is reset to transparent; this clears the highlight left on reused
            // rows after the selection moves.
            if (v != null && enableSelectMode && position == mSelectItemIndex)
            {
                v.setBackgroundColor(Color.YELLOW);
            } else if (v != null && v.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) v.getBackground()).getColor() == Color.YELLOW)
            {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
            if (v != null)
            {
                final Object data = dataSet.get(from[i]);
                String text;
                // Dates go through DateUtil.DateTimeToString, and null becomes the empty text, so
                // a view never shows the word null.
                if (data instanceof Date)
                {
                    text = DateUtil.DateTimeToString((Date) data);
                } else
                {
                    if (data == null)
                    {
                        text = "";
                    } else
                    {
                        text = data.toString();
                    }
                    if (text == null)
                    {
                        text = "";
                    }
                }
                boolean bound = false;
                if (binder != null)
                {
                    // A ViewBinder that returns true has handled this view; false falls through to
                    // the default rules below.
                    bound = binder.setViewValue(v, data, text);
                }
                if (!bound)
                {
                    // A Checkable view takes a Boolean directly; a Checkable TextView with any
                    // other data shows the text, and any other Checkable with non-Boolean data
                    // throws.
                    if (v instanceof Checkable)
                    {
                        if (data instanceof Boolean)
                        {
                            ((Checkable) v).setChecked((Boolean) data);
                        } else if (v instanceof TextView)
                        {
                            setViewText((TextView) v, text);
                        } else
                        {
                            throw new IllegalStateException(
                                    v.getClass().getName()
                                            + " should be bound to a Boolean, not a "
                                            + (data == null ? "<unknown type>" : data.getClass()));
                        }
                    } else if (v instanceof TextView)
                    {
                        setViewText((TextView) v, text);
                    } else if (v instanceof ImageView)
                    {
                        // An Integer is used as a drawable resource id; any other value goes
                        // through its text form, which is first tried as an id and then as a URL.
                        if (data instanceof Integer)
                        {
                            setViewImage((ImageView) v, (Integer) data);
                        } else
                        {
                            setViewImage((ImageView) v, text);
                        }
                    } else if (v instanceof RatingBar)
                    {
                        setViewProgress((RatingBar) v, text);
                    } else
                    {
                        // Views of any other type cannot be filled by default and need a
                        // ViewBinder or BindViewCallback.
                        throw new IllegalStateException(v.getClass().getName() + " is not a "
                                + " view that can be bounds by this CompatibleAdapterExt");
                    }
                }
            }
        }
    }

    /**
     * 获取视图绑定方法回调
     * 
     * @return A ViewBinder
     * 
     * @see #setViewBinder(ViewBinder)
     */
    public ViewBinder getViewBinder()
    {
        return mViewBinder;
    }

    /**
     * 视图绑定 回调
     * 
     * @param viewBinder The binder used to bind objects to views.
     * 
     * @see #getViewBinder()
     */
    public void setViewBinder(ViewBinder viewBinder)
    {
        mViewBinder = viewBinder;
    }

    /**
     * 设置视图图片
     * 
     * @param v
     * @param value drawable id
     */
    public void setViewImage(ImageView v, int value)
    {
        v.setImageResource(value);
    }

    /**
     * 设置视图图片
     * 
     * @param v
     * @param value value可以是图片url，也可以是drawable id
     */
    public void setViewImage(final ImageView v, String value)
    {
        try
        {
            // A value such as "abc" fails to parse, so it is loaded as an image URL instead.
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe)
        {
            // 如果value不是resource的id 默认作为图片url下载图片
            setImageURL(v, value);
        }
    }

    /**
     * 设置RatingBar 进度
     * 
     * @param ratingBar
     * @param progress
     */
    public void setViewProgress(RatingBar ratingBar, String progress)
    {
        try
        {
            // Text that does not parse as a float sets the rating to 0.
            ratingBar.setRating(Float.parseFloat(progress));
        } catch (final ClassCastException | NumberFormatException e)
        {
            ratingBar.setRating(0);
        }
    }

    /**
     * 下载图片
     * 
     * @param v
     * @param url
     */
    protected void setImageURL(final ImageView v, String url)
    {
        // The tag holds the URL this view wants; a late callback for a view that has since been
        // reused for another URL fails the equals check and is ignored.
        v.setTag(url);
        // loadDrawable may return a bitmap right away, which is shown at once; otherwise the
        // callback shows it when loading finishes.
        Bitmap drawable = AsyncImageLoader.getInstance(mContext).loadDrawable(url,
                new AsyncImageLoader.ImageCallback()
                {
                    @Override
                    public void imageLoaded(Bitmap imageDrawable, String imageUrl)
                    {
                        if (imageDrawable != null && imageUrl.equals(v.getTag()))
                        {
                            v.setImageBitmap(imageDrawable);
                        }
                    }
                });
        if (drawable != null)
        {
            v.setImageBitmap(drawable);
        }
    }

    /**
     * 设置视图文本
     * 
     * @param v
     * @param text
     */
    public void setViewText(TextView v, String text)
    {
        v.setText(text);
    }

    public Filter getFilter()
    {
        // One filter is created on first use and reused after that.
        if (mFilter == null)
        {
            mFilter = new SimpleFilter();
        }
        return mFilter;
    }

    /**
     * <p>
     * An implementation of this interface can bind values to views. You then apply the binder by calling
     * {@link #setViewBinder(ViewBinder)}.
     * </p>
     */
    public static interface ViewBinder
    {
        /**
         * Binds the specified data to the specified view.
         * 
         * When binding is handled by this ViewBinder, this method must return true. If this method returns false,
         * CompatibleAdapterExt will attempts to handle the binding on its own.
         * 
         * @param view the view to bind the data to
         * @param data the data to bind to the view
         * @param textRepresentation a String representation of the supplied data
         * 
         * @return true if the data was bound to the view, false otherwise
         */
        boolean setViewValue(View view, Object data, String textRepresentation);
    }

    /**
     * 按单词前缀过滤数据
     */
    private class SimpleFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence prefix)
        {
            FilterResults results = new FilterResults();

            // Only the first run copies the list; because publishResults then replaces mData, this
            // copy is what still holds every row for the next prefix.
            if (mUnfilteredData == null)
            {
                mUnfilteredData = new ArrayList<Object>(isObjData ? mObjData : mData);
            }

            // A null or empty prefix restores the full list.
            if (prefix == null || prefix.length() == 0)
            {
                ArrayList<Object> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else
            {
                // Matching ignores case and works word by word: the prefix "Ne" matches the mapped
                // text "Brave New World" because "new" starts with "ne"; values that are not
                // Strings are skipped.
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<Object> unfilteredValues = mUnfilteredData;
                int count = unfilteredValues.size();

                ArrayList<Object> newValues = new ArrayList<Object>(count);

                rows: for (int i = 0; i < count; i++)
                {
                    Map<String, ?> h = isObjData ? convertMap(unfilteredValues.get(i))
                            : (Map<String, ?>) unfilteredValues.get(i);
                    if (h != null)
                    {
                        int len = mTo.length;

                        for (int j = 0; j < len; j++)
                        {
                            if (!(h.get(mFrom[j]) instanceof String))
                            {
                                continue;
                            }
                            String str = (String) h.get(mFrom[j]);

                            String[] words = str.split(" ");
                            int wordCount = words.length;

                            for (int k = 0; k < wordCount; k++)
                            {
                                String word = words[k];

                                if (word.toLowerCase().startsWith(prefixString))
                                {
                                    newValues.add(unfilteredValues.get(i));
                                    // continue rows adds each row at most once, on its first
                                    // matching word.
                                    continue rows;
                                }
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            if (isObjData)
            {
                // Runs on the UI thread and replaces the visible list with the result; a non-empty
                // result refreshes the list, and an empty one invalidates it.
                mObjData = (List<?>) results.values;
            } else
            {
                mData = (List<Map<String, Object>>) results.values;
            }
            if (results.count > 0)
            {
                notifyDataSetChanged();
            } else
            {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * 生成或者获取itemview
     */
    private View getItemView(ViewGroup parent, int resource)
    {
        if (mItemView == null)
        {
            mItemView = mInflater.inflate(resource, parent, false);
        }
        return mItemView;
    }

    public View getItemView()
    {
        return null;
    }

    /**
     * 删除底部视图
     */
    private void removeFooterView()
    {
        mListView.removeFooterView(footView);
    }

    /**
     * 添加底部视图
     */
    private void addFooterView()
    {
    }

    /**
     * 判断是否需要加载更多数据
     * 
     * @param itemPosition 当前数据index
     * @param callBack 加载更多数据callback
     */
    private void checkDataLoad(int itemPosition, final AdapterLoadData callBack)
    {
        // No loader, paging finished, or a request already running: do nothing.
        if (callBack == null || isStopCallBack || !isAllowCallBack)
        {
            return;
        }
        // pageLoaded holds the highest position shown so far.
        if (itemPosition > pageLoaded)
        {
            pageLoaded = itemPosition;
        }
        // 数据总数==已加载过的item数(从0开始，所以+1) 或者无数据，再执行访问请求
        if (mData.size() == pageLoaded + 1 || mData.size() == 0)
        {
            // With pageSize 20, the first page leaves 20 rows. When row 19 is shown, pageLoaded
            // becomes 19, and 19 + 1 equals 20, so the next page is requested. Clearing the flag
            // first stops repeated getView calls from starting more threads.
            isAllowCallBack = false;
            // 往mData里添加数据，再notifyDataChanged更新界面
            Thread task = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The loader runs off the UI thread; its result, which may be null, goes to
                    // mHandler, so mData only changes on the handler's thread.
                    List<Map<String, Object>> adapterData = callBack.loadData(pageIndex,
                            CompatibleAdapterExt.this);
                    mHandler.sendMessage(mHandler.obtainMessage(0, adapterData));
                }
            });
            // Priority 3 is below Thread.NORM_PRIORITY (5), so loading yields to normal threads.
            task.setPriority(3);
            task.start();
        }
    }

    /**
     * Created along with the adapter and bound to that thread's Looper; it receives every loaded
     * page.
     */
    private Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            dismissDialog();
            List<Map<String, Object>> adapterData = null;
            if (msg.obj != null)
            {
                adapterData = (List<Map<String, Object>>) msg.obj;
            }
            // The page number goes up on every response, including empty ones.
            pageIndex++;
            if (adapterData != null && adapterData.size() != 0)
            {
                // A page shorter than pageSize is the last one: paging stops, but its rows are
                // still added below. With pageSize 20, a page of 20 keeps paging on, while a page
                // of 7 adds 7 rows and stops.
                if (adapterData.size() < pageSize)
                {
                    removeFooterView();
                    isStopCallBack = true;
                } else if (adapterData.size() >= pageSize)
                {
                    if (mListView.getFooterViewsCount() == 1)
                        addFooterView();
                }
                if (adapterData.size() > 0)
                {
                    mData.addAll(adapterData);
                    // After an empty-prefix filter, mData is the same list object as
                    // mUnfilteredData, so adding to both would add the page twice; the identity
                    // test prevents that.
                    if (mUnfilteredData != null && (Object) mUnfilteredData != mData)
                    {
                        mUnfilteredData.addAll(adapterData);
                    }
                    notifyDataSetChanged();
                    // Allows the next request only after the new rows are in mData, so the size
                    // test in checkDataLoad sees the new total.
                    isAllowCallBack = true;
                } else
                {
                    notifyDataSetInvalidated();
                }
            } else
            // 下载数据为空
            {
                // A null or empty result stops paging and leaves the list as it was;
                // isAllowCallBack stays false.
                setErrorAdapter();
                isStopCallBack = true;
            }
            return false;
        }
    });

    /**
     * Reuses the dialog while it exists; dismissDialog drops it, so a later call builds a new one.
     */
    private void createDialog()
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = ProgressDialog.show(mContext, null, "数据加载中...");
        }
        if (!mProgressDialog.isShowing())
        {
            mProgressDialog.show();
        }
    }

    private void dismissDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void setErrorAdapter()
    {
    }

    public void setErrorMessage(String message)
    {
        this.mErrorMessage = message;
    }

    public void setReuseConvertView(boolean isReuseConvertView)
    {
        this.isReuseConvertView = isReuseConvertView;
    }

    /**
     * Builds a map by calling the no-argument getter for each key through ReflectionUtils,
     * upper-casing only the first letter: the key "name" calls getName, and "appTitle" calls
     * getAppTitle.
     */
    private Map<String, Object> convertMap(Object o)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        for (String from : mFrom)
        {
            String method = "get" + from.substring(0, 1).toUpperCase() + from.substring(1, from.length());
            map.put(from, ReflectionUtils.invokeMethod(o, method, null, null));
        }
        return map;
    }

    /**
     * Set by the constructors: true for the object list, false for the map list.
     */
    private boolean isObjData;
    private boolean enableSelectMode = false;
    /**
     * -1 means no selection, a value no row position can equal.
     */
    private int mSelectItemIndex = -1;

    public void setEnableSelectMode(boolean flag)
    {
        enableSelectMode = flag;
    }

    /**
     * Does nothing unless select mode is on; the refresh redraws the rows so that bindView applies
     * or moves the highlight.
     */
    public void selectItem(int index)
    {
        if (enableSelectMode)
        {
            mSelectItemIndex = index;
            notifyDataSetChanged();
        }
    }

    public void cancelSelect()
    {
        if (enableSelectMode)
        {
            mSelectItemIndex = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public int getSelectIndex()
    {
        return mSelectItemIndex;
    }
}

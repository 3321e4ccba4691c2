/*
 * Splits a flat item list into fixed grid pages for a ViewPager. Each page holds columns×rows
 * items in a GridLayoutExt, and the page count is the item total divided by that size, rounded up.
 * Items come either from maps, bound by key through the from/to arrays, or from plain objects read
 * through reflective getters. With a RequestData callback, a page whose rows are not yet present
 * shows a loading view. A background thread then fetches the rows, and a Handler appends them.
 * Built pages are cached through soft references, and refreshes are limited to one per second.
 */
package cn.galdarix.tv.vstoresubclient.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.tv.vstoresubclient.component.GridLayoutExt;
import cn.galdarix.tv.vstoresubclient.component.SelfProgressBar;
import cn.galdarix.tv.vstoresubclient.utils.AsyncImageLoader;
import cn.galdarix.tv.vstoresubclient.utils.BindViewCallback;
import cn.galdarix.tv.vstoresubclient.utils.ReflectionUtils;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class HorizontalGridViewPagerAdapter extends PagerAdapter {

	/**
	 * The value is in milliseconds. notifyDataSetChanged is dropped unless more than this much
	 * time has passed since the last accepted refresh. Cached pages are rebuilt inside this window
	 * instead of reused.
	 */
	private static final int FORCE_UPDATE_FREQUENCY = 1000;// 强制刷新的频率

	/**
	 * 绘制ui的数据
	 */
	private List<Map<String, Object>> mData;
	private List<?> mObjData;
	/**
	 * Only the object-list constructor sets this to true. When it is true, every read goes to
	 * mObjData, and mData is never assigned.
	 */
	private boolean isObjData = false;

	/**
	 * item布局
	 */
	private int mResource;

	/**
	 * map key 集合
	 */
	private String[] mFrom;// 数据

	/**
	 * map value 集合
	 */
	private int[] mTo;// view

	private Context mContext;

	private LayoutInflater mInflater;

	/**
	 * view 缓存
	 */
	private final WeakHashMap<View, View[]> mHolders = new WeakHashMap<View, View[]>();

	/**
	 * 列数
	 */
	private int mNumColumns;

	/**
	 * 每页显示多少行
	 */
	private int mNumRows;

	/**
	 * 元素间水平间距
	 */
	private int mHorizontalSpacing;

	/**
	 * 元素间垂直间距
	 */
	private int mVerticalSpacing;

	/**
	 * Optional binder that bindView asks first. When its setViewValue returns true, the default
	 * binding for that view is skipped.
	 */
	private SimpleAdapter.ViewBinder mViewBinder;

	/**
	 * item 缓存
	 */
	private Map<Integer, SoftReference<View>> mBuffer;

	/**
	 * 真实数据集大小
	 */
	private int mDataTotalSize = 0;

	/**
	 * 数据更新标志
	 */
	private boolean mUpdateFlag = false;

	/**
	 * 回调请求
	 */
	private RequestData mRequestData;

	/**
	 * 已在请求中或已请求到的页
	 */
	private final Set<Integer> mRequestedPages = new HashSet<Integer>();

	/**
	 * 加载前显示的view
	 */
	private View mLoadingView;

	/**
	 * 上次强制刷新的时间
	 */
	private long mForceUpdateTime = 0;

	/**
	 * 自定义元素显示回调
	 */
	private BindViewCallback mBindViewCallback;
	/**
	 * 外部数据变化监听
	 */
	private final DataSetObservable mDataSetObservable = new DataSetObservable();

	/**
	 * Created with no Looper argument, so it runs on the thread that builds the adapter. A message
	 * with what 0 means the fetch for page arg1 returned null, so the page is unmarked and can be
	 * requested again the next time it is instantiated.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mRequestedPages.remove(msg.arg1);
				break;
			case 1:
				// A successful page stays in mRequestedPages and is never fetched again. Its rows
				// are appended at the end whatever page they came for, because item positions are
				// plain indices into mData.
				mData.addAll((List<Map<String, Object>>) msg.obj);
				notifyDataSetChanged();
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * @param context
	 *            全局上下文
	 * @param data
	 *            数据集
	 * @param resource
	 *            页元素的布局
	 * @param from
	 *            数据key
	 * @param to
	 *            显示数据值的view
	 * @param configs
	 *            gridview 配置数据 格式 [列数,行数,水平间距,垂直间距]
	 * @param requestData
	 *            请求数据回调 必须返回正确格式的map list 否则将出现无限回调
	 * @param totalSize
	 *            数据集总大小
	 * @param callBack
	 *            自定义的元素显示回调
	 */
	public HorizontalGridViewPagerAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to, int[] configs, RequestData requestData, int totalSize,
			BindViewCallback callBack) {
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// configs needs at least four entries. A column or row count of zero makes getCount divide
		// by zero.
		mNumColumns = configs[0];
		mNumRows = configs[1];
		mHorizontalSpacing = configs[2];
		mVerticalSpacing = configs[3];

		mBuffer = new HashMap<Integer, SoftReference<View>>();

		// Without a callback, the total follows the list size, and getCount keeps it in sync. With
		// a callback, the caller's totalSize stays fixed and drives the page count while mData
		// holds fewer rows.
		if (requestData == null) {
			mDataTotalSize = mData.size();
		} else {
			mDataTotalSize = totalSize;
			mRequestData = requestData;
		}

		mBindViewCallback = callBack;
	}

	/**
	 * @param context
	 *            全局上下文
	 * @param data
	 *            数据集
	 * @param resource
	 *            页元素的布局
	 * @param from
	 *            数据key
	 * @param to
	 *            显示数据值的view
	 * @param configs
	 *            gridview 配置数据 格式 [列数,行数,水平间距,垂直间距]
	 * @param callBack
	 *            自定义的元素显示回调
	 */
	public HorizontalGridViewPagerAdapter(Context context, List<?> data,
			int resource, String[] from, int[] to, int[] configs,
			BindViewCallback callBack, Object obj) {

		// Object data is treated as fully present: dataReady always succeeds, and no fetch is ever
		// started.
		isObjData = true;

		mObjData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mNumColumns = configs[0];
		mNumRows = configs[1];
		mHorizontalSpacing = configs[2];
		mVerticalSpacing = configs[3];

		mBuffer = new HashMap<Integer, SoftReference<View>>();
		mDataTotalSize = data.size();

		mBindViewCallback = callBack;
	}

	/**
	 * @param context
	 *            全局上下文
	 * @param data
	 *            数据集
	 * @param resource
	 *            页元素的布局
	 * @param from
	 *            数据key
	 * @param to
	 *            显示数据值的view
	 */
	public HorizontalGridViewPagerAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to) {
		this(context, data, resource, from, to, new int[] { 1, 1, 0, 0 });
	}

	/**
	 * @param context
	 *            全局上下文
	 * @param data
	 *            数据集
	 * @param resource
	 *            页元素的布局
	 * @param from
	 *            数据key
	 * @param to
	 *            显示数据值的view
	 * @param configs
	 *            gridview 配置数据 格式 [列数,行数,水平间距,垂直间距]
	 */
	public HorizontalGridViewPagerAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to, int[] configs) {
		this(context, data, resource, from, to, configs, null, 0);
	}

	/**
	 * @param context
	 *            全局上下文
	 * @param data
	 *            数据集
	 * @param resource
	 *            页元素的布局
	 * @param from
	 *            数据key
	 * @param to
	 *            显示数据值的view
	 * @param configs
	 *            gridview 配置数据 格式 [列数,行数,水平间距,垂直间距]
	 * @param callBack
	 *            自定义的元素显示回调
	 */
	public HorizontalGridViewPagerAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to, int[] configs, BindViewCallback callBack) {

		this(context, data, resource, from, to, configs, null, 0, callBack);
	}

	/**
	 * @param context
	 *            全局上下文
	 * @param data
	 *            数据集
	 * @param resource
	 *            页元素的布局
	 * @param from
	 *            数据key
	 * @param to
	 *            显示数据值的view
	 * @param configs
	 *            gridview 配置数据 格式 [列数,行数,水平间距,垂直间距]
	 * @param requestData
	 *            请求数据回调 必须返回正确格式的map list 否则将出现无限回调
	 * @param totalSize
	 *            数据集总大小
	 */
	public HorizontalGridViewPagerAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to, int[] configs, RequestData requestData, int totalSize) {
		this(context, data, resource, from, to, configs, requestData, totalSize, null);

	}

	/**
	 * 让外部监听
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	@Override
	public int getCount() {
		// Recomputed on every call when there is no request callback, so adding or removing items
		// changes the page count.
		if (mRequestData == null)
			mDataTotalSize = isObjData ? mObjData.size() : mData.size();

		// This is ceiling division. For example, 23 items at 4 columns × 2 rows gives 23/8 = 2
		// full pages, and the remainder of 7 adds one more, so 3 pages.
		int pageSize = mDataTotalSize / (mNumColumns * mNumRows);
		if (mDataTotalSize % (mNumColumns * mNumRows) != 0)
			pageSize++;
		return pageSize;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	/**
	 * 添加 项
	 * 
	 * @param item
	 */
	public void addItem(Map<String, Object> item) {
		// Writes to mData, which only the map-list constructors set. The refresh is throttled, so
		// a second change within a second is not drawn until the next accepted refresh.
		mData.add(item);
		notifyDataSetChanged();
	}

	/**
	 * 删除项
	 * 
	 * @param position
	 */
	public void remove(int position) {
		mData.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and re-instantiate every page on each refresh,
		// which is how instantiateItem gets to rebuild stale pages.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = null;
		if (dataReady(position)) {
			SoftReference<View> ref = mBuffer.get(position);
			// 缓存的页只在距上次刷新超过间隔后复用
			if (ref == null || ref.get() == null
					|| now() - mForceUpdateTime <= FORCE_UPDATE_FREQUENCY) {

				// Also reached when the last refresh was at most one second ago, so a page is
				// rebuilt to show changed data. For example, a refresh 300 ms ago forces a new
				// view even if the cached one survives.
				view = makePageView(position, container);

				mBuffer.put(position, new SoftReference<View>(view));
			} else {
				view = ref.get();
			}

		} else {
			// The rows are missing, so a placeholder is shown and the page is fetched. When the
			// rows arrive, the Handler refreshes, and POSITION_NONE brings this page back through
			// instantiateItem.
			view = makeLoadingView();
			invokeCallback(position);
		}
		container.addView(view);

		return view;
	}

	/**
	 * 产生一页的view
	 * 
	 * @param pageIndex
	 */
	private View makePageView(int pageIndex, ViewGroup parent) {

		new GridLayout.LayoutParams().setGravity(Gravity.CENTER);
		GridLayoutExt view = new GridLayoutExt(mContext);
		view.setColumnCount(mNumColumns);
		view.setRowCount(mNumRows);
		view.setHorizontalSpacing(mHorizontalSpacing);
		view.setVerticalSpacing(mVerticalSpacing);

		// Page p covers indices from p×pageSize up to the next page start, cut off at the list
		// end. For example, with 8-item pages, page 2 covers 16 to 23, but with 20 items only 16
		// to 19, leaving the grid partly empty.
		int start = getPageSize() * pageIndex;
		GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
		for (int i = start; i < getPageSize() + start && i < getSize(); i++) {
			view.addView(makeView(i, parent), layoutParams);
		}

		return view;
	}

	/**
	 * 请求真实数据
	 */
	private void invokeCallback(final int pageIndex) {
		// Set.add returns false for a page that is already in flight or loaded, so each page is
		// fetched at most once unless a null result unmarks it.
		if (!mRequestedPages.add(pageIndex))
			return;
		// requestData runs off the calling thread. Its result is posted back through mHandler, so
		// the append to mData happens on the Handler's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mRequestData != null) {
					List<Map<String, Object>> list = mRequestData
							.requestData(pageIndex);
					int what = 0;
					if (list == null) {
						what = 0;
					} else {
						what = 1;
					}

					mHandler.obtainMessage(what, pageIndex, 0, list).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * 产生一行的view
	 * 
	 * @param pageIndex
	 * @param rowIndex
	 */
	private TableRow makeRowView(int pageIndex, int rowIndex, ViewGroup parent) {
		TableRow tableRow = new TableRow(mContext);

		// This is the index of the row's first item: columns×rows×page plus columns×row. For
		// example, 4 columns, 2 rows, page 1, row 1 gives 8 + 4 = 12.
		int startpos = mNumColumns * pageIndex * mNumRows + mNumColumns
				* rowIndex;
		for (int i = startpos; i < mNumColumns + startpos; i++) {
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT);

			layoutParams.weight = 1;
			layoutParams.setMargins(mHorizontalSpacing / 2,
					mVerticalSpacing / 2, mHorizontalSpacing / 2,
					mVerticalSpacing / 2);
			layoutParams.column = i - startpos;
			layoutParams.gravity = Gravity.CENTER;
			View view = null;
			int dataSize = isObjData ? mObjData.size() : mData.size();

			if (i < dataSize) {
				view = makeView(i, parent);
			} else {
				// Cells past the end of the data get an invisible inflated item, so the row keeps
				// equal-width columns.
				view = makeEmptyView(parent);
			}

			tableRow.addView(view, layoutParams);
		}
		return tableRow;
	}

	private View makeView(int position, ViewGroup parent) {
		// The view for each mTo id is collected before the callback runs. The callback may return
		// a different root, and the holder is keyed by whichever view it returns.
		View view = mInflater.inflate(mResource, parent, false);

		int count = mTo.length;
		View[] holder = new View[count];
		for (int i = 0; i < count; i++) {
			holder[i] = view.findViewById(mTo[i]);
		}

		if (mBindViewCallback != null) {
			view = isObjData ? mBindViewCallback.bindView(view, position,
					convertMap(mObjData.get(position))) : mBindViewCallback
					.bindView(view, position, mData.get(position));
			if (view == null) {
				throw new NullPointerException(
						"you have to return v after used");
			}
		}

		// bindView looks the holder up by this exact view, so this put has to come before the
		// call.
		mHolders.put(view, holder);

		bindView(position, view);

		return view;

	}

	private View createView() {
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT);

		layoutParams.weight = 1;
		layoutParams.setMargins(1, 1, 1, 1);
		layoutParams.gravity = Gravity.CENTER;
		TextView textView = new TextView(mContext);
		textView.setBackgroundColor(Color.BLUE);
		textView.setLayoutParams(layoutParams);
		textView.setText("test:");
		textView.setTextSize(30);
		return textView;
	}

	/**
	 * Inflated with no parent, so the layout's own root layout params are not applied.
	 */
	private View makeLoadingView() {
		return mInflater.inflate(R.layout.pager_loading_view, null);
	}

	private View makeEmptyView(ViewGroup parent) {
		View view = mInflater.inflate(mResource, parent, false);
		view.setVisibility(View.INVISIBLE);
		return view;
	}

	private void bindView(int position, View view) {

		// Object items are turned into a new map through reflective getters on every bind.
		Map<String, Object> dataSet = isObjData ? convertMap(mObjData
				.get(position)) : mData.get(position);

		final SimpleAdapter.ViewBinder binder = mViewBinder;
		final View[] holder = mHolders.get(view);

		int count = mTo.length;
		final String[] from = mFrom;
		final int[] to = mTo;

		// Each from key pairs with the to view at the same index. Ids not found in the item layout
		// are skipped.
		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			if (v != null) {
				final Object data = dataSet.get(from[i]);
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}

				// Checkable is tested before TextView, so a checkable text view such as a CheckBox
				// needs a Boolean and does not get text. ImageView takes a resource id, a
				// Drawable, or a string handled by setViewImage. Any other view type throws.
				if (!bound) {
					if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked((Boolean) data);
						} else {
							throw new IllegalStateException(v.getClass()
									.getName()
									+ " should be bound to a Boolean, not a "
									+ data.getClass());
						}
					} else if (v instanceof TextView) {
						setViewText((TextView) v, text);

					} else if (v instanceof ImageView) {
						if (data instanceof Integer) {
							setViewImage((ImageView) v,
									(Integer) data);
						} else if (data instanceof Drawable) {
							((ImageView) v).setImageDrawable((Drawable) data);
						} else {
							setViewImage((ImageView) v, text);
						}
					} else if (v instanceof ProgressBar) {
						// A non-numeric or empty string leaves the progress unchanged.
						try {
							((ProgressBar) v).setProgress(Integer
									.valueOf(text));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else if (v instanceof SelfProgressBar) {
						try {
							((SelfProgressBar) v).setProgress(Integer
									.valueOf(text));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else {
						throw new IllegalStateException(
								v.getClass().getName()
										+ " is not a "
										+ " view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}

	public void setViewText(TextView v, String text) {
		v.setText(text);
	}

	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	public void setViewImage(final ImageView v, String value) {
		// A numeric string is taken as a drawable resource id, and anything else is loaded as an
		// image URL.
		try {
			v.setImageResource(Integer.parseInt(value));
		} catch (NumberFormatException nfe) {
			AsyncImageLoader asyncImageLoader = AsyncImageLoader
					.getInstance(mContext);

			Bitmap cacheDrawable = asyncImageLoader.loadDrawable(value,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageDrawable,
								String imageUrl) {
							if (imageDrawable != null) {
								v.setImageBitmap(imageDrawable);
							}
						}
					});
			// A returned bitmap is shown at once. Otherwise the default icon stays until the
			// callback delivers a bitmap.
			if (cacheDrawable != null) {
				v.setImageBitmap(cacheDrawable);
			} else {
				v.setImageResource(R.drawable.icon_default);
			}
		}
	}

	/**
	 * 判断数据是否已就绪
	 * 
	 * @param pageIndex
	 */
	private boolean dataReady(int pageIndex) {

		// A page is ready when the list holds every item up to the end of that page, or already
		// holds the full total. For example, with 8-item pages, 16 rows loaded and totalSize 30,
		// page 1 is ready, but page 2 needs 24 rows and is not.
		return isObjData
				|| mData.size() >= (pageIndex + 1) * mNumColumns * mNumRows
				|| mData.size() == mDataTotalSize;
	}

	/**
	 * 获取每页元素个数
	 */
	public int getPageSize() {
		return mNumColumns * mNumRows;
	}

	@Override
	public void notifyDataSetChanged() {
		long now = now();

		// 不能短期内频繁刷新ui
		if (now - mForceUpdateTime > FORCE_UPDATE_FREQUENCY) {
			// Calls inside the window are dropped, not deferred. External observers get the same
			// throttled notification as the pager.
			mForceUpdateTime = now;
			super.notifyDataSetChanged();
			mDataSetObservable.notifyChanged();
		}
	}

	/**
	 * 强制刷新
	 */
	public void forceNotifyDataSetChanged() {
		// Resetting the stamp to 0 makes the interval check pass. notifyDataSetChanged then sets
		// the stamp to now, so pages instantiated in the next second are rebuilt.
		mForceUpdateTime = 0;
		notifyDataSetChanged();
	}

	private long now() {
		return new Date().getTime();
	}

	private Map<String, Object> convertMap(Object obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : mFrom) {
			// Each from key names a getter with no arguments. For example, key "title" calls
			// getTitle().
			String methodName = "get" + key.substring(0, 1).toUpperCase()
					+ key.substring(1, key.length());

			map.put(key, ReflectionUtils.invokeMethod(obj, methodName, null, null));
		}

		return map;
	}

	public int getSize() {
		return isObjData ? mObjData.size() : mData.size();
	}

	public View getBufferView(int position) {

		return mBuffer.get(position).get();
	}

	public int getNumColumns() {
		return mNumColumns;
	}

	public int getNumRows() {
		return mNumRows;
	}

	/**
	 * 请求数据回调接口
	 * 
	 */
	public interface RequestData {
		/**
		 * Called on a background thread with a page index. Returning null lets the page be
		 * requested again, and returned rows are appended to the data.
		 */
		List<Map<String, Object>> requestData(int pageIndex);
	}
}

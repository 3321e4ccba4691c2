/*
 * Counts clicks per action id in a hashtable and, once init has started a daemon timer, uploads
 * the counts every three minutes to the behavior path and then starts a fresh table. Separately,
 * each listener*Action method sends one event at once on an AsyncTask: it wraps a single JSON
 * object in an array and passes it, with its own feedback path, to
 * AndroidApiService.clientUserAction and invokes the result. One shared instance comes from
 * getInstance. Counting and the upload's snapshot-and-reset both hold this object's lock.
 * clearData cancels the timer and drops the counts and the instance, so the next getInstance
 * builds a new object that needs init again.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.os.AsyncTask;

import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAction {
	//主页点击次数
	public static final int homeIndex = 1;
	//分类点击次数
	public static final int categoryIndex = 2;
	//清理按键点击次数
	public static final int managerIndex = 5;
	//子分类点击次数
	public static final int subCategoryClick = 6;
	//卸载点击次数
	public static final int uninstallClick = 15;
	//设置界面升级点击次数
	public static final int updateClick = 16;
	//设置界面升级后安装点击次数
	public static final int installAppClick = 19;
	public static final int appManagerClick = 28;
	//设置界面下载管理点击次数
	public static final int downloadManagerClick = 29;
	//设置界面登录点击次数
	public static final int loginClick = 41;
	//设置界面注销点击次数
	public static final int logoutClick = 42;
	//设置界面退出点击次数
	public static final int quitClick = 43;
	public static final int settingClick = 44;
	//设置界面关于点击次数
	public static final int aboutClick = 45;
	public static final int upClick = 46;
	public static final int downClick = 47;
	//主页广告位点击次数
	public static final int adsClick = 4;
	//登录界面点击注册次数
	public static final int registerClick = 48;
	//用户中心界面个人资料点击次数
	public static final int usercenterClick = 49;
	//用户中心修改密码点击次数
	public static final int modifypwdClick = 50;
	
	//个人中心,点击手机客户端按钮
	public static final int openappClick = 51;
	//用户中心修改密码界面找回密码
	public static final int findpwdClick = 52;
	
	//收费应用详情查看次数
	public static final int checkdetailClick = 53;
	
	/**
	 * Same value as categoryIndex, so both actions add to the same counter in the hashtable.
	 */
	public static final int clientStartTimes = 2;
	
	/**
	 * Created on the first getInstance call and set back to null by clearData.
	 */
	private static UserAction userAction;
	/**
	 * Maps action id to click count since the last upload; each upload replaces it with a new
	 * table, and clearData sets it to null.
	 */
	private Hashtable<Integer,Integer> clickEventHash = new Hashtable<Integer,Integer>();
	/**
	 * Relative paths handed to clientUserAction, one per kind of event; only behaviorUrl carries
	 * the batched click counts.
	 */
	private String behaviorUrl="/api/feedback/behavior";
	private String actionMenuUrl="/api/feedback/menus";
	private String actionDownloadUrl="/api/feedback/download";
	private String actionSearchUrl="/api/feedback/search";
	private String actionAppDetailUrl="/api/feedback/apps";
	private String actionCategoryUrl="/api/feedback/categorys";
	private String actionSpaceUrl="/api/feedback/spaces";
	
	/**
	 * Highest id the upload scans; ids 1 to 53 are sent, and a count stored under any other id
	 * stays in the table and is dropped at the next reset without being sent.
	 */
	private int clickEventCount = 53;
	public static final int cancelDownloadClick = 18;

	private Context mContext;
	/**
	 * 3*60*1000 = 180000 ms, used both as the delay before the first upload and as the period
	 * between uploads.
	 */
	private final long SEND_PERIOD = 3*60*1000;
	private Timer timer;
	
	/**
	 * 初始化用户记录,并启动定时上报
	 */
	public void init(Context cxt){
		mContext = cxt;
		// A daemon timer thread, so the pending uploads do not keep the process alive on their
		// own.
		timer = new Timer(true);
		timerRuquest();
		
	}
	/**
	 * 数据清空
	 */
	public void clearData(){
		// cancel stops future runs; a run already in progress is allowed to finish.
		if(timer!=null){
			timer.cancel();
		}
		if(clickEventHash!=null){
			clickEventHash.clear();
			clickEventHash = null;
		}
		
		mContext = null;
		// Drops the shared instance so getInstance creates a new, uninitialised one.
		userAction = null;
	}
	public static UserAction getInstance() {
		if(userAction==null){
			userAction = new UserAction();
		}
		return userAction;
	}
	public UserAction(){
		
	}
	/**
	 * Synchronized so that an increment cannot interleave with the snapshot-and-replace in
	 * requestTimerListenerData; e.g. three calls with id 6 leave 6 -> 3.
	 */
	public synchronized void addClickEventToEventHash(int id){
		Integer times = clickEventHash.get(id);
		if(times!=null){
			clickEventHash.put(id,times+1);
		}
		else{
			clickEventHash.put(id, 1);
		}
	}
	private void timerRuquest(){
		TimerTask timerTask = new TimerTask(){
			@Override
			public void run() {
				// Skips the network call entirely when nothing was counted in this period.
				if(clickEventHash!=null&&clickEventHash.size()>0){
					requestTimerListenerData();
					}
			}
		};
		timer.schedule(timerTask, SEND_PERIOD, SEND_PERIOD);
	}
	private void requestTimerListenerData(){
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObj = null;
		int sizeClick = clickEventCount;
		if(clickEventHash!=null){
			synchronized(this){
				// Scans ids in ascending order, so the array is sorted by id: counts {6:3, 1:2}
				// become [{"aid":1,"times":2},{"aid":6,"times":3}].
				for(int i=0;i<sizeClick;i++){
					Integer timesClick = clickEventHash.get(i+1);
				
					if(timesClick!=null){
						try {
							jsonObj = new JSONObject();
							jsonObj.put("aid", i+1);
							jsonObj.put("times", timesClick);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						jsonArray.put(jsonObj);
					}
				
				}
				// Swapped inside the lock, so clicks made after the snapshot go into the new table
				// and are sent in the next period rather than lost.
				clickEventHash  = new Hashtable<Integer,Integer>();
			}
			// Runs on the timer thread and outside the lock, so clicks recorded during the upload
			// are not blocked by it.
			final AndroidApiService apiService = AndroidApiService.getInstance(mContext);
			apiService.clientUserAction(jsonArray.toString(),behaviorUrl, 0).invoke();
		}
	}

   
	
	/**
	 * Sends one [{"menuId":..,"mdate":..}] right away from a background thread; onPostExecute is
	 * empty, so the caller gets no result.
	 */
	public void listenerMenuAction(final int menuId, final String mdate){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {}
			@Override
			protected Void doInBackground(Void... params) {
				
				
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("menuId", menuId);
					jsonObj.put("mdate", mdate);
					jsonArray.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final AndroidApiService apiService = AndroidApiService.getInstance(mContext);
				apiService.clientUserAction(jsonArray.toString(),actionMenuUrl, 0).invoke();
				return null;
			}
		}.execute();
	}
	/**
	 * ddateKey lets the caller choose the name of the date field; the value is pdate.
	 */
	public void listenerDownloadAction(final String pkg,final String ddateKey,final String pdate){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {}
			@Override
			protected Void doInBackground(Void... params) {
				
				
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("pkg", pkg);
					jsonObj.put(ddateKey, pdate);
					jsonArray.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final AndroidApiService apiService = AndroidApiService.getInstance(mContext);
				apiService.clientUserAction(jsonArray.toString(),actionDownloadUrl, 0).invoke();
				return null;
			}
		}.execute();
	}
	/**
	 * Each search is sent on its own with times fixed at 1, rather than being counted like clicks.
	 */
	public void listenerSearchAction(final String value){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {}
			@Override
			protected Void doInBackground(Void... params) {
				
				
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("keywords", value);
					jsonObj.put("times", 1);
					jsonArray.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final AndroidApiService apiService = AndroidApiService.getInstance(mContext);
				apiService.clientUserAction(jsonArray.toString(),actionSearchUrl, 0).invoke();
				return null;
			}
		}.execute();
	}
	/**
	 * Same payload shape as listenerDownloadAction, sent to the app detail path.
	 */
	public void listenerDetailAction(final String pkg,final String ddateKey,final String pdate){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {}
			@Override
			protected Void doInBackground(Void... params) {
				
				
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("pkg", pkg);
					jsonObj.put(ddateKey, pdate);
					jsonArray.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final AndroidApiService apiService = AndroidApiService.getInstance(mContext);
				apiService.clientUserAction(jsonArray.toString(),actionAppDetailUrl, 0).invoke();
				return null;
			}
		}.execute();
	}
	/**
	 * Sends one [{"categoryId":..,"cdate":..}] to the category path.
	 */
	public void listenerCategoryAction(final String categoryId,final String cdate){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {}
			@Override
			protected Void doInBackground(Void... params) {
				
				
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("categoryId", categoryId);
					jsonObj.put("cdate", cdate);
					jsonArray.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final AndroidApiService apiService = AndroidApiService.getInstance(mContext);
				apiService.clientUserAction(jsonArray.toString(),actionCategoryUrl, 0).invoke();
				return null;
			}
		}.execute();
	}
	/**
	 * Sends one [{"spaceId":..,"sdate":..}] to the space path.
	 */
	public void listenerSpaceAction(final String spaceId,final String sdate){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {}
			@Override
			protected Void doInBackground(Void... params) {
				
				
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("spaceId", spaceId);
					jsonObj.put("sdate", sdate);
					jsonArray.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final AndroidApiService apiService = AndroidApiService.getInstance(mContext);
				apiService.clientUserAction(jsonArray.toString(),actionSpaceUrl, 0).invoke();
				return null;
			}
		}.execute();
	}
	
	
	
}

package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import cn.galdarix.haier.tva800.vstoresubclient.db.LoginHistorySqliteHelper;
import cn.galdarix.tv.vstoresubclient.api.ApplicationRet.Application;
import cn.galdarix.tv.vstoresubclient.component.HorizontalListView;
import cn.galdarix.tv.vstoresubclient.config.ConfigurationFactory;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.download.AppUpdateMgr;
import cn.galdarix.tv.vstoresubclient.download.DownloadService;
import cn.galdarix.tv.vstoresubclient.receiver.StaticInstallReceiver;
import stubs.Device;
import stubs.StoreServer;

/** What the screen tests do: start the app on a fresh device, follow the screens it opens, read, type, click, wait. */
public abstract class Screens {
	/** DownloadService's actions as this build has them (the 6A600 build sets its own, static, at its start). */
	private static Map<Field, Object> actions;

	/** A device as a fresh process finds it: ready, first-run guide seen, signed out, no update list. */
	@Before
	public void freshDevice() throws Exception {
		// The snapshot is taken once, before any test has changed these fields, and every @After
		// restores it. Only public static non-final fields are kept: final ones cannot be set
		// back.
		if (actions == null) {
			actions = new HashMap<Field, Object>();
			for (Field f : DownloadService.class.getFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					actions.put(f, f.get(null));
				}
			}
		}
		// Device.start also restarts StoreServer and drops the service controller, so each test
		// gets a new DownloadService.
		Device.start();
		guideSeen(true);
		// UserMgr and AppUpdateMgr are singletons that outlive a test. destory clears the user and
		// the update list that the previous test left.
		UserMgr.getInstance().destory();
		AppUpdateMgr.getInstance().destory();
	}

	/** The server, the client's switches and DownloadService's actions as they were, for the next test. */
	@After
	public void goodServer() throws Exception {
		// These run even after a failed test, so a test that stopped midway leaves nothing
		// switched for the next one.
		serverInReach(true);
		mailRegister(true);
		StoreServer.setDownloadDelay(0);
		StoreServer.setDownloadFault(null);
		// actions is never null here, because @Before always runs first and fills it.
		for (Map.Entry<Field, Object> e : actions.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
	}

	static void guideSeen(boolean seen) {
		// commit writes synchronously, so the flag is in place before any screen starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("GuideActivity", Context.MODE_PRIVATE).edit()
				.putBoolean("flag", seen).commit();
	}

	/** Points the app at the store stand-in, or at a closed port (the server out of reach). */
	static void serverInReach(boolean inReach) {
		// Port 1 has nothing listening, so requests fail to connect, as when the server is out of
		// reach.
		ConfigurationFactory.getConfig(RuntimeEnvironment.getApplication()).setApiHttpPort(inReach ? StoreServer.PORT : 1);
	}

	static void mailRegister(boolean mail) {
		ConfigurationFactory.getConfig(RuntimeEnvironment.getApplication()).setMailRegister(mail);
	}

	/** Sets the active network (null: none); returns the one before. */
	static NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = cm.getActiveNetworkInfo();
		// The returned info lets a test restore the network afterwards with network(before).
		Shadows.shadowOf(cm).setActiveNetworkInfo(info);
		return before;
	}

	/** The main page, home loaded. */
	static MainActivity main() throws Exception {
		return main(MainActivity.class, null);
	}

	/** The app (re)started on the device with that screen and intent, home loaded. */
	static <T extends Activity> T main(Class<T> start, Intent intent) throws Exception {
		// Even a second call runs Device.start again, so it acts as a process restart.
		Device.start();
		return home(screen(start, intent));
	}

	/** Waits until the main screen shows the home page's recommended apps. */
	static <T extends Activity> T home(final T main) throws Exception {
		// Waits for at least one child as well as visibility. An empty list counts as not yet
		// loaded.
		until(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup list = (ViewGroup) main.findViewById(R.id.recommend_list_view);
				return main.findViewById(R.id.main_activity).getVisibility() == View.VISIBLE && list != null
						&& list.getChildCount() > 0;
			}
		});
		return main;
	}

	/** The main page signed in by its auto-login at start, from the account remembered on the device. */
	static MainActivity signedIn(String account, String password) throws Exception {
		// The account must be on the server and in the login history before main() starts, because
		// auto-login runs at start.
		StoreServer.addAccount(account, password);
		new LoginHistorySqliteHelper(RuntimeEnvironment.getApplication()).recordHistory(account, password);
		MainActivity main = main();
		untilText(main, R.id.main_account, account);
		return main;
	}

	/** The home tab's recommended app at index. */
	static View tile(Activity main, int index) {
		return ((ViewGroup) main.findViewById(R.id.recommend_list_view)).getChildAt(index);
	}

	/** Chooses the home tab's recommended app at index and opens the detail page the app starts. */
	static AppDetailActivity detail(Activity main, int index) throws Exception {
		HorizontalListView list = (HorizontalListView) main.findViewById(R.id.recommend_list_view);
		// performItemClick runs the list's item listener as a user's choice would. The index is
		// passed as both position and id.
		list.performItemClick(list.getChildAt(index), index, index);
		return opened(AppDetailActivity.class);
	}

	/** The login page, from the main page's account button. */
	static LoginActivity loginPage(MainActivity main) throws Exception {
		click(main, R.id.main_account);
		return opened(LoginActivity.class);
	}

	/** Signs in on the login page. */
	static void signIn(LoginActivity login, String account, String password) {
		type(login, R.id.edit_acc, account);
		type(login, R.id.edit_pas, password);
		click(login, R.id.btn_login);
	}

	/** The app manager tab, its installed list. */
	static ViewGroup installedList(Activity main) throws Exception {
		click(main, R.id.tab_my_app);
		idle();
		return (ViewGroup) main.findViewById(R.id.installed_grid_view);
	}

	/** The app manager tab, its download list. */
	static ViewGroup downloadList(Activity main) throws Exception {
		installedList(main);
		((ViewGroup) main.findViewById(R.id.tab_layer)).getChildAt(1).performClick();
		idle();
		return (ViewGroup) main.findViewById(R.id.download_app_gridview);
	}

	/** Clicks the list's item at index (a touch, as the user's) and, in the option dialog it opens, the button. */
	static void option(ViewGroup list, int index, int button) {
		ViewGroup pager = (ViewGroup) list.findViewById(R.id.view_pager);
		// Only items on the pager's first page are reachable, and index counts within that page.
		touch(pager, ((ViewGroup) pager.getChildAt(0)).getChildAt(index));
		idle();
		clickDialog(button);
	}

	/** A touch on the middle of the item, given to the view that holds it. */
	static void touch(View holder, View item) {
		int[] at = new int[2];
		item.getLocationOnScreen(at);
		// This is the item's middle in screen coordinates. For example, an item at (100, 40) that
		// is 200×80 gives (200, 80).
		float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
		// Down and up at the same point and time 0 make a tap, not a long press.
		holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The screen built and started as Android would (no intent: the default one). */
	static <T extends Activity> T screen(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume, so it is ready as a shown
		// screen.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static <T extends Activity> T screen(Class<T> screen) {
		return screen(screen, null);
	}

	/** The screen the app opened next (waiting for it), started as Android would. */
	static <T extends Activity> T opened(Class<T> screen) throws Exception {
		return screen(screen, started(screen));
	}

	/** Waits for the next screen the app starts (Robolectric only records it), checks it is that one, returns its intent. */
	static Intent started(Class<? extends Activity> screen) throws Exception {
		// A one-element array, because the anonymous Callable can only write through a final
		// reference.
		final Intent[] next = new Intent[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent from Robolectric's queue. Each started
				// screen is therefore seen once, and calls must follow the order the app starts
				// them.
				next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// Fails if the app started another screen first. That intent is consumed by then.
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Waits for the detail page to be started with that app. */
	static Intent detailStarted(String pkg) throws Exception {
		Intent next = started(AppDetailActivity.class);
		assertEquals(pkg, ((Application) next.getSerializableExtra("application_obj")).getPkg());
		return next;
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The texts under root, a line each: of the shown views, or of all with hidden. */
	static String texts(View root, boolean hidden) {
		StringBuilder sb = new StringBuilder();
		// Recursion stops at a hidden group unless hidden is true, so its children are left out as
		// well.
		if (hidden || root.getVisibility() == View.VISIBLE) {
			if (root instanceof TextView) {
				sb.append(((TextView) root).getText()).append('\n');
			}
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					sb.append(texts(((ViewGroup) root).getChildAt(i), hidden));
				}
			}
		}
		return sb.toString();
	}

	/** Waits until the shown views under root show all those texts. */
	static void shows(final View root, final String... texts) throws Exception {
		boolean shown = Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (String t : texts) {
					// The texts are rebuilt on every poll, because the views change between polls.
					if (!texts(root, false).contains(t)) {
						return false;
					}
				}
				return true;
			}
		});
		// The failure message is what was shown when the wait ran out.
		assertTrue(texts(root, false), shown);
	}

	/** Waits until that view shows that text. */
	static void untilText(Activity screen, int id, String text) throws Exception {
		untilText(screen.getWindow().getDecorView(), id, text);
	}

	static void untilText(final View screen, final int id, final String text) throws Exception {
		boolean shown = Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The view may not exist yet, so it is checked for null before its text is read.
				return screen.findViewById(id) != null && text.equals(text(screen, id));
			}
		});
		assertTrue(text + ", shown: " + (screen.findViewById(id) == null ? null : text(screen, id)), shown);
	}

	/** Waits for a toast with that text. */
	static void toast(final String text) throws Exception {
		boolean shown = Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(last());
			}
		});
		assertTrue("toast " + text + ", last: " + last(), shown);
	}

	/** The last toast's text. */
	static String last() {
		Toast toast = ShadowToast.getLatestToast();
		// Only toasts whose view holds R.id.message are matched by text.
		return toast == null ? null : text(toast.getView(), R.id.message);
	}

	/** The last shown dialog of that kind whose title is that text (null: any title), or null. */
	static <T extends Dialog> T dialog(Class<T> kind, String title) {
		T found = null;
		// All shown dialogs are scanned and the last match kept, so a newer dialog wins over an
		// older one still open.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = (TextView) d.findViewById(R.id.alert_title);
			// A null title matches any dialog. Otherwise the dialog needs an alert_title with
			// exactly that text.
			if (kind.isInstance(d) && d.isShowing() && (title == null || t != null && title.equals(t.getText().toString()))) {
				found = kind.cast(d);
			}
		}
		return found;
	}

	static <T extends Dialog> T untilDialog(final Class<T> kind, final String title) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return dialog(kind, title) != null;
			}
		});
		return dialog(kind, title);
	}

	/** Clicks that button of the dialog shown last. */
	static void clickDialog(int button) {
		// Acts on the latest dialog whether or not it is still showing.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** The host installs a package as Android would: known to the package manager, with its file and launcher activity. */
	static void install(String pkg, int versionCode, String versionName, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		// This gives the package a file path, as installed packages have.
		info.applicationInfo.publicSourceDir = "/data/app/" + pkg + ".apk";
		ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
		// The MAIN/LAUNCHER filter makes the package launchable for the package manager's queries.
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	/** The host sends the system's broadcast about a package to the receiver the manifest declares for it. */
	static void system(String action, String pkg) {
		// setClass sends the broadcast straight to StaticInstallReceiver. The "package:" data is
		// the form Android's package broadcasts carry.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg))
				.setClass(RuntimeEnvironment.getApplication(), StaticInstallReceiver.class));
	}

	static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	static void idle() {
		// Runs only what is already queued on the main looper. Unlike until, it does not run
		// services or wait.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static void until(Callable<Boolean> done) throws Exception {
		// Fails the test when Device.waitFor gives up. The time limit is Device's.
		assertTrue(Device.waitFor(done));
	}
}

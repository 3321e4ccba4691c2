package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import stubs.Device;

/** What the account tests do on screen: start the app, follow the screens it opens, type, click, read toasts. */
class AccountScreens {

	/** The main page, home loaded, signed out (first-run guide seen); intent extras may be given. */
	static MainActivity main(Intent intent) throws Exception {
		Device.start();
		UserMgr.getInstance().destory();
		RuntimeEnvironment.getApplication().getSharedPreferences("GuideActivity", Context.MODE_PRIVATE)
				.edit().putBoolean("flag", true).commit();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup list = (ViewGroup) main.findViewById(R.id.recommend_list_view);
				return main.findViewById(R.id.main_activity).getVisibility() == View.VISIBLE
						&& list != null && list.getChildCount() > 0;
			}
		}));
		return main;
	}

	/** The screen the app opened last (waiting for it), started as Android would. */
	static <T extends Activity> T opened(Class<T> screen) throws Exception {
		final Intent[] next = new Intent[1];
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (i != null) {
					next[0] = i;
				}
				return next[0] != null;
			}
		}));
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, next[0]).setup().get();
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits until that view shows that text. */
	static void shows(final Activity screen, final int id, final String text) throws Exception {
		assertTrue(text + ", shown: " + text(screen, id), Device.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(text(screen, id));
			}
		}));
	}

	/** Signs in on the login page. */
	static void signIn(LoginActivity login, String account, String password) {
		type(login, R.id.edit_acc, account);
		type(login, R.id.edit_pas, password);
		click(login, R.id.btn_login);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Waits for a toast with that text. */
	static void toast(final String text) throws Exception {
		assertTrue("toast " + text + ", last: " + last(), Device.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(last());
			}
		}));
	}

	static String last() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
	}

	static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}
}

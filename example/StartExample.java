/*
 * The start example: starts the store stand-in, opens the app in Robolectric, its host, with the device's part
 * done by stubs.Device, and prints what the screen shows once the home page has loaded.
 * Run it with the README's start command.
 */
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.galdarix.haier.tv6a600.vstoresubclient.Main6A600Activity;
import cn.galdarix.haier.tva800.vstoresubclient.MainActivity;
import cn.galdarix.haier.tva800.vstoresubclient.R;
import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void main() throws Exception {
		// a device on which the first-run guide has been seen
		RuntimeEnvironment.getApplication().getSharedPreferences("GuideActivity", Context.MODE_PRIVATE)
				.edit().putBoolean("flag", true).commit();
		show(MainActivity.class);
	}

	@Test
	public void main6A600() throws Exception {
		show(Main6A600Activity.class);
	}

	private static void show(Class<? extends Activity> start) throws Exception {
		Device.start();
		final Activity activity = Robolectric.buildActivity(start).setup().get();
		Device.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup list = (ViewGroup) activity.findViewById(R.id.recommend_list_view);
				return activity.findViewById(R.id.main_activity).getVisibility() == View.VISIBLE
						&& list != null && list.getChildCount() > 0;
			}
		});
		System.out.println("== " + start.getSimpleName() + " shows:");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

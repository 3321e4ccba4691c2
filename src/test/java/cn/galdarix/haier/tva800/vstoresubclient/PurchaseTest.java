package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.LoginRet;
import cn.galdarix.tv.vstoresubclient.api.NewApiInvoker;
import cn.galdarix.tv.vstoresubclient.component.HorizontalListView;
import cn.galdarix.tv.vstoresubclient.component.PaymentDialog;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.utils.MD5;

import com.solmero.app.payment.api.Payment;
import com.solmero.app.payment.maker.PaymentActivity;

import stubs.Device;
import stubs.StoreServer;

/** Job 18: buying a paid app from its detail page; the billing stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@Test
	public void unpaidAppIsNotDownloaded() throws Exception {
		final Activity detail = openSignedIn("buyer1@example.com", 1);
		assertEquals("6.0元", ((TextView) detail.findViewById(R.id.txtview_app_paystate)).getText().toString());
		final Button buy = (Button) detail.findViewById(R.id.btn_download_app);
		assertEquals("Buy", buy.getText().toString());
		buy.performClick();
		final PaymentDialog dialog = waitForDialog();
		assertEquals("Pay 6.0元 for 雪地赛车?", ((TextView) dialog.findViewById(R.id.alert_msg)).getText().toString());
		dialog.findViewById(R.id.date_packer_set).performClick();
		final Intent pay = waitForStarted(detail, PaymentActivity.class);
		assertTrue(((Payment) pay.getSerializableExtra("payment")).dexInputFile.length() > 0);
		Robolectric.buildActivity(PaymentActivity.class, pay).setup();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, Payment.paymentBuilderRequest.getPaymentResult());
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("Buy", buy.getText().toString());
	}

	@Test
	public void boughtAppDownloadsAtOnce() throws Exception {
		final Button buy = (Button) openSignedIn("buyer2@example.com", 3).findViewById(R.id.btn_download_app);
		assertEquals("Buy", buy.getText().toString());
		StoreServer.markBought("buyer2@example.com", "com.example.karaoke");
		buy.performClick();
		// DownloadService got the start intent: its added-item broadcast turns the button into pause
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Pause".equals(buy.getText().toString());
			}
		}));
	}

	/** Signs in as MainActivity's auto-login does, then opens the detail page of the home tab's recommended app at index. */
	private static Activity openSignedIn(String account, final int index) throws Exception {
		Device.start();
		StoreServer.addAccount(account, "123456");
		RuntimeEnvironment.getApplication().getSharedPreferences("GuideActivity", Context.MODE_PRIVATE)
				.edit().putBoolean("flag", true).commit();
		NewApiInvoker<LoginRet> login = AndroidApiService.getInstance(RuntimeEnvironment.getApplication())
				.login(account, MD5.md5String("123456"));
		login.invoke();
		UserMgr.getInstance().setLoginRet(login.getRet());
		UserMgr.getInstance().setAccount(account);
		final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final HorizontalListView list = (HorizontalListView) main.findViewById(R.id.recommend_list_view);
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > index;
			}
		}));
		list.performItemClick(list.getChildAt(index), index, index);
		return Robolectric.buildActivity(AppDetailActivity.class, waitForStarted(main, AppDetailActivity.class)).setup().get();
	}

	/** Waits until the app has started the given activity (Robolectric only records it) and returns its intent. */
	private static Intent waitForStarted(final Activity from, final Class<?> started) throws Exception {
		final Intent[] found = new Intent[1];
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = Shadows.shadowOf(from).getNextStartedActivity();
				if (next != null && next.getComponent().getClassName().equals(started.getName())) {
					found[0] = next;
				}
				return found[0] != null;
			}
		}));
		return found[0];
	}

	/** Waits for the payment dialog (the start's notice dialog may come before or after it). */
	private static PaymentDialog waitForDialog() throws Exception {
		final PaymentDialog[] found = new PaymentDialog[1];
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog instanceof PaymentDialog) {
						found[0] = (PaymentDialog) dialog;
					}
				}
				return found[0] != null;
			}
		}));
		return found[0];
	}
}

/*
 * Covers buying a paid app from its detail page, driving the app through the screen helpers it
 * extends. The first test signs in through the remembered-account auto-login and taps buy. It
 * confirms the price dialog, follows the payment page the SDK starts, and checks that the unpaid
 * answer leaves the app not downloading. The second test feeds the SDK's update check a plug-in
 * file whose md5 does not match. It checks that the payment page still gets the bundled jar's
 * bytes. The third test marks the app bought on the store server and checks that reopening the
 * page turns buy into an immediate download.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cn.galdarix.tv.vstoresubclient.component.PaymentDialog;

import com.solmero.app.payment.api.Payment;
import com.solmero.app.payment.conn.PaymentDexUpdata;
import com.solmero.app.payment.maker.PaymentActivity;

import stubs.StoreServer;

/** Job 18: buying a paid app from its detail page; the billing stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends Screens {

	@Test
	public void unpaidAppIsNotDownloaded() throws Exception {
		// The account is added to the server and to the login history first, so the main page
		// signs in by itself before tile 1's detail page opens.
		Activity detail = detail(signedIn("buyer1@example.com", "123456"), 1);
		assertEquals("6.0元", text(detail, R.id.txtview_app_paystate));
		Button buy = (Button) detail.findViewById(R.id.btn_download_app);
		assertEquals("购买", buy.getText().toString());
		buy.performClick();
		// the start's notice dialog may come before or after it
		PaymentDialog dialog = untilDialog(PaymentDialog.class, null);
		// The confirm message repeats the same price as the label and adds the app's name.
		assertEquals("确定支付6.0元购买雪地赛车?", text(dialog.getWindow().getDecorView(), R.id.alert_msg));
		// Robolectric only records the activity the SDK starts here, so started() must pick up its
		// intent next.
		dialog.findViewById(R.id.date_packer_set).performClick();
		Intent pay = started(PaymentActivity.class);
		// The Payment extra must already point at a non-empty plug-in file, so the jar is copied
		// before the page starts.
		assertTrue(((Payment) pay.getSerializableExtra("payment")).dexInputFile.length() > 0);
		// The payment page is built by hand from the recorded intent; idle() then runs the
		// messages the plug-in posts to the app's handler.
		screen(PaymentActivity.class, pay);
		idle();
		// The static request holds the plug-in's last answer; false means unpaid.
		assertEquals(false, Payment.paymentBuilderRequest.getPaymentResult());
		// No service start was recorded, so no download began after the unpaid answer.
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("购买", buy.getText().toString());
	}

	@Test
	public void pluginUpdateNotMatchingItsMd5IsNotLoaded() throws Exception {
		Activity context = screen(Activity.class);
		byte[] jar = context.getAssets().open("PaymentRealDex.jar").readAllBytes();
		// Signum 1 keeps the digest positive, and %032x pads it to 32 lowercase hex digits, so a
		// digest whose first byte is 0x0a still begins with "0a".
		final String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(jar)));
		final File update = File.createTempFile("PaymentRealDex", ".jar");
		// The update file's bytes differ from the jar, so its md5 cannot be the one offered with
		// it.
		Files.write(update.toPath(), "other code".getBytes());
		// the update server (not here) offers that file as the plug-in with the bundled plug-in's md5
		new PaymentDexUpdata(context, new Payment(context)) {
			@Override
			public String postRequest(String postUrl, List nameValuePairs) {
				return "{\"ret\":\"0001\",\"sdkVersions\":[{\"filePath\":\"" + update.toURI() + "\",\"md5Str\":\"" + md5 + "\"}]}";
			}
		}.start(false);
		Intent pay = started(PaymentActivity.class);
		PaymentDexUpdata.dismissDialog();
		// The payment's plug-in file still equals the bundled jar byte for byte, so the
		// mismatching update was not copied in.
		assertArrayEquals(jar, Files.readAllBytes(((Payment) pay.getSerializableExtra("payment")).dexInputFile.toPath()));
	}

	@Test
	public void boughtAppDownloadsAtOnce() throws Exception {
		MainActivity main = signedIn("buyer2@example.com", "123456");
		// Before the purchase is recorded, tile 3's detail page offers buy.
		assertEquals("购买", text(detail(main, 3), R.id.btn_download_app));
		StoreServer.markBought("buyer2@example.com", "com.example.karaoke");
		// The detail page is opened again so it reads the bought state afresh.
		Activity detail = detail(main, 3);
		assertEquals("下载", text(detail, R.id.btn_download_app));
		click(detail, R.id.btn_download_app);
		// DownloadService got the start intent: its added-item broadcast turns the button into pause
		untilText(detail, R.id.btn_download_app, "暂停");
	}
}

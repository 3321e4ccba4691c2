/*
 * Runs the payment SDK's start check with bad input, one fault at a time. Each case must show its
 * error code as a toast, leave the static builder null and open no dialog. The last case has a
 * valid builder and removes the active network, which gives 0001.
 */
package com.solmero.app.payment.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.solmero.app.payment.builder.PaymentBuilder;

/** The payment SDK's own checks: each shows its error code and stops before the plug-in is copied or loaded. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	@Test
	public void checksShowErrorCodeAndStop() {
		Context context = RuntimeEnvironment.getApplication();
		new Payment(context).callDestroy();
		// A null builder gives 0002.
		assertStops(context, null, "错误码:0002");
		// A missing handler gives 0003, a blank channel gives 0004, and a zero amount gives 0005.
		assertStops(context, builder("vstore_a800", 6f, null), "错误码:0003");
		assertStops(context, builder(" ", 6f, new Handler()), "错误码:0004");
		assertStops(context, builder("vstore_a800", 0f, new Handler()), "错误码:0005");
		// With no active network, even a valid builder stops with 0001.
		Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertStops(context, builder("vstore_a800", 6f, new Handler()), "错误码:0001");
	}

	private static PaymentBuilder builder(String channel, float money, Handler handler) {
		PaymentBuilder builder = new PaymentBuilder();
		builder.setChannelID(channel);
		builder.setPayMoney(money);
		builder.setHandler(handler);
		return builder;
	}

	private static void assertStops(Context context, PaymentBuilder builder, String code) {
		new Payment(context).callStart(context, builder);
		assertEquals(code, ShadowToast.getTextOfLatestToast());
		// A null static builder shows that the run stopped before the builder was kept for the
		// plug-in step.
		assertNull(Payment.paymentBuilder);
		assertNull(ShadowDialog.getLatestDialog());
	}
}

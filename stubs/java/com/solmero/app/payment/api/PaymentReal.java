/*
 * Stand-in for the billing plug-in com.solmero.app.payment.api.PaymentReal, which the payment SDK copies from the
 * assets (PaymentRealDex.jar) and loads in maker/PaymentActivity. It always answers unpaid: the app's handler
 * (paymentBuilder.getHandler()) gets a PaymentBuilderRequest whose payment result is false; then its page closes.
 */
package com.solmero.app.payment.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solmero.app.payment.builder.PaymentBuilder;
import com.solmero.app.payment.builder.PaymentBuilderRequest;
import com.solmero.app.payment.listener.PaymentAPIListener;

public class PaymentReal implements PaymentAPIListener {
	private static final int VERSION_CODE = 1;

	@Override
	public void callCheckReal(Context context, PaymentBuilder builder) {
		answerUnpaid(context, builder);
	}

	@Override
	public void callPayVBReal(Context context, PaymentBuilder builder) {
		answerUnpaid(context, builder);
	}

	@Override
	public int callVersionCodeReal(Context context, PaymentBuilder builder) {
		answerUnpaid(context, builder);
		return VERSION_CODE;
	}

	@Override
	public boolean callStartReal(Context context, PaymentBuilder builder) {
		answerUnpaid(context, builder);
		return false;
	}

	@Override
	public Handler callUIHandlerReal() {
		return null;
	}

	private void answerUnpaid(Context context, PaymentBuilder builder) {
		PaymentBuilderRequest request = new PaymentBuilderRequest();
		request.setVersionCode(VERSION_CODE);
		request.setBuyID(builder.getBuyID());
		request.setPaymentResult(false);
		request.setPaymentError("unpaid");
		Payment.paymentBuilderRequest = request;
		Message msg = builder.getHandler().obtainMessage();
		msg.obj = request;
		builder.getHandler().sendMessage(msg);
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}

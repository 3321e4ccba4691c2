/*
 * The contract for the class loaded from the plugin jar; PaymentActivity casts the loaded instance
 * to it and calls one method per launch type.
 */
package com.solmero.app.payment.listener;

import android.content.Context;
import android.os.Handler;

import com.solmero.app.payment.builder.PaymentBuilder;

public interface PaymentAPIListener {
	void callCheckReal(Context context, PaymentBuilder builder);
	void callPayVBReal(Context context, PaymentBuilder builder);
	int callVersionCodeReal(Context context, PaymentBuilder builder);
	boolean callStartReal(Context context, PaymentBuilder builder);
	Handler callUIHandlerReal();
}

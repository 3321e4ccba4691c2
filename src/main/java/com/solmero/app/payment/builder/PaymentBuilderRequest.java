/*
 * Holds the outcome fields for one payment report: version code, buy ID, payment ID, a success
 * flag that defaults to failure, error text and extra JSON. Payment keeps one shared instance in a
 * static field and calls callDestroy on it when clearing state.
 */
package com.solmero.app.payment.builder;

import org.json.JSONObject;

/**
 * 上报服务器需要的信息
 */
public class PaymentBuilderRequest {
	/**
	 * -1 means no version code has been set.
	 */
	private int versionCode = -1;

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * Unlike PaymentBuilder, where -1 marks an unset buy ID, this field defaults to 0.
	 */
	private int buyID;

	public void setBuyID(int buyID) {
		this.buyID = buyID;
	}

	public int getBuyID() {
		return buyID;
	}

	private String paymentID = null;

	public void setPaymentID(String paymentID) {
		this.paymentID = paymentID;
	}

	public String getPaymentID() {
		return paymentID;
	}

	private boolean paymentResult = false;// 默认付款失败

	public void setPaymentResult(boolean paymentResult) {
		this.paymentResult = paymentResult;
	}

	public boolean getPaymentResult() {
		return paymentResult;
	}

	private String paymentError = null;

	public void setPaymentError(String paymentError) {
		this.paymentError = paymentError;
	}

	public String getPaymentError() {
		return paymentError;
	}

	private JSONObject otherMessage = null;

	public void setOtherMessage(JSONObject other_message) {
		this.otherMessage = other_message;
	}

	public JSONObject getOtherMessage() {
		return otherMessage;
	}

	/**
	 * Only the three reference fields are nulled; versionCode, buyID and paymentResult keep their
	 * last values.
	 */
	public void callDestroy() {
		if (paymentID != null)
			paymentID = null;
		if (paymentError != null)
			paymentError = null;
		if (otherMessage != null)
			otherMessage = null;
	}
}

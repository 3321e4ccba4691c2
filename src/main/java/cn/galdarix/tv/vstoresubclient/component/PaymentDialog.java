/*
 * A confirm/cancel dialog that inflates its own layout and reports which button was pressed to a
 * DialogInterface.OnClickListener, then dismisses itself. Title and message are held in fields so
 * the setters work before the views exist, and show() reapplies them after super.show() has run
 * onCreate and found the text views.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.R;

/**
 * 自定义提示框
 * 
 */
public class PaymentDialog extends AlertDialog implements
		android.view.View.OnClickListener {

	private final DialogInterface.OnClickListener mCallBack;
	private Button mSetButton;
	private Button mCancelButton;
	private TextView mAlertMsgTextView;
	private TextView mAlertTitleTextView;
	private String mAlertTitle;
	private String mAlertMsg;
	/**
	 * HTML-built message; while non-null, show() displays it in place of mAlertMsg, and setMessage
	 * clears it so plain text wins again.
	 */
	private Spanned spanned = null;

	public PaymentDialog(Context context,
			DialogInterface.OnClickListener callBack) {
		super(context, R.style.auto_dialog);
		mCallBack = callBack;
		mAlertMsg = "";
		mAlertTitle = context.getResources().getString(
				R.string.self_alert_dialog_title);
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.self_alert_dialog);
		mAlertMsgTextView = (TextView) findViewById(R.id.alert_msg);
		mAlertTitleTextView = (TextView) findViewById(R.id.alert_title);
		mSetButton = (Button) findViewById(R.id.date_packer_set);
		mSetButton.setOnClickListener(this);
		mCancelButton = (Button) findViewById(R.id.date_packer_cancel);
		mCancelButton.setOnClickListener(this);
	}

	public void setTitle(CharSequence title) {
		if (mAlertTitleTextView != null)
			mAlertTitleTextView.setText(title);
		// Only the plain String is kept, so any spans in the title are lost when show() sets it
		// again.
		mAlertTitle = title.toString();
	}

	public void setMessage(CharSequence message) {
		if (mAlertMsgTextView != null)
			mAlertMsgTextView.setText(message);
		mAlertMsg = message.toString();
		spanned = null;
	}

	/**
	 * 设置属性
	 * 
	 * @param message
	 */
	public void setMessageHtml(String message) {
		if (mAlertMsgTextView != null)
			mAlertMsgTextView.setText(Html.fromHtml(message));
		// mAlertMsg is left as it was; show() writes it first and then overwrites it with this
		// spanned text.
		spanned = Html.fromHtml(message);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		// The set button maps to BUTTON_POSITIVE and cancel to BUTTON_NEGATIVE; the callback runs
		// before dismiss(), and clicks from any other view id are ignored.
		case R.id.date_packer_set:
			if (mCallBack != null)
				mCallBack.onClick(this, DialogInterface.BUTTON_POSITIVE);
			dismiss();
			break;
		case R.id.date_packer_cancel:
			if (mCallBack != null)
				mCallBack.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			dismiss();
			break;
		}
	}

	public void show() {
		super.show();
		// Order matters: the plain message is written first so that a non-null spanned message can
		// replace it.
		mAlertMsgTextView.setText(mAlertMsg);
		if (spanned != null)
			mAlertMsgTextView.setText(spanned);
		mAlertTitleTextView.setText(mAlertTitle);
	}

}

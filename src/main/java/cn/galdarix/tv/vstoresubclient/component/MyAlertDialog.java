/*
 * A two-button confirm dialog with its own layout. The title and message are cached as strings, so
 * they can be set before the views exist and are applied in show(). Either button reports
 * BUTTON_POSITIVE or BUTTON_NEGATIVE to the callback and then dismisses the dialog.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.R;

public class MyAlertDialog extends AlertDialog implements
		android.view.View.OnClickListener {

	private final DialogInterface.OnClickListener mCallBack;
	private TextView mAlertMsgTextView;
	private String mAlertMsg;
	private String mAlertTitle;
	private TextView mAlertTitleTextView;
	private Button mCancelButton;
	private Button mSetButton;

	public MyAlertDialog(Context context,
			DialogInterface.OnClickListener callBack) {
		// The callback may be null; the buttons then only dismiss.
		super(context, R.style.auto_dialog);
		this.mCallBack = callBack;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_alert_dialog);
		this.mAlertMsgTextView = ((TextView) findViewById(R.id.alert_msg));
		this.mAlertTitleTextView = ((TextView) findViewById(R.id.alert_title));
		this.mSetButton = ((Button) findViewById(R.id.date_packer_set));
		this.mSetButton.setOnClickListener(this);
		this.mCancelButton = ((Button) findViewById(R.id.date_packer_cancel));
		this.mCancelButton.setOnClickListener(this);
		// The confirm button takes the initial focus when the dialog opens.
		this.mSetButton.requestFocus();
		this.mSetButton.setFocusable(true);
	}

	/**
	 * This only has an effect after onCreate; unlike the title and message, button text is not
	 * cached.
	 */
	public void setButtonPositiveText(String btnText) {
		if (this.mSetButton != null)
			this.mSetButton.setText(btnText);
	}

	public void setButtonNegative(String btnText) {
		if (this.mCancelButton != null)
			this.mCancelButton.setText(btnText);
	}

	public void setTitle(CharSequence title) {
		if (this.mAlertTitleTextView != null)
			this.mAlertTitleTextView.setText(title);
		// The text is stored as well, because the views are null until onCreate runs on the first
		// show().
		this.mAlertTitle = title.toString();
	}

	public void setMessage(CharSequence message) {
		if (this.mAlertMsgTextView != null)
			this.mAlertMsgTextView.setText(message);
		this.mAlertMsg = message.toString();
	}

	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.date_packer_set) {
			if (this.mCallBack != null)
				this.mCallBack.onClick(this, DialogInterface.BUTTON_POSITIVE);
			dismiss();
		} else if (viewId == R.id.date_packer_cancel) {
			if (this.mCallBack != null)
				this.mCallBack.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			dismiss();
		}
	}

	public void show() {
		super.show();
		// super.show() runs onCreate the first time, so the views exist here and receive the
		// cached text.
		this.mAlertMsgTextView.setText(this.mAlertMsg);
		this.mAlertTitleTextView.setText(this.mAlertTitle);
	}
}

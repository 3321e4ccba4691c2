/*
 * An update prompt dialog that works like the two-button confirm dialog: the title and message are
 * cached until show(), and either button reports to the callback and then dismisses. It also lets
 * the caller hide the cancel button, and it makes the confirm button unfocusable when cancel is
 * pressed.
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

public class MyUpAlertDialog extends AlertDialog implements
		android.view.View.OnClickListener {
	private final DialogInterface.OnClickListener mCallBack;
	private TextView mAlertMsgTextView;
	private String mAlertMsg;
	private String mAlertTitle;
	private TextView mAlertTitleTextView;
	private Button mCancelButton;
	private Button mSetButton;

	public MyUpAlertDialog(Context context,
			DialogInterface.OnClickListener callBack) {
		super(context, R.style.auto_dialog);
		this.mCallBack = callBack;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_alert_dialog); // 设置弹出框加载的布局
		this.mAlertMsgTextView = ((TextView) findViewById(R.id.alert_msg));// 获取提示内容
		this.mAlertTitleTextView = ((TextView) findViewById(R.id.alert_title));// 获取标题
		this.mSetButton = ((Button) findViewById(R.id.date_packer_set));// 获取确定按钮
		this.mSetButton.setOnClickListener(this);
		this.mCancelButton = ((Button) findViewById(R.id.date_packer_cancel));// 获取取消按钮
		this.mCancelButton.setOnClickListener(this);
		// setFocusable must come before requestFocus, because requestFocus fails on a view that is
		// not focusable.
		this.mSetButton.setFocusable(true);
		this.mSetButton.requestFocus();// 弹出框加载时聚焦
	}

	public void setButtonPositiveText(String btnText) {
		if (this.mSetButton != null)
			this.mSetButton.setText(btnText);
	}

	/**
	 * Like the other button setters, this has no effect before onCreate, since button text is not
	 * cached.
	 */
	public void setButtonNegative(String btnText) {
		if (this.mCancelButton != null)
			this.mCancelButton.setText(btnText);
	}

	/**
	 * The argument is a View visibility constant such as View.GONE, passed straight to the button.
	 */
	public void setCancelBtnVisible(int visible) {
		if (this.mCancelButton != null)
			this.mCancelButton.setVisibility(visible);
	}

	public void setTitle(CharSequence title) {
		if (this.mAlertTitleTextView != null)
			this.mAlertTitleTextView.setText(title);
		// The title is cached because the views exist only after onCreate, and show() reapplies
		// it.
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
			// The confirm button loses focusability only on the cancel path, just before the
			// dialog closes.
			mSetButton.setFocusable(false);
			dismiss();
		}
	}

	public void show() {
		super.show();
		// super.show() creates the views on the first call, so the cached title and message can be
		// applied here.
		this.mAlertMsgTextView.setText(this.mAlertMsg);
		this.mAlertTitleTextView.setText(this.mAlertTitle);
	}
}

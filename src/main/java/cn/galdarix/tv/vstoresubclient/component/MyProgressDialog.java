/*
 * A progress dialog with its own layout, in which setProgress drives a SelfProgressBar and writes
 * the percentage as the message text.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.R;

public class MyProgressDialog extends AlertDialog {

	private TextView mAlertMsgTextView;
	private TextView mAlertTitleTextView;
	private float mPercent;
	private SelfProgressBar mSelfProgressBar;

	public MyProgressDialog(Context context) {
		super(context, R.style.auto_dialog);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_progress_dialog);
		this.mAlertMsgTextView = ((TextView) findViewById(R.id.alert_msg));
		this.mAlertTitleTextView = ((TextView) findViewById(R.id.alert_title));
		this.mSelfProgressBar = ((SelfProgressBar) findViewById(R.id.alert_progressbar));
	}

	/**
	 * Before onCreate the views are null and the title is dropped, because nothing is cached.
	 */
	public void setTitle(CharSequence title) {
		if (this.mAlertTitleTextView != null)
			this.mAlertTitleTextView.setText(title);
	}

	public void setMessage(CharSequence message) {
		if (this.mAlertMsgTextView != null)
			this.mAlertMsgTextView.setText(message);
	}

	/**
	 * This needs onCreate to have run, through show(), because it calls the bar and message views
	 * without null checks. For example, 42 shows "42%" and replaces any message set earlier.
	 */
	public void setProgress(int percent) {
		this.mPercent = percent;
		this.mSelfProgressBar.setProgress(percent);
		this.mAlertMsgTextView.setText(percent + "%");
	}
}

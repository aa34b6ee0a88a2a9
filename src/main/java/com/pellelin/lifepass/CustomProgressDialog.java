/*
 * Shows the progress layout in a dialog with the app's custom dialog style, and lets callers
 * change the message text while it runs.
 */
package com.pellelin.lifepass;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.custom_dialog);
		setContentView(R.layout.progress_dialog);
	}

	public void setMessage(String msg) {
		((TextView) findViewById(R.id.progress_dialog_msg)).setText(msg);
	}
}

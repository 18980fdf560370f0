/*
 * Horizontal progress dialog shared through the extender; prepare stores its title and maximum,
 * and they are applied on every showing. Cancelling or dismissing it clears
 * extender.progressDialog, which setValue treats as the stop signal, and getProgressDialog then
 * creates a fresh instance next time.
 */
package com.brivavik;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class ProgressDlg extends DialogBase {
	public ProgressDlg(Activity activity) {
		super(activity);
	}
	
	public void prepare(CharSequence title, int max) {
		this.title = title;
		maxValue = max;
	}

	public void prepare(int title, int max) {
		this.title = extender.activity.getText(title);
		maxValue = max;
	}
	
	CharSequence title;
	int maxValue;
	
	public void setValue(final int value) throws MessageException {
		// Throwing the shared cancel exception lets a Job's run() stop once the user cancels, and
		// MsgBox shows nothing for it.
		if (extender.progressDialog == null)
			throw MessageException.cancel;
		extender.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (extender.progressDialog != null && dialog != null)
					((ProgressDialog)dialog).setProgress(value);
			}
		});
	}

	 public void dismiss() {
		 extender.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (extender.progressDialog != null && dialog != null) {
					// The body runs on the UI thread, so dismiss may be called from a worker
					// thread, as Job does.
					extender.activity.dismissDialog(getID());
					extender.progressDialog = null;
				}
			}
		});
	 }	 
	
	 @Override
	protected void onInitialize() {
		super.onInitialize();
		
		((ProgressDialog)dialog).setMessage(title);
		((ProgressDialog)dialog).setMax(maxValue);
	}
	 
	 @Override
	Dialog onCreateDialog() {
		ProgressDialog dialog = new ProgressDialog(extender.activity);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
         	   extender.progressDialog = null;
            }
        });
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		return dialog;
	}
}

/*
 * Runs run() on a new background thread while the extender's progress dialog, if the activity has
 * one, is shown. A MessageException is reported through MsgBox on the UI thread, and the progress
 * dialog is dismissed in every case. finalization() is then posted to the UI thread, even when
 * run() failed.
 */
package com.brivavik;

import android.app.Activity;

public abstract class Job {
	protected abstract void run() throws MessageException;      // Executes in separate thread
	protected abstract void finalization();                     // Executes in UI thread after completion

	final public void start(final Activity activity) {
		ActivityExtensionImpl extender = ActivityExtensionImpl.getExtender(activity);
		if (extender != null)
			extender.getProgressDialog().show();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Job.this.run();                    // User-defined code
				} catch (MessageException ex) {
					activity.runOnUiThread(new Runnable() {        // Show the error in UI thread
						public void run() {
							MsgBox.show(activity, ex);
						}
					});
				} finally {
					if (extender != null) {
						extender.getProgressDialog().dismiss();
					}					
				}

				activity.runOnUiThread(new Runnable() {
					public void run() {
						Job.this.finalization();
					}
				});
			}
		}).start();        // Thread starts immediately
	}
}

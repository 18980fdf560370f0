/*
 * A ListActivity that hands dialog creation, dialog preparation and the progress dialog lookup to
 * one ActivityExtensionImpl built on itself.
 */
package com.brivavik;

import android.app.Dialog;
import android.app.ListActivity;

public class ListActivityExt extends ListActivity {
	/**
	 * Final, so every dialog callback reaches the same helper.
	 */
	final ActivityExtensionImpl extender = new ActivityExtensionImpl(this);

	@Override
	protected Dialog onCreateDialog(int id) {
		return extender.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The dialogs look up their views here. A device has run the dialog's onCreate by now
		// and create() does nothing; a host that prepares before creating needs the call.
		dialog.create();
		extender.onPrepareDialog(id, dialog);
	}

	public ProgressDlg getProgressDialog() {
		return extender.getProgressDialog();
	}
}

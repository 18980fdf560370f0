package com.brivavik;

import android.app.Dialog;
import android.app.ListActivity;

public class ListActivityExt extends ListActivity {
	final ActivityExtensionImpl extender = new ActivityExtensionImpl(this);

	@Override
	protected Dialog onCreateDialog(int id) {
		return extender.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The dialog's views exist only after its onCreate, which a device has already run here.
		dialog.create();
		extender.onPrepareDialog(id, dialog);
	}

	public ProgressDlg getProgressDialog() {
		return extender.getProgressDialog();
	}
}

/*
 * Keeps per-activity state for the dialog helpers: a list of DialogBase objects whose index
 * doubles as the id passed to the activity's dialog callbacks, and one lazily created ProgressDlg
 * that Job reuses.
 */
package com.brivavik;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

class ActivityExtensionImpl {
	public static ActivityExtensionImpl getExtender(Activity activity) {
		// Only a ListActivityExt carries an extender; any other activity gets null.
		if (activity instanceof ListActivityExt)
			return ((ListActivityExt)activity).extender;
		return null;
	}

	final List<DialogBase> dialogs = new ArrayList<DialogBase>();
	final Activity activity;
	
	public ActivityExtensionImpl(Activity activity) {
		this.activity = activity;
	}

	public Dialog onCreateDialog(int id) {
		Dialog res = null;
		// Ids outside the list give a null dialog instead of throwing.
		if (0 <= id && id < dialogs.size()) {
			DialogBase a = dialogs.get(id);
			if (a != null) {
				res = a.onCreateDialog();
				a.dialog = res;
			}
		}
		return res;
	}
	
	public void onPrepareDialog(int id, Dialog dlg) {
		DialogBase dialog = dialogs.get(id);
		dialog.onPrepareDialog();
	}

	ProgressDlg progressDialog;
	
	public ProgressDlg getProgressDialog() {
		if (progressDialog == null)
			progressDialog = new ProgressDlg(activity);
		return progressDialog;
	}
}

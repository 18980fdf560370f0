/*
 * Base for dialogs that register with their activity's extender when constructed, taking the next
 * list index as their id. show() asks the activity for that id, the extender then calls
 * onCreateDialog and stores the result in dialog, and each later prepare runs onPrepare once and
 * onInitialize every time.
 */
package com.brivavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public abstract class DialogBase {
	final ActivityExtensionImpl extender;
	private final int id;
	Dialog dialog;
	
	public DialogBase(Activity activity) {
		extender = ActivityExtensionImpl.getExtender(activity);
		id = extender.dialogs.size();
		extender.dialogs.add(this);
	}
	
	public int getID() {
		return id;
	}
	
	protected void onPrepare() {
	}
	protected void onInitialize() {
	}
	
	boolean prepared;
	
	void onPrepareDialog() {
		if (!prepared) {
			prepared = true;
			onPrepare();
		}
		onInitialize();
	}
	
	static final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	};
	
	protected void onAccept() {
	}

	public View findViewById(int id) {
		// Works only after onCreateDialog has stored dialog; until then dialog is null.
		return dialog.findViewById(id);
	}
	
	public Button getButton(int whichButton) {
		return ((AlertDialog)dialog).getButton(whichButton);		
	}

	public void show() {
		extender.activity.showDialog(id);
	}
	
	abstract Dialog onCreateDialog();
}

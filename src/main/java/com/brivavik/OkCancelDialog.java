/*
 * Builds an AlertDialog around a layout resource, with an accept button that calls onAccept and a
 * Cancel button that cancels the dialog. Both buttons are looked up on the first prepare, after
 * which the accept label can be changed on the live button.
 */
package com.brivavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

public class OkCancelDialog extends DialogBase {
	CharSequence acceptTitle;
	
	public OkCancelDialog(Activity activity, int resource) {
		// An icon of -1 means no icon is set, and a null title leaves the title unset.
		this(activity, resource, null, -1);
	}
	public OkCancelDialog(Activity activity, int resource, CharSequence title, int icon) {
		this(activity, resource, title, icon, "OK");
	}
	public OkCancelDialog(Activity activity, int resource, CharSequence title, int icon, CharSequence acceptTitle) {
		super(activity);
		this.title = title;
		this.icon = icon;
		this.acceptTitle = acceptTitle;
		this.resource = resource;
	}
	
	private CharSequence title;
	private int icon;
	private int resource;
	
	public int getResource() {
		return resource;
	}
	
	public CharSequence getTitle() {
		return title;
	}
	
	public int getIcon() {
		return icon;
	}
	
	public CharSequence getAcceptTitle() {
		return acceptTitle;
	}
	
	public void setAcceptTitle(CharSequence title) {
		acceptTitle = title;
		// okButton is set only after the first prepare; before the dialog is created,
		// onCreateDialog picks up the stored label instead.
		if (okButton != null)
			okButton.setText(title);
	}

	private Button okButton;
	private Button cancelButton;
	
	public Button getOKButton() {
		return okButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	@Override
	protected void onPrepare() {
		// The buttons exist only once the AlertDialog has been created, so they cannot be fetched
		// in the constructor.
		okButton = getButton(AlertDialog.BUTTON_POSITIVE);
		cancelButton = getButton(AlertDialog.BUTTON_NEGATIVE);
	}
	
	@Override
	Dialog onCreateDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(extender.activity); 
		if (title != null)
			ad.setTitle(title);
		if (icon != -1)
			ad.setIcon(icon);
		ad.setView(extender.activity.getLayoutInflater().inflate(getResource(), null));
		ad.setCancelable(true);
		ad.setPositiveButton(acceptTitle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onAccept();
			}
		});
		ad.setNegativeButton("Cancel", cancelListener);
		return ad.create();
	}
}

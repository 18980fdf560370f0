/*
 * Shows simple alert dialogs with one OK button that only closes them.
 */
package com.brivavik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class MsgBox {
	private static final DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	public static void show(Context cx, CharSequence title, CharSequence message) {
		AlertDialog.Builder b = new AlertDialog.Builder(cx);
		b.setMessage(message);
		b.setTitle(title);
		b.setPositiveButton("OK", emptyListener);
		AlertDialog d = b.create();
		d.show();
	}
	
	public static void show(Context cx, Exception ex) {
		// An exception with a null or empty message, such as MessageException.cancel, produces no
		// dialog; others get one titled Error.
		String msg = ex.getMessage();
		if (msg != null && msg.length() > 0)
			show(cx, "Error", msg);
	}
}

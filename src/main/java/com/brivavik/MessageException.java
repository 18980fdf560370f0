/*
 * Checked exception whose message is shown to the user; the shared cancel instance has no message,
 * so MsgBox.show displays nothing for it.
 */
package com.brivavik;

import android.content.Context;

public class MessageException extends Exception {
	private static final long serialVersionUID = 1L;
	public static final MessageException cancel = new MessageException();

	private MessageException() {
	}
	
	public MessageException(Exception ex) {
		super(ex.getMessage(), ex);
	}
	
	public MessageException(String msg) {
		super(msg);
	}

	public MessageException(int msgResId) {
	}

	public CharSequence getMessage(Context cx) {
		return getMessage();
	}
}

/*
 * Drives Robolectric from the test thread. launch builds the activity the intent resolves to and
 * keeps its controller for later lifecycle calls, and every action idles the main looper and then
 * settles, polling until listings and progress dialogs are done. The row helpers find rows by the
 * text of row_tv, so rows, row, check, click and contextMenu all share one index: the ListView's
 * child position.
 */
package com.brivavik.filelocker;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The host's part for the tests and the start: launches activities, waits for the app's threads, works its views. */
final class Ui {
	/**
	 * The controller of the last launched activity. Each launch replaces it, and tests use it for
	 * newIntent and lifecycle steps.
	 */
	static ActivityController<DirectoryBrowser> controller;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the package manager resolves for the intent, and waits for its listing. */
	@SuppressWarnings("unchecked")
	static DirectoryBrowser launch(Intent intent) throws Exception {
		// Setting the package limits resolution to this app's activities.
		intent.setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		// The class is the one the manifest resolves, so the intent's action picks the activity as
		// it would on a device, and setup takes it through creation until it is visible.
		controller = Robolectric.buildActivity((Class<DirectoryBrowser>)Class.forName(info.activityInfo.name), intent).setup();
		settle(controller.get());
		return controller.get();
	}

	/** One of the app's VIEW_* intents with its folder extra. */
	static Intent view(String action, String folder) {
		return new Intent("com.brivavik.filelocker." + action).putExtra("folder", folder);
	}

	static Intent launcher() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/**
	 * Polls up to 1000 times with 10 ms sleeps, about ten seconds plus idle time, running queued
	 * main-thread work before each check. It fails if the condition never holds.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// The sleep gives background work time to post its results to the main looper.
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Waits until no listing or progress dialog is under way and every row's file is there. */
	static void settle(DirectoryBrowser a) throws InterruptedException {
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && d.isShowing()) return false;
			for (int i = 0; i < a.getListAdapter().getCount(); i++) {
				FileItem item = (FileItem)a.getListAdapter().getItem(i);
				// A row whose file is gone means the list still shows the state from before a lock
				// or unlock renamed that file.
				if (item.isPleaseWait() || !item.getFile().exists()) return false;
			}
			return true;
		});
	}

	/** The text of each row that the list shows. */
	static List<String> rows(DirectoryBrowser a) {
		// Idling first lets pending adapter changes be laid out before the children are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> res = new ArrayList<String>();
		ListView list = a.getListView();
		// Only laid-out children are read, so rows scrolled out of view are missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			View tv = list.getChildAt(i).findViewById(R.id.row_tv);
			// A row without row_tv falls back to its first child, read as a TextView.
			res.add(((TextView)(tv != null ? tv : ((ViewGroup)list.getChildAt(i)).getChildAt(0))).getText().toString());
		}
		return res;
	}

	static View row(DirectoryBrowser a, String text) {
		int i = rows(a).indexOf(text);
		assertTrue(text + " is not shown", i >= 0);
		return a.getListView().getChildAt(i);
	}

	/** Taps the row's icon, which checks or unchecks its file. */
	static void check(DirectoryBrowser a, String text) {
		row(a, text).findViewById(R.id.row_icon).performClick();
	}

	/** Taps the row and waits for what it started. */
	static void click(DirectoryBrowser a, String text) throws InterruptedException {
		// The child index serves as the adapter position, which holds only while the list is
		// scrolled to the top.
		a.getListView().performItemClick(row(a, text), rows(a).indexOf(text), 0);
		settle(a);
	}

	/** Long-presses the row and picks the context menu's item with this title. */
	static void contextMenu(DirectoryBrowser a, String text, String title) {
		// The context menu appears as the latest dialog, and its items are matched by title.
		a.getListView().showContextMenuForChild(row(a, text));
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				items.performItemClick(null, i, 0);
				return;
			}
		fail(title + " is not in the menu");
	}

	static AlertDialog dialog() {
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	/**
	 * Looks the field up in the latest dialog, so the dialog holding it must be the one on top.
	 */
	static void type(int id, String text) {
		((EditText)dialog().findViewById(id)).setText(text);
	}

	static Button ok() {
		return dialog().getButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** Types the password into the Lock dialog's two fields and accepts it. */
	static void confirm(DirectoryBrowser a, String pwd) throws InterruptedException {
		type(R.id.passwordEdit, pwd);
		type(R.id.confirmPasswordEdit, pwd);
		accept(a);
	}

	static TabHost tabs(Activity a) {
		return (TabHost)a.findViewById(R.id.tabhost);
	}

	/** Presses the latest dialog's OK and waits for what it started. */
	static void accept(DirectoryBrowser a) throws InterruptedException {
		// A disabled OK means the dialog rejected its input, so the test stops here.
		assertTrue("OK is disabled", ok().isEnabled());
		ok().performClick();
		// Idling lets the work started by OK show its progress dialog before settle looks for one.
		shadowOf(Looper.getMainLooper()).idle();
		settle(a);
	}
}

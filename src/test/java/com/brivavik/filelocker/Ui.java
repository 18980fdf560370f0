package com.brivavik.filelocker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part for the tests and the start: launches activities and waits for the app's threads. */
final class Ui {
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the package manager resolves for the intent, and waits for its listing. */
	static DirectoryBrowser launch(Intent intent) throws Exception {
		intent.setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		Class<? extends DirectoryBrowser> cls = Class.forName(info.activityInfo.name).asSubclass(DirectoryBrowser.class);
		DirectoryBrowser a = Robolectric.buildActivity(cls, intent).setup().get();
		listed(a);
		return a;
	}

	static Intent launcher() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Waits until the listing's "please wait" row is gone. */
	static void listed(DirectoryBrowser a) throws InterruptedException {
		waitFor(() -> {
			for (int i = 0; i < a.getListAdapter().getCount(); i++)
				if (((FileItem)a.getListAdapter().getItem(i)).isPleaseWait()) return false;
			return true;
		});
	}

	/** The text of each row that the list shows. */
	static List<String> rows(DirectoryBrowser a) {
		List<String> res = new ArrayList<String>();
		ListView list = a.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View tv = list.getChildAt(i).findViewById(R.id.row_tv);
			res.add(((TextView)(tv != null ? tv : ((ViewGroup)list.getChildAt(i)).getChildAt(0))).getText().toString());
		}
		return res;
	}
}

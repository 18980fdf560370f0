/*
 * Shows the preference screen from R.xml.prefs and keeps the "permanentNotification" option
 * enabled only while "unlockedNotification" is on. Clicking either of these two options rechecks
 * that rule and asks BootReceiver to refresh the notification.
 */
package com.brivavik.filelocker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class LockerPreferenceActivity extends PreferenceActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		updateEnabling();
	}	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
	{
		if (preference.getKey().equals("unlockedNotification") ||
			preference.getKey().equals("permanentNotification"))
		{
			updateEnabling();
			BootReceiver.updateNotification(this, true);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	private void updateEnabling()
	{
		Preference permanent = findPreference("permanentNotification");
		SharedPreferences prefs = DirectoryBrowser.getPrefs(this, MODE_WORLD_READABLE);
		// An unset "unlockedNotification" counts as on, so the permanent option starts enabled.
		permanent.setEnabled(prefs.getBoolean("unlockedNotification", true));
	}
}

/*
 * Sets up process-wide services when the application starts: an audio notification channel and an
 * activity lifecycle hook that untracks each destroyed activity. It also makes the code cache
 * directory read-only and starts the ACRA crash reporter, which sends JSON reports over HTTP
 * tagged with the stored user and device ids. Each step catches and logs its own exceptions, so
 * one failure does not stop the rest of onCreate.
 */
package net.zalrifen.games.app;

import app.core.AppLog;
import app.core.CrashReport;
import app.media.NotificationHelper;
import tracking.ActivityTracker;
import app.ui.AppUtils2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.acra.ACRA;

import org.acra.ErrorReporter;
import org.acra.data.StringFormat;

import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;

public class BaseApplication extends Application
{
	private void addReportExtras()
	{
		  try
		  {
				ErrorReporter errorReporter = ACRA.getErrorReporter();

				int userId = getUserId(this);
				String deviceId = AppUtils2.getStringPreference(this, "db_device_id");

				// Only a positive id is attached. getUserId yields 0 when the preference is absent
				// or reading fails, and that default is left out of reports.
				if(userId > 0)
					 errorReporter.putCustomData("user_id", String.valueOf(userId));
						
				if(deviceId != null)
					 errorReporter.putCustomData("device_id", deviceId);
		  }
		  catch(Exception e)
		  {
				AppLog.logException(e);
		  }
	}

	private void makeCodeCacheReadOnly()
	{
		try
		{
			// The boolean from setReadOnly is not checked; only thrown exceptions are logged.
			getCodeCacheDir().setReadOnly();
		}
		catch(Exception e)
		{
			AppLog.logException(e);
		}
	}

	private int getUserId(Context context)
	{
		int userId = 0;

		try
		{
			String userIdString = AppUtils2.getStringPreference(context, "db_user_id");

			if(userIdString != null)
				userId = AppUtils2.parseIntOrDefault(userIdString);
		}
		catch(Exception e)
		{
			AppLog.logException(e);
		}

		return userId;
	}

	private void initCrashReporter()
	{
		try
		{
			ACRA.init(this, new CoreConfigurationBuilder()
				 .withBuildConfigClass(CrashReport.class)
				 .withReportFormat(StringFormat.JSON)
				 .withPluginConfigurations(new HttpSenderConfigurationBuilder().withUri("https://reports.example/app_php/crash_report.php").build()));

			// Runs only when ACRA.init returns normally, because an exception there jumps to the
			// catch and skips the extras.
			addReportExtras();
		}
		catch(Exception e)
		{
			AppLog.logException(e);
		}
	}

	private void registerLifecycleCallbacks()
	{
		try
		{
			registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
			{
				@Override
				public void onActivityStopped(Activity a) { }

				@Override
				public void onActivityStarted(Activity a) { }

				@Override
				public void onActivitySaveInstanceState(Activity a, Bundle b) { }

				@Override
				public void onActivityResumed(Activity a) { }

				@Override
				public void onActivityPaused(Activity a) { }

				@Override
				public void onActivityDestroyed(Activity a)
				{
					// This is the only callback that acts; all the others are empty.
					ActivityTracker.untrack(a);
				}

				@Override
				public void onActivityCreated(Activity a, Bundle b) { }
			});
		}
		catch(Exception e)
		{
			AppLog.logException(e);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		NotificationHelper.createAudioChannel(this);
		registerLifecycleCallbacks();

		AppLog.logWarning("app11", "BaseApplication onCreate !");

		makeCodeCacheReadOnly();
		initCrashReporter();
	}
}

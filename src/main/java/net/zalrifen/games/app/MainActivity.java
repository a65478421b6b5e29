/*
 * Hosts the app's main screen and passes Android callbacks on to the app's helpers. Static
 * currentActivity and isStarted let other code reach the visible activity; they are set in
 * onCreate and onStart and cleared in onStop. A notification action id is read from the intent and
 * cleared so it acts once. It goes to StartupLoader on a fresh start, or to ActivityHolder on a
 * later resume. Activity and permission results are handled by request code, and back presses go
 * through in-app handlers before a second press within two seconds finishes the activity.
 */
package net.zalrifen.games.app;

import app.auth.AuthUtils;
import app.billing.BillingConnector;
import app.billing.OwnerErrorParser;
import app.billing.PendingPurchaseUtils;
import app.core.AppLog;
import app.core.PageAnalyticsLogger;
import app.core.StartupLoader;
import app.device.ExportDialog;
import app.device.DeviceListAdapter;
import app.notif.NotifRepository;
import app.page.PageState;
import app.service2.LegacyMessenger;
import app.service2.PlayerMessenger;
import app.state.AppState;
import app.ui.AccountFlow;
import app.ui.AppUtils2;
import app.ui.HistoryMenuHelper;
import app.ui.ViewUtils;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import app.fcm.FcmRegistrar;

import banner.BannerManager;

import notification.ActivityHolder;

import net.zalrifen.games.customview.DeviceListView;

import permission.AdapterNotifier;
import app.permission.PermissionChecker;
import permission.PermissionRequester;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity
{
	 public static AppCompatActivity currentActivity;
	 public static boolean isStarted;

	 /**
	  * Set by a back press that no handler consumed and cleared 2000 ms later. While it is set,
	  * the next back press exits.
	  */
	 private boolean exitPending;
	 private Toast exitToast;
	 /**
	  * Created in onCreate before the early return for restored state, so onResume and
	  * requestBanner can rely on it.
	  */
	 private BannerManager bannerManager;

	 private void handleNewIcon(Intent data)
	 {
		  try
		  {
				Bundle extras = data.getExtras();
				// A result without extras throws here and is only logged.
				Bitmap newIcon = (Bitmap)extras.getParcelable("data");

				newIcon = ViewUtils.toCircleBitmap(newIcon);

				final DeviceListView listView = findViewById(R.id.device_list_id);

				DeviceListAdapter deviceListAdapter = (DeviceListAdapter)listView.getAdapter();
				int selectedPosition = deviceListAdapter.getSelectedPosition();

				// The same selected position updates the row and supplies the deviceId sent with
				// the Base64 icon, so both refer to one device.
				deviceListAdapter.setFieldValue(selectedPosition, "new_icon", newIcon);

				ExportDialog.updateDeviceData(this, deviceListAdapter.getItem(selectedPosition).deviceId, ViewUtils.bitmapToBase64(newIcon), null);
		  }
		  catch(Exception e)
		  {
				AppLog.saveErrorLog(this, "mact-1002", e);
		  }
	 }

	 private void goHome()
	 {
		  try
		  {
				// Moves the user to the home screen without finishing this activity.
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
		  }
		  catch(Exception e)
		  {
				AppLog.saveErrorLog(this, "mact-1001", e);
		  }
	 }

	 // Reads the notification action id and clears it so it is handled only once
	 private int consumeNotifActionId()
	 {
		try
		{
				int notifActionId = 0;
				Intent intent = getIntent();

				if(intent != null)
				{
					 notifActionId = intent.getIntExtra("notif_extra_id", 0);
					 // 0 means no action. A positive id is overwritten with 0 and the intent
					 // stored back, so a later read of the same intent returns 0.
					 if(notifActionId > 0)
					 {
						  intent.putExtra("notif_extra_id", 0);
						  setIntent(intent);
					 }
			  }
					
			  return notifActionId;
		}
		catch(Exception e)
		{
			AppLog.logException(e);
		}

		return 0;
	 }

	 private void clearExitPending()
	 {
		  exitPending = false;
	 }

	 private void handleBackPress()
	 {
		  try
		  {
				// In-app back navigation always goes first, even while an exit is pending.
				if(ViewUtils.onBackNavigate(this, true))
					 return;

				// Second back press while the exit toast is pending
				if(exitPending)
				{
					 // With a purchase pending, the activity is only sent to the background and is
					 // not finished.
					 if(PendingPurchaseUtils.hasPendingPurchase(this))
					 {
						  goHome();

						  return;
					 }

					 if(exitToast != null)
						  exitToast.cancel();
					 if(AppState.toast != null)
					 AppState.toast.cancel();

					 finish();

					 return;
				}

				// These handlers run only while no exit is pending; once exitPending is set, the
				// next press skips them and exits.
				if(ViewUtils.handleBack(this))
					 return;

				if(AuthUtils.selectAuthTabForFragment(this))
					 return;

				// Example: a press at 0 ms arms the exit and shows the toast. A press at 1500 ms
				// finishes the activity, while one at 2500 ms shows the toast again.
				exitPending = true;

				String msg = getResources().getString(R.string.dialog_exit_msg);
				exitToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
				exitToast.show();

			   MainActivity activity = this;
			   Handler handler = new Handler();
				
				handler.postDelayed(() -> activity.clearExitPending(), 2000);
		  }
		  catch(Exception e)
		  {
				AppLog.logException(e);
		  }
	 }

	 private void setupBackHandler()
	 {
		  try
		  {
				// The enabled callback is bound to this activity's lifecycle, so every back press
				// reaches handleBackPress.
				getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
				{
					 @Override
					 public void handleOnBackPressed()
					 {
						  handleBackPress();
					 }
				});
		  }
		  catch(Exception e)
		  {
				AppLog.logException(e);
		  }
	 }
	 
	public static void launchDialog(AppCompatActivity activity)
	{
		try
		{
			// Constructing PlayerMessenger is the whole action; the instance is not kept.
			new PlayerMessenger(activity);
		}
		catch(Exception e)
		{
			AppLog.logException(e);
		}
	}

	private void stopDialogs()
	{
		LegacyMessenger.cancelPendingMessages();
	}

	@Override
	 public boolean dispatchTouchEvent(MotionEvent ev)
	 {
		  // Each finger lift builds a PageAnalyticsLogger for currentActivity. The event is then
		  // dispatched normally and its result returned unchanged.
		  if(ev.getAction() == MotionEvent.ACTION_UP)
				new PageAnalyticsLogger(currentActivity);

		  return super.dispatchTouchEvent(ev);
	 }

	/**
	 * Called by StartupLoader once the main layout is set: the activity it set up is the current one.
	 */
	public static void initialize(AppCompatActivity activity) {
		currentActivity = activity;
	}

	public void requestBanner(WeakReference<MainActivity> activityRef, int containerId, BannerManager.BannerCallback callback) {
		bannerManager.request(activityRef, containerId, callback);
	}

	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		  super.onActivityResult(requestCode, resultCode, data);

		  AppLog.logDebug("app11", "requestCode = " + String.valueOf(requestCode));

		  // Only code 1 checks resultCode, applying the icon on RESULT_OK. Codes 2, 5 and 3 act on
		  // any result, and other codes are ignored.
		  switch(requestCode)
		  {
				// new device icon
				case 1:
				{
					 try
					 {
						  if(resultCode == RESULT_OK)
								handleNewIcon(data);
					 }
					 catch(Exception e)
					 {
						  AppLog.logException(e);
					 }

					 break;
				}

				case 2:
				{
					 try
					 {
						  AccountFlow.handleGoogleSignInResult(this, data);
					 }
					 catch(Exception e)
					 {
						  AppLog.logException(e);
					 }
					 
					 break;
				}

				case 5:
				{
					 try
					 {
						  AuthUtils.handleGoogleSignInResult(this, data);
					 }
					 catch(Exception e)
					 {
						  AppLog.logException(e);
					 }

					 break;
				}

				case 3:
				{
					 try
					 {
						  HistoryMenuHelper.stopLoading(this);
						  ViewUtils.dismissDialog();

					}
					 catch(Exception e)
					 {
						  AppLog.logException(e);
					 }
					 
					 break;
				}
		  }
	 }

	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		  super.onCreate(savedInstanceState);

		  AppLog.logWarning("app20", "OnCreate");

		  currentActivity = this;
		  bannerManager = new BannerManager();

		  OwnerErrorParser.parseOwnerError(null);
		  AppUtils2.loadTimeZoneIds(true);
		  
		  setupBackHandler();

		  // Reading the id here also clears it, so the onResume that follows sees 0 and the id
		  // reaches StartupLoader instead of ActivityHolder.
		  int notifActionId = consumeNotifActionId();

		  AppLog.logWarning("app20", "notifActionId = " + String.valueOf(notifActionId));

		  PendingPurchaseUtils.setPendingPurchase(this, null);
		  FcmRegistrar.register(this);

		  // Restored from a saved state: restart the activity fresh
		  if(savedInstanceState != null)
		  {
				// A recreated instance starts a new MainActivity and finishes itself instead of
				// restoring, so StartupLoader is skipped.
				startActivity(new Intent(this, MainActivity.class));
				new PageAnalyticsLogger(currentActivity);

				finish();

				return;
		  }

		  new StartupLoader(this, notifActionId, null);
	 }

	 @Override
	 protected void onDestroy()
	 {
		  super.onDestroy();

		  BillingConnector.endConnection();

		  stopDialogs();
	 }

	 @Override
	 public void invalidateOptionsMenu() { }

	 @Override
	 protected void onNewIntent(Intent intent)
	 {
		  super.onNewIntent(intent);

		  AppLog.logWarning("app22", "onNewIntent !");

		  // Storing the new intent lets the next onResume read its notification id; without it,
		  // getIntent keeps returning the older intent.
		  setIntent(intent);
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item)
	 {
		  // The toggle gets the item first; if it handles the item, processing stops there.
		  if(AppState.appContext.getToggle().onOptionsItemSelected(item))
				return true;

		  return super.onOptionsItemSelected(item);
	 }

	 @TargetApi(Build.VERSION_CODES.M)
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	 {
		super.onRequestPermissionsResult(requestCode, permissions, results);

		switch(requestCode)
		{
			// notification permission
			case 1:
			{
				try
				{
					// Below Android 13 (API 33), nothing is done.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
						break;

					if(PermissionChecker.hasNotificationPermission(this))
					{
						AppUtils2.setStringPreference(this, "allow_notif", "allow_ok");
						break;
					}

					// While the system still advises a rationale, nothing more happens; otherwise
					// a request is made with code 101 and PermissionRequester is shown. An empty
					// permissions array throws here and is logged.
					if(shouldShowRequestPermissionRationale(permissions[0]))
						break;

					PermissionChecker.requestPermission(this, 101);
					(new PermissionRequester(this, 101)).show();
				}
				catch(Exception e)
				{
					AppLog.logException(e);
				}

				break;
			}
		}
	 }

	 @Override
	 protected void onResume()
	 {
		  super.onResume();
			bannerManager.resume();

		  AppLog.logWarning("app20", "onResume !");

		  new AdapterNotifier(this, null).notifyAdapter();
		  PermissionRequester.checkPending(this);

		  String pageName = ViewUtils.getCurrentPageName(this);
		  NotifRepository.updateFor(this, pageName);

		  // hasError is a one-shot flag cleared on resume. The devices resync only when the
		  // current page is page_devices.
		  if(AppState.hasError)
		  {
				AppState.hasError = false;

				if((pageName != null) && pageName.equals("page_devices"))
					 ExportDialog.syncDevices(this, true);
		  }

		  // An id arriving through onNewIntent is picked up here and handed to ActivityHolder.
		  int notifActionId = consumeNotifActionId();

		  AppLog.logWarning("app22", "onResume notifActionId = " + String.valueOf(notifActionId));

		  if(notifActionId > 0)
				new ActivityHolder(this, notifActionId, true);
	 }

	 @Override
	 protected void onSaveInstanceState(Bundle outState)
	 {
		  super.onSaveInstanceState(outState);
		  PageState.saveState(outState);
	 }

	 @Override
	 public void onStart()
	 {
		  super.onStart();

		  currentActivity = this;
		  isStarted = true;
	 }

	 @Override
	 public void onStop()
	 {
		  super.onStop();

		  // Clearing to null shows other code that no activity is visible while this one is
		  // stopped.
		  currentActivity = null;
		  isStarted = false;
	 }
}

/*
 * Connects the native mti library to a separate app by broadcast. sendMTIMessage broadcasts each
 * JSON command on the prefix plus "command" action, and answers on the prefix plus "listener"
 * action reach MTIReceiver, which passes them to the native receiveMTIMessage. initialize must run
 * first, because sending does nothing while no context is stored. For Api.init and Api.findServer,
 * a TIMEOUT result is prepared and handed to native code after 5000 ms unless an answer cancels it
 * first. All state is static and shared between calls.
 */
package de.velravik.android.mti.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import de.velravik.android.mti.enums.ApiError;

public class MTIHelper
{
	public static final String BROADCAST_PREFIX = "de.velravik.MTI.";

	static
	{
		System.loadLibrary("mti");
	}

	/**
		The context of the implementation Activity.
	*/
	private static Context appContext;

	private static final String EXTRA_MTI = "mti";

	private static final String EXTRA_MTI_REQUEST_ID = "mti_request_id";

	private static final String EXTRA_MTI_SHOW_SERVER = "mti_show_server";

	/*
		The receiver instance.
	*/
	private static MTIReceiver mtiReceiver;

	/**
		A Handler to report <code>ApiError.TIMEOUT</code> if no answer to an init or findServer command arrives in time.
	*/
	private static Handler timeoutHandler;

	/**
		A JSON String to be processed after timeout occurs.
	*/
	private static String json;

	/**
	 * Unregistering the previous receiver first means that calling initialize again leaves only
	 * one registered receiver, bound to the new context.
	 */
	public static void initialize(Context context)
	{
		if(mtiReceiver != null && appContext != null)
			appContext.unregisterReceiver(mtiReceiver);

		appContext = context;

		mtiReceiver = new MTIReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_PREFIX+"listener");
		// The answers come from the MapTrip app, so the receiver is exported
		if(Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(mtiReceiver, filter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(mtiReceiver, filter);
	}

	protected static native void receiveMTIMessage(String jsonString);

	/**
	 * Called for every incoming answer, so a real reply cancels the pending fallback and is not
	 * followed by a TIMEOUT.
	 */
	static void resetTimeout()
	{
		if(timeoutHandler != null)
			timeoutHandler.removeCallbacksAndMessages(null);
	}

	protected static void sendMTIMessage(String jsonString)
	{
		if (appContext == null)
			return;

		// An exception here, for example from a missing command or request Id, only skips the
		// special handling below; the command is still broadcast.
		try
		{
			MTIJsonData jsonData = new MTIJsonData(jsonString);

			String commandId = jsonData.getCommandId();

			Integer requestId = jsonData.getRequestId();

			// On API levels above 28, showServer is not broadcast: an activity in the other app is
			// started directly with the request Id, and no timeout is armed.
			if(Build.VERSION.SDK_INT > 28 && commandId.equalsIgnoreCase("Api.showServer"))
			{
				showServerFromCallingApp(requestId);
				return;
			}

			String resultCommandId = null;

			if(commandId.equalsIgnoreCase("Api.init"))
			{
				resultCommandId = "ApiListener.initResult";
			}
			else if(commandId.equalsIgnoreCase("Api.findServer"))
			{
				resultCommandId = "ApiListener.findServerResult";
			}

			// Example: Api.init with requestId 7 stores ApiListener.initResult with requestId 7
			// and returnCode -3003, which native code receives after 5000 ms if no answer has
			// arrived.
			if(resultCommandId != null)
			{
				jsonData = new MTIJsonData();

				jsonData.setCommandId(resultCommandId);
				jsonData.setRequestId(requestId);
				jsonData.setReturnCode(ApiError.TIMEOUT.getIntVal());

				json = jsonData.getJSON();

				startTimeout(5000);
			}
		}
		catch(Exception e)
		{
		}

		Intent intent = new Intent();

		intent.setAction(BROADCAST_PREFIX+"command");
		intent.putExtra("json", jsonString);

		appContext.sendBroadcast(intent);
	}

	private static void showServerFromCallingApp(Integer requestId)
	{
		Intent intent = new Intent();

		intent.setComponent(new ComponentName("de.velravik.maptrip.navi.license", "de.velravik.maptrip.CompanionActivity"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra(EXTRA_MTI_SHOW_SERVER, true);
		intent.putExtra(EXTRA_MTI, true);
		intent.putExtra(EXTRA_MTI_REQUEST_ID, requestId);

		appContext.startActivity(intent);
	}

	private static void startTimeout(int time)
	{
		if(timeoutHandler == null)
			timeoutHandler = new Handler(Looper.getMainLooper());

		// Clearing earlier callbacks leaves at most one pending fallback, which runs on the main
		// thread.
		timeoutHandler.removeCallbacksAndMessages(null);

		timeoutHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(json != null)
				{
					MTIHelper.receiveMTIMessage(json);

					// Clearing json after delivery means the stored fallback reaches native code
					// at most once.
					json = null;
				}
			}
		}, time);
	}

	public static void uninitialize()
	{
		if (appContext == null)
			return;

		if (mtiReceiver != null)
		{
			appContext.unregisterReceiver(mtiReceiver);

			mtiReceiver = null;
		}

		appContext = null;
	}
}

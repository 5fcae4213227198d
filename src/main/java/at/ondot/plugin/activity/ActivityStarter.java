package at.ondot.plugin.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStarter extends CordovaPlugin {
	/*
	 * Declaration of all the available instructions. Only these operations are allowed to be executed
	 */
	private enum Action {
		openMarket,
		openPreferences,
		showOnMap,
		dialNumber,
		openWebsite,
		openDataWedgeConfig,
		openActionViewIntent,
	}
	private static final String TAG = ActivityStarter.class.getSimpleName();

	private Context ctx;

	/*
	 * Retrieves the Application Context as it is necessary for all Android Intents to work
	 * @params {CordovaInterface} ci - The Android Activity which the Cordova View is running in
	 * @params {CordovaWebView} view - The Cordova View itself
	 */
	@Override
	public void initialize(final CordovaInterface ci, final CordovaWebView view) {
		super.initialize(ci, view);
		Log.d(TAG, "Cordova initializes Activity Plugin");

		// Used for all Android Action Intents
		this.ctx = ci.getActivity().getApplicationContext();
	}

	/*
	 * Checks the instruction and passes it to the executeAndPossiblyThrow function to execute the instruction
	 * @params {String} The instruction to execute.
	 * @params {JSONArray} The arguments of the instruction.
	 * @params {CallbackContext} The callback context from which this method was called.
	 * @returns false if the instruction is unknown or failed
	 */
	@Override
	public boolean execute(final String command, final JSONArray argument, final CallbackContext callbackcontext) {
		Action action = null;
		try
		{
			action = Action.valueOf(command);
		}
		catch (IllegalArgumentException e)
		{
			callbackcontext.error("Unknown command: \"" + command + "\"");
			return false;
		}

		return executeAndPossiblyThrow(action, argument, callbackcontext);
	}

	/*
	 * Execution of all above defined operations. This method does all the work of executing the actions. Every operation
	 * has specific Android intent.
	 * @param The action to be performed
	 * @params {JSONArray} The arguments of the action.
	 * @params {CallbackContext} The callback context from which this method was called.
	 */
	private boolean executeAndPossiblyThrow (final Action action, final JSONArray argument, final CallbackContext callbackcontext) {

		try {
			switch (action) {
				case openMarket:
					assertArgs(argument);
					openMarket(argument);
					callbackcontext.success();
					break;
				case openPreferences:
					assertArgs(argument);
					openSettings(argument);
					callbackcontext.success();
					break;
				case showOnMap:
					assertArgs(argument);
					showAddressOnMap(argument);
					callbackcontext.success();
					break;
				case dialNumber:
					assertArgs(argument);
					dialNumber(argument);
					callbackcontext.success();
					break;
				case openWebsite:
					assertArgs(argument);
					openWebsite(argument);
					callbackcontext.success();
					break;
				case openDataWedgeConfig:
					openDataWedgeConfig();
					callbackcontext.success();
					break;
				case openActionViewIntent:
					assertArgs(argument);
					openActionViewIntent(argument);
					callbackcontext.success();
					break;
				default:
					callbackcontext.error("Unknown command: \"" + action + "\"!");
					return false;
			}
			return true;
		} catch (Exception ex) {
			callbackcontext.error(createErrorCallback(ex.getMessage(), ex));
			return false;
		}
	}

	/*
	 * Opens the DataWedge app (Zebra or Motorola), if one is installed
	 */
	private void openDataWedgeConfig() throws Exception
	{
		Intent zebraDatawedgeConfig = this.ctx.getPackageManager().getLaunchIntentForPackage("com.symbol.datawedge");
		Intent motorolaDatawedgeConfig = this.ctx.getPackageManager().getLaunchIntentForPackage("com.motorolasolutions.emdk.datawedge");
		if (zebraDatawedgeConfig != null)
		{
			startThisIntentInNewTask(zebraDatawedgeConfig);
		}
		else if (motorolaDatawedgeConfig != null)
		{
			startThisIntentInNewTask(motorolaDatawedgeConfig);
		}
	}
	/*
	 * Opens Google Market with given Application
	 * @param {JSONArray} The argument to the function call.
	 */
	private void openMarket(final JSONArray argument) throws Exception
	{
		String appId = argument.getString(0);

		if (appId == null || appId.matches("[a-zA-Z]\\w*(\\.[a-zA-Z]\\w*)+") == false)
			throw new ActivityPluginException("No valid App-ID specified");

		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
		startThisIntentInNewTask(intent);
	}

	/*
	 * Opens global settings screen
	 * @param {JSONArray} The argument to the function call.
	 */
	private void openSettings(final JSONArray argument) throws Exception
	{
		String prefName = argument.getString(0);

		if (prefName == null)
			throw new ActivityPluginException("No preference name specified");

		Intent intent = null;
		if (prefName.equalsIgnoreCase("GPS") == true)
		{
			intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
			startThisIntentInNewTask(intent);
		}
		else if (prefName.equalsIgnoreCase("WIFI") == true)
		{
			intent = new Intent("android.settings.WIFI_SETTINGS");
			startThisIntentInNewTask(intent);
		}
		else if (prefName.equalsIgnoreCase("APN") == true)
		{
			intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
			startThisIntentInNewTask(intent);
		}
		else if (prefName.equalsIgnoreCase("BT") == true)
		{
			intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
			startThisIntentInNewTask(intent);
		}
		else if (prefName.equalsIgnoreCase("NFC") == true)
		{
			intent = new Intent("android.settings.NFC_SETTINGS");
			startThisIntentInNewTask(intent);
		}
		else if (prefName.equalsIgnoreCase("DATE") == true)
		{
			intent = new Intent("android.settings.DATE_SETTINGS");
			startThisIntentInNewTask(intent);
		}
		else
		{
			throw new ActivityPluginException("No valid preference name specified");
		}

	}

	/*
	 * Opens Google Maps with given address and geolocation parameters, if Google Maps is available
	 * @param {JSONArray} The argument to the function call.
	 */
	private void showAddressOnMap(final JSONArray argument) throws Exception
	{
		final String address = argument.getString(0);
		final double lat = argument.optDouble(1, 0);
		final double lng = argument.optDouble(2, 0);

		Uri.Builder uriBuilder = Uri.parse("geo:0,0").buildUpon();
		if (lat != 0 && lng != 0)
			uriBuilder = uriBuilder.appendQueryParameter("q", lat + "," + lng +  "(" + address + ")");
		else
			uriBuilder = uriBuilder.appendQueryParameter("q", address);

		final Uri uri = uriBuilder.build();
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.google.android.apps.maps");

		if (intent.resolveActivity(ctx.getPackageManager()) != null) {
			startThisIntentInNewTask(intent);
		}
	}

	/*
	 * Builds query for Uri class with parameters
	 * @param {JSONObject} The query parameters.
	 * @return the built Uri
	 */
	private Uri buildUri(final Uri.Builder uriBuilder, JSONObject params) throws JSONException
	{
		if (params != null)
		{
			final Iterator<String> iter = params.keys();
			while (iter.hasNext())
			{
				final String key = iter.next();
				final Object val = params.get(key);
				if (val != null)
					uriBuilder.appendQueryParameter(key, val.toString());
			}
		}

		return uriBuilder.build();
	}

	/*
	 * Builds Uri and starts any activity that can handle it
	 * @param {JSONArray} The argument to the function call.
	 */
	private void openActionViewIntent(final JSONArray argument) throws Exception
	{
		final String uriPath = argument.getString(0);
		final JSONObject uriParams = argument.getJSONObject(1);
		final String packageName = argument.getString(2);

		if (uriPath == null)
			throw new ActivityPluginException("Path missing");

		Uri.Builder uriBuilder = Uri.parse(uriPath).buildUpon();
		Uri uri = buildUri(uriBuilder, uriParams);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (packageName != null && packageName.isEmpty() == false)
			intent.setPackage(packageName);

		if (intent.resolveActivity(ctx.getPackageManager()) != null) {
			startThisIntentInNewTask(intent);
		}
	}

	/*
	 * Opens the dialer with given telephone number
	 * @param {JSONArray} The argument to the function call.
	 */
	private void dialNumber(final JSONArray argument) throws Exception
	{
		final String number = argument.getString(0);

		if (number == null || number.equals(""))
			throw new ActivityPluginException("No telephone number specified");

		final String numericNumber = number.replaceAll ("[^0-9+]", "");

		final Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + numericNumber));

		startThisIntentInNewTask(intent);
	}

	/*
	 * Opens the provided Website in default Web browser
	 * @param {JSONArray} The argument to the function call.
	 */
	private void openWebsite(final JSONArray argument) throws Exception
	{
		String urlString =  argument.getString(0);

		if (urlString == null || urlString.equals(""))
			throw new ActivityPluginException("No URL specified");

		if (urlString.startsWith("http") == false)
		{
			urlString = "http://" + urlString;
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		startThisIntentInNewTask(intent);
	}

	/*
	 * Helper method to start activity for given Intent in a new task
	 * @param {Intent} Intent to start.
	 * @return true once the activity was started
	 */
	private boolean startThisIntentInNewTask(final Intent intent) throws ActivityNotFoundException
	{
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
		return true;
	}

	/*
	 * Used to assert if no of arguments are available
	 * @param {JSONArray} The argument to the function call.
	 */
	private void assertArgs (final JSONArray argument) throws ActivityPluginException
	{
		if (argument == null || argument.length() < 1)
			throw new ActivityPluginException("JSON Array has no parameters");
	}

	/*
	 * Creates a JSON object to callback in case of error
	 * @param {String} Message to attach with JSON.
	 * @param {Throwable} Exception to log with JSON
	 */
	private JSONObject createErrorCallback(final String message, final Throwable ex)
	{
		JSONObject json = new JSONObject();
		try {
			json.put("message", message);
			json.put("exception", ex.getClass().getSimpleName());
			json.put("stacktrace", stackTraceToString(ex));
		} catch (JSONException ex1) {
			// Do nothing...
		}
		return json;
	}

	/*
	 * Generates stack trace for Throwable
	 * @param {Throwable} Exception to log with JSON
	 */
	private String stackTraceToString(final Throwable ex)
	{
		StringBuilder stacktrace = new StringBuilder();
		final StackTraceElement[] stackTrace = ex.getStackTrace();
		for (StackTraceElement item : stackTrace)
		{
			stacktrace.append(item.toString()).append("\r\n");
		}

		return stacktrace.toString();
	}
}

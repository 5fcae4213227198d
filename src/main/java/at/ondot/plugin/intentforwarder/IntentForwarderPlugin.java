/*
 * Cordova plugin that exposes broadcast sending and named broadcast listeners to JavaScript.
 * Sending goes through a single unnamed handler. registerListener creates a named
 * IntentForwarderHandler and stores it in a map. Its callback streams each received broadcast back
 * to the same JavaScript callback. unregisterListener stops the handler and removes it. onPause
 * stops every non-permanent listener, and onResume restarts all of them.
 */
package at.ondot.plugin.intentforwarder;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentForwarderPlugin extends CordovaPlugin
{
	private static final String TAG = IntentForwarderPlugin.class.getSimpleName();
	/**
	 * Never listens and is used only for sendBroadcast; it exists only after initialize has run.
	 */
	private IntentForwarderHandler defaultHandler;
	/**
	 * Keyed by listener name; a name can be registered again only after unregisterListener removes
	 * it.
	 */
	private HashMap<String, IntentForwarderHandler> registeredListeners = new HashMap<String, IntentForwarderHandler>();

	private IntentForwarderHandler createIntentForwarderHandler(final String name, final JSONObject handlerOptions) throws IllegalArgumentException, JSONException {
		// A duplicate name throws IllegalArgumentException, which propagates out of execute.
		if (this.registeredListeners.containsKey(name)) {
			throw new IllegalArgumentException(String.format("IntentForwarderHandler with Name %s already created", name));
		}
		final IntentForwarderHandler handler = new IntentForwarderHandler(this.cordova.getActivity().getApplicationContext(), name, handlerOptions);
		this.registeredListeners.put(name, handler);
		return handler;
	}

	@Override
	public void initialize(final CordovaInterface ci, final CordovaWebView view)
	{
		super.initialize(ci, view);
		Log.d(TAG, "Cordova initializes IntentForwarder Plugin");
		this.defaultHandler = new IntentForwarderHandler(ci.getActivity().getApplicationContext(), "Default");
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
		if ("sendBroadcast".equals(action))
		{
			this.assertArgs(args);
			final String intentAction = args.getString(0);
			JSONObject extraData = null;
			// A missing or JSON-null second argument sends the broadcast without extras.
			if (args.isNull(1) == false)
			{
				extraData = args.getJSONObject(1);
			}

			this.defaultHandler.sendBroadcast(intentAction, extraData);
		}
		else if ("registerListener".equals(action))
		{
			this.assertArgs(args);
			final String name = args.getString(0);
			this.assertListenerName(name);
			// Missing or non-object options become null, which leaves the listener non-permanent.
			final JSONObject definedHandlerOptions = args.optJSONObject(3);
			final IntentForwarderHandler handler = this.createIntentForwarderHandler(name, definedHandlerOptions);
			handler.setListenerCallback(new IntentForwarderHandler.ListenerCallback() {
				@Override
				public void execute(JSONObject result) {
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
					// Keeping the callback lets every later broadcast deliver a new result to the
					// same JavaScript callback; otherwise only the first would arrive.
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);
				}
			});
			// A missing actions array throws JSONException. An empty one makes startListener log
			// an error, but the handler stays in the map.
			handler.setListenerIntentActions(this.getStringListFromJSON(args.getJSONArray(1)));
			if (args.isNull(2) == false)
			{
				handler.setListenerIntentCategories(this.getStringListFromJSON(args.getJSONArray(2)));
			}
			// Starts the listener only if the callback and actions were set above.
			handler.startListener();
		}
		else if ("unregisterListener".equals(action))
		{
			this.assertArgs(args);
			final String name = args.getString(0);
			this.assertListenerName(name);
			final IntentForwarderHandler handler = this.registeredListeners.get(name);
			if (handler != null) {
				handler.stopListener();
			}
			// An unknown name does nothing; a known handler is stopped before it is dropped.
			this.registeredListeners.remove(name);
		}
		else
		{
			callbackContext.error("Unknown command: \"" + action + "\"!");
			return false;
		}

		// No result is sent to callbackContext for these actions.
		return true;
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		for (final IntentForwarderHandler handler : this.registeredListeners.values()) {
			// Permanent listeners keep receiving broadcasts while the activity is paused.
			if (handler == null || handler.isPermanentListener()) continue;
			handler.stopListener();
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		for (final IntentForwarderHandler handler : this.registeredListeners.values()) {
			// Handlers that are still registered are skipped inside startListener, so only the
			// stopped ones register again.
			handler.startListener();
		}
	}
	
	private void assertArgs (final JSONArray argument) throws IllegalArgumentException
	{
		if (argument == null || argument.length() < 1)
			throw new IllegalArgumentException("JSON Array has no parameters");
	}

	private void assertListenerName(final String listenerName) throws IllegalArgumentException
	{
		if (listenerName == null || listenerName.isEmpty()) {
			throw new IllegalArgumentException("Listener-Name required");
		}
	}

	private List<String> getStringListFromJSON(JSONArray strArr)
	{
		List<String> strList = null;
		// A null or empty array yields null rather than an empty list. Empty strings are dropped,
		// so an array of only empty strings yields an empty list.
		if (strArr != null && strArr.length() > 0)
		{
			strList = new ArrayList<String>();
			for (int i = 0; i < strArr.length(); i++)
			{
				String str = strArr.optString(i);
				if (str == null || str.isEmpty()) continue;

				strList.add(str);
			}
		}
		return strList;
	}
}

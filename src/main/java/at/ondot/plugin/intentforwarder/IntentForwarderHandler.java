/*
 * Wraps one named broadcast receiver registered on the application context. Callers set a callback
 * and a list of intent actions, optionally categories, and then call startListener. startListener
 * builds an IntentFilter from those lists and registers the receiver. Each matching broadcast has
 * its extras converted to JSON and passed to the callback. stopListener unregisters the receiver,
 * and listenerInitialized keeps start and stop from running twice. sendBroadcast works on its own
 * and sends an intent whose extras come from a JSON object.
 */
package at.ondot.plugin.intentforwarder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentForwarderHandler
{
	private static final String TAG = IntentForwarderHandler.class.getSimpleName();

	private Context applicationContext;
	/**
	 * True only between a successful registerReceiver and the next stopListener.
	 */
	private boolean listenerInitialized = false;
	private ListenerCallback listenerCallback;
	private List<String> listenerIntentActionList = null;
	private List<String> listenerIntentCategoryList = null;
	/**
	 * Read from the "IsPermanent" option; IntentForwarderPlugin.onPause leaves permanent listeners
	 * registered.
	 */
	private boolean isPermanentListener = false;
	private String name;

	/**
	 * The action is checked again against the current list, because setListenerIntentActions can
	 * replace the list after the filter was built.
	 */
	private BroadcastReceiver listenerDataReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				final String action = intent.getAction();

				final List<String> intentActions = getListenerIntentActionList();
				if (intentActions == null || intentActions.contains(action) == false)
				{
					//not for us
					return;
				}

				Log.i(TAG, String.format("IntentForwarder %s Listener triggered", name));

				final Bundle bundle = intent.getExtras();
				// When the intent has no extras, the callback receives null.
				JSONObject extraData = convertBundleToJSON(bundle);
				Log.d(TAG, String.format("IntentForwarder Listener received \"%s\" for intent-action: %s", extraData != null ? extraData.toString() : "NULL", action));

				if (listenerCallback != null)
				{
					listenerCallback.execute(extraData);
				}

			}
			catch (Exception ex)
			{
				// Exceptions, including those thrown by the callback, are logged and not rethrown
				// from onReceive.
				Log.e(TAG, String.format("Exception raised during IntentForwarder %s intent receive", name), ex);
			}
		}

	};

	public IntentForwarderHandler(final Context applicationContext, final String name) {
		this.applicationContext = applicationContext;
		this.name = name;
	}

	public IntentForwarderHandler(final Context applicationContext, final String name, final JSONObject handlerOptions) throws JSONException {
		this(applicationContext, name);
		this.parseHandlerOptions(handlerOptions);
	}

	private void parseHandlerOptions(final JSONObject handlerOptions) throws JSONException {
		// Null or empty options keep the defaults. Otherwise "IsPermanent" must be present and
		// boolean, or getBoolean throws JSONException out of the constructor.
		if (handlerOptions == null || handlerOptions.length() <= 0)
			return;

		this.isPermanentListener = handlerOptions.getBoolean("IsPermanent");
	}

	public boolean isPermanentListener() {
		return isPermanentListener;
	}

	public void sendBroadcast(final String action, final JSONObject extraData)
	{
		Log.i(TAG, String.format("sendBroadcast %s", action));
		final Intent intent = new Intent(action);
		if (extraData != null)
		{
			final Iterator<String> iter = extraData.keys();
			while (iter.hasNext())
			{
				final String key = iter.next();
				// Null or empty keys are skipped, since they cannot name an extra.
				if (key == null || key.isEmpty()) continue;

				final Object val = extraData.opt(key);
				if (val == null) continue;

				// Only Integer and String values become extras, and all other types are skipped.
				// For example, {"a":1,"b":"x","c":true} yields the extras a=1 and b="x".
				if (val instanceof Integer)
				{
					intent.putExtra(key, (int) val);
				}
				else if (val instanceof String)
				{
					intent.putExtra(key, (String)val);
				}
			}
		}
		this.applicationContext.sendBroadcast(intent);
	}

	public void setListenerCallback(final ListenerCallback listener)
	{
		this.listenerCallback = listener;
	}

	private List<String> getListenerIntentActionList()
	{
		return this.listenerIntentActionList;
	}

	private List<String> getListenerIntentCategoryList()
	{
		return this.listenerIntentCategoryList;
	}

	public void setListenerIntentActions(final List<String> actionList)
	{
		Log.i(TAG, "Setting listener intent actions");
		this.listenerIntentActionList = actionList;
	}

	public void setListenerIntentCategories(final List<String> categoryList)
	{
		Log.i(TAG, "Setting listener intent categories");
		this.listenerIntentCategoryList = categoryList;
	}

	public void startListener()
	{
		// Returns without doing anything when already registered or when no callback is set, so
		// setListenerCallback must come first. This lets onResume call it on every handler without
		// registering any of them twice.
		if (this.listenerInitialized == true || this.listenerCallback == null) return;

		Log.i(TAG, String.format("Register IntentForwarder-Listener %s", name));
		final List<String> intentActions = getListenerIntentActionList();
		// With no actions, nothing is registered and listenerInitialized stays false, so a later
		// call can try again.
		if (intentActions == null || intentActions.size() <= 0) {
			Log.e(TAG, String.format("Register IntentForwarder-Listener %s failed - no action specified", name));
			return;
		}

		IntentFilter intentFilter = new IntentFilter();
		for (String intentAction : intentActions)
		{
			intentFilter.addAction(intentAction);
		}

		List<String> intentCategories = getListenerIntentCategoryList();
		if (intentCategories != null && intentCategories.size() > 0) {
			for (String intentCategory : intentCategories) {
				intentFilter.addCategory(intentCategory);
			}
		}
		this.applicationContext.registerReceiver(this.listenerDataReceiver, intentFilter);
		this.listenerInitialized = true;
		Log.i(TAG, String.format("IntentForwarder-Listener %s started for actions: %s", name, intentActions));
	}

	public void stopListener()
	{
		// The flag makes a repeated stop, or a stop before any start, do nothing.
		if (this.listenerInitialized == false) return;

		Log.i(TAG, String.format("Unregister IntentForwarder-Listener %s", name));
		try
		{
			this.applicationContext.unregisterReceiver(this.listenerDataReceiver);
		}
		catch (Exception ex)
		{
			// A failed unregister is only logged. The flag is still cleared so startListener can
			// register again.
			Log.e(TAG, "Exception while unregistering IntentForwarder-Listener", ex);
		}

		this.listenerInitialized = false;
	}

	/**
	 * Returns null both for a missing bundle and when a JSON error occurs.
	 */
	private JSONObject convertBundleToJSON(Bundle bundle)
	{
		if (bundle == null) return null;

		try
		{
			JSONObject json = new JSONObject();

			final Set<String> keys = bundle.keySet();
			for (String key : keys)
			{
				// JSONObject.wrap turns arrays, collections and maps found in extras into JSON
				// types.
				json.put(key, JSONObject.wrap(bundle.get(key)));
			}

			return json;
		}
		catch (JSONException ex)
		{
			Log.e(TAG, "Error convert Bundle to JSON-Object", ex);
		}

		return null;
	}

	/**
	 * Receives the converted extras, or null, once for each matching broadcast.
	 */
	public interface ListenerCallback
	{
		public void execute(JSONObject result);
	}
}

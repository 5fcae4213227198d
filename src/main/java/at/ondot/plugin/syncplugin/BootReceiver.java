/*
 * Reacts to boot, reboot and shutdown broadcasts, including the QUICKBOOT variants. Boot-type
 * actions go to deviceStart. Reboot and power-off actions go to deviceShutdown, which clears any
 * open session and then logs the traffic counters. SettingsManager is initialised with the
 * receiving context on every broadcast, because ConfigurationHandler reads its database path from
 * it.
 */
package at.ondot.plugin.syncplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.text.format.Formatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Register on System boot-, restart-, shutdown-broadcasts.
 *
 */
public class BootReceiver extends BroadcastReceiver {
	
	private final static String TAG = BootReceiver.class.getSimpleName();
	
	private Context ctx;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This must happen before removeOpenSession, since ConfigurationHandler.openDB calls
		// SettingsManager.getInstance() to find the system database path.
		SettingsManager.init(context);

		ctx = context;
		
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Logger.getInstance().i(TAG, "Device has been rebooted");
			deviceStart();
 		}
		else if(Intent.ACTION_REBOOT.equals(action)) {
			Logger.getInstance().i(TAG, "Device is going to be rebooted");
			deviceShutdown();
		}
		else if(Intent.ACTION_SHUTDOWN.equals(action)) {
			Logger.getInstance().i(TAG, "Device is going to be shutted down");
 			deviceShutdown();
		}
		else if("android.intent.action.QUICKBOOT_POWERON".equals(action)) {
			Logger.getInstance().i(TAG, "Device was restarted (QUICKBOOT)");
			deviceStart();
		}
		else if("android.intent.action.QUICKBOOT_POWEROFF".equals(action)) {
			Logger.getInstance().i(TAG, "Device is going to be powered off (QUICKBOOT)");
			deviceShutdown();
		}
		else {
			Logger.getInstance().w(TAG, "Received unknown Intent: " + action);
		}
	}
	
	/**
	 * Session data is removed before the stats are logged; each step catches its own exceptions,
	 * so a failure in one does not skip the other.
	 */
	private void deviceShutdown() {
		removeOpenSession();
		logTrafficStats();
	}
	
	/**
	 * The counters are logged as raw byte counts; where a counter is unsupported, TrafficStats
	 * returns UNSUPPORTED (-1), and that value is logged as is.
	 */
	private void logTrafficStats() {
		try {	
			Logger.getInstance().d("STATS-GLOBAL-TX", "" + TrafficStats.getTotalTxBytes() );
	        Logger.getInstance().d("STATS-GLOBAL-RX", "" + TrafficStats.getTotalRxBytes());
	        Logger.getInstance().d("STATS-MOBILE-TX", "" + TrafficStats.getMobileTxBytes());
	        Logger.getInstance().d("STATS-MOBILE-RX", "" + TrafficStats.getMobileRxBytes());
	        Logger.getInstance().d("STATS-APP-TX", "" + TrafficStats.getUidTxBytes(android.os.Process.myUid()));
	        Logger.getInstance().d("STATS-APP-RX", "" + TrafficStats.getUidRxBytes(android.os.Process.myUid()));
		}
		catch(Exception ex) {
			Logger.getInstance().e(TAG, "Error occured while log traffic stats", ex);
		}
	}
	
	private String formatBytes(long bytes) {
		return Formatter.formatFileSize(ctx, bytes);
	}
	
	/**
	 * A module counts as open when its JSON has a non-empty SessionID, and a missing SessionID
	 * counts as empty through optString. For each open module, ModuleID, ClientID, "/", ClientID
	 * and ".db" are appended to one label, so ModuleID "M" with ClientID 7 gives "M7/7.db".
	 * Several open modules are joined with no separator. The label is only logged. An open module
	 * without ModuleID or ClientID throws, and the catch then skips the whole cleanup.
	 */
	private void removeOpenSession() {
		try {
			JSONArray modules = ConfigurationHandler.getInstance().getModules();
			String moduleWithOpenSession = "";
			for(int i=0;i<modules.length();i++) {
				JSONObject module = modules.getJSONObject(i);
				
				int configId = module.getInt("ID");
				String jsonConfig = module.getString("JsonContent");
				
				JSONObject jConfig = new JSONObject(jsonConfig);
				
				String sessionId = jConfig.optString("SessionID", "");
				
				if(!"".equals(sessionId)) {
					moduleWithOpenSession += jConfig.getString("ModuleID");
					moduleWithOpenSession += jConfig.getInt("ClientID");
					moduleWithOpenSession += "/";
					moduleWithOpenSession += jConfig.getInt("ClientID");
					moduleWithOpenSession += ".db";
				}
			}
			
			if(!"".equals(moduleWithOpenSession)) {
				Logger.getInstance().i(TAG, "Module " + moduleWithOpenSession + " would be continued - deleting table data");
				ModuleHandler.getInstance().deleteEntry("Transport", null, null);
				ModuleHandler.getInstance().deleteEntry("Shipment", null, null);
				Logger.getInstance().i(TAG, "Deleted Transport and Shipment table");
				//remove Session-based SharedPreferences
				SettingsManager.getInstance().writePreferenceInt("deviceId", 0);
				SettingsManager.getInstance().writePreferenceInt("transportId", 0);
				SettingsManager.getInstance().writePreferenceString("userId", "");
				SettingsManager.getInstance().writePreferenceString("sessionId", "");
				SettingsManager.getInstance().writePreferenceString("webServiceBasePath", "");
				Logger.getInstance().i(TAG, "Reset Shared Preferences");
			}
			else {
				Logger.getInstance().d(TAG, "No open session found");
			}
		}	
		catch(Exception ex) {
			Logger.getInstance().e(TAG, "Error occured while deleting open Sessions", ex);
		}
	}
	
	private void deviceStart() {
		
	}
}

/*
 * Cordova plugin that connects JavaScript to BarcodeScanner. initialize builds the scanner on the
 * application context. "register" installs a callback that turns each scan into JSON and sends it
 * to that call's CallbackContext, then starts listening. "unregister" stops listening and clears
 * the callback. Pause and resume stop and restart the receiver, and resume only re-registers while
 * a callback is still set.
 */
package at.ondot.plugin.m3scanner;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScannerPlugin extends CordovaPlugin {
	private final static String TAG = BarcodeScannerPlugin.class.getSimpleName();
	
	private BarcodeScanner scanner;
	
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        
        Log.d(TAG, "Cordova initializes M3BarcodeScanner Plugin");
        
        scanner = new BarcodeScanner(cordova.getActivity().getApplicationContext());
    }
	
	@Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if("register".equals(action)) {
			scanner.setScanCallback(new BarcodeScanner.ScanCallback() {
				@Override
				public void execute(BarcodeScanner.BarcodeData barcodeData) {
					try {
						JSONObject barcodeJS = new JSONObject();
						barcodeJS.put("type", barcodeData.Type);
		                barcodeJS.put("barcode", barcodeData.Barcode);
		                barcodeJS.put("module", barcodeData.Module);
		                barcodeJS.put("hexRawData", barcodeData.HexRawData);
		                barcodeJS.put("length", barcodeData.Length);
		                barcodeJS.put("decCount", barcodeData.DecCount);
		                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, barcodeJS);
		                // Keeping the callback lets one JavaScript callback receive every later
		                // scan instead of being completed by the first one.
		                pluginResult.setKeepCallback(true);
		                callbackContext.sendPluginResult(pluginResult);
					}
					catch(JSONException ex) {
						// If building the JSON fails, the scan is logged and never delivered.
						Log.e(TAG, "Error building json object", ex);
					}
				}
			});
			scanner.start();
		}
		else if("unregister".equals(action)) {		
			scanner.stop();
			// Clearing the callback after stopping also stops onResume from restarting the
			// scanner, because start needs a callback.
			scanner.setScanCallback(null);
		}
		else {
			callbackContext.error("Unkown command: \"" + action + "\"!");
			return false;
		}
		
		return true;
	}
	
	@Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        scanner.stop();
    }
	
	@Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        scanner.start();
    }
}

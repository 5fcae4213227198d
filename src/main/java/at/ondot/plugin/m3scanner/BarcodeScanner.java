/*
 * Listens for scanner broadcasts on the application context and passes each decoded barcode to one
 * callback. setScanCallback must be called before start, because start does nothing while no
 * callback is set. start registers one receiver for every action in BarcodeIntents, and stop
 * unregisters it. A static flag guarded by stateLock turns repeated start or stop calls into
 * no-ops. The receiver reads the scan extras, formats the raw bytes as hex text, wraps everything
 * in BarcodeData and calls the callback.
 */
package at.ondot.plugin.m3scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class BarcodeScanner {
	private final static String TAG = BarcodeScanner.class.getSimpleName();
	private static final String ONDOT_M3SCANNER_ACTION = "at.ondot.shippingnetv2.m3scanner";
	
	/**
	 * Both fields are static, so the registered state is shared by every BarcodeScanner instance
	 * in the process.
	 */
	private static Object stateLock = new Object();
	private static boolean hasInitialized = false;
	
	/**
	 * These actions fill the IntentFilter in start and are checked again in onReceive, so only
	 * listed broadcasts are processed.
	 */
	private List<String> BarcodeIntents = Arrays.asList("com.android.server.scannerservice.broadcast", ONDOT_M3SCANNER_ACTION);
	private Context applicationContext;
	
	private ScanCallback scanCallback;
	
	public BarcodeScanner(Context applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	public void setScanCallback(ScanCallback scanCallback) {
		this.scanCallback = scanCallback;
	}
	
	public void start() {
		if(hasInitialized || scanCallback == null) {
			return;
		}
		// The flag is checked again inside the lock, so two concurrent callers register the
		// receiver only once.
		synchronized (stateLock) {
			if(hasInitialized) {
				return;
			}
			Log.i(TAG, "Register M3Scanner");
			IntentFilter bcFilter = new IntentFilter();
			for (String action : BarcodeIntents) {
				bcFilter.addAction(action);
			}
			applicationContext.registerReceiver(barcodeDataReceiver, bcFilter);
			hasInitialized = true;
		}
	}
	
	public void stop() {
		if(!hasInitialized) {
			return;
		}
		synchronized(stateLock) {
			if(!hasInitialized) {
				return;
			}
			Log.i(TAG, "Unregister M3Scanner");
			// Unregister errors are only logged, and the flag is cleared anyway so a later start
			// can register again.
			try {
				applicationContext.unregisterReceiver(barcodeDataReceiver);
			}
			catch(Exception ex) {
				Log.e(TAG, "Exception while unregistering data receiver", ex);
			}
			hasInitialized = false;
		}
	}
 
	private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
			try {	
				if(BarcodeIntents.contains(intent.getAction())) {
					String Barcode = intent.getExtras().getString("m3scannerdata");
					
					String Type = intent.getExtras().getString("m3scanner_code_type");
					String Module = intent.getExtras().getString("m3scanner_module_type");
					byte[] HexRawData = null; 
					// The raw bytes are read in their own try, so a failure here only leaves
					// HexRawData null instead of dropping the whole scan.
					try {
						HexRawData = intent.getExtras().getByteArray("m3scannerdata_raw");
					}
					catch(Exception ex) {
						Log.d(TAG, "onReceive scanner - null raw data");
					}
					// A missing length or decode-count extra defaults to 0.
					int Length = intent.getExtras().getInt("m3scannerdata_length", 0);
					int DecCount = intent.getExtras().getInt("m3scanner_dec_count", 0);
					
					Log.d(TAG, String.format("Barcode \"%s\" received on intent: %s", Barcode, intent.getAction()));
			
					// A broadcast without barcode text is logged and then dropped.
					if (Barcode != null) {
						String rawData = null;
						// Each byte is masked to 0..255 and written as "0x%02X ", so bytes {0x41,
						// -1} become "0x41 0xFF " with a trailing space. An empty or missing array
						// leaves rawData null rather than "".
						if(HexRawData != null && HexRawData.length > 0) {
							rawData = "";
							for (int index = 0; index < HexRawData.length; index++) {
								int i = HexRawData[index] & 0xFF;
								rawData = rawData + String.format("0x%02X ", i);
							}
						}
						BarcodeData barcodeData = new BarcodeData(Barcode, Type, Module, rawData, Length, DecCount);
						if(scanCallback != null) {
							scanCallback.execute(barcodeData);
						}
					}
				}
			}
			catch(Exception ex) {
				// Any failure is caught and logged, so the receiver never throws; an intent
				// without extras makes getExtras() return null, and that case ends up here.
				Log.e(TAG, "Exception raised during m3 barcode intent receive", ex);
			}
        }
	};
	
	public class BarcodeData {
		public BarcodeData(String barcode, String type, String module, String hexRawData, int length, int decCount) {
			this.Barcode = barcode;
			this.Type = type;
			this.Module = module;
			this.HexRawData = hexRawData;
			this.Length = length;
			this.DecCount = decCount;
		}
		
		public String Barcode;
		public String Type;
		public String Module;
		public String HexRawData;
		public int Length;
		public int DecCount;
	}
	
	public interface ScanCallback {
		public void execute(BarcodeData barcodeData);
	}
}

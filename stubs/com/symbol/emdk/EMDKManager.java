/*
 * Stand-in for Zebra's EMDK device library (com.symbol.emdk), which is not served by any
 * registry. It holds only the members that ZebraConfigurator calls, and no device: opening
 * always succeeds and the one feature is a ProfileManager.
 */
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class EMDKManager {

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    public enum FEATURE_TYPE {
        PROFILE
    }

    private EMDKManager() {
    }

    /**
     * Answers SUCCESS at once and, as the device's service does, hands the manager to the
     * listener afterwards on the main looper.
     */
    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(new EMDKManager());
            }
        });
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, "SUCCESS");
    }

    public Object getInstance(FEATURE_TYPE featureType) {
        return new ProfileManager();
    }

    public void release() {
    }
}

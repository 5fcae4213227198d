package at.ondot.shippingnetv2;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova host app: loads the start page from config.xml, and with it the plugins.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}

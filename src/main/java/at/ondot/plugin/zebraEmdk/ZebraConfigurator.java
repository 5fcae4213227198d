/*
 * Applies a fixed scanner profile through the EMDK profile manager from an activity that finishes
 * itself. onCreate only requests the EMDK manager, and the work happens later in the onOpened
 * callback: it fetches the profile manager, builds the provisioning XML and passes it to
 * executeSettings. executeSettings sends the XML with the SET flag. When the response asks for an
 * XML check, it hands the response document to parseXML to look for error elements. The
 * emdkManager field is shared by onOpened and onClosed, so either path can release it.
 */
package at.ondot.plugin.zebraEmdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.ProfileManager;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// An activity for modifying settings on Zebra devices with Enterprise MDK support.
public class ZebraConfigurator extends Activity implements EMDKManager.EMDKListener {

    /**
     * Class.toString() puts "class " before the type name, so log lines are tagged "class
     * at.ondot.plugin.zebraEmdk.ZebraConfigurator".
     */
    public static final String TAG              = ZebraConfigurator.class.toString();
    /**
     * Set in onOpened and null until the EMDK manager has opened.
     */
    private ProfileManager profileManager       = null;
    /**
     * Kept so onClosed can release the manager that onOpened received; it stays null if the
     * manager never opened.
     */
    private EMDKManager emdkManager             = null;

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager arrives later through this listener's onOpened. The returned status only
        // says whether the request was accepted, so a failure here is only logged.
        EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(), this);

        if (results.statusCode == EMDKResults.STATUS_CODE.SUCCESS) {
            Log.i(TAG, "EMDK Manager created");
        } else {
            Log.e(TAG, "EMDK Manager failed");
        }
    }

    @Override
    public void onClosed() {
        // Ends the activity when the EMDK service closes, then releases the manager if onOpened
        // stored one.
        finish();
        if (emdkManager != null) {
            emdkManager.release();
        }
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        Log.i(TAG, "EMDK READY TO BE USED!");
        // Stored first so onClosed can release this manager.
        this.emdkManager = emdkManager;

        // Create profile manager.
        profileManager = (ProfileManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.PROFILE);

        // Specify the profile you wish to use.
        String profileName = "shippingnet";

		/**
         * XML structure to modify settings.
		 * 
         * Enables the I2OF5 decoder.
         * Sets the barcode length of I2OF5 from 0 to 40 characters.
         * Allows full ASCII mode for Code39.
		 */

        String profileData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                             "<wap-provisioningdoc>" +
                             "<characteristic type=\"Profile\">" +
                             "<parm name=\"ProfileName\" value=\"" + profileName + "\"/>" +

                             "<characteristic type=\"ActivitySelection\" version=\"0.1\">" +
                             "<characteristic type=\"Application\">" +
                             "<parm name=\"PrefixAppName\" value=\"true\"/>" +
                             "<parm name=\"package\" value=\"at.ondot.shippingnetv2\"/>" +
                             "<characteristic type=\"Activities\">" +
                             "<parm name=\"activity\" value=\"MainActivity\"/>" +
                             "</characteristic>" +
                             "</characteristic>" +
                             "</characteristic>" +

                             "	<characteristic type=\"Intent\" version=\"6.3\">" +
                             "<parm name=\"intent_output_enabled\" value=\"true\"/>" +
                             "<parm name=\"intent_action\" value=\"com.ralvatro.motorola.datawedge.ACTION\"/>" +
                             "<parm name=\"intent_category\" value=\"\"/>" +
                             "<parm name=\"intent_delivery\" value=\"Default\"/>" +
                             "<parm name=\"intent_flag_receiver_foreground\" value=\"Default\"/>" +
                             "</characteristic>" +

                             "	<characteristic type=\"Keystroke\" version=\"6.3\">" +
                             "<parm name=\"ime_output_enabled\" value=\"false\"/>" +
                             "</characteristic>" +

                             "	<characteristic type=\"IP\" version=\"0.3\">" +
                             "<parm name=\"ip_output_enabled\" value=\"false\"/>" +
                             "<parm name=\"ip_output_ip_wedge_enabled\" value=\"false\"/>" +
                             "</characteristic>" +

                             "	<characteristic type=\"Barcode\" version=\"6.3\">" +
                             "<parm name=\"emdk_name\" value=\"\"/>" +
                             "<parm name=\"scanner_input_enabled\" value=\"true\"/>" +
                             "<parm name=\"ScannerSelection\" value=\"AUTO\"/>" +

                             // Enable the I2OF5 decoder.
                             "<characteristic type=\"Decoders\">" +
                             "<parm name=\"decoder_i2of5\" value=\"true\"/>" +
                             "</characteristic>" +

                             "<characteristic type=\"DecoderParams\">" +
                             "<characteristic type=\"Code39\">" +
                             "<parm name=\"decoder_code39_full_ascii\" value=\"true\"/>" +
                             "</characteristic>" +

                             "<characteristic type=\"Interleaved_2of5\">" +
                             "<parm name=\"decoder_i2of5_length1\" value=\"0\"/>" +
                             "<parm name=\"decoder_i2of5_length2\" value=\"40\"/>" +
                             "</characteristic>" +
                             "</characteristic>" +
                             "</characteristic>" +
                             "</characteristic>" +
                             "</wap-provisioningdoc>";

        // The result is not used here. executeSettings also reports its outcome through the log.
        executeSettings(profileManager, profileName, profileData);

        // Releases the manager right after the single profile call, because this activity makes no
        // other EMDK requests. The check tests the parameter, which shadows the field.
        if (emdkManager != null) {
            emdkManager.release();
        }

        // Closes the activity once the settings have been sent, whatever their outcome.
        finish();
    }

    /**
     * Returns true only when the profile call reports SUCCESS, or reports CHECK_XML with a
     * response that contains no error element. Any other status, or a response that fails to
     * parse, returns false.
     */
    public boolean executeSettings(ProfileManager profileManager, String profileName, String data) {
        String[] params = new String[1];
        params[0] = data;
        boolean success = false;

        // Execute XML to change settings.
        EMDKResults results = profileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.SET, params);
        Log.i(TAG, "Changed setting " + profileName + "...");

        // Parsing of the response to detect invalid settings.
        if (results.statusCode == EMDKResults.STATUS_CODE.CHECK_XML) {
            // With CHECK_XML the status string is read as an XML document and scanned for error
            // elements, rather than taking the status code as the outcome.
            String resultXML = results.getStatusString();
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(new StringReader(resultXML));
                success = parseXML(parser);

                if (success) {
                    Log.i(TAG, "...SUCCESSFUL!");
                } else {
                    Log.e(TAG, "...WITH ERRORS!");
                }
            } catch (XmlPullParserException e) {
                // A malformed response leaves success false, so the caller sees a failure.
                e.printStackTrace();
            }
        } else if (results.statusCode == EMDKResults.STATUS_CODE.SUCCESS) {
            Log.i(TAG, "...SUCCESSFUL!");
            success = true;
        } else {
            // Any other status counts as a failure, and the status document is logged for
            // diagnosis.
            Log.e(TAG, "Could not set " + profileName + ": " + results.getStatusDocument());
        }
        return success;
    }

    /**
     * Walks the parser from its current event to the end of the document. It returns false at the
     * first parm-error or characteristic-error start tag and true when none is found. Any
     * exception while reading also gives false. Example: a response with a parm-error inside its
     * second characteristic stops at that tag and returns false without reading further.
     */
    public boolean parseXML(XmlPullParser xmlParser)
    {
        try {
            // After setInput the current event is START_DOCUMENT, so the whole document is
            // scanned.
            int eventType = xmlParser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for events without a tag name, but the name is only compared in
                // the START_TAG case.
                name = xmlParser.getName();

                switch (eventType){
                        case XmlPullParser.START_TAG:
                            // Stop at the first error reported in the response.
                            if (name.equals("parm-error")) {
                                xmlParser.getAttributeValue(null,"name");
                                xmlParser.getAttributeValue(null,"desc");
                                return false;
                            } else if (name.equals("characteristic-error")) {
                                xmlParser.getAttributeValue(null,"type");
                                xmlParser.getAttributeValue(null,"desc");
                                return false;
                            }
                        // A start tag that is neither error element falls through to this break,
                        // and scanning continues.
                        case XmlPullParser.END_TAG:
                            break;
                }
                // A malformed document makes this throw, which the catch turns into false.
                eventType = xmlParser.next();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}

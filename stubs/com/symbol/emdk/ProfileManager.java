/*
 * Stand-in for Zebra's EMDK device library (com.symbol.emdk), which is not served by any
 * registry. There is no device to configure: a profile is only checked to be well-formed XML.
 */
package com.symbol.emdk;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class ProfileManager {

    public enum PROFILE_FLAG {
        SET
    }

    ProfileManager() {
    }

    /**
     * SUCCESS when every document in extraData parses, else FAILURE with the parser's message.
     */
    public EMDKResults processProfile(String profileName, PROFILE_FLAG profileFlag, String[] extraData) {
        try {
            for (String document : extraData) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(document));
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    // reads the whole document
                }
            }
            return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, "SUCCESS");
        } catch (Exception e) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, e.getMessage());
        }
    }
}

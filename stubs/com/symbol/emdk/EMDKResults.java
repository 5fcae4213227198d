/*
 * Stand-in for Zebra's EMDK device library (com.symbol.emdk), which is not served by any
 * registry: the result of an EMDK call.
 */
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE {
        SUCCESS,
        FAILURE,
        CHECK_XML
    }

    public STATUS_CODE statusCode;

    private final String statusString;

    EMDKResults(STATUS_CODE statusCode, String statusString) {
        this.statusCode = statusCode;
        this.statusString = statusString;
    }

    public String getStatusString() {
        return statusString;
    }

    public String getStatusDocument() {
        return statusString;
    }
}

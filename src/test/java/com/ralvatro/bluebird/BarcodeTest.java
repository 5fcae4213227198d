/*
 * Checks that a Barcode keeps its text and turns a numeric symbology code into a label name: 11
 * and 134 get names, while 120 falls back to UNKNOWN.
 */
package com.ralvatro.bluebird;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** BB1: a Bluebird symbology code turned into its name. */
public class BarcodeTest {
    @Test
    public void theCodeGivesTheLabelType() {
        Barcode barcode = new Barcode("0123456789", 11);
        assertEquals("0123456789", barcode.Barcode_2);
        assertEquals("INTERLEAVED2OF5", barcode.LabelType);
        assertEquals("HANXIN", new Barcode("x", 134).LabelType);
        assertEquals("UNKNOWN", new Barcode("x", 120).LabelType);
    }
}

package com.jalrolix.DocumentReader;

/**
 * Reader of the document in view-only mode; the applet only creates it.
 */
public class ReadPDF {

    public ReadPDF() {
    }
}

package com.jalrolix.pdfdigitalsignature;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A PDF document that can be signed.
 */
public interface PDFSignature {

    /** Writes a signed copy of the document to a temporary file and returns it. */
    File sign(PrivateKey privateKey, Certificate[] certificateChain, SignatureParameter parameter) throws Exception;
}

/*
 * Signs the PDF read from a stream: the constructor parses it into an iText reader, and sign opens
 * a stamper over that reader, sets the key, certificate chain and reason on the stamper's
 * signature appearance, and closing the stamper writes the signed copy into a new temporary file,
 * which is returned.
 */
package com.jalrolix.pdfdigitalsignature;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Signs a PDF document with iText, in append mode, so that the signatures already in it stay valid.
 */
public class PDFDigitalSignature implements PDFSignature {

    private final PdfReader reader;

    public PDFDigitalSignature(InputStream document) throws Exception {
        reader = new PdfReader(document);
    }

    @Override
    public File sign(PrivateKey privateKey, Certificate[] certificateChain, SignatureParameter parameter)
            throws Exception {
        File signedFile = File.createTempFile("signed", ".pdf");
        OutputStream out = new FileOutputStream(signedFile);
        try {
            // The null character keeps the PDF version, the null temp file builds the signature in
            // memory, and true appends a new revision.
            PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            // WINCER_SIGNED builds a PKCS#7 signature with the private key; the null is the
            // revocation list.
            appearance.setCrypto(privateKey, certificateChain, null, PdfSignatureAppearance.WINCER_SIGNED);
            appearance.setReason(parameter.getSignerReason());
            stamper.close();
        } finally {
            // Runs even when stamping throws.
            out.close();
        }
        return signedFile;
    }
}

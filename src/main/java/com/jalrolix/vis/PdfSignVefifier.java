/*
 * Checks the digital signatures in a PDF with iText against a keystore of trusted certificates.
 * Results are kept in two places: a SigAttribute for each checked signature, added to a list that
 * grows across calls, and an error message. The keystore comes either from a CA certificate file
 * loaded into an empty keystore of the default type, or from an existing keystore file with its
 * password. Any extra certificates added with addCustomerCertificate must be added before
 * verifying. The path overload stops at the first failing signature. The byte-array overload
 * checks every signature in descending name order and builds its texts from application resources.
 */
package com.jalrolix.vis;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.jalrolix.vis.sigstatus.SigAttribute;
import com.jalrolix.voffice.util.ResourceUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class PdfSignVefifier {

    /**
     * Trust anchors against which each signature's certificate chain is checked at its signing
     * date.
     */
    private KeyStore trustedKeystore;
    /**
     * Set only when a check fails and never cleared, so it can still hold a message from an
     * earlier failed call after a later call succeeds.
     */
    private String errorString;
    /**
     * Never cleared, so repeated verify calls keep adding to the same list. The getter returns
     * this live list.
     */
    private ArrayList<SigAttribute> sigAttrArray = new ArrayList<SigAttribute>();

    public PdfSignVefifier(String caCertFile)
            throws Exception {
        try {
            this.trustedKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initializes an empty keystore, which is required before
            // certificate entries can be set.
            this.trustedKeystore.load(null, null);
            addCertificate(caCertFile);

        } catch (IOException ex) {
            // addCertificate wraps its own failures in plain Exception, which passes through
            // unchanged. These handlers therefore apply only to the keystore load above.
            throw new Exception("Certificate file not found: " + caCertFile, ex);
        } catch (CertificateException ex) {
            throw new Exception("Invalid certificate file: " + caCertFile, ex);
        }
    }

    public void addCustomerCertificate(String customerCertificate) throws Exception {
        addCertificate(customerCertificate);
    }

    private void addCertificate(String certificateFile) throws Exception {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            // generateCertificates reads every certificate in the file, so a file holding a chain
            // adds all of its certificates.
            Collection<X509Certificate> col = (Collection<X509Certificate>) cf.generateCertificates(new FileInputStream(certificateFile));
            for (X509Certificate cert : col) {
                // The alias is the serial number in base 36, so serial 255 becomes "73". A later
                // certificate with the same serial replaces the earlier entry, even if it comes
                // from another issuer.
                trustedKeystore.setCertificateEntry(cert.getSerialNumber().toString(36), cert);
            }
        } catch (IOException ex) {
            throw new Exception("Certificate file not found: " + certificateFile, ex);
        } catch (CertificateException ex) {
            throw new Exception("Invalid certificate file: " + certificateFile, ex);
        }
    }

    public PdfSignVefifier(String trustStore, String password)
            throws Exception {
        try {

            this.trustedKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password throws NullPointerException here, and that exception is not wrapped.
            this.trustedKeystore.load(new FileInputStream(trustStore), password.toCharArray());

        } catch (IOException ex) {
            throw new Exception("Truststore file not found: " + trustStore, ex);
        } catch (CertificateException ex) {
            throw new Exception("Invalid truststore file: " + trustStore, ex);
        }
    }

    /**
     * Returns true when the PDF has no signatures, because the loop never runs. It returns false
     * at the first failing signature, and signatures after it get no SigAttribute.
     */
    public boolean signatureVerify(String signedFile) {
        try {
            PdfReader reader = new PdfReader(signedFile);
            AcroFields af = reader.getAcroFields();

            ArrayList<String> names = af.getSignatureNames();
            StringBuilder sb = new StringBuilder();
            PdfPKCS7 pkcs7 = null;
            SigAttribute sa = null;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            for (String name : names) {
                pkcs7 = af.verifySignature(name);
                // verify() checks that the signed content still matches the signature's digest.
                boolean intact = pkcs7.verify();
                Object fails[] =
                        PdfPKCS7.verifyCertificates(pkcs7.getCertificates(), trustedKeystore, null, pkcs7.getSignDate());
                if (fails == null && intact) {

                    // The fourth argument is !intact, so it is always false in this branch. The
                    // revision text reads like "2 of 3".
                    sa = new SigAttribute(name,
                            PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()).toString(),
                            Integer.toString(af.getRevision(name)) + " of " + Integer.toString(af.getTotalRevisions()),
                            !intact,
                            af.signatureCoversWholeDocument(name),
                            "Signature Valid",
                            "Signature Valid",
                            sdf.format(pkcs7.getSignDate().getTime()),
                            pkcs7.getReason(),
                            pkcs7.getLocation());

                    sigAttrArray.add(sa);

                } else {
                    sa = new SigAttribute(name,
                            PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()).toString(),
                            Integer.toString(af.getRevision(name)) + " of " + Integer.toString(af.getTotalRevisions()),
                            !intact,
                            af.signatureCoversWholeDocument(name),
                            "Signature Invalid",
                            fails != null ? fails[1].toString() : "Document has been modified",
                            sdf.format(pkcs7.getSignDate().getTime()),
                            pkcs7.getReason(),
                            pkcs7.getLocation());

                    sigAttrArray.add(sa);

                    sb.append("Digital signature failed.");
                    errorString = sb.toString();
                    return false;
                }

            }
            return true;
        } catch (IOException ex) {
            // An IOException here means the file could not be read or parsed as a PDF. The message
            // includes the path.
            errorString = "Signed input file error. " + signedFile + ".\n" + ex.getMessage();
            return false;
        } catch (SignatureException ex) {
            errorString = "Verify signature error. " + signedFile + ".\n" + ex.getMessage();
            return false;
        }
    }

    public boolean signatureVerify(byte[] dataFile) {
        try {
            PdfReader reader = new PdfReader(dataFile);
            AcroFields af = reader.getAcroFields();
            ArrayList<String> names = af.getSignatureNames();
            // Sorting and then reversing gives descending string order. "Signature1", "Signature2"
            // and "Signature10" sort to 1, 10, 2, and are then checked as 2, 10, 1.
            Collections.sort(names);
            Collections.reverse(names);
            StringBuilder sb = new StringBuilder();
            PdfPKCS7 pkcs7 = null;
            SigAttribute sa = null;
            SimpleDateFormat sdfdate = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm:ss");
            boolean vrf = true;
            for (String name : names) {
                pkcs7 = af.verifySignature(name);
                boolean intact = pkcs7.verify();
                Object fails[] =
                        PdfPKCS7.verifyCertificates(pkcs7.getCertificates(), trustedKeystore, null, pkcs7.getSignDate());
                if (fails == null && intact) {

                    sa = new SigAttribute(name,
                            PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()).toString(),
                            Integer.toString(af.getRevision(name)) + " " + ResourceUtil.getApplicationResource("tren") + " " + Integer.toString(af.getTotalRevisions()),
                            !intact,
                            af.signatureCoversWholeDocument(name),
                            ResourceUtil.getApplicationResource("hople"),
                            "Signature VALID",
                            sdftime.format(pkcs7.getSignDate().getTime()) + " " + ResourceUtil.getApplicationResource("ngay") + " " + sdfdate.format(pkcs7.getSignDate().getTime()),
                            pkcs7.getReason(),
                            pkcs7.getLocation());

                    sa.setSignDate2(pkcs7.getSignDate().getTime());

                    sigAttrArray.add(sa);

                } else {

                    sa = new SigAttribute(name,
                            PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()).toString(),
                            Integer.toString(af.getRevision(name)) + " " + ResourceUtil.getApplicationResource("tren") + " " + Integer.toString(af.getTotalRevisions()),
                            !intact,
                            af.signatureCoversWholeDocument(name),
                            ResourceUtil.getApplicationResource("khonghople"),
                            fails != null ? fails[1].toString() : "Document has been modified",
                            sdftime.format(pkcs7.getSignDate().getTime()) + " " + ResourceUtil.getApplicationResource("ngay") + " " + sdfdate.format(pkcs7.getSignDate().getTime()),
                            pkcs7.getReason(),
                            pkcs7.getLocation());

                    sa.setSignDate2(pkcs7.getSignDate().getTime());

                    sigAttrArray.add(sa);

                    sb.append("Digital signature failed.");
                    errorString = sb.toString();
                    // Unlike the path overload, the loop continues after a failure, so every
                    // signature gets a SigAttribute. The result is false if any signature failed.
                    vrf = false;
                }

            }

            return vrf;

        } catch (IOException ex) {
            errorString = "Signed input file error.\n" + ex.getMessage();
            return false;
        } catch (SignatureException ex) {
            errorString = "Verify signature error.\n" + ex.getMessage();
            return false;
        }
    }

    public String getErrorString() {
        return errorString;
    }

    public ArrayList<SigAttribute> getSigAttrArray() {
        return sigAttrArray;
    }
}

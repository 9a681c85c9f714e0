/*
 * Checks PdfSignVefifier against the stub token's CA certificate, using the sample PDF signed
 * twice with the token's key. The @BeforeClass step builds the signed bytes once and also writes
 * them to a temporary file. Every test then reads that shared static state, so each overload of
 * signatureVerify, bytes and path, sees the same document.
 */
package com.jalrolix.vis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import org.icepdf.ri.viewer.AppletFixture;
import org.junit.BeforeClass;
import org.junit.Test;

public class PdfSignVefifierTest {

    /**
     * Created by stubs/token.sh when AppletFixture is first loaded, which sign() triggers before
     * any verifier reads it.
     */
    private static final String CA = "target/token/ca.cer";
    private static byte[] signedTwice;
    private static String signedFile;

    @BeforeClass
    public static void sign() throws Exception {
        // The inner call runs first, so the "first" signature is already in the document when
        // "second" is added.
        signedTwice = AppletFixture.sign(AppletFixture.sign(AppletFixture.sample(), "first"), "second");
        File file = File.createTempFile("signed", ".pdf");
        Files.write(file.toPath(), signedTwice);
        signedFile = file.getPath();
    }

    @Test
    public void checksASignedFileAndItsBytesAgainstTheCaCertificate() throws Exception {
        assertTrue(new PdfSignVefifier(CA).signatureVerify(signedFile));
        PdfSignVefifier verifier = new PdfSignVefifier(CA);
        assertTrue(verifier.signatureVerify(signedTwice));
        // One attribute entry per signature found in the document.
        assertEquals(2, verifier.getSigAttrArray().size());
        assertEquals("Hợp lệ", verifier.getSigAttrArray().get(0).getResult());
    }

    @Test
    public void findsADocumentChangedAfterSigningInvalid() throws Exception {
        String text = new String(signedTwice, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char and back, so only the replaced digit changes. 595
        // and 594 have the same length, so every offset stays where the signatures expect it, yet
        // the signed content no longer matches.
        byte[] changed = text.replaceFirst("MediaBox\\[0 0 595", "MediaBox[0 0 594").getBytes(StandardCharsets.ISO_8859_1);
        PdfSignVefifier verifier = new PdfSignVefifier(CA);
        assertFalse(verifier.signatureVerify(changed));
        assertEquals("Không hợp lệ", verifier.getSigAttrArray().get(0).getResult());
    }

    @Test
    public void findsASignerOfAnUntrustedCaInvalidTheBytesCheckingEverySignatureTheFileStoppingAtTheFirst()
            throws Exception {
        // A keystore with no certificates, so no signer can chain to a trusted CA.
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        empty.load(null, null);
        File trustStore = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            empty.store(out, "secret".toCharArray());
        }
        PdfSignVefifier bytes = new PdfSignVefifier(trustStore.getPath(), "secret");
        assertFalse(bytes.signatureVerify(signedTwice));
        // The byte-array call is expected to record both signatures, while the path call below is
        // expected to stop after the first failing one.
        assertEquals(2, bytes.getSigAttrArray().size());
        PdfSignVefifier file = new PdfSignVefifier(trustStore.getPath(), "secret");
        assertFalse(file.signatureVerify(signedFile));
        assertEquals(1, file.getSigAttrArray().size());
    }

    @Test
    public void keepsTheMessageOfEachResult() {
        VerifiedPDF first = new VerifiedPDF(VerifiedPDF.State.SUCCESS, "first");
        // The second result uses another message, so the assertion fails if messages were kept in
        // state shared between instances.
        new VerifiedPDF(VerifiedPDF.State.FAILURE, "second");
        assertEquals("first", first.getMessage());
    }
}

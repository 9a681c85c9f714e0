/*
 * Drives the sign dialog through the fixture, which opens the applet against a local server. Each
 * test clicks Sign, fills the PIN and comment in the dialog that it finds by title, and answers
 * each option pane. It then checks the server's records, the signed file and the calls made to the
 * page's script. The three tests cover a full signing followed by a refused second one, each input
 * or token fault with its message, and a failed upload or server.
 */
package com.jalrolix.pindialog;

import static org.icepdf.ri.viewer.AppletFixture.answer;
import static org.icepdf.ri.viewer.AppletFixture.button;
import static org.icepdf.ri.viewer.AppletFixture.click;
import static org.icepdf.ri.viewer.AppletFixture.field;
import static org.icepdf.ri.viewer.AppletFixture.find;
import static org.icepdf.ri.viewer.AppletFixture.lastCall;
import static org.icepdf.ri.viewer.AppletFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrolix.securetoken.SecureToken3;
import com.jalrolix.vis.PdfSignVefifier;

import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.icepdf.ri.viewer.AppletFixture;
import org.icepdf.ri.viewer.ToolViewApplet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.AppletHost;

public class PerformDialogTest {

    private AppletFixture fixture;

    @Before
    public void start() throws Exception {
        // Each test gets a new fixture around the sample document, which is stopped after the
        // test.
        fixture = new AppletFixture(AppletFixture.sample());
    }

    @After
    public void stop() throws Exception {
        fixture.stop();
    }

    private static JFrame dialog() {
        // Null until the dialog has been shown.
        return find(null, JFrame.class, f -> f.getTitle().equals("Thông tin ký"));
    }

    /** Fills in the showing dialog and presses its OK. */
    private static void submit(String pin, String comment) throws Exception {
        waitFor(() -> dialog() != null);
        JFrame dialog = dialog();
        // The fields are set on the event thread, as Swing requires, before OK is clicked.
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JPasswordField.class, f -> true).setText(pin);
            find(dialog, JTextArea.class, a -> true).setText(comment);
        });
        click(button(dialog, "Đồng ý"));
    }

    @Test
    public void signsWithTheTokenUploadsTheSignedCopyAndTellsThePage() throws Exception {
        click(button(fixture.open(), "Ký"));
        submit(AppletFixture.PIN, "Đồng ý ký");
        // After a good login the dialog asks whether to save the PIN; OK keeps it for the session.
        assertEquals("Bạn có muốn lưu mã PIN không?", answer(JOptionPane.OK_OPTION));
        waitFor(() -> lastCall().equals("signedAndClose()"));
        // The server's record holds the PIN in its encoded form and the comment as written.
        assertTrue(fixture.records().contains("sign file=sample.pdf pin=MTIzNDU2 comment=Đồng ý ký"));
        PdfSignVefifier verifier = new PdfSignVefifier("target/token/ca.cer");
        // The uploaded copy must verify against the test CA certificate, and its first signature
        // carries the comment as its reason.
        assertTrue(verifier.signatureVerify(Files.readAllBytes(fixture.data.resolve("sample.pdf"))));
        assertEquals("Đồng ý ký", verifier.getSigAttrArray().get(0).getSignReason());

        // the next open in the session has the saved PIN filled in, and the server refuses a second signature
        ToolViewApplet applet = fixture.open();
        click(button(applet, "Ký"));
        waitFor(() -> dialog() != null);
        // The saved PIN comes back already filled in.
        assertEquals(AppletFixture.PIN, new String(find(dialog(), JPasswordField.class, f -> true).getPassword()));
        click(button(dialog(), "Đồng ý"));
        // The second signing is refused with the already-signed message, which also reaches the
        // page's script, and the server keeps a single sign record.
        assertEquals("Văn bản đã được ký", answer(JOptionPane.OK_OPTION));
        assertTrue(AppletHost.calls.contains("showJavascriptMessage(Văn bản đã được ký)"));
        assertEquals(1, fixture.records().stream().filter(r -> r.startsWith("sign")).count());

        // the page's script, asked whether the session has signed, gives the server's answer
        assertTrue(applet.isSigned(1001L, 7L, 9L));
        // isSigned passes the three ids on to the page's script.
        assertEquals("callIsSigned(1001, 7, 9)", lastCall());
    }

    @Test
    public void answersEachFaultWithItsMessageAndSavesThePinOnlyWhenAgreed() throws Exception {
        ToolViewApplet applet = fixture.open();
        click(button(applet, "Ký"));
        // An empty PIN and a wrong PIN each get their message and leave the dialog open for the
        // next try.
        submit("", "");
        assertEquals("Bạn chưa nhập mã PIN", answer(JOptionPane.OK_OPTION));
        submit("000000", "");
        assertEquals("Mã PIN không đúng", answer(JOptionPane.OK_OPTION));
        // A library path to a missing file gives the not-installed message; the finally block
        // restores the path for the later steps.
        System.setProperty(SecureToken3.LIBRARY_PROPERTY, "/nowhere/libpkcs11.so");
        try {
            submit(AppletFixture.PIN, "");
            assertEquals("USB Token chưa được cài đặt", answer(JOptionPane.OK_OPTION));
        } finally {
            System.setProperty(SecureToken3.LIBRARY_PROPERTY, "/usr/lib/softhsm/libsofthsm2.so");
        }
        // A 1001-character comment gets past the token login, and the length limit is reported
        // only after the save-PIN question is cancelled; no sign record reaches the server.
        submit(AppletFixture.PIN, "x".repeat(1001));
        answer(JOptionPane.CANCEL_OPTION);
        assertEquals("Ghi chú không được quá 1000 ký tự", answer(JOptionPane.OK_OPTION));
        assertTrue(fixture.records().stream().noneMatch(r -> r.startsWith("sign")));

        // Exactly 1000 characters is accepted; cancelling the save question uploads with pin=null
        // and writes no pin file.
        submit(AppletFixture.PIN, "x".repeat(1000));
        assertEquals("Bạn có muốn lưu mã PIN không?", answer(JOptionPane.CANCEL_OPTION));
        waitFor(() -> fixture.records().stream().anyMatch(r -> r.startsWith("sign file=sample.pdf pin=null ")));
        assertFalse(Files.exists(fixture.data.resolve("pin")));
    }

    @Test
    public void tellsTheUserWhenTheUploadOrTheServerFailsAndShowsTheDialogAgain() throws Exception {
        int calls = AppletHost.calls.size();
        // An upload path naming an unknown servlet makes the upload fail.
        click(button(fixture.open("UploadPath=http://localhost:" + field(fixture, "port") + "/ToolviewServlet/none?fileName="), "Ký"));
        submit(AppletFixture.PIN, "");
        answer(JOptionPane.CANCEL_OPTION);
        assertEquals("Ký không thành công", answer(JOptionPane.OK_OPTION));

        // the server can't be asked whether the document is signed
        fixture.stopServer();
        submit(AppletFixture.PIN, "");
        answer(JOptionPane.CANCEL_OPTION);
        assertEquals("Ký không thành công", answer(JOptionPane.OK_OPTION));
        waitFor(() -> dialog() != null);
        // Neither failure makes a script call, and the dialog comes back for another try.
        assertEquals(calls, AppletHost.calls.size());
    }
}

/*
 * Drives the reject dialog through the fixture: each test opens the applet and clicks Reject, then
 * writes the comment in the dialog it finds by title and presses the dialog's own Reject button.
 * One test checks that the comment reaches the server as written and that the page's script is
 * told. The other checks the messages for an empty comment, an overlong comment and a stopped
 * server.
 */
package com.jalrolix.pindialog;

import static org.icepdf.ri.viewer.AppletFixture.answer;
import static org.icepdf.ri.viewer.AppletFixture.button;
import static org.icepdf.ri.viewer.AppletFixture.click;
import static org.icepdf.ri.viewer.AppletFixture.find;
import static org.icepdf.ri.viewer.AppletFixture.lastCall;
import static org.icepdf.ri.viewer.AppletFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.icepdf.ri.viewer.AppletFixture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.AppletHost;

public class RejectDialogTest {

    private AppletFixture fixture;

    @Before
    public void start() throws Exception {
        fixture = new AppletFixture(AppletFixture.sample());
        // Clicked before each test, so every test starts with the dialog on its way.
        click(button(fixture.open(), "Từ chối"));
    }

    @After
    public void stop() throws Exception {
        fixture.stop();
    }

    private static JFrame dialog() {
        return find(null, JFrame.class, f -> f.getTitle().equals("Thông tin từ chối"));
    }

    /** Writes the comment into the showing dialog and presses its Reject. */
    private static void submit(String comment) throws Exception {
        waitFor(() -> dialog() != null);
        JFrame dialog = dialog();
        // Set on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> find(dialog, JTextArea.class, a -> true).setText(comment));
        click(button(dialog, "Từ chối"));
    }

    @Test
    public void sendsTheCommentAndTellsThePage() throws Exception {
        // The ampersand and the non-ASCII letters must reach the server unchanged.
        submit("Không đồng ý & sửa lại");
        waitFor(() -> lastCall().equals("rejectAndClose()"));
        assertTrue(fixture.records().contains("reject comment=Không đồng ý & sửa lại"));
    }

    @Test
    public void refusesAnEmptyOrOverlongCommentAndTellsTheUserWhenTheServerFails() throws Exception {
        // An empty comment and one of 1001 characters are each refused before anything is sent;
        // the overlong message ends with a space.
        submit("");
        assertEquals("Bạn chưa nhập ghi chú", answer(JOptionPane.OK_OPTION));
        submit("x".repeat(1001));
        assertEquals("Ghi chú không được quá 1000 ký tự ", answer(JOptionPane.OK_OPTION));
        // Counted before the server stops, to show the failure adds no script call.
        int calls = AppletHost.calls.size();
        fixture.stopServer();
        submit("Không đồng ý");
        assertEquals("Từ chối không thành công", answer(JOptionPane.OK_OPTION));
        waitFor(() -> dialog() != null);
        assertEquals(calls, AppletHost.calls.size());
        // No reject record reaches the server from any of the refused or failed tries.
        assertTrue(fixture.records().stream().noneMatch(r -> r.startsWith("reject")));
    }
}

/*
 * Runs ToolViewApplet end to end through AppletFixture. Each test builds a fixture around a
 * document, or around null to make the download fail, and opens the applet with parameter
 * overrides. It then inspects the SwingController's private fields by reflection, the showing
 * Swing components, the server's records.log, or the page-script calls the host recorded. Each
 * test must assign fixture, because the @After step stops it.
 */
package org.icepdf.ri.viewer;

import static org.icepdf.ri.viewer.AppletFixture.button;
import static org.icepdf.ri.viewer.AppletFixture.click;
import static org.icepdf.ri.viewer.AppletFixture.field;
import static org.icepdf.ri.viewer.AppletFixture.find;
import static org.icepdf.ri.viewer.AppletFixture.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.security.Permission;
import java.util.Locale;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.icepdf.core.pobjects.Document;
import org.icepdf.ri.common.SwingController;
import org.junit.After;
import org.junit.Test;

public class ToolViewAppletTest {

    private AppletFixture fixture;

    @After
    public void stop() throws Exception {
        // Disposes every window and stops the server, so find(null, ...) in a later test cannot
        // hit a leftover window.
        fixture.stop();
    }

    private static String pageText(SwingController controller, int page) throws Exception {
        // Reads the controller's private document field; page numbers are zero-based.
        return ((Document) field(controller, "document")).getPageText(page).toString();
    }

    @Test
    public void opensTheDocumentInTheAskedModesAndPagesThroughIt() throws Exception {
        fixture = new AppletFixture(AppletFixture.sample());
        // Each row holds the viewMode and viewFit parameters, then the expected viewMode and
        // fitMode field values; the empty viewFit row expects 1.
        String[][] cases = { { "ONE_COLUMN_VIEW", "PAGE_FIT_WINDOW_WIDTH", "2", "4" },
                { "ONE_PAGE_VIEW", "PAGE_FIT_ACTUAL_SIZE", "1", "2" },
                { "TWO_COLUMN_RIGHT_VIEW", "PAGE_FIT_WINDOW_HEIGHT", "6", "3" },
                { "TWO_PAGE_RIGHT_VIEW", "", "5", "1" } };
        for (String[] c : cases) {
            ToolViewApplet applet = fixture.open("viewMode=" + c[0], "viewFit=" + c[1]);
            // The case name is the assertion message, so a failure shows which row broke.
            assertEquals(c[0], Integer.parseInt(c[2]), field(applet.controller, "viewMode"));
            assertEquals(c[1], Integer.parseInt(c[3]), field(applet.controller, "fitMode"));
            assertTrue(pageText(applet.controller, 0).contains("CONG VAN SO"));
            // click only queues doClick on the event thread, so the next line polls for up to 30
            // seconds until the controller reaches page index 1.
            click(button(applet, ">"));
            AppletFixture.waitFor(() -> applet.controller.getCurrentPageNumber() == 1);
            // Closing makes the host run stop and destroy, so each row opens a fresh applet
            // against the same server.
            fixture.close(applet);
        }
    }

    @Test
    public void signaturePaneListsTheSignersCheckedAgainstTheCaNewestFirst() throws Exception {
        byte[] once = AppletFixture.sign(AppletFixture.sample(), "first");
        // Keeps the two signing times at least a second apart, so the newest-first order in the
        // table has distinct times to sort by.
        Thread.sleep(1100);
        fixture = new AppletFixture(AppletFixture.sign(once, "second"));
        ToolViewApplet applet = fixture.open();
        // The first showing JTable under the applet is the signature pane.
        JTable table = find(applet, JTable.class, t -> true);
        assertEquals(2, table.getRowCount());
        assertEquals("Nguyen Van A", table.getValueAt(0, 0));
        assertEquals("Phong Ky Thuat", table.getValueAt(0, 1));
        // Column 3 holds the verification result, column 4 the signing reason; row 0 must be the
        // later "second" signature.
        assertEquals("Hợp lệ", table.getValueAt(0, 3));
        assertEquals("second", table.getValueAt(0, 4));
        assertEquals("first", table.getValueAt(1, 4));
    }

    @Test
    public void stampsTheDocumentCodeOnEveryPage() throws Exception {
        fixture = new AppletFixture(AppletFixture.sample());
        ToolViewApplet applet = fixture.open("docCode=VB-77");
        // The sample has three pages, the same count the timer record below reports.
        for (int page = 0; page < 3; page++) {
            assertTrue(pageText(applet.controller, page).contains("VB-77"));
        }
    }

    @Test
    public void viewOnlyPutsTheSignersPagesInFrontAndDisablesSignAndReject() throws Exception {
        fixture = new AppletFixture(AppletFixture.sign(AppletFixture.sample(), "ok"));
        ToolViewApplet applet = fixture.open("viewOnly=true");
        // With viewOnly and a signed document, a page with the signer's details comes first, so
        // the three sample pages become four and the original first page moves to index 1.
        assertEquals(4, ((Document) field(applet.controller, "document")).getNumberOfPages());
        assertTrue(pageText(applet.controller, 0).contains("Phong Ky Thuat"));
        assertTrue(pageText(applet.controller, 1).contains("CONG VAN SO"));
        assertFalse(button(applet, "Ký").isEnabled());
        assertFalse(button(applet, "Từ chối").isEnabled());
    }

    @Test
    @SuppressWarnings("removal")
    public void leavesTheSecurityManagerOfThePlugInInPlace() throws Exception {
        // This permissive manager stands in for the plug-in's; the finally block removes it so
        // later tests run without one.
        SecurityManager plugIn = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }
        };
        System.setSecurityManager(plugIn);
        try {
            fixture = new AppletFixture(AppletFixture.sample());
            fixture.open();
            assertSame(plugIn, System.getSecurityManager());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void reportsThePerformanceFigures() throws Exception {
        fixture = new AppletFixture(AppletFixture.sample());
        fixture.open();
        // Only the prefix is checked, since the timing and memory figures after dltime vary from
        // run to run.
        assertTrue(fixture.records().get(0).startsWith("perf id=1001 size=" + AppletFixture.sample().length + " dltime="));
    }

    @Test
    public void reportsTheViewingTimeAndThePageScrolledToOnClose() throws Exception {
        fixture = new AppletFixture(AppletFixture.sample());
        // The assertion below expects the timer line to be the first record, so with
        // enablelog=false no perf line may be written first.
        ToolViewApplet applet = fixture.open("enablelog=false");
        // The vertical maximum above 2000 selects the document's scroll pane rather than smaller
        // ones such as the signature table.
        JScrollPane scroll = find(applet, JScrollPane.class, s -> s.getVerticalScrollBar().getMaximum() > 2000);
        // Scrolls far below any page, so the last page, 3, is the one showing at close.
        SwingUtilities.invokeAndWait(() -> scroll.getViewport().setViewPosition(new Point(0, 100000)));
        fixture.close(applet);
        assertTrue(fixture.records().toString(), fixture.records().get(0)
                .matches("timer id=1001 openingTimerCount=\\d+ totalPagesOfDocument=3 currentPageDisplay=3"));
    }

    @Test
    public void pageScriptEnablesAndDisablesSignAndReject() throws Exception {
        fixture = new AppletFixture(AppletFixture.sample());
        ToolViewApplet applet = fixture.open();
        // Called from the test thread and checked at once, so these page-script methods must take
        // effect before they return.
        applet.disablesign();
        applet.disableReject();
        assertFalse(button(applet, "Ký").isEnabled() || button(applet, "Từ chối").isEnabled());
        applet.enableSign();
        applet.enableReject();
        assertTrue(button(applet, "Ký").isEnabled() && button(applet, "Từ chối").isEnabled());
    }

    @Test
    public void aFailedDownloadClosesThePopup() throws Exception {
        // With no sample.pdf in the data folder, the server serves an empty byte array. The applet
        // must then call closePopup(), which also ends the wait inside open.
        fixture = new AppletFixture(null);
        fixture.open();
        assertEquals("closePopup()", lastCall());
    }

    @Test
    public void speaksVietnameseByDefaultWhateverTheMachineAndEnglishForEnUs() throws Exception {
        Locale machine = Locale.getDefault();
        // A US machine locale proves that an empty language parameter still gives the Vietnamese
        // "Ký" label.
        Locale.setDefault(Locale.US);
        try {
            fixture = new AppletFixture(AppletFixture.sample());
            assertTrue(button(fixture.open("language="), "Ký") != null);
            // The first applet stays open; each lookup searches only under the applet just
            // returned, so the two windows do not interfere.
            assertTrue(button(fixture.open("language=en_US"), "Sign") != null);
        } finally {
            Locale.setDefault(machine);
        }
    }
}

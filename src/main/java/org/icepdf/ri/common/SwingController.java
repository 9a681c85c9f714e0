/*
 * Keeps the open document, its page sizes and a cache of rendered page images, and lays them out
 * for four view modes and four fit modes. openDocument loads the bytes with ICEpdf, reads each
 * page's size once and fills the signature table. Each mode change or page move then calls
 * refresh, which lays out the inner PageView again; PageView places the pages from the zoom, the
 * column count and, in single-page modes, the current row. The Sign and Reject buttons open their
 * dialogs and the arrow buttons move one row. In scrolling modes the current page is read from the
 * viewport instead of being stored.
 */
package org.icepdf.ri.common;

import com.jalrolix.pindialog.PerformDialog;
import com.jalrolix.pindialog.RejectDialog;
import com.jalrolix.vis.sigstatus.SigAttribute;
import com.jalrolix.voffice.util.ResourceUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Dimension2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.util.GraphicsRenderingHints;
import org.icepdf.ri.util.ToolViewBase64;
import org.icepdf.ri.viewer.ToolViewApplet;

/**
 * Holds the open document and the state of its view: the view mode, the fit mode, the current
 * page, the signature pane and the Sign and Reject buttons. The pages are drawn with ICEpdf.
 */
public class SwingController implements ActionListener {

    private static final Logger logger = Logger.getLogger(SwingController.class.toString());

    /** View modes: one page at a time, one scrolling column, two facing pages, two scrolling columns. */
    public static final int ONE_PAGE_VIEW = 1;
    public static final int ONE_COLUMN_VIEW = 2;
    public static final int TWO_PAGE_RIGHT_VIEW = 5;
    public static final int TWO_COLUMN_RIGHT_VIEW = 6;

    /** Fit modes: keep the zoom, actual size, fit the window's height, fit the window's width. */
    public static final int PAGE_FIT_NONE = 1;
    public static final int PAGE_FIT_ACTUAL_SIZE = 2;
    public static final int PAGE_FIT_WINDOW_HEIGHT = 3;
    public static final int PAGE_FIT_WINDOW_WIDTH = 4;

    /**
     * Pixel gap around and between pages, also the margin kept above a page scrolled to.
     */
    private static final int GAP = 10;

    private final ToolViewApplet applet;
    private Document document;
    /**
     * Page sizes at zoom 1; empty until a document opens, so layout then yields no pages.
     */
    private Dimension2D[] pageSizes = new Dimension2D[0];
    /**
     * Rendered pages by index, valid only for imagesZoom.
     */
    private final Map<Integer, Image> pageImages = new HashMap<Integer, Image>();
    private float imagesZoom;
    private int viewMode = ONE_PAGE_VIEW;
    private int fitMode = PAGE_FIT_NONE;
    /**
     * Used as the current page only in single-page modes; scrolling modes derive it from the
     * viewport.
     */
    private int currentPage;

    /**
     * The texts are read when the controller is built, so ResourceUtil.LANGUAGE must be set before
     * construction.
     */
    final JButton signButton = new JButton(ResourceUtil.getApplicationResource("ky"));
    final JButton rejectButton = new JButton(ResourceUtil.getApplicationResource("tuchoi"));
    final JButton previousButton = new JButton("<");
    final JButton nextButton = new JButton(">");
    final JLabel pageLabel = new JLabel();
    final JTable signatureTable = new JTable();
    final JScrollPane utilityPane = new JScrollPane(signatureTable);
    final PageView pageView = new PageView();
    final JScrollPane pageScroll = new JScrollPane(pageView, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    /** The panel that the builder made, which the applet shows. */
    JPanel viewerPanel;

    public SwingController(ToolViewApplet applet) {
        this.applet = applet;
        // With no default editor for Object, the cells of the DefaultTableModel columns cannot be
        // edited.
        signatureTable.setDefaultEditor(Object.class, null);
        // Height 0 leaves the height to the BorderLayout's west slot.
        utilityPane.setPreferredSize(new Dimension(420, 0));
        utilityPane.setVisible(false);
        pageScroll.getVerticalScrollBar().setUnitIncrement(20);
        // Each scroll updates the label, since in scrolling modes the current page follows the
        // viewport.
        pageScroll.getViewport().addChangeListener(e -> updatePageLabel());
    }

    public void openDocument(byte[] data, int offset, int length, String description, String path,
            ArrayList<SigAttribute> signatures) {
        // On failure the old document and sizes stay, but the table is still replaced and the view
        // refreshed.
        try {
            Document newDocument = new Document();
            newDocument.setByteArray(data, offset, length, path);
            // Sizes are taken at rotation 0 and zoom 1; layout scales them by the zoom.
            Dimension2D[] sizes = new Dimension2D[newDocument.getNumberOfPages()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = newDocument.getPageDimension(i, 0f, 1f);
            }
            // Assigned only after every page was read, so a failure midway leaves the old state
            // whole.
            pageSizes = sizes;
            document = newDocument;
            currentPage = 0;
        } catch (Exception ex) {
            logger.log(Level.INFO, "opening document {0}", ex.getMessage());
        }
        String[] columns = { ResourceUtil.getApplicationResource("nguoiky"), ResourceUtil.getApplicationResource("donvi"),
                ResourceUtil.getApplicationResource("thoigianky"), ResourceUtil.getApplicationResource("xacthuc"),
                ResourceUtil.getApplicationResource("ykien") };
        DefaultTableModel model = new DefaultTableModel(columns, 0);
        // One row per signature, in the order given.
        for (SigAttribute sa : signatures) {
            model.addRow(new Object[] { sa.getSignName(), sa.getDeptOfSigner(), sa.getSignDate(), sa.getResult(),
                    sa.getSignReason() });
        }
        signatureTable.setModel(model);
        refresh();
    }

    /** The refresh flag is not needed: the view is laid out anew at once either way. */
    public void setPageViewMode(int viewMode, boolean refresh) {
        // Read before the mode changes, because in a scrolling mode it comes from the old layout's
        // viewport; showPage then brings that page into view in the new mode.
        currentPage = getCurrentPageNumber();
        this.viewMode = viewMode;
        refresh();
        showPage(currentPage);
    }

    public void setPageFitMode(int fitMode, boolean refresh) {
        this.fitMode = fitMode;
        refresh();
    }

    /** The page that the user is on, counted from 0. */
    public int getCurrentPageNumber() {
        if (!isScrolling()) {
            return currentPage;
        }
        Rectangle view = pageScroll.getViewport().getViewRect();
        Rectangle[] bounds = pageView.pageBounds();
        for (int i = 0; i < bounds.length; i++) {
            // The current page is the first whose bottom reaches the viewport's middle line: with
            // viewport y 1000 and height 600 the line is 1300, so a page ending at 1250 is passed
            // and the next, ending at 2000, is chosen.
            if (bounds[i].y + bounds[i].height >= view.y + view.height / 2) {
                return i;
            }
        }
        // Below the last page's bottom the last page counts; with no pages the result is 0.
        return Math.max(0, bounds.length - 1);
    }

    /** Shows or hides the signature pane. */
    public void toggleUtilityPaneVisibility() {
        utilityPane.setVisible(!utilityPane.isVisible());
        refresh();
    }

    public void disablesign() {
        signButton.setEnabled(false);
    }

    public void disableReject() {
        rejectButton.setEnabled(false);
    }

    public void disableSignAndReject() {
        disablesign();
        disableReject();
    }

    public void enableSign() {
        signButton.setEnabled(true);
    }

    public void enableReject() {
        rejectButton.setEnabled(true);
    }

    public void dispose() {
        if (document != null) {
            // Releases ICEpdf's resources; painting afterwards draws nothing, since the paint loop
            // stops on a null document.
            document.dispose();
            document = null;
        }
        pageImages.clear();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == signButton) {
            PerformDialog dialog = new PerformDialog();
            dialog.setMyApplet(applet);
            dialog.setToservlet(ToolViewApplet.toservlet);
            dialog.setStrTextId(ToolViewApplet.strTextId);
            // A PIN kept by the server for this session is decoded and filled in, so the dialog
            // opens with it.
            if (ToolViewApplet.pinFromServer != null) {
                dialog.setPassword(ToolViewBase64.decrypt(ToolViewApplet.pinFromServer));
            }
            dialog.PerformDialogDisplay();
        } else if (event.getSource() == rejectButton) {
            RejectDialog dialog = new RejectDialog();
            dialog.setMyApplet(applet);
            dialog.displaydialog();
        } else {
            // Moves one row and goes to the first page of that row: with two columns on page 3,
            // rowOf gives (3+1)/2 = 2; Next gives row 3 and page 3*2-1 = 5, and Previous gives row
            // 1 and page 1. From row 0, Previous gives -1, which clamps to page 0.
            int row = rowOf(getCurrentPageNumber()) + (event.getSource() == nextButton ? 1 : -1);
            showPage(Math.max(0, row * columns() - (columns() - 1)));
        }
    }

    /** Makes the page the current one: the page shown, or in a scrolling mode the page scrolled to. */
    private void showPage(int page) {
        // Pages past the end are ignored, so Next on the last row does nothing.
        if (page >= pageSizes.length) {
            return;
        }
        currentPage = page;
        refresh();
        if (isScrolling()) {
            // Lays out the scroll pane first, so the bounds below match the new preferred size.
            pageScroll.validate();
            pageScroll.getViewport().setViewPosition(new Point(0, pageView.pageBounds()[page].y - GAP));
        }
    }

    private void refresh() {
        // revalidate queues a new layout, which reads PageView's preferred size.
        pageView.revalidate();
        if (viewerPanel != null) {
            viewerPanel.revalidate();
            viewerPanel.repaint();
        }
        updatePageLabel();
    }

    private void updatePageLabel() {
        // Counted from 1 for the user, followed by the page count.
        pageLabel.setText(" " + ResourceUtil.getApplicationResource("trang") + " " + (getCurrentPageNumber() + 1) + " "
                + ResourceUtil.getApplicationResource("tren") + " " + pageSizes.length + " ");
    }

    private boolean isScrolling() {
        return viewMode == ONE_COLUMN_VIEW || viewMode == TWO_COLUMN_RIGHT_VIEW;
    }

    /** The row of the page: with two columns page 1 stands alone on the right of row 0. */
    private int rowOf(int page) {
        // With two columns, page 0 is alone in row 0, pages 1 and 2 share row 1, and pages 3 and 4
        // share row 2; with one column the row equals the page.
        return (page + columns() - 1) / columns();
    }

    /** Two pages side by side, page 1 alone on the right, or one page. */
    private int columns() {
        return viewMode == TWO_PAGE_RIGHT_VIEW || viewMode == TWO_COLUMN_RIGHT_VIEW ? 2 : 1;
    }

    /** Lays out and draws the pages of the document for the view and fit modes. */
    class PageView extends JPanel {

        private float maxPageSize(boolean width) {
            // Starting at 1 keeps the fit zooms from dividing by zero when there are no pages.
            double max = 1;
            for (Dimension2D size : pageSizes) {
                max = Math.max(max, width ? size.getWidth() : size.getHeight());
            }
            return (float) max;
        }

        private float zoom() {
            Rectangle view = pageScroll.getViewport().getViewRect();
            if (fitMode == PAGE_FIT_WINDOW_HEIGHT && view.height > 0) {
                // Viewport height minus the top and bottom gaps, over the tallest page.
                return (view.height - 2 * GAP) / maxPageSize(false);
            }
            if (fitMode == PAGE_FIT_WINDOW_WIDTH && view.width > 0) {
                // Viewport width minus one gap per column plus one, over the columns times the
                // widest page: width 1230 with two columns and a widest page of 600 gives
                // (1230-30)/1200 = 1.0. A zero-sized viewport, before the first layout, falls to
                // 1.
                return (view.width - (columns() + 1) * GAP) / (columns() * maxPageSize(true));
            }
            return 1f; // no fit, or the actual size: the zoom stays 1
        }

        /** Where each page stands in this panel; a page that is not shown has an empty rectangle. */
        Rectangle[] pageBounds() {
            float z = zoom();
            int columns = columns();
            // Each column is as wide as the widest page at this zoom, and the columns are centred
            // in the panel.
            int columnWidth = Math.round(maxPageSize(true) * z);
            int left = Math.max(0, (getWidth() - columns * (columnWidth + GAP) - GAP) / 2);
            // In single-page modes only the current page's row gets bounds; the other rectangles
            // stay empty.
            int shownRow = rowOf(currentPage);
            Rectangle[] bounds = new Rectangle[pageSizes.length];
            int y = GAP;
            int rowHeight = 0;
            for (int i = 0; i < bounds.length; i++) {
                // With two columns, slot shifts each page by one so that page 0 lands in the right
                // column; slot % columns is the column.
                int slot = i + columns - 1;
                bounds[i] = new Rectangle();
                if (!isScrolling() && rowOf(i) != shownRow) {
                    continue;
                }
                if (slot % columns == 0 || i == 0) {
                    // y drops by the last row's tallest page plus a gap, but not before the first
                    // row placed, so in single-page modes the shown row starts at the top.
                    y += rowHeight > 0 ? rowHeight + GAP : 0;
                    rowHeight = 0;
                }
                int width = (int) (pageSizes[i].getWidth() * z);
                int height = (int) (pageSizes[i].getHeight() * z);
                // A page narrower than its column is centred in it.
                bounds[i].setBounds(left + GAP + (slot % columns) * (columnWidth + GAP) + (columnWidth - width) / 2, y,
                        width, height);
                rowHeight = Math.max(rowHeight, height);
            }
            return bounds;
        }

        @Override
        public Dimension getPreferredSize() {
            int height = 0;
            for (Rectangle b : pageBounds()) {
                // The lowest page bottom plus a gap sets the height that the scroll pane scrolls
                // over.
                height = Math.max(height, b.y + b.height);
            }
            return new Dimension(Math.round(maxPageSize(true) * zoom()) * columns() + (columns() + 1) * GAP,
                    height + GAP);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            float z = zoom();
            Rectangle[] bounds = pageBounds();
            for (int i = 0; i < bounds.length && document != null; i++) {
                // Only shown pages that overlap the clip are rendered, so a scroll renders just
                // the pages in view.
                if (!bounds[i].isEmpty() && bounds[i].intersects(g.getClipBounds())) {
                    g.drawImage(pageImage(i, z), bounds[i].x, bounds[i].y, this);
                }
            }
        }

        private Image pageImage(int page, float z) {
            // Each cached image was rendered at the old zoom, so a new zoom drops them all.
            if (z != imagesZoom) {
                pageImages.clear();
                imagesZoom = z;
            }
            // Each page is rendered once per zoom; on interruption the function returns null, so
            // computeIfAbsent stores nothing, and the interrupt flag is set again.
            return pageImages.computeIfAbsent(page, p -> {
                try {
                    return document.getPageImage(p, GraphicsRenderingHints.SCREEN, Page.BOUNDARY_CROPBOX, 0f, z);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            });
        }
    }
}

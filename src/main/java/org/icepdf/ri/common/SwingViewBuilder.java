package org.icepdf.ri.common;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Builds the viewer's panel around a controller: the toolbar, the signature pane and the pages.
 */
public class SwingViewBuilder {

    private final SwingController controller;

    public SwingViewBuilder(SwingController controller) {
        this.controller = controller;
    }

    /** The panel is the same whatever the applet's init state. */
    public JPanel buildViewerPanel(int init) {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (JButton button : new JButton[] { controller.signButton, controller.rejectButton,
                controller.previousButton, controller.nextButton }) {
            button.addActionListener(controller);
            toolBar.add(button);
        }
        toolBar.add(controller.pageLabel, 3);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(controller.utilityPane, BorderLayout.WEST);
        panel.add(controller.pageScroll, BorderLayout.CENTER);
        controller.viewerPanel = panel;
        return panel;
    }
}

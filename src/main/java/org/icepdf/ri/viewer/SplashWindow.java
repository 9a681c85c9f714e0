package org.icepdf.ri.viewer;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * A window that shows an image in the middle of the screen while the document downloads.
 */
public class SplashWindow extends JWindow {

    public SplashWindow(Image image) {
        getContentPane().add(new JLabel(new ImageIcon(image)));
    }

    public void splash() {
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}

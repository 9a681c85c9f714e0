/*
 * Collects a required rejection comment in a Swing frame, sends it through
 * FileUploader.upwithcomment and then lets the applet reject and close. displaydialog disables the
 * applet's sign and reject actions and shows the frame. actionPerformed checks that the comment is
 * non-empty and no longer than COMMENT_MAX_LENGHT before uploading, and shows the frame again on
 * any failure. Close or the window's close box re-enables actions according to the applet's static
 * flags; setMyApplet must be called before display.
 */
package com.jalrolix.pindialog;

import com.jalrolix.utils.FileUploader;
import com.jalrolix.voffice.util.ResourceUtil;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.icepdf.ri.images.Images;
import org.icepdf.ri.viewer.ToolViewApplet;

/**
 * get comment ask reject class
 */
public class RejectDialog implements ActionListener {
    private static final Logger logger = Logger.getLogger(ToolViewApplet.class.toString());
    /**
     * Comment limit in String.length units, also used by PerformDialog.
     */
    public static final int COMMENT_MAX_LENGHT = 1000;
    private JFrame mainFrame = null;
    /**
     * Created anew in displaydialog, so actionPerformed compares event sources with the buttons of
     * the latest frame.
     */
    private JButton rejectButton;
    private JButton cancel;
    private JTextArea commentTextArea = new JTextArea(10, 60);
    private JScrollPane roll = new JScrollPane(commentTextArea);
    private GridBagConstraints c;
    private String comment = null;
    private ToolViewApplet myApplet;



    public RejectDialog() {
    }

    public ToolViewApplet getMyApplet() {
        return myApplet;
    }

    public void setMyApplet(ToolViewApplet myApplet) {
        this.myApplet = myApplet;
    }

    public String getcomment() {
        return comment;
    }

        /**
         * Set to 1 just before the upload and passed along with the comment.
         */
        private int isReject = 0;

    /**
     * show dialog ask reject comment
     */
    public void displaydialog() {

        //Create and set up the frame.
        disableSignAndReject();
        mainFrame = new JFrame(ResourceUtil.getApplicationResource("thongtin"));
        mainFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(Images.get("reject_n.gif")));
        mainFrame.setSize(500, 300);

        // Closing from the title bar restores the applet's actions like the Close button.
        mainFrame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {

                enableSignAndReject();
            }
        });

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame; for example, a 500x300 frame on a 1280x720 screen lands at (390,
        // 210), and Math.max keeps the corner at 0 or above.
        int windowX = Math.max(0, (screenSize.width - mainFrame.getWidth()) / 2);
        int windowY = Math.max(0, (screenSize.height - mainFrame.getHeight()) / 2);
        mainFrame.setLocation(windowX, windowY);
        mainFrame.setAlwaysOnTop(true);

        GridBagLayout gbl = new GridBagLayout();
        Container container = mainFrame.getContentPane();
        container.setLayout(gbl);
        // One constraints object serves every cell, so values carry over until they are reset.
        c = new GridBagConstraints();
        rejectButton = new JButton(ResourceUtil.getApplicationResource("tuchoi"));
        cancel = new JButton(ResourceUtil.getApplicationResource("close"));


        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;

        container.add(new JLabel(" "), c);

        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        container.add(new JLabel(" "), c);

        // Row 1 holds the comment label and the scrolled text area, both with weighty 1, so they
        // take all the spare height.
        c.weightx = 0;
        c.weighty = 1;
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;

        JLabel commentLabel = new JLabel("   " + ResourceUtil.getApplicationResource("ghichu") + ":", SwingConstants.LEFT);
        container.add(commentLabel, c);

        commentTextArea.setLineWrap(true);
        commentTextArea.setWrapStyleWord(true);
        commentTextArea.setFont(new Font("Aria", Font.PLAIN, 16));
        mainFrame.setResizable(false);


        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;

        container.add(roll, c);


        // Row 2 is a panel spanning both columns; the later changes to c are not passed to
        // pnl1.add and do not place the buttons.
        c.gridx = 0;
        c.gridy = 2;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;

        JPanel pnl1 = new JPanel();
        container.add(pnl1, c);

        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.LINE_END;

        pnl1.add(rejectButton);

        c.gridx = 1;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.LINE_START;

        pnl1.add(cancel);

        //Display the window.
        mainFrame.setVisible(true);
        // Enter in the frame presses the reject button.
        mainFrame.getRootPane().setDefaultButton(rejectButton);
        rejectButton.addActionListener(this);
        cancel.addActionListener(this);

    }

    /**
     * @param actionEvent the action event type
     */
    public void actionPerformed(ActionEvent actionEvent) {
        if (rejectButton == actionEvent.getSource()) {
            System.err.println("Opening dialog.");
            // The frame is hidden during checks, and each failed check shows it again with the
            // comment kept.
            mainFrame.setVisible(false);
            /* Check comment */
            comment = commentTextArea.getText();
            // Only an empty text is refused; whitespace-only comments pass, since the length is
            // counted without trimming.
            if (comment.length() == 0) {
                JOptionPane.showMessageDialog(null, ResourceUtil.getApplicationResource("nhapghichu"), "Error", JOptionPane.ERROR_MESSAGE);
                mainFrame.setVisible(true);
                return;
            }
            // For example, 1000 characters pass and 1001 show the limit message.
            if (comment.length() > COMMENT_MAX_LENGHT) {
                JOptionPane.showMessageDialog(null, ResourceUtil.getApplicationResource("ghichukhongqua") + " " + COMMENT_MAX_LENGHT + " "+ResourceUtil.getApplicationResource("kytu")+" ", "Error", JOptionPane.ERROR_MESSAGE);
                mainFrame.setVisible(true);
                return;
            }
            try {
                isReject = 1;
                // The applet is told to reject and close only if the upload returns without an
                // exception.
                FileUploader.upwithcomment(ToolViewApplet.servletPath, comment, isReject);
                getMyApplet().rejectAndClose();
            } catch (Exception ex) {
                // Only the exception message is logged; the user sees a failure notice and the
                // frame again.
                logger.log(Level.INFO, "try to upload comment {0}", ex.getMessage());
                JOptionPane.showMessageDialog(null, ResourceUtil.getApplicationResource("tuchoikhongthanhcong"), "Error", JOptionPane.ERROR_MESSAGE);
                mainFrame.setVisible(true);
            }
        }
        // Hides the frame and restores whichever applet actions the flags allow.
        if (cancel == actionEvent.getSource()) {
            mainFrame.setVisible(false);
            enableSignAndReject();
        }
    }

    /**
     * Acts only when viewOnly is "false", ignoring case, and enables each action only when its
     * flag is "true".
     */
    public void enableSignAndReject() {
        if ("false".equalsIgnoreCase(ToolViewApplet.viewOnly)) {
            if ("true".equalsIgnoreCase(ToolViewApplet.enablesign)) {
                getMyApplet().enableSign();
            }
            if ("true".equalsIgnoreCase(ToolViewApplet.enableReject)) {
                getMyApplet().enableReject();
            }
        }

    }

    /**
     * Disables both actions unconditionally and needs myApplet to be set.
     */
    public void disableSignAndReject() {
        getMyApplet().disablesign();
        getMyApplet().disableReject();
    }
}

/*
 * Collects a token PIN and a comment in a Swing frame, then signs the applet's temporary PDF with
 * the token's key and uploads the signed copy. PerformDialogDisplay disables the applet's sign and
 * reject actions and builds the frame, and actionPerformed handles both buttons. On sign it checks
 * the PIN through a SecureToken3 and may offer to keep an encoded PIN. It then checks the comment
 * length against RejectDialog's limit, asks the servlet at toservlet for an answer, and then
 * signs, uploads and lets the applet close. setMyApplet must be called first, since enabling and
 * disabling go through getMyApplet().
 */
package com.jalrolix.pindialog;

import com.jalrolix.pdfdigitalsignature.PDFDigitalSignature;
import com.jalrolix.pdfdigitalsignature.PDFSignature;
import com.jalrolix.pdfdigitalsignature.SignatureParameter;
import com.jalrolix.securetoken.SecureToken;
import com.jalrolix.securetoken.SecureToken3;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.icepdf.ri.images.Images;
import org.icepdf.ri.util.ToolViewBase64;
import org.icepdf.ri.viewer.ToolViewApplet;

/**
 * get pin code and comment class
 */
public class PerformDialog implements ActionListener {
    /**
     * Log records go to the logger named by the ToolViewApplet class string, so they share that
     * logger with the applet.
     */
    private static final Logger logger = Logger.getLogger(ToolViewApplet.class.toString());
    private JFrame mainFrame = null;
    /**
     * These constructor labels are replaced by resource texts each time PerformDialogDisplay runs.
     */
    private JButton signButton = new JButton("Đồng ý");
    private JButton cancel = new JButton("Đóng");
    private JPasswordField pinCode = new JPasswordField(25);
    private JTextArea commentTextArea = new JTextArea(20, 90);
    private JScrollPane roll = new JScrollPane(commentTextArea);
    private GridBagConstraints c;
    /**
     * When non-null, the PIN field is prefilled with it and the question about keeping the PIN is
     * skipped.
     */
    private String password = null;
    /**
     * Filled from the text area on each sign attempt and read back through getcomment.
     */
    private String comment = null;
    private ToolViewApplet myApplet;
    /**
     * Serialized and sent as the request body to the servlet at toservlet before signing.
     */
    private String strTextId = null;
    private String strUserId = null;
    private String strGroupId = null;
    /**
     * When null, no servlet is asked and the document is signed straight away.
     */
    private String toservlet;

    public String getToservlet() {
        return toservlet;
    }

    public void setToservlet(String toservlet) {
        this.toservlet = toservlet;
    }

    public String getStrGroupId() {
        return strGroupId;
    }

    public void setStrGroupId(String strGroupId) {
        this.strGroupId = strGroupId;
    }

    public String getStrUserId() {
        return strUserId;
    }

    public void setStrUserId(String strUserId) {
        this.strUserId = strUserId;
    }

    public String getStrTextId() {
        return strTextId;
    }

    public void setStrTextId(String strTextId) {
        this.strTextId = strTextId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String passwd) {
        this.password = passwd;
    }
    /**
     * Holds the stream of the last servlet answer and is replaced on each sendToServlet call.
     */
    private ObjectInputStream inputFromServlet = null;

    public ToolViewApplet getMyApplet() {
        return myApplet;
    }

    public void setMyApplet(ToolViewApplet myApplet) {
        this.myApplet = myApplet;
    }

    public String getcomment() {
        return comment;
    }

    public PerformDialog() {
    }

    /**
     * show dialog ask pin code and comment
     */
    public void PerformDialogDisplay() {
        //Create and set up the frame.
        disableSignAndReject();
        // A new frame is made on each call, while the button, PIN field and text area fields are
        // reused.
        mainFrame = new JFrame(ResourceUtil.getApplicationResource("thongtinky"));
        mainFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(Images.get("sign_n.gif")));
        mainFrame.setSize(500, 300);

        /* Set text whom has init in resource.propertes */
        signButton.setText(ResourceUtil.getApplicationResource("dongy"));
        cancel.setText(ResourceUtil.getApplicationResource("close"));
        // Closing the frame from its title bar re-enables the applet's actions as the Close button
        // does; without it they would stay disabled.
        mainFrame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {

                enableSignAndReject();
            }
        });

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame. For example, on a 1920x1080 screen a 500x300 frame gets x =
        // (1920-500)/2 = 710 and y = (1080-300)/2 = 390. Math.max keeps the corner on screen when
        // the screen is smaller than the frame.
        int windowX = Math.max(0, (screenSize.width - mainFrame.getWidth()) / 2);
        int windowY = Math.max(0, (screenSize.height - mainFrame.getHeight()) / 2);
        mainFrame.setLocation(windowX, windowY);
        mainFrame.setAlwaysOnTop(true);

        GridBagLayout gbl = new GridBagLayout();
        Container container = mainFrame.getContentPane();
        container.setLayout(gbl);


        // One constraints object is reused for every cell, so each setting stays in force until
        // changed. For example, weighty 1 from row 2 must be reset to 0 for row 3.
        c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;

        // Row 0 holds two blank labels as top spacing; column 1 gets weightx 1 so it takes the
        // spare width.
        container.add(new JLabel(" "), c);

        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        container.add(new JLabel(" "), c);

        c.weightx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 1;
        container.add(new JLabel("   " + ResourceUtil.getApplicationResource("mapin") + ":"), c);

        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        // Shows a preset PIN so the user need not type it again.
        if (password != null) {
            pinCode.setText(password);
        }

        container.add(pinCode, c);

        // Row 2 gives the comment label and the scrolled area weighty 1 and fill BOTH, so the text
        // area takes the remaining height.
        c.weightx = 0;
        c.weighty = 1;
        c.gridx = 0;
        c.gridy = 2;
        c.fill = GridBagConstraints.BOTH;

        container.add(new JLabel("   " + ResourceUtil.getApplicationResource("ghichu") + ":"), c);

        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;

        commentTextArea.setLineWrap(true);
        commentTextArea.setWrapStyleWord(true);
        commentTextArea.setFont(new Font("Aria", Font.PLAIN, 16));
        mainFrame.setResizable(false);

        container.add(roll, c);

        // Row 3 is a panel spanning both columns that holds the two buttons.
        JPanel pnl1 = new JPanel();
        c.gridx = 0;
        c.gridy = 3;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;

        container.add(pnl1, c);

        // These changes to c are not passed to pnl1.add, so they do not place the buttons; the
        // panel lays them out with its own default FlowLayout.
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.LINE_END;

        pnl1.add(signButton);

        c.gridx = 1;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.LINE_START;

        pnl1.add(cancel);

        //Display the window.
        mainFrame.setVisible(true);
        // Lets Enter in the frame press the sign button.
        mainFrame.getRootPane().setDefaultButton(signButton);
        signButton.addActionListener(this);
        cancel.addActionListener(this);

    }

    /**
     * action get pin code and check, get comment, check comment and call servlet to save signures files to server
     *
     * @param actionEvent
     */
    public void actionPerformed(ActionEvent actionEvent) {
        if (signButton == actionEvent.getSource()) {
            SecureToken secureToken = new SecureToken3();
            // The frame is hidden while checks and message boxes run; each failure path shows it
            // again before returning.
            mainFrame.setVisible(false);
            String usbpin = null;
            String pinnumber = new String(pinCode.getPassword());
            // The PIN goes to the token first and its result code is kept; the empty-PIN check
            // runs after this call.
            int codeResult = secureToken.sendPincode(pinnumber).getResultCode();
            /* Check pin code */
            if (pinnumber.length() == 0) {
                JOptionPane.showMessageDialog(null, ResourceUtil.getApplicationResource("nhapmapin"), "Error", JOptionPane.ERROR_MESSAGE);
                mainFrame.setVisible(true);
                return;
            }
            // Each of these three codes shows its own message and returns with the frame shown
            // again; any other code is taken as accepted.
            if (codeResult == SecureToken.WRONG_PIN) {//pin wrong value
                JOptionPane.showMessageDialog(null, ResourceUtil.getApplicationResource("saimapin"), "Error", JOptionPane.ERROR_MESSAGE);
                mainFrame.setVisible(true);
                return;
            } else if (codeResult == SecureToken.TOKEN_NOT_FOUND) {//not find usb token
                JOptionPane.showMessageDialog(null, ResourceUtil.getApplicationResource("khongthayUsb"), "Error", JOptionPane.ERROR_MESSAGE);
                mainFrame.setVisible(true);
                return;
            } else if (codeResult == SecureToken.DRIVER_NOT_INSTALLED) {//Usb not install
                JOptionPane.showMessageDialog(null, ResourceUtil.getApplicationResource("usbchuacaidat"), "Error", JOptionPane.ERROR_MESSAGE);
                mainFrame.setVisible(true);
                return;
            } else if (password == null) {
                /* Ask user for savepin with algorithm encode pin code */
                if (JOptionPane.showConfirmDialog(null, ResourceUtil.getApplicationResource("luumapin"), "Confirmation dialog", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    // call PIN encode function.
                    usbpin = ToolViewBase64.encrypt(pinnumber);
                } else {
                    // Declining clears the field and leaves usbpin null, so the upload gets no
                    // PIN; a preset password also leaves usbpin null.
                    pinCode.setText(null);
                }
            }

            /* Check maximum length of comment. 1000 characters */
            comment = commentTextArea.getText();
            // Uses the same 1000-character limit as RejectDialog, so 1000 characters pass and 1001
            // fail. An empty comment is allowed here.
            if (comment.length() > RejectDialog.COMMENT_MAX_LENGHT) {
                JOptionPane.showMessageDialog(null, ResourceUtil.getApplicationResource("ghichukhongqua") + " " + RejectDialog.COMMENT_MAX_LENGHT +" "+ ResourceUtil.getApplicationResource("kytu"), "Error", JOptionPane.ERROR_MESSAGE);
                mainFrame.setVisible(true);
                return;
            }
            // Starts as "false" so that with no servlet the flow goes straight to signing. A
            // servlet answer of "true" skips signing, "false" signs, and anything else, including
            // null from a failed call, reports failure.
            String isSigned = "false";

            if ((toservlet != null)) {
                isSigned = sendToServlet(toservlet, strTextId);
            }
            // On this path the frame stays hidden and the applet's actions stay disabled.
            if ("true".equals(isSigned)) {
                getMyApplet().showJavascriptMessage(ResourceUtil.getApplicationResource("vanbanchuaky"));
            } else if ("false".equals(isSigned)) {

                FileInputStream fisInFile = null;
                try {
                    fisInFile = new FileInputStream(ToolViewApplet.tempFilepath);
                    PDFSignature signature = new PDFDigitalSignature(fisInFile);
                    // The signer reason is set to the comment the user typed.
                    SignatureParameter parameter = new SignatureParameter("Reason");
                    parameter.setSignerReason(comment);
                    // Signs with the token's private key and certificate chain and returns a new
                    // signed file.
                    File signedFile = signature.sign(secureToken.getPrivateKey(),
                            secureToken.getCertificateChain(), parameter);

                    secureToken.close();
                    // Uploads the signed file with usbpin, which is non-null only when the user
                    // agreed to keep the PIN, together with the comment.
                    FileUploader.uploadFile(signedFile.getAbsolutePath(), ToolViewApplet.pathToUpload, usbpin, comment, 0);
                    getMyApplet().signedAndClose();

                } catch (Exception ex) {
                    // Any failure from opening, signing, closing the token or uploading ends here.
                    // Only the message is logged; the user sees a failure notice and the frame
                    // again.
                    logger.log(Level.INFO, "try to sign document {0}", ex.getMessage());
                    JOptionPane.showMessageDialog(null, ResourceUtil.getApplicationResource("kykhongthanhcong"), "Error", JOptionPane.ERROR_MESSAGE);
                    mainFrame.setVisible(true);
                } finally {
                    // The temp file stream is closed on success and on failure alike; a close
                    // error is only logged.
                    try {
                        if (fisInFile != null) {
                            fisInFile.close();
                        }
                    } catch (IOException ex) {
                        logger.log(Level.INFO, "try to close temp file {0}", ex.getMessage());
                    }
                }
            } else {
                // Reached for a null servlet answer or any text other than "true" or "false".
                JOptionPane.showMessageDialog(null, ResourceUtil.getApplicationResource("kykhongthanhcong"), "Error", JOptionPane.ERROR_MESSAGE);
                mainFrame.setVisible(true);
            }


        }
        // Hides the frame but keeps its field contents, then restores the applet's actions.
        if (cancel == actionEvent.getSource()) {
            mainFrame.setVisible(false);
            enableSignAndReject();
        }

    }

    /**
     * Acts only when viewOnly is "false", ignoring case. Each action is enabled separately when
     * its flag is "true", so a null or other flag leaves it disabled.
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
     * Disables both actions unconditionally, so it needs myApplet to be set.
     */
    public void disableSignAndReject() {
        getMyApplet().disablesign();
        getMyApplet().disableReject();
    }

    /**
     * Sends the serialized bean to the servlet and reads back its string answer.
     *
     * @param toservlet servlet URL
     * @param bean value to send
     * @return the servlet's answer, or null if it could not be read
     */
    private String sendToServlet(String toservlet, String bean) {
        URLConnection servletConnection;
        ObjectOutputStream outStream = null;
        String fromServletBean = null;
        try {
            // initiate connection to servlet
            servletConnection = initConnection(toservlet);

            // The string is written with Java serialization, and the output is closed before
            // getInputStream reads the response.
            outStream = new ObjectOutputStream(servletConnection.getOutputStream());
            outStream.writeObject(bean);
            outStream.flush();
            outStream.close();
            // Only java.lang.String is resolved. Any other class or proxy in the answer throws
            // InvalidClassException, which the catch below turns into a null result.
            inputFromServlet = new ObjectInputStream(servletConnection.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in servlet answer");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("proxy", "unexpected class in servlet answer");
                }
            };
            fromServletBean = (String) inputFromServlet.readObject();


        } catch (Exception e) {
            // Every failure, including connection, stream and class errors, is printed and leads
            // to a null return.
            System.out.println("khong nhan duoc du lieu tra ve tu server");
            e.printStackTrace();
        }
        return fromServletBean;

    }

    /**
     * Opens a connection for both sending and reading with caching turned off. The applet's
     * session id is sent as the JSESSIONID cookie so the servlet sees the same session, and the
     * body is marked as a serialized Java object.
     */
    private URLConnection initConnection(String toServletURL) throws Exception {
        URL servleturl = new URL(toServletURL);
        URLConnection servletconnection = servleturl.openConnection();
        servletconnection.setDoInput(true);
        servletconnection.setDoOutput(true);
        servletconnection.setUseCaches(false);
        servletconnection.setDefaultUseCaches(false);
        servletconnection.setRequestProperty("Cookie", "JSESSIONID=" + ToolViewApplet.appSessionId);
        servletconnection.setRequestProperty("Content-Type", "application/x-java-serialized-object");


        return servletconnection;
    }
}

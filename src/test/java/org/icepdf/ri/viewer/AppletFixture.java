package org.icepdf.ri.viewer;

import com.jalrolix.pdfdigitalsignature.PDFDigitalSignature;
import com.jalrolix.pdfdigitalsignature.SignatureParameter;
import com.jalrolix.securetoken.SecureToken;
import com.jalrolix.securetoken.SecureToken3;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import host.AppletHost;
import server.ToolviewServer;

/**
 * The applet as the page runs it: the stand-in server on a free port with a data folder of its
 * own, the stand-in host, and the SoftHSM token of stubs/token.sh in target/token.
 */
public class AppletFixture {

    public static final String PIN = "123456";

    public final Path data;
    private final ToolviewServer server;
    private final int port;

    static {
        try {
            if (!new File("target/token/ca.cer").exists()) {
                new ProcessBuilder("sh", "stubs/token.sh", "target/token").inheritIO().start().waitFor();
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public AppletFixture(byte[] document) throws Exception {
        data = Files.createTempDirectory("toolview");
        if (document != null) {
            Files.write(data.resolve("sample.pdf"), document);
        }
        Files.copy(Paths.get("target/token/ca.cer"), data.resolve("ca.cer"));
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), data.resolve("DejaVuSans.ttf"));
        Files.copy(Paths.get("stubs/data/DocumentProcessingConf.properties"), data.resolve("DocumentProcessingConf.properties"));
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ToolviewServer(port, data);
        server.start();
    }

    public static byte[] sample() throws Exception {
        return Files.readAllBytes(Paths.get("stubs/data/sample.pdf"));
    }

    /** The document signed with the token's key, the reason given. */
    public static byte[] sign(byte[] document, String reason) throws Exception {
        SecureToken token = new SecureToken3().sendPincode(PIN);
        File signed = new PDFDigitalSignature(new ByteArrayInputStream(document)).sign(token.getPrivateKey(),
                token.getCertificateChain(), new SignatureParameter(reason));
        token.close();
        return Files.readAllBytes(signed.toPath());
    }

    /** Opens the applet with stubs/applet.properties and the given key=value changes, once it shows the document. */
    public ToolViewApplet open(String... changes) throws Exception {
        Properties params = new Properties();
        try (FileReader in = new FileReader("stubs/applet.properties")) {
            params.load(in);
        }
        for (String name : params.stringPropertyNames()) {
            params.setProperty(name, params.getProperty(name).replace(":8685", ":" + port));
        }
        for (String change : changes) {
            params.setProperty(change.substring(0, change.indexOf('=')), change.substring(change.indexOf('=') + 1));
        }
        ToolViewApplet applet = new ToolViewApplet();
        int closes = AppletHost.calls.size();
        AppletHost.open(applet, params);
        waitFor(() -> AppletHost.calls.size() > closes || applet.getContentPane().getComponentCount() > 0
                && find(null, Window.class, w -> w instanceof SplashWindow && w.isShowing()) == null);
        SwingUtilities.invokeAndWait(() -> { });
        return applet;
    }

    /** Closes the popup's window as the user does. */
    public void close(ToolViewApplet applet) throws Exception {
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(applet);
        SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    /** Stops the server, as when it can't be reached. */
    public void stopServer() {
        server.stop();
    }

    /** Closes every window that is left, message boxes and dialogs too, and stops the server. */
    public void stop() throws Exception {
        for (Window window : Window.getWindows()) {
            SwingUtilities.invokeAndWait(window::dispose);
        }
        server.stop();
    }

    /** What the server recorded, a line each. */
    public List<String> records() {
        try {
            Path log = data.resolve("records.log");
            return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<String>();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The page script call that the applets made last, "" before any. */
    public static String lastCall() {
        synchronized (AppletHost.calls) {
            return AppletHost.calls.isEmpty() ? "" : AppletHost.calls.get(AppletHost.calls.size() - 1);
        }
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The first showing component of the type under root (under every window where root is null). */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        Component[] children = root == null ? Window.getWindows() : root.getComponents();
        for (Component child : children) {
            if (type.isInstance(child) && child.isShowing() && match.test(type.cast(child))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static <T extends AbstractButton> T button(Container root, String text) {
        return (T) find(root, AbstractButton.class, b -> b.getText().equals(text));
    }

    /** Clicks as the user does, without waiting for what the click opens. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Answers the message box that shows next with the option, and gives its message. */
    public static String answer(int option) throws Exception {
        waitFor(() -> find(null, JDialog.class, d -> find(d, JOptionPane.class, p -> true) != null) != null);
        JOptionPane pane = find(find(null, JDialog.class, d -> find(d, JOptionPane.class, p -> true) != null),
                JOptionPane.class, p -> true);
        SwingUtilities.invokeAndWait(() -> pane.setValue(option));
        return pane.getMessage().toString();
    }

    public static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}

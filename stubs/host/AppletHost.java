// Stand-in for the browser page with its Java plug-in (the applet's host), not part of the product:
// gives the applet its parameters and code base from a properties file (like the page's <param>
// tags), an AppletStub and an AppletContext, shows it in a window, and runs init/start and, when the
// window closes, stop/destroy. The page's script (javascript: URLs) closes the popup as the page does,
// and its window (the context, a JSObject) answers the two functions that the applet calls.
package host;

import java.applet.*;
import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import netscape.javascript.JSException;
import netscape.javascript.JSObject;

@SuppressWarnings("removal")
public class AppletHost {
    /** The page script calls made by the applets, e.g. "signedAndClose()". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private static boolean javascriptHandler;

    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        params.load(new StringReader(Files.readString(Path.of(args[0]))));
        String code = params.getProperty("code", "org.icepdf.ri.viewer.ToolViewApplet");
        JFrame frame = open((Applet) Class.forName(code).getDeclaredConstructor().newInstance(), params);
        frame.addWindowListener(new WindowAdapter() { public void windowClosed(WindowEvent e) { System.exit(0); } });
        if (!frame.isDisplayable()) System.exit(0); // closed before the listener came
    }

    public static JFrame open(Applet applet, Properties params) throws Exception {
        installJavascriptHandler();
        URL base = new URL(params.getProperty("codebase"));
        JFrame frame = new JFrame(applet.getClass().getSimpleName());
        boolean[] active = {false};
        AppletContext context = new Page(frame, params);
        applet.setStub(new AppletStub() {
            public boolean isActive() { return active[0]; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.getProperty(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int width, int height) { }
        });
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                if (!frame.isDisplayable()) return; // closed already
                active[0] = false;
                try { applet.stop(); applet.destroy(); }
                finally { frame.dispose(); } // the page closes the popup even when the applet fails
            }
        });
        applet.setPreferredSize(new Dimension(Integer.parseInt(params.getProperty("apwidth", "800")),
                Integer.parseInt(params.getProperty("apheight", "600"))));
        Runnable show = () -> {
            frame.add(applet);
            frame.pack();
            frame.setVisible(true);
            applet.init();
            applet.validate();
            active[0] = true; // active from just before start, as the plug-in does
            applet.start();
        };
        if (EventQueue.isDispatchThread()) show.run(); else EventQueue.invokeAndWait(show);
        return frame;
    }

    /** The page: its script's javascript: URLs, and its window with the functions the applet calls. */
    static class Page extends JSObject implements AppletContext {
        private final JFrame frame;
        private final Properties params;

        Page(JFrame frame, Properties params) { this.frame = frame; this.params = params; }

        public Object call(String name, Object... args) {
            if (name.equals("showJavascriptMessage")) { // the page's alert
                calls.add(name + "(" + args[0] + ")");
                JOptionPane.showMessageDialog(frame, args[0]);
                return null;
            }
            if (!name.equals("callIsSigned")) throw new JSException("the page has no function " + name);
            calls.add(name + "(" + String.join(", ", Arrays.stream(args).map(String::valueOf).toList()) + ")");
            try { // the page's script asks the server as PerformDialog does: the text id, the session's cookie
                HttpURLConnection con = (HttpURLConnection) new URL(params.getProperty("sign.server")).openConnection();
                con.setDoOutput(true);
                con.setRequestProperty("Cookie", "JSESSIONID=" + params.getProperty("appSessionId"));
                con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
                try (ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream())) {
                    out.writeObject(String.valueOf(args[0]));
                }
                try (ObjectInputStream in = new ObjectInputStream(con.getInputStream())) {
                    in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
                    return in.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new JSException(e);
            }
        }
        public Object eval(String script) { throw new JSException("the page has no eval"); }
        public Object getMember(String name) { throw new JSException("the page has no member " + name); }
        public void setMember(String name, Object value) { throw new JSException("the page has no member " + name); }
        public void removeMember(String name) { throw new JSException("the page has no member " + name); }
        public Object getSlot(int index) { throw new JSException("the page has no slot " + index); }
        public void setSlot(int index, Object value) { throw new JSException("the page has no slot " + index); }

        public void showDocument(URL url) {
            System.out.println("AppletHost: showDocument " + url);
            if (!url.getProtocol().equals("javascript")) return;
            String script = url.toString().substring("javascript:".length());
            calls.add(script);
            if (script.matches("(signedAndClose|rejectAndClose|closePopup)\\(\\);?")) {
                EventQueue.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            }
        }
        public void showDocument(URL url, String target) { showDocument(url); }
        public void showStatus(String status) { }
        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return null; }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
    }

    private static synchronized void installJavascriptHandler() {
        if (javascriptHandler) return; // the factory can be set only once per JVM
        javascriptHandler = true;
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("a page script cannot be opened: " + url);
            }
        });
    }
}

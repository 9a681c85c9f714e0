/*
 * Sends data to server URLs over URLConnection, adding the session id from
 * ToolViewApplet.appSessionId as a JSESSIONID cookie. uploadFile streams a local file's bytes as
 * the request body and deletes the file once the reply arrives. upwithcomment sends only a comment
 * and a reject flag, with an empty body. Both methods log any failure at INFO level and rethrow it
 * to the caller.
 */
package com.jalrolix.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepdf.ri.viewer.ToolViewApplet;

public class FileUploader {

    /**
     * The logger is named after ToolViewApplet, so its records appear under that class's logger
     * name and not under FileUploader.
     */
    private static final Logger logger = Logger.getLogger(ToolViewApplet.class
            .toString());

    private FileUploader() {
    }

    public static void uploadFile(String filename, String serverPath, String pin, String comment, int isReject) throws IOException {
        try {
            File file = new File(filename);
            int bytesread = 0;
            FileInputStream in = new FileInputStream(file);
            // No separator is added between serverPath and fileFromServer, and the first added
            // parameter starts with '&', so the joined string must already hold a query. Only
            // spaces in fileFromServer become %20, and pin is appended unencoded. URLEncoder turns
            // a comment such as "ok now" into "ok+now".
            URL servlet_url = new URL(serverPath + ToolViewApplet.fileFromServer.replaceAll(" ", "%20") + "&PIN=" + pin + "&comment=" + URLEncoder.encode(comment, "UTF-8") + "&isReject=" + isReject);

            URLConnection servlet_connection = servlet_url.openConnection();

            servlet_connection.setDoInput(true);
            // For an HTTP URL, enabling output makes the request a POST whose body is what gets
            // written to the output stream.
            servlet_connection.setDoOutput(true);
            servlet_connection.setUseCaches(false);
            servlet_connection.setDefaultUseCaches(false);
            servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + ToolViewApplet.appSessionId);
            servlet_connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            servlet_connection.setRequestProperty("Accept-Charset", "UTF-8");
            OutputStream outstr = servlet_connection.getOutputStream();

            byte[] buf = new byte[2048];
            // read returns -1 only at end of file, so the loop copies chunks of up to 2048 bytes.
            // A 5000-byte file is written as 2048, 2048 and 904 bytes.
            while ((bytesread = in.read(buf)) > -1) {
                outstr.write(buf, 0, bytesread);
            }

            in.close();
            outstr.close();

            logger.info("Completed providing data to servlet");

            // Getting the input stream makes the request complete and waits for the reply. The
            // local file is deleted only if every step up to here succeeded. Any failure is logged
            // and passed on to the caller, and the file is kept.
            DataInputStream inputFromServlet = new DataInputStream(servlet_connection.getInputStream());
            inputFromServlet.close();
            file.delete();
        } catch (Exception e) {
            logger.log(Level.INFO, "try to upload signed file {0}", e.getMessage());
            // The catch names Exception but still compiles under the IOException clause, because
            // the only checked exceptions in the try block are IOExceptions, including
            // MalformedURLException and UnsupportedEncodingException.
            throw e;
        }

    }

    /**
     * The query is started with '?', so servletPath must not already contain one. The output
     * stream is opened and closed with nothing written, so the request has an empty body. Opening
     * the input stream sends the request, and the reply content is never read.
     */
    public static void upwithcomment(String servletPath, String comment, int isReject) throws IOException {
        try {
            URL servletUrl = new URL(servletPath + "?comment=" + URLEncoder.encode(comment, "UTF-8") + "&isReject=" + isReject);
            URLConnection servletConnection = servletUrl.openConnection();

            servletConnection.setDoInput(true);
            servletConnection.setDoOutput(true);
            servletConnection.setUseCaches(false);
            servletConnection.setDefaultUseCaches(false);
            servletConnection.setRequestProperty("Cookie", "JSESSIONID=" + ToolViewApplet.appSessionId);
            servletConnection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            servletConnection.setRequestProperty("Accept-Charset", "UTF-8");
            OutputStream outs = servletConnection.getOutputStream();
            DataInputStream inputFromServlet = new DataInputStream(servletConnection.getInputStream());
            outs.close();
            inputFromServlet.close();
        } catch (Exception e) {
            logger.log(Level.INFO, "try to upload comment {0}", e.getMessage());
            throw e;
        }
    }
}

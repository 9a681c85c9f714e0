/*
 * Records how long a document stayed open, together with its file id and page counts, and reports
 * them to a server URL as query parameters with the session cookie. Callers set the fields through
 * setters, including both timer dates, and then call uploadTimerInformation. That method derives
 * the elapsed time from the two dates, sends an empty-body request and discards the reply.
 */
package com.jalrolix.utils.perfData;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepdf.ri.viewer.ToolViewApplet;

public class documentTimerHandler implements Serializable {

    private static final Logger logger = Logger.getLogger(documentTimerHandler.class
            .toString());

    /**
     * Together with stopTimer, this must be set before upload, because the elapsed time is
     * computed from both.
     */
    private Date startTimer;

    private Date stopTimer;

    private String fileID;

    private String serverTimerStoragePath;

    private int totalPagesOfDocument;

    private int currentPageDisplay;

    public int getCurrentPageDisplay() {
        return currentPageDisplay;
    }

    public void setCurrentPageDisplay(int currentPageDisplay) {
        this.currentPageDisplay = currentPageDisplay;
    }

    public int getTotalPagesOfDocument() {
        return totalPagesOfDocument;
    }

    public void setTotalPagesOfDocument(int totalPagesOfDocument) {
        this.totalPagesOfDocument = totalPagesOfDocument;
    }

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public String getServerTimerStoragePath() {
        return serverTimerStoragePath;
    }

    public void setServerTimerStoragePath(String serverTimerStoragePath) {
        this.serverTimerStoragePath = serverTimerStoragePath;
    }

    public Date getStartTimer() {
        return startTimer;
    }

    public void setStartTimer(Date startTimer) {
        this.startTimer = startTimer;
    }

    public Date getStopTimer() {
        return stopTimer;
    }

    public void setStopTimer(Date stopTimer) {
        this.stopTimer = stopTimer;
    }

    public void uploadTimerInformation() {
        try {
            // The elapsed time is stop minus start in milliseconds. For example, a start at
            // 10:00:00.000 and a stop at 10:00:02.500 give openingTimerCount=2500, and a stop
            // earlier than the start gives a negative count. If either date is null, a
            // NullPointerException is thrown here and handled by the catch below. The id is not
            // URL-encoded.
            URL serverTimerPath = new URL(serverTimerStoragePath + "?" + "id=" + getFileID() + "&openingTimerCount=" + Long.toString(stopTimer.getTime() - startTimer.getTime()) + "&totalPagesOfDocument=" + getTotalPagesOfDocument() + "&currentPageDisplay=" + getCurrentPageDisplay());
            URLConnection servletConnection = serverTimerPath.openConnection();
            servletConnection.setDoInput(true);
            servletConnection.setDoOutput(true);
            servletConnection.setUseCaches(false);
            servletConnection.setDefaultUseCaches(false);
            servletConnection.setRequestProperty("Cookie", "JSESSIONID=" + ToolViewApplet.appSessionId);
            servletConnection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            // The output stream is closed empty, so the body is empty. Opening the input stream
            // performs the request.
            OutputStream outs = servletConnection.getOutputStream();
            DataInputStream inputFromServlet = new DataInputStream(servletConnection.getInputStream());
            outs.close();
            inputFromServlet.close();
        } catch (Exception e) {
            // Every exception is caught, including the NullPointerException from unset timers, so
            // the caller is never told that an upload failed.
            logger.log(Level.INFO, "try to upload Time count information {0}", e.getMessage());
        }
    }
}

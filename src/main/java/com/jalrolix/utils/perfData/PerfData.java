/*
 * Holds one document's performance figures in a single shared instance: file id, size, download
 * time, first-page load time, memory use and CPU count. Callers fill the figures through setters
 * and send them with transfer, which packs them into a URL query. getPerfData creates the instance
 * lazily. destroy discards it only if open was called first, so the next getPerfData call returns
 * a fresh object with default values.
 */
package com.jalrolix.utils.perfData;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepdf.ri.viewer.ToolViewApplet;

public class PerfData implements Serializable {

    private static final Logger logger = Logger.getLogger(PerfData.class
            .toString());

    private String fileID;

    private int fileSize;

    private String firstPageLoadTime;

    /**
     * Starts as true and changes only through setFirstModified. Nothing else in this class reads
     * it.
     */
    private boolean firstModified = true;

    private boolean started = false;

    /**
     * A lazily created shared instance. destroy resets it to null so that getPerfData builds a new
     * one.
     */
    private static PerfData perfData = null;

    private String downloadTime;

    private long memusage;

    private int nocpu;

    private String performanceDataHandleServletPath;

    public String getPerformanceDataHandleServletPath() {
        return performanceDataHandleServletPath;
    }

    public void setPerformanceDataHandleServletPath(String performanceDataHandleServletPath) {
        this.performanceDataHandleServletPath = performanceDataHandleServletPath;
    }

    public String getDownloadTime() {
        return downloadTime;
    }

    public long getmemusage() {
        return memusage;
    }

    public int getnocpu() {
        return nocpu;
    }

    public void setmemusage(long m) {
        memusage = m;
    }

    public void setnocpu(int n) {
        nocpu = n;
    }

    public void setDownloadTime(String dt) {
        downloadTime = dt;
    }

    private PerfData() {
    }

    /**
     * Synchronizing on the class makes concurrent first calls create exactly one instance.
     */
    public static synchronized PerfData getPerfData() {
        if (perfData == null) {
            perfData = new PerfData();
        }
        return perfData;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Repeated calls have no further effect once started is true.
     */
    public synchronized void open() {
        if (!started) {
            started = true;
        }
    }

    /**
     * Without an earlier open, started is false and nothing happens, so the current instance and
     * its values stay in place.
     */
    public synchronized void destroy() {
        if (started) {
            started = false;
            perfData = null;
        }
    }

    public boolean isFirstModified() {
        return firstModified;
    }

    public void setFirstModified(boolean firstModified) {
        this.firstModified = firstModified;
    }

    public String getLoadTime() {
        return firstPageLoadTime;
    }

    public void setLoadTime(String loadTime) {
        this.firstPageLoadTime = loadTime;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    /**
     * Each field goes on its own line. Unset string fields print as "null", and unset numbers
     * print as 0.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("performance{");
        sb.append("\nFileID=" + fileID);
        sb.append("\nFileSize=" + fileSize);
        sb.append("\nDownloadTime=" + downloadTime);
        sb.append("\nFirstLoadTime=" + firstPageLoadTime);
        sb.append("\nMemUsage=" + memusage);
        sb.append("\nNumberCPU=" + nocpu);
        sb.append("}");
        return sb.toString();
    }

    public void transfer() {
        try {
            // Values are read through getPerfData(), not this, so the current shared instance is
            // what gets sent. After destroy, that call creates a new instance, and the query then
            // carries defaults such as id=null and size=0. None of the values are URL-encoded.
            URL servletUrl = new URL(performanceDataHandleServletPath + "?" + "id=" + PerfData.getPerfData().getFileID() + "&" + "size=" + PerfData.getPerfData().getFileSize() + "&" + "dltime=" + PerfData.getPerfData().getDownloadTime() + "&" + "firstloadtime=" + PerfData.getPerfData().getLoadTime() + "&" + "memusage=" + PerfData.getPerfData().getmemusage() + "&" + "numbercpu=" + PerfData.getPerfData().getnocpu());
            URLConnection servletConnection = servletUrl.openConnection();
            servletConnection.setDoInput(true);
            servletConnection.setDoOutput(true);
            servletConnection.setUseCaches(false);
            servletConnection.setDefaultUseCaches(false);
            servletConnection.setRequestProperty("Cookie", "JSESSIONID=" + ToolViewApplet.appSessionId);
            servletConnection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            // Opening and closing the output stream with nothing written sends an empty body.
            // Opening the input stream performs the request, and the reply is discarded.
            OutputStream outs = servletConnection.getOutputStream();
            DataInputStream inputFromServlet = new DataInputStream(servletConnection.getInputStream());
            outs.close();
            inputFromServlet.close();
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller cannot tell whether the upload
            // succeeded.
            logger.log(Level.INFO, "try to upload performance information {0}", e.getMessage());
        }
    }
}

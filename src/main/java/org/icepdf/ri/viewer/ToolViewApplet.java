/*
 * Embeds a PDF viewer in a browser page as an applet. init reads the page parameters and sets the
 * viewer's system properties, then starts a background thread that downloads the document from a
 * servlet as one serialized byte array. doRenderUI then, depending on the flags, verifies
 * signatures, stamps a code/number/date box on every page, and in view-only mode puts a signer
 * table in front of the document, before opening the result in the Swing controller. Most settings
 * live in static fields that these steps share. destroy reports how long the document was open and
 * which page was shown, then deletes the temp files that the active modes created.
 */
package org.icepdf.ri.viewer;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.jalrolix.DocumentReader.ReadPDF;
import com.jalrolix.utils.perfData.PerfData;
import com.jalrolix.utils.perfData.documentTimerHandler;
import com.jalrolix.vis.PdfSignVefifier;
import com.jalrolix.vis.sigstatus.SigAttribute;
import com.jalrolix.voffice.util.ResourceUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.images.Images;

/**
 * Browser applet that hosts the viewer; sign, reject and close actions are handed back to the page
 * through javascript: URLs or calls into page functions.
 */
public class ToolViewApplet extends JApplet {

	private static final Logger logger = Logger.getLogger(ToolViewApplet.class.toString());

	/**
	 * Created in init and used by doRenderUI, the enable/disable delegates and destroy, which
	 * disposes it and sets it to null.
	 */
	SwingController controller;

	SwingController initController;

	/**
	 * Base URL of the download servlet; getServletConnection appends the request flag to it.
	 */
	public static String servletPath = new String();
	public static String PrinterModelList = new String();
	/**
	 * Set only when viewOnly is "false"; destroy deletes this file under the same condition.
	 */
	public static String tempFilepath = null;
	/**
	 * Filled from the FILE_NAME and PIN_NO response headers of the download connection.
	 */
	public static String fileFromServer = null;
	public static String pinFromServer = null;
	public static String enablelog = null;
	public static String pathToUpload = null;

	/**
	 * Names matched by resetViewMode and resetViewFit; an unknown value or null selects that
	 * method's default.
	 */
	private String viewMode = new String();
	private String viewFit = new String();

	/**
	 * Absolute paths of the downloaded CA, font and config temp files; destroy deletes each one
	 * under the same flag that caused the download.
	 */
	private String caTempPath = null;
	private String fontTempPath = null;
	private String confTempPath = null;

	/**
	 * Mode flags are compared case-insensitively with "true" or "false", so null or any other
	 * value passes neither test and skips both branches.
	 */
	public static String viewOnly = null;
	public static String enablesign = null;
	public static String isAppendix = null;
	public static String enableReject = null;
	/**
	 * When "true", timerCounterStart is set after a successful download and destroy uploads the
	 * open duration.
	 */
	private static String openTimerCounter = null;
	private Date timerCounterStart;
	private Date timerCounterStop;
	public static String enableDownload = null; // Bien nay chua su dung

	private String timerServerPath = null;

	/**
	 * Resolved against the applet code base, so each may be relative or absolute.
	 */
	private String certpath = new String();
	private String fontpath = new String();
	private String confpath = new String();

	/**
	 * When "true", signatures are verified, the signer list feeds the viewer, and in view-only
	 * mode signer pages are added.
	 */
	private String visibleSignaturePanel = null;
	private String fileID;

	/**
	 * Parsed with Integer.parseInt to set the final applet size.
	 */
	private String apwidth = null;

	private String apheight = null;

	/**
	 * Stays 0 until doRenderUI sets it to 1 just before passing it to buildViewerPanel.
	 */
	private int isInit = 0;
	SwingViewBuilder factory;

	/**
	 * Static so that clearWaitingImage can dispose whatever displayWaitingImage created.
	 */
	private static SplashWindow splashWindow = null;
	/**
	 * Both are reported by destroy; the total comes from the downloaded document before any pages
	 * are added.
	 */
	private int currentPageDisplay = 0;
	private int totalPagesOfDocument = 0;

	public static String strTextId = null;
	public static String strUserId = null;
	public static String strGroupId = null;
	public static String toservlet = null;
	/**
	 * Sent as the JSESSIONID cookie, so the servlet request joins the page's session.
	 */
	public static String appSessionId = null;

	// Ma hoa, so ky hieu, ngay ban hanh

	public static String docCode = null;
	/**
	 * When stamping runs, doRenderUI overwrites all three with their localized label followed by
	 * the parameter value.
	 */
	public static String docNumber = null;
	public static String docPublishDate = null;

	/**
	 * Copies the applet parameters into the fields. The size is set first to the screen size and
	 * then, at the end, to apwidth by apheight; parseInt throws NumberFormatException if either is
	 * missing or not numeric, and init does not catch that.
	 */
	protected void loadAppletParameters() {

		logger.info("Acme PDFViewer - v4.2 update CA, (C) 2011 Jane Roe - R&D department, \n"
				+ "WebFramework Team - Acme Software Center\n" + "Build 15h00 07-05-2011");

		logger.info("added total page and current page view and fix landscape page resize issue");

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setSize(screenSize.width, screenSize.height);
		servletPath = getParameter("servletPath");
		pathToUpload = getParameter("UploadPath");
		certpath = getParameter("certpath");
		fontpath = getParameter("fontpath");
		confpath = getParameter("confpath");
		viewMode = getParameter("viewMode");
		viewFit = getParameter("viewFit");
		apwidth = getParameter("apwidth");
		apheight = getParameter("apheight");
		enablelog = getParameter("enablelog");
		enablesign = getParameter("enablesign");
		isAppendix = getParameter("isAppendix");
		enableReject = getParameter("enableReject");
		viewOnly = getParameter("viewOnly");

		fileID = getParameter("FILE-ID");
		strTextId = getParameter("textId");
		toservlet = getParameter("sign.server");
		appSessionId = getParameter("appSessionId");
		docCode = getParameter("docCode");
		docNumber = getParameter("docNumber");
		docPublishDate = getParameter("docPublishDate");
		visibleSignaturePanel = getParameter("visibleSignaturePanel");
		enableDownload = getParameter("enableDownload");
		openTimerCounter = getParameter("openTimerCounter");
		timerServerPath = getParameter("timerServerPath");
        // This call replaces the screen-size setSize above.
        setSize(Integer.parseInt(apwidth), Integer.parseInt(apheight));
	}

	/**
	 * Fills the same fields with fixed values that point at a server on localhost and turn on
	 * signing, rejection, the signature panel and the open timer.
	 */
	public void setParamForTest() {

		servletPath = "http://localhost:8685/ToolviewServlet/ToolviewServerSide";
		certpath = "http://localhost:8685/ToolviewServlet/CACert/viettelca.cer";
		fontpath = "http://localhost:8685/ToolviewServlet/Fonts/ARIAL.TTF";
		confpath = "http://localhost:8685/ToolviewServlet/Conf/DocumentProcessingConf.properties";

		timerServerPath = "http://localhost:8685/ToolviewServlet/ToolviewServerSide";

		viewMode = "ONE_PAGE_VIEW";
		viewFit = "PAGE_FIT_WINDOW_WIDTH";

		viewOnly = "false";

		enablesign = "true";
		enableReject = "true";
		visibleSignaturePanel = "true";
		openTimerCounter = "true";

	}

	/**
	 * Copies the CA certificate at certpath into a temp file in BUFFER_BYTE chunks and returns its
	 * path, which it also keeps in caTempPath for destroy.
	 */
	private String getCAcertPath() throws IOException {
		URL url = new URL(getCodeBase(), certpath);

		InputStream inputStrm = url.openStream();

		byte[] buf = new byte[BUFFER_BYTE];
		int len;

		// createTempFile puts a random part between prefix and suffix, so repeated downloads never
		// reuse a file.
		File tempFileCA = File.createTempFile("Ca_certfiletmp.cer", ".cer");
		OutputStream out = new FileOutputStream(tempFileCA);

		// read returns -1 at end of stream, which ends the loop; a 0 return with this 1024-byte
		// buffer would also stop it.
		while ((len = inputStrm.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		out.close();
		inputStrm.close();
		caTempPath = tempFileCA.getAbsolutePath();
		logger.log(Level.INFO, "CA file downloaded {0}");
		return caTempPath;

	}

	/**
	 * Same download-to-temp-file steps as getCAcertPath for the font. The path is kept in
	 * fontTempPath, which the stamping code and both crtePDFmultiPage methods pass to
	 * BaseFont.createFont.
	 */
	private String getArialFontPath() throws IOException {
		URL url = new URL(getCodeBase(), fontpath);

		InputStream inputStrm = url.openStream();
		File tempFileFont = File.createTempFile("arialFont.font", ".TTF");
		OutputStream out = new FileOutputStream(tempFileFont);

		byte[] buf = new byte[BUFFER_BYTE];
		int len;

		while ((len = inputStrm.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		out.close();
		inputStrm.close();
		fontTempPath = tempFileFont.getAbsolutePath();
		logger.log(Level.INFO, "Font file downloaded {0}");

		return fontTempPath;
	}

	/**
	 * Same download steps for the configuration properties file; the path goes into confTempPath.
	 */
	private String getConfPath() throws IOException {
		URL url = new URL(getCodeBase(), confpath);

		InputStream inputStrm = url.openStream();
		File tempFileConf = File.createTempFile("configurationfile.conf", ".properties");
		OutputStream out = new FileOutputStream(tempFileConf);

		byte[] buf = new byte[BUFFER_BYTE];
		int len;

		while ((len = inputStrm.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		out.close();
		inputStrm.close();
		confTempPath = tempFileConf.getAbsolutePath();
		logger.log(Level.INFO, "Config file downloaded {0}");
		return confTempPath;
	}

	/**
	 * Builds the connection that downloadDocumentProcessing reads. It is returned unread so the
	 * caller can fetch both the body and, later, the FILE_NAME and PIN_NO headers from the same
	 * response.
	 */
	private URLConnection getServletConnection() throws IOException {
		URL urlServlet = new URL(servletPath + "?toolviewRequest=true");
		URLConnection con = urlServlet.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestProperty("Cookie", "JSESSIONID=" + appSessionId);
		// Marks the exchange as Java-serialized data, matching the ObjectInputStream that reads
		// the reply.
		con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
		return con;
	}

	/**
	 * Order matters: the language must be set before any resource lookup, and the parameters and
	 * system properties are in place before the controller and view builder exist. The download
	 * then runs on its own thread so init returns at once.
	 */
	@Override
	public void init() {

		ResourceUtil.LANGUAGE = getParameter("language");
		System.out.println("Ngon ngu1: " + ResourceUtil.LANGUAGE);
		// A missing or empty language parameter falls back to vi_VN.
		if (ResourceUtil.LANGUAGE == null || ResourceUtil.LANGUAGE.equals("")) {
			ResourceUtil.LANGUAGE = "vi_VN";

		}

		loadAppletParameters();

		initPropertiesConfiguration();

		setAppletTheme();

		setBackground(Color.WHITE);
		// build a controller
		controller = new SwingController(this);

		// Build a SwingViewFactory configured with the controller

		factory = new SwingViewBuilder(controller);
		// Shows the splash, downloads, then either renders or asks the page to close the popup.
		// The splash is disposed afterwards in both cases, because doRenderUI catches its own
		// exceptions.
		new Thread(new Runnable() {

			@Override
			public void run() {
				logger.log(Level.INFO, "Wait for download document");

				displayWaitingImage();
				ArrayList arrayList = downloadDocumentProcessing();
				// The list holds the connection at index 0 and the bytes at index 1; null means
				// the download failed or returned no bytes.
				if (arrayList != null) {
					doRenderUI((URLConnection) arrayList.get(0), (byte[]) arrayList.get(1));
				} else {

					try {
						closePopup();
					} catch (Exception e) {
						logger.log(Level.INFO, "try to close popup", e.getMessage());
					}
				}
				clearWaitingImage();
			}
		}).start();

	}

	@Override
	public void start() {
		super.start();
		setBackground(Color.WHITE);

		logger.info("starting applet");
		// isInit is left at 0 here, so the only value that changes it is the 1 set by doRenderUI.
		if (isInit != 1) {
			isInit = 0;
			logger.log(Level.INFO, "Initiate Applet Graphic user");

		}

	}

	/**
	 * Switches to the cross-platform look and feel; if that fails, the current look and feel
	 * stays.
	 */
	private void setAppletTheme() {
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * ICEpdf core settings stored as system properties before any document is opened: stream
	 * caching off, plus purge, memory and size limits.
	 */
	private void initPropertiesConfiguration() {
		System.setProperty("org.icepdf.core.streamcache.enabled", "false");
		System.getProperties().put("org.icepdf.core.purgeSize", "10");
		System.getProperties().put("org.icepdf.core.minMemory", "12M");
		System.getProperties().put("org.icepdf.core.maxSize", "3");
	}

	/**
	 * Shows loading_big.gif from the viewer image resources; if the resource is missing, no splash
	 * is created and clearWaitingImage does nothing.
	 */
	private void displayWaitingImage() {
		URL imageURL = Images.get("loading_big.gif");
		if (imageURL != null) {
			Image splashImage = Toolkit.getDefaultToolkit().getImage(imageURL);
			if (splashImage != null) {
				splashWindow = new SplashWindow(splashImage);
				splashWindow.splash();
			}
		}
	}

	private void clearWaitingImage() {
		if (splashWindow != null) {
			splashWindow.dispose();
		}
	}

	/**
	 * Returns a two-element raw list, the connection and then the document bytes, in the order the
	 * thread in init casts them. It returns null on any exception or an empty body.
	 */
	private ArrayList downloadDocumentProcessing() {
		try {
			Date begin = null;
			// begin is set only when logging is on; the later elapsed-time step runs under the
			// same test, so it never reads a null begin.
			if ("true".equalsIgnoreCase(enablelog)) {

				/*
				 * If enablelog = true, record performance data (file id,
				 * download time, file size...) in PerfData.getPerfData()
				 */
				PerfData.getPerfData().setFileID(fileID);
				PerfData.getPerfData().setPerformanceDataHandleServletPath(servletPath);
				begin = Calendar.getInstance().getTime();
			}

			/* Start downloading file from ServerSide */
			URLConnection con = getServletConnection();

			logger.log(Level.INFO, "Servlet Path {0}", servletPath);

			InputStream instr = con.getInputStream();

			// resolveClass accepts only the byte[] class descriptor. Any other serialized class
			// raises InvalidClassException, which the catch below turns into a null return.
			ObjectInputStream inputFromServlet = new ObjectInputStream(instr) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!byte[].class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected serialized class");
					}
					return super.resolveClass(desc);
				}
			};
			byte[] bytesInputFromServlet = (byte[]) inputFromServlet.readObject();
			logger.log(Level.INFO, "bytesInputFromServlet {0}", bytesInputFromServlet.length);
            inputFromServlet.close();

			instr.close();

			/* Nothing to show if the document couldn't be downloaded */
			if (bytesInputFromServlet.length == 0) {
				return null;
			}

			if ("true".equalsIgnoreCase(enablelog)) {
				Date end = Calendar.getInstance().getTime();
				// Download time in milliseconds, e.g. begin at 1000 and end at 1750 records "750".
				PerfData.getPerfData().setDownloadTime(Long.toString(end.getTime() - begin.getTime()));
				PerfData.getPerfData().setFileSize(bytesInputFromServlet.length);
			}

			ArrayList arrayList = new ArrayList();
			arrayList.add(con);
			arrayList.add(bytesInputFromServlet);

			// The open timer starts only once the bytes are in hand, so download time is not
			// included in the duration destroy reports.
			if ("true".equalsIgnoreCase(openTimerCounter)) {
				timerCounterStart = Calendar.getInstance().getTime();
			}

			return arrayList;

		} catch (Exception ex) {
			logger.log(Level.INFO, "Downloading document ERROR {0}", ex.getMessage());
			return null;

		}

	}

	/**
	 * Builds the viewer from the downloaded bytes. In order it optionally writes a temp copy,
	 * collects and sorts signers, stamps the document labels, adds signer pages in view-only mode,
	 * opens the document, builds the panel, applies the flags and view settings, and sends
	 * performance data. Any exception is only logged, leaving the panel unbuilt.
	 */
	private void doRenderUI(URLConnection con, byte[] bytesInputFromServlet) {
		try {
			String filename = con.getHeaderField("FILE_NAME");
			fileFromServer = filename;
			pinFromServer = con.getHeaderField("PIN_NO");
			OutputStream out = null;
			// createTempFile needs a prefix of at least three characters, so a missing or short
			// FILE_NAME header throws here and the outer catch ends rendering.
			if ("false".equalsIgnoreCase(viewOnly)) {

				/*
				 * if viewOnly mode is disable, we use temporary file to store
				 * document in client side
				 */

				File tempFile = File.createTempFile(filename, ".pdf");
				tempFilepath = tempFile.getAbsolutePath();
				out = new FileOutputStream(tempFile);
				out.write(bytesInputFromServlet);
				out.close();
			}

			/** *Kiem tra chu ky so trong file pdf */
			ArrayList<SigAttribute> sigArrayList = new ArrayList();

			/*
			 * If visibleSignaturePanel = true, verify the signatures of the
			 * document and collect the signers
			 */
			if ("true".equalsIgnoreCase(visibleSignaturePanel)) {

				/*
				 * PDFSignVerifier class including methods for signatureVerify
				 */
				PdfSignVefifier verifier = new PdfSignVefifier(getCAcertPath());

				/*
				 * getSigAttrArray return an list of signer, each signer is a
				 * object SigAttribute class including information about
				 * signer. ** get all information about all signers
				 */
				verifier.signatureVerify(bytesInputFromServlet);

				// Replaces the empty list, so sigArrayList stays empty when the signature panel is
				// off.
				sigArrayList = verifier.getSigAttrArray();

			}

			// Sorting by SigAttribute's own ordering and then reversing gives descending order,
			// which both the signer table and the controller receive.
			Collections.sort(sigArrayList);
			Collections.reverse(sigArrayList);

			// The page count drives the stamping loop and is what destroy reports as the total.
			PdfReader pdfreader = new PdfReader(bytesInputFromServlet);
			totalPagesOfDocument = pdfreader.getNumberOfPages();

			// Them ma hoa, so ky hieu, ngay ban hanh
			String isSign = getParameter("obliquetext2");

			// Stamping needs a non-empty docCode and a non-empty obliquetext2 parameter.
			if (docCode != null && !docCode.equals("") && isSign != null && !"".equals(isSign)) {
				try {

					PdfReader pdfReader = new PdfReader(bytesInputFromServlet);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PdfStamper pdfStamper = new PdfStamper(pdfReader, baos);
					// Downloads the font to a temp file and embeds it with Identity-H encoding, so
					// the label text is drawn from Unicode glyphs of that font.
					BaseFont bf = BaseFont.createFont(getArialFontPath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);

					Rectangle r1 = null;
					float height = 0.1f;
					float recLength = 120f;

					docCode = ResourceUtil.getApplicationResource("docCode") + " " + docCode;
					docNumber = ResourceUtil.getApplicationResource("docNumber") + " " + docNumber;
					docPublishDate = ResourceUtil.getApplicationResource("docPublishDate") + " " + docPublishDate;

					// Widens the box when the labelled code is longer than the labelled date, e.g.
					// 40 against 30 characters gives 120 + 10*4 + 5 = 165 points.
					if (docCode.length() > docPublishDate.length()) {
						recLength += (docCode.length() - docPublishDate.length()) * 4 + 5;
					}

					PdfContentByte content = pdfStamper.getOverContent(1);

					for (int i = 1; i <= totalPagesOfDocument; i++) {
						// Size with rotation, so height is the top edge of the page as displayed.
						r1 = pdfReader.getPageSizeWithRotation(i);
						height = r1.getHeight();
						content = pdfStamper.getOverContent(i);
						content.beginText();
						content.setFontAndSize(bf, 9);

						// Three lines at x=25 with baselines 33, 43 and 53 points below the top.
						// The box starts at x=20 and spans 62 to 20 points below the top; on an
						// 842-point A4 page the baselines are 809, 799 and 789 and the box spans y
						// 780 to 822.
						content.showTextAligned(Element.ALIGN_LEFT, docCode, 25, height - 33, 0);
						content.showTextAligned(Element.ALIGN_LEFT, docNumber, 25, height - 43, 0);
						content.showTextAligned(Element.ALIGN_LEFT, docPublishDate, 25, height - 53, 0);

						content.endText();
						content.setLineWidth(0.5f);
						content.setColorStroke(BaseColor.GRAY);
						content.rectangle(20, height - 62, recLength, 42);
						content.stroke();
					}

					// Closing the stamper writes the stamped PDF into baos, so it must come before
					// toByteArray.
					pdfStamper.close();

					bytesInputFromServlet = baos.toByteArray();
				} catch (Exception ex) {
					ex.printStackTrace();
					logger.log(Level.INFO, "JOHN DOE: KHONG THANH CONG ROI");

				}

			}

			String[][] arrSign = null;
			/*
			 * If viewOnly = true, pages listing the signers are added in front
			 * of the document
			 */
			if ("true".equalsIgnoreCase(viewOnly)) {

				new ReadPDF();

				// Lay danh sach ra dua vao mang
				arrSign = getSignatureInfo2(sigArrayList);

				getParameter("obliquetext1");
				getParameter("obliquetext2");

				// In view-only mode the config and font are downloaded here; fontTempPath must be
				// set before addSignPageToFile calls crtePDFmultiPage, and destroy deletes both
				// files under the same viewOnly test.
				confTempPath = getConfPath();
				fontTempPath = getArialFontPath();

				if ("true".equalsIgnoreCase(visibleSignaturePanel)) {
					// getSignatureInfo2 returns null for an empty signer list, so an unsigned
					// document gets no table pages.
					if (arrSign != null) {
						bytesInputFromServlet = addSignPageToFile(bytesInputFromServlet, arrSign);

					}
				}

			}

			Date sLoad = Calendar.getInstance().getTime();
			// Opens the possibly stamped and extended bytes and passes the sorted signers to the
			// controller.
			controller.openDocument(bytesInputFromServlet, 0, bytesInputFromServlet.length, "<FileName>", "<FileURL>",
					sigArrayList);
			Date eLoad = Calendar.getInstance().getTime();

			// Recorded whether or not enablelog is on; it is only sent by the transfer call below.
			PerfData.getPerfData().setLoadTime(Long.toString(eLoad.getTime() - sLoad.getTime()));

			isInit = 1;
			getContentPane().add(factory.buildViewerPanel(isInit));

			if ("true".equalsIgnoreCase(enablelog)) {
				PerfData.getPerfData().open();
			}

			if ("true".equalsIgnoreCase(visibleSignaturePanel)) {
				controller.toggleUtilityPaneVisibility();
			}

			// Applies sign/reject availability first, then the fit mode, then the page view mode.
			setGUIFromParams();

			resetViewFit(controller);
			resetViewMode(controller);

			if ("true".equalsIgnoreCase(enablelog)) {
				// Heap in use is total minus free, e.g. 64 MB total and 20 MB free gives 44 MB.
				long heapSize = Runtime.getRuntime().totalMemory();
				long heapFreeSize = Runtime.getRuntime().freeMemory();
				int noCPU = Runtime.getRuntime().availableProcessors();
				PerfData.getPerfData().setmemusage(heapSize - heapFreeSize);
				PerfData.getPerfData().setnocpu(noCPU);
				PerfData.getPerfData().transfer();
			}

		} catch (Exception ex) {
			logger.log(Level.INFO, "Error when render GUI {0}", ex.getMessage());
		}
	}

	/**
	 * View-only disables both actions. Otherwise each action is disabled only when its flag is
	 * exactly "false" in any case, so a missing flag leaves it enabled.
	 */
	public void setGUIFromParams() {

		if ("true".equalsIgnoreCase(viewOnly)) {
			controller.disableSignAndReject();
		} else {
			if ("false".equalsIgnoreCase(enableReject))
				controller.disableReject();
			if ("false".equalsIgnoreCase(enablesign))
				controller.disablesign();
		}

	}

	/**
	 * Joins one block per non-null signer: signer, unit, sign time and a fixed validity line. A
	 * block with a reason starts with a newline and adds the reason, with its newlines replaced by
	 * "; ". It returns null for an empty list.
	 */
	public String getSignatureInfo(ArrayList<SigAttribute> sigArrayList) {
		String text = "";
		if (sigArrayList.isEmpty()) {
			logger.log(Level.INFO, "Van ban chua duoc ki");
			return null;

		}
		for (int i = 0; i < sigArrayList.size(); i++) {
			SigAttribute sa = sigArrayList.get(i);

			if (sa != null) {
				String result = sa.getResult() != null ? sa.getResult() : "";
				String signDate = sa.getSignDate() != null ? sa.getSignDate() : "";
				String signReason = sa.getSignReason() != null ? sa.getSignReason() : "";
				String personal = sa.getSignName();
				String department = sa.getDeptOfSigner();

				if (signReason.length() != 0) {
					text = text
							+ "\n"
							+ ResourceUtil.getApplicationResource("nguoiky")
							+ ": "
							+ personal
							+ "\n"
							+ ResourceUtil.getApplicationResource("donvi")
							+ ": "
							+ department
							+ "\n"
							+ ResourceUtil.getApplicationResource("thoigianky")
							+ ": "
							+ signDate
							+ "\n"
							+ ResourceUtil.getApplicationResource("xacthuc")
							+ ": "
							+ ResourceUtil.getApplicationResource("hople")
							+ "\n" + ResourceUtil.getApplicationResource("ykien") + ": " + signReason.replaceAll("\n", "; ") + "\n";
				} else {
					text = text
							+ ResourceUtil.getApplicationResource("nguoiky")
							+ ": "
							+ personal
							+ "\n"
							+ ResourceUtil.getApplicationResource("donvi")
							+ ": "
							+ department
							+ "\n"
							+ ResourceUtil.getApplicationResource("thoigianky")
							+ " "
							+ signDate
							+ "\n"
							+ ResourceUtil.getApplicationResource("xacthuc")
							+ ": "
							+ ResourceUtil.getApplicationResource("hople") + "\n";
				}
			}

		}

		return text;
	}

	/**
	 * Returns one row of five values per signer: name, unit, date, result, and the reason with its
	 * newlines replaced by "; ". A null signer leaves its row all null, and an empty list returns
	 * null.
	 */
	public String[][] getSignatureInfo2(ArrayList<SigAttribute> sigArrayList) {

		if (sigArrayList.isEmpty()) {
			logger.log(Level.INFO, "Van ban chua duoc ki");
			return null;
		}
		// Five columns per row; crtePDFmultiPage adds the sequence number as the sixth.
		String[][] arrSign = new String[sigArrayList.size()][5];
		try {
			for (int i = 0; i < sigArrayList.size(); i++) {
				SigAttribute sa = sigArrayList.get(i);

				if (sa != null) {
					String result = sa.getResult() != null ? sa.getResult() : "";
					String signDate = sa.getSignDate() != null ? sa.getSignDate() : "";
					String signReason = sa.getSignReason() != null ? sa.getSignReason() : "";
					String personal = sa.getSignName();
					String department = sa.getDeptOfSigner();
					arrSign[i][0] = personal;
					arrSign[i][1] = department;
					arrSign[i][2] = signDate;
					arrSign[i][3] = result;
					arrSign[i][4] = signReason.length() != 0 ? signReason.replaceAll("\n", "; ") + "\n" : "";
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "@JDoe getSignatureInfo2 exception {0}", ex.getMessage());
			logger.log(Level.INFO, "@JDoe getSignatureInfo2 exception2 {0}", ex.toString());
		}

		return arrSign;
	}

	// Phuong thuc tao file pdf

	public byte[] crtePDFmultiPage(String text) {
		// Writes the text as one paragraph into an in-memory PDF, which paginates as needed, and
		// returns its bytes, or null after a DocumentException or IOException.
		com.itextpdf.text.Document document = new com.itextpdf.text.Document();
		byte[] arr = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			com.itextpdf.text.pdf.PdfWriter.getInstance(document, baos);
			document.open();
			// Reads the font from fontTempPath without embedding it, so that path must have been
			// set first.
			BaseFont bf = BaseFont.createFont(fontTempPath, BaseFont.IDENTITY_H, false);
			Font font = new Font(bf, SIZE_OF_FONT);
			System.err.println(bf.getClass().getName());

			document.add(new Paragraph(text, font));
			document.close();
			arr = baos.toByteArray();
			baos.flush();
			baos.close();

		} catch (DocumentException e) {
			System.err.println(e.getMessage());
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
		}
		return arr;
	}

	/**
	 * Renders the signer rows as a six-column table whose blue header text sits on light gray, and
	 * returns the PDF bytes, or null on failure.
	 */
	public byte[] crtePDFmultiPage(String[][] arrSign) {
		com.itextpdf.text.Document document = new com.itextpdf.text.Document();
		byte[] arr = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Zero left, right and bottom margins with 30 points at the top.
			document.setMargins(0, 0, 30, 0);
			com.itextpdf.text.pdf.PdfWriter.getInstance(document, baos);
			document.open();
			BaseFont bf = BaseFont.createFont(fontTempPath, BaseFont.IDENTITY_H, false);
			Font font = new Font(bf, SIZE_OF_FONT);
			System.err.println(bf.getClass().getName());

			String[] header = { ResourceUtil.getApplicationResource("stt"),
					ResourceUtil.getApplicationResource("nguoiky"), ResourceUtil.getApplicationResource("donvi"),
					ResourceUtil.getApplicationResource("thoigianky"), ResourceUtil.getApplicationResource("xacthuc"),
					ResourceUtil.getApplicationResource("ykien") };
			// One width per header column, in the same order as the header array.
			float[] colWidth = { 10, 30, 40, 25, 25, 32 };
			PdfPTable table = new PdfPTable(header.length);
			table.setTotalWidth(colWidth);
			font.setColor(BaseColor.BLUE);
			for (int i = 0; i < header.length; i++) {

				PdfPCell cell = new PdfPCell();
				cell.setPhrase(new Phrase(header[i], font));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
				table.addCell(cell);
			}
			table.completeRow();
			logger.log(Level.INFO, "@JDoe: End Header  {0}", servletPath);

			font.setColor(BaseColor.BLACK);
			// Each row begins with a 1-based sequence number cell followed by the row's five
			// values.
			for (int i = 0; i < arrSign.length; i++) {
				PdfPCell cell = new PdfPCell();
				cell.setPhrase(new Phrase((i + 1) + "", font));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(cell);

				for (int j = 0; j < arrSign[i].length; j++) {

					cell = new PdfPCell();
					cell.setPhrase(new Phrase(arrSign[i][j], font));

					table.addCell(cell);

				}

				table.completeRow();
			}

			document.add(table);

			document.close();
			arr = baos.toByteArray();
			baos.flush();
			baos.close();

		} catch (DocumentException e) {
			System.err.println(e.getMessage());
			System.out.print("Loi PdfPTable JDoe");
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
		}
		return arr;
	}

	// put the pages listing the signers in front of the document
	private byte[] addSignPageToFile(byte[] documentBytes, String text) throws DocumentException, IOException {
		// Produces a new A4 PDF: first each page of the text PDF copied unscaled at the origin,
		// then each document page stretched to fill A4.
		Document document = new Document(PageSize.A4);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PdfWriter writer = PdfWriter.getInstance(document, baos);
		document.open();
		PdfContentByte cb = writer.getDirectContent();

		byte[] arr = crtePDFmultiPage(text);

		PdfReader reader1 = new PdfReader(arr);

		int numberOfPages1 = reader1.getNumberOfPages();

		for (int i = 1; i <= numberOfPages1; i++) {
			PdfImportedPage page = writer.getImportedPage(reader1, i);

			cb.addTemplate(page, 0, 0);
			document.newPage();
		}

		PdfReader reader = new PdfReader(documentBytes);

		int numberOfPages = reader.getNumberOfPages();

		for (int i = 1; i <= numberOfPages; i++) {
			PdfImportedPage page = writer.getImportedPage(reader, i);
			// Independent x and y scales do not keep the aspect ratio, e.g. a 612 x 792 page gives
			// 595/612 ≈ 0.97 and 842/792 ≈ 1.06.
			float xScale = PageSize.A4.getWidth() / page.getWidth();
			float yScale = PageSize.A4.getHeight() / page.getHeight();

			// Wider-than-tall pages use landscape A4 (842 x 595), so an 842 x 595 page is placed
			// at scale 1 by 1.
			if (page.getWidth() > page.getHeight()) {
				document.setPageSize(PageSize.A4.rotate());
				xScale = PageSize.A4.rotate().getWidth() / page.getWidth();
				yScale = PageSize.A4.rotate().getHeight() / page.getHeight();
			}

			document.newPage();
			cb.addTemplate(page, xScale, 0, 0, yScale, 0, 0);
			// setPageSize affects the next newPage, so this resets the default to portrait before
			// the following page.
			document.setPageSize(PageSize.A4);
		}

		document.close();
		byte[] arr1 = baos.toByteArray();
		baos.flush();
		baos.close();
		return arr1;
	}

	/**
	 * Same layout as the text variant, but the front pages come from the signer table; doRenderUI
	 * uses this one.
	 */
	private byte[] addSignPageToFile(byte[] documentBytes, String[][] arrSign) throws DocumentException, IOException {
		// put the pages listing the signers in front of the document
		Document document = new Document(PageSize.A4);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PdfWriter writer = PdfWriter.getInstance(document, baos);
		document.open();

		PdfContentByte cb = writer.getDirectContent();

		byte[] arr = crtePDFmultiPage(arrSign);

		PdfReader reader1 = new PdfReader(arr);

		int numberOfPages1 = reader1.getNumberOfPages();

		for (int i = 1; i <= numberOfPages1; i++) {
			com.itextpdf.text.pdf.PdfImportedPage page = writer.getImportedPage(reader1, i);
			cb.addTemplate(page, 0, 0);
			document.newPage();
		}

		PdfReader reader = new PdfReader(documentBytes);

		int numberOfPages = reader.getNumberOfPages();

		for (int i = 1; i <= numberOfPages; i++) {
			com.itextpdf.text.pdf.PdfImportedPage page = writer.getImportedPage(reader, i);

			// Check width and height of PDF Page
			float xScale = PageSize.A4.getWidth() / page.getWidth();
			float yScale = PageSize.A4.getHeight() / page.getHeight();

			if (page.getWidth() > page.getHeight()) {
				document.setPageSize(PageSize.A4.rotate());
				xScale = PageSize.A4.rotate().getWidth() / page.getWidth();
				yScale = PageSize.A4.rotate().getHeight() / page.getHeight();
			}

			// The new page takes the size set just above, so landscape sources land on landscape
			// pages.
			document.newPage();
			cb.addTemplate(page, xScale, 0, 0, yScale, 0, 0);
			document.setPageSize(PageSize.A4);
		}

		document.close();
		byte[] arr1 = baos.toByteArray();
		baos.flush();
		baos.close();
		return arr1;
	}

	/**
	 * Asks the browser to run the page's signedAndClose function; errors are logged, not thrown.
	 */
	public void signedAndClose() throws Exception {
		try {

			getAppletContext().showDocument(new URL("javascript:signedAndClose()"));

		} catch (Exception e) {
			logger.log(Level.INFO, "closing after sign {0}", e.getMessage());
		}

	}

	/**
	 * Calls the page's callIsSigned with the three ids and returns true only when the result's
	 * text is "true"; any exception gives false.
	 */
	public boolean isSigned(Long textId, Long userId, Long groupId) {
		try {
			JSObject win = (JSObject) getAppletContext(); // the page window, where the host hands one in
			Object rslt = win.call("callIsSigned", new Long[] { textId, userId, groupId });
			System.out.print("@JDoe isSigned: " + rslt.toString());
			return "true".equals(rslt.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "ToolViewApplet.isSign error: ", e.getMessage());
		}
		return false;
	}

	/**
	 * Passes the message to the page's showJavascriptMessage function; failures only print a stack
	 * trace.
	 */
	public void showJavascriptMessage(String message) {
		try {
			JSObject win = (JSObject) getAppletContext(); // the page window, where the host hands one in
			win.call("showJavascriptMessage", new String[] { message });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Asks the page to run rejectAndClose; errors are logged.
	 */
	public void rejectAndClose() throws Exception {
		try {
			getAppletContext().showDocument(new URL("javascript:rejectAndClose()"));
		} catch (Exception ex) {
			logger.log(Level.INFO, "rejecting {0}", ex.getMessage());
		}
	}

	/**
	 * Asks the page to run closePopup; used by init when no document could be downloaded.
	 */
	public void closePopup() throws Exception {

		try {
			getAppletContext().showDocument(new URL("javascript:closePopup()"));
		} catch (Exception e) {
			logger.log(Level.INFO, "closing popup", e.getMessage());
		}

	}

	/**
	 * These delegates need the controller built in init; after destroy sets it to null they would
	 * throw.
	 */
	public void disablesign() {
		controller.disablesign();
	}

	public void disableReject() {
		controller.disableReject();
	}

	public void enableSign() {
		controller.enableSign();
	}

	public void enableReject() {
		controller.enableReject();
	}

	private void resetViewMode(SwingController c) {
		List viewModeList = new ArrayList();
		viewModeList.add("ONE_COLUMN_VIEW");
		viewModeList.add("ONE_PAGE_VIEW");
		viewModeList.add("TWO_COLUMN_RIGHT_VIEW");
		viewModeList.add("TWO_PAGE_RIGHT_VIEW");
		// indexOf gives -1 for an unknown name or null, which picks the default ONE_PAGE_VIEW.
		int index = viewModeList.indexOf(viewMode);
		switch (index) {
		case 0:
			controller.setPageViewMode(SwingController.ONE_COLUMN_VIEW, false);
			break;
		case 1:
			controller.setPageViewMode(SwingController.ONE_PAGE_VIEW, false);
			break;
		case 2:
			controller.setPageViewMode(SwingController.TWO_COLUMN_RIGHT_VIEW, false);
			break;
		case 3:
			controller.setPageViewMode(SwingController.TWO_PAGE_RIGHT_VIEW, false);
			break;
		default:
			controller.setPageViewMode(SwingController.ONE_PAGE_VIEW, false);
			break;
		}
	}

	private void resetViewFit(SwingController c) {
		List viewFitList = new ArrayList();
		viewFitList.add("PAGE_FIT_ACTUAL_SIZE");
		viewFitList.add("PAGE_FIT_WINDOW_HEIGHT");
		viewFitList.add("PAGE_FIT_WINDOW_WIDTH");
		// An unrecognized fit name or null selects PAGE_FIT_NONE.
		int index = viewFitList.indexOf(viewFit);
		switch (index) {
		case 0:
			controller.setPageFitMode(SwingController.PAGE_FIT_ACTUAL_SIZE, false);
			break;
		case 1:
			controller.setPageFitMode(SwingController.PAGE_FIT_WINDOW_HEIGHT, false);
			break;
		case 2:
			controller.setPageFitMode(SwingController.PAGE_FIT_WINDOW_WIDTH, false);
			break;
		default:
			controller.setPageFitMode(SwingController.PAGE_FIT_NONE, false);
			break;
		}
	}

	/**
	 * Sends the open duration and the shown page only when the timer is on and was started, then
	 * tears down the viewer and deletes temp files.
	 */
	@Override
	public void destroy() {
		if ("true".equalsIgnoreCase(openTimerCounter) && timerCounterStart != null) {
			timerCounterStop = Calendar.getInstance().getTime();

			// Duration in milliseconds, e.g. a start at 5000 and a stop at 65000 prints 60000.
			System.out.println("Open Document during " + Long.toString(timerCounterStop.getTime() - timerCounterStart.getTime()) + " miliseconds");

			documentTimerHandler timeOpenDoc = new documentTimerHandler();
			timeOpenDoc.setFileID(fileID);
			timeOpenDoc.setStartTimer(timerCounterStart);
			timeOpenDoc.setStopTimer(timerCounterStop);
			timeOpenDoc.setServerTimerStoragePath(timerServerPath);

			// page counter starts with 0
			currentPageDisplay = controller.getCurrentPageNumber() + 1;

			// Both the total and the 1-based current page are sent with the timer data.
			timeOpenDoc.setTotalPagesOfDocument(totalPagesOfDocument);
			timeOpenDoc.setCurrentPageDisplay(currentPageDisplay);
			System.out.println("page " + (controller.getCurrentPageNumber() + 1));

			timeOpenDoc.uploadTimerInformation();
		}

		if ("true".equalsIgnoreCase(enablelog))
			PerfData.getPerfData().destroy();

		try {
			if (controller != null) {
				controller.dispose();
				controller = null;
			}
			getContentPane().removeAll();

			// Each deletion mirrors the condition that created the file. A null path makes new
			// File throw, which the catch logs, and any deletions after it are skipped.
			if ("false".equalsIgnoreCase(viewOnly)) {
				// Delete temp file
				new File(tempFilepath).delete();
			}

			if ("true".equalsIgnoreCase(viewOnly)) {
				// Delete font and set properties files
				new File(fontTempPath).delete();
				new File(confTempPath).delete();
			}

			if ("true".equalsIgnoreCase(visibleSignaturePanel)) {
				// delete CA file
				new File(caTempPath).delete();
			}

		} catch (Exception ex) {
			logger.log(Level.INFO, "destroying {0}", ex.getMessage());
		}
	}

	/**
	 * Chunk size for copying the CA, font and config downloads into temp files.
	 */
	public static final int BUFFER_BYTE = 1024;
	/**
	 * Point size of the text in the generated signer pages.
	 */
	public static final int SIZE_OF_FONT = 12;

}

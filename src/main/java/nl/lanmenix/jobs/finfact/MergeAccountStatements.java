/*
 * Produces one run's yearly account statements and a merged PDF of the statements flagged for
 * merging. It lists the statement documents for the given rundate and creates a merged-document
 * record, then logs in over HTTP so that every docstore fetch and upload carries the session id.
 * Each statement is downloaded, and non-PDF ones are converted to PDF and uploaded back. Each
 * statement always gets a portal message, and then either an RCO message, a mail to the
 * administration address with a link, or a place in the merge. The merged file is finally stored
 * under the merged record's P_DOC_ID, and logout always runs after login succeeds.
 */
package nl.lanmenix.jobs.finfact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.innovationinvestments.cheyenne.daemon.utils.DocStore;
import nl.innovationinvestments.pdfconversie.ConvertWordToPdf;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.FileUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

@SuppressWarnings("deprecation")
public class MergeAccountStatements implements Operation {
	public static final String SOURCECODE_VERSION = "$Revision: 1.6 $";
	private static Logger log4j = Log4jUtil.createLogger();
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(MergeAccountStatements.class);
	private static final String cRunDate = "rundate";
	private static final String cUserId = "user_id";
	private static final String cMedewerkerId = "medewerker_id";
	private Dataset iDataset;
	private Map<String, Object> iParams;
	private Properties iProperties;
	private Dataset iDsAccStmt = null;
	private XamEngine iXE = null;
	/**
	 * Holds the cookie state from httpLogin, so later requests made through this client reuse the
	 * same server session.
	 */
	private HttpClient client;
	/**
	 * Static, so the connection pool is shared by every instance's HttpClient while each client
	 * keeps its own cookies.
	 */
	private static MultiThreadedHttpConnectionManager connMan = new MultiThreadedHttpConnectionManager();
	private String iLocalBase = null;
	private String iLocalRoot = null;
	/**
	 * Set by httpLogin. It is appended as sid to docstore URLs and passed to every DocStore
	 * upload.
	 */
	private String iSession = null;

	public MergeAccountStatements() {
		iXE = new XamEngine();
		iParams = new HashMap<String, Object>();
		iDsAccStmt = iXE.getDataset("AccountStatement");
		client = new HttpClient(connMan);
		// LOCAL_BASE must be configured; a slash is added when missing, so a base ending in app
		// becomes app/ and can be joined directly with LOCAL_ROOT or jsp/logout.jsp.
		iLocalBase = ConfigurationProperties.get().get("LOCAL_BASE");
		if (!iLocalBase.endsWith("/")) {
			iLocalBase += "/";
		}
		iLocalRoot = ConfigurationProperties.get().get("LOCAL_ROOT");
		// A null or empty LOCAL_ROOT falls back to the fixed cheyenne login page path.
		if (iLocalRoot == null || iLocalRoot.isEmpty()) {
			iLocalRoot = "cheyenne?cddid=main&cmode=kpwindow_ventureplan";
		}
	}

	@Override
	public Operator getOperator(String pName) {
		return null;
	}

	@Override
	public void setParameter(String pName, Object pValue) throws OperationException {
		// Values are stored as given, but executeAsResultset casts rundate and medewerker_id to
		// String, so both must be passed as Strings.
		iParams.put(pName, pValue);
	}

	@Override
	public void setParameter(String pName, List<Object> pValue) {
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean supportsResultset() {
		return true;
	}

	@Override
	public ResultSet executeAsResultset() throws OperationException {
		PROCESS_LOGGER.start("Merge Account Statement", 1);
		Operation lAccStmt = iDsAccStmt.getOperation("ListDocsByRun");
		lAccStmt.setParameter(cRunDate, (String) iParams.get(cRunDate));
		lAccStmt.setParameter("leningsoort", "");
		lAccStmt.setParameter("type_finananciering", "");
		lAccStmt.setParameter("im", "");
		lAccStmt.setParameter("fonds", "");
		// All four filters are passed as empty strings, so the list depends only on rundate.
		ResultSet lRCAccStmts = lAccStmt.executeAsResultset();
		Operation lDocMerged = iDsAccStmt.getOperation("CreateMergedDocument");
		// This is parsed before login, so a missing or non-numeric medewerker_id fails with
		// NumberFormatException before any HTTP call.
		Integer lMedewerker = Integer.parseInt((String) iParams.get(cMedewerkerId));
		lDocMerged.setParameter(cRunDate, (String) iParams.get(cRunDate));
		lDocMerged.setParameter(cMedewerkerId, lMedewerker);
		// The returned row supplies title, used as the temp file prefix, and P_DOC_ID, which names
		// the docstore folder for the merged upload.
		ResultSet lRCDoc = lDocMerged.executeAsResultset();
		Operation lEmail = iDsAccStmt.getOperation("CreateMail");
		String lDocstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE");
		PDFMergerUtility lMerger = new PDFMergerUtility();
		String lFromEmail = ConfigurationProperties.get().get("SaldoOpgave.from.email");
		String lFromName = ConfigurationProperties.get().get("SaldoOpgave.from.name");
		String lBccName = ConfigurationProperties.get().get("SaldoOpgave.bcc");
		// Login stays outside the try, so a failed login throws without reaching the finally
		// logout.
		httpLogin();
		try {
			if (!lRCDoc.next()) {
				throw new OperationException("Could not created merged document record");
			}
			// File.createTempFile rejects prefixes shorter than three characters, so the merged
			// record's title must be at least that long.
			File lMergedPdf = File.createTempFile(lRCDoc.getString("title"), ".pdf");
			lMergedPdf.deleteOnExit();
			lMerger.setDestinationFileName(lMergedPdf.getAbsolutePath());
			log4j.info("Merged document path: " + lMergedPdf.getAbsolutePath());
			while (lRCAccStmts.next()) {

				// The fetch URL is docstore base + docstore_loc, then P_DOC_ID and the session id
				// as query parameters.
				String lUrl = lDocstoreBase + lRCAccStmts.getString("docstore_loc");
				lUrl += "?P_DOC_ID=" + lRCAccStmts.getInt("doc_id");
				lUrl += "&sid=" + iSession;
				File lPdfDoc = null;
				String docStoreLoc = null;
				String lAttachmentName = FileUtil.removePath(lRCAccStmts.getString("new_version_path"), '/');
				// The converted file is named after new_version_path's file name with its
				// extension replaced by .pdf.
				String pdfName = FileUtil.stripExtention(lAttachmentName) + ".pdf";
				// Any DOC_EXT other than exactly "pdf" takes the download, convert and upload
				// path.
				if (!lRCAccStmts.getString("DOC_EXT").equals("pdf")) {
					if (log4j.isDebugEnabled()) {
						log4j.debug("Get doc for url " + lUrl);
					}
					// get as docx
					lPdfDoc = File.createTempFile(pdfName, ".pdftmp", null);
					lPdfDoc.deleteOnExit();
					File lDoc = File.createTempFile(lRCAccStmts.getString("doc_name"), ".docxtmp", null);
					lDoc.deleteOnExit();
					// The download is written to a temp file first because convertToPdf reads from
					// a file.
					FileUtil.copyURLToFile(new URL(lUrl), lDoc);
					// and convert to pdf
					if (log4j.isDebugEnabled()) {
						log4j.debug("--convert to: " + lPdfDoc.getAbsolutePath());
					}
					convertToPdf(lPdfDoc, lDoc);
					// store at docstore
					try {
						// The upload folder is /rcodocs followed by the folder part of
						// new_version_path, ending in a slash.
						docStoreLoc = "/rcodocs" + FileUtil.getPath(lRCAccStmts.getString("new_version_path"), '/') + "/";
						DocStore lDocstore = new DocStore(iSession);
						Part[] lParts = { new StringPart("URL", docStoreLoc), new StringPart("sid", iSession), new StringPart("P_DOC_ID", Integer.toString(lRCAccStmts.getInt("doc_id"))),
								new FilePart(lPdfDoc.getName(), pdfName, lPdfDoc) };
						// The upload is tagged with the statement's ug_name as cusername. An
						// IOException here is logged and rethrown, which ends the whole run.
						lDocstore.Store(lPdfDoc, lPdfDoc.getName(), lParts, docStoreLoc + "?cusername=" + lRCAccStmts.getString("ug_name"));
					} catch (IOException e) {
						log4j.error("Error uploading generated document", e);
						throw new OperationException(e);
					}
					// After this line, docStoreLoc points to the uploaded PDF, which is the
					// location the mail link uses.
					docStoreLoc += "/" + pdfName;
				} else {
					if (log4j.isDebugEnabled()) {
						log4j.debug("Get doc for url " + lUrl);
					}
					docStoreLoc = lRCAccStmts.getString("docstore_loc");
					docStoreLoc = URLDecoder.decode(docStoreLoc, StandardCharsets.UTF_8.toString());
					lPdfDoc = File.createTempFile(lRCAccStmts.getString("doc_name") + ".pdf", ".pdftmp", null);
					lPdfDoc.deleteOnExit();
					FileUtil.copyURLToFile(new URL(lUrl), lPdfDoc);
				}
				boolean doMerge = lRCAccStmts.getBoolean("DO_MERGE");
				// Created for every statement. Failures are only logged inside, so they never stop
				// the loop.
				createPortaalBericht(lRCAccStmts.getInt("org_id"), lRCAccStmts.getInt("doc_id"));

				// Statements with RCO records get an RCO message only, so they are neither mailed
				// nor merged, even when DO_MERGE is set.
				if (lRCAccStmts.getInt("count_rco") > 0) {
					createRCOBericht(lRCAccStmts.getInt("org_id"), lRCAccStmts.getInt("doc_id"));
				} else if (!doMerge) {
					// URLEncoder turns spaces into '+', and those are replaced with %20, so a name
					// like Saldo opgave.pdf appears as Saldo%20opgave.pdf.
					String encDocLocation = URLEncoder.encode(lDocstoreBase + docStoreLoc, StandardCharsets.UTF_8.toString()).replaceAll("\\+", "%20");
					String lFileUrl = "jsp/callDocstore.jsp?url=" + encDocLocation;
					// The same CreateMail operation is reused for every statement. Each call
					// overwrites the per-statement parameters before execution.
					lEmail.setParameter("email_to", lRCAccStmts.getString("o_email_adm"));
					lEmail.setParameter("email_from", lFromEmail);
					lEmail.setParameter("name_from", lFromName);
					if (lBccName != null) {
						lEmail.setParameter("email_bcc", lBccName);
					}
					lEmail.setParameter("subject", "Saldo opgave " + lRCAccStmts.getString("fr_leningnr"));
					lEmail.setParameter("doc_name", FileUtil.stripExtention(lRCAccStmts.getString("doc_name")) + ".pdf");
					lEmail.setParameter("mail_url", "cddid=mail.factuur&cmode=mail/saldoopgave&P_DOC_ID=" + lRCAccStmts.getInt("doc_id"));
					lEmail.setParameter("doc_url", lFileUrl);
					lEmail.setParameter("org_id", lRCAccStmts.getInt("org_id"));
					lEmail.setParameter("doc_id", lRCAccStmts.getInt("doc_id"));
					lEmail.executeAsValueMap();
				} else {
					// Sources are merged in the order the listing returns them.
					lMerger.addSource(lPdfDoc);
				}
			}
			// Only temp files are used as buffer, so memory use does not grow with the number or
			// size of merged PDFs; the output goes to lMergedPdf.
			lMerger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
			DocStore lDocstore = new DocStore(iSession);
			Part[] lParts = { new StringPart("URL", lRCDoc.getString("P_DOC_ID") + "/"), new StringPart("sid", iSession), new StringPart("P_DOC_ID", lRCDoc.getString("P_DOC_ID")),
					new FilePart(lMergedPdf.getName(), lMergedPdf.getName(), lMergedPdf) };
			// The merged file is stored in the folder named by P_DOC_ID, with cusername taken from
			// the medewerker's ug_name, which is empty when no medewerker row exists.
			lDocstore.Store(lMergedPdf, lMergedPdf.getName(), lParts, "/" + lRCDoc.getString("P_DOC_ID") + "/?cusername=" + getUserName(lMedewerker));
		} catch (SQLException | IOException e) {
			String message = "Error Generating Account Statement";
			log4j.error(message, e);
			throw new OperationException(message, e);
		} finally {
			httpLogout();
		}
		PROCESS_LOGGER.complete("Merge Account Statement", 1);
		// The work is all side effects: mails, messages and docstore uploads. The method returns
		// null.
		return null;
	}

	/**
	 * Failures are logged as warnings and swallowed, so one failed message does not abort the
	 * other statements.
	 */
	private void createRCOBericht(int pOrgId, int pDocId) {
		String lMsg = "createRCOBericht, pOrgId: " + pOrgId + ", pDocId: " + pDocId;
		PROCESS_LOGGER.start(lMsg);
		try {
			Operation lBericht = iDsAccStmt.getOperation("CreateRCOBericht");
			lBericht.setParameter("org_id", pOrgId);
			lBericht.setParameter("doc_id", pDocId);
			lBericht.executeAsValueMap();
		} catch (OperationException e) {
			log4j.warn("Creating rco bericht failed.", e);
		}
		PROCESS_LOGGER.complete(lMsg);
	}

	private void createPortaalBericht(int pOrgId, int pDocId) {
		String lMsg = "createPortaalBericht, pOrgId: " + pOrgId + ", pDocId: " + pDocId;
		PROCESS_LOGGER.start(lMsg);
		try {
			Operation lBericht = iDsAccStmt.getOperation("CreatePortaalBericht");
			lBericht.setParameter("org_id", pOrgId);
			lBericht.setParameter("doc_id", pDocId);
			lBericht.executeAsValueMap();
		} catch (OperationException e) {
			log4j.warn("Creating portaal bericht failed.", e);
		}
		PROCESS_LOGGER.complete(lMsg);
	}

	/**
	 * Returns an empty string when no Medewerker row matches, and wraps any SQLException in an
	 * OperationException.
	 */
	private String getUserName(Integer pMedewerker) throws OperationException {
		Dataset lMedewerker = iXE.getDataset("Medewerker");
		Operation lRead = lMedewerker.getRead();
		lRead.setParameter(cMedewerkerId, pMedewerker);
		ResultSet lRSMedewerker = lRead.executeAsResultset();
		try {
			if (!lRSMedewerker.next()) {
				return "";
			} else {
				return lRSMedewerker.getString("ug_name");
			}
		} catch (SQLException e) {
			log4j.error("Could not get username for medewerker " + pMedewerker);
			throw new OperationException("Could not get username for medewerker " + pMedewerker, e);
		}
	}

	/**
	 * Any converter exception becomes an IOException, so the caller's IOException handling covers
	 * conversion failures. Both streams are closed even when conversion fails.
	 */
	private void convertToPdf(File pPdfDoc, File pDoc) throws FileNotFoundException, IOException {
		FileInputStream lIn = new FileInputStream(pDoc);
		FileOutputStream lOut = new FileOutputStream(pPdfDoc);
		try {
			ConvertWordToPdf.convert(lIn, lOut);
		} catch (Exception e) {
			// there should be a proper exception type for this (?)
			throw new IOException(e);
		} finally {
			lOut.close();
			lIn.close();
		}
	}

	@Override
	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		return null;
	}

	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		// Runs the full merge for its side effects; the logged result is whatever
		// executeAsResultset returned.
		ResultSet lResult = this.executeAsResultset();
		log4j.info("Resultset: " + lResult);
		return null;
	}

	@Override
	public void close() {
	}

	@Override
	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}

	@Override
	public void setDataset(Dataset pDataset) {
		iDataset = pDataset;
	}

	@Override
	public String getDescription() {
		return "Merges the yeraly account statements";
	}

	/**
	 * Logs in with the configured credentials as POST form fields and keeps the JSESSIONID cookie
	 * value in iSession. Any status other than 200 throws. If no JSESSIONID cookie is returned,
	 * iSession keeps its previous value.
	 */
	private void httpLogin() throws OperationException {
		String lUser = ConfigurationProperties.get().get("Cheyenne.username");
		String lPassword = ConfigurationProperties.get().get("Cheyenne.password");
		String lUrl = iLocalBase + iLocalRoot;
		if (log4j.isDebugEnabled()) {
			// log without the credentials
			log4j.debug("Logging in with url: " + iLocalBase + iLocalRoot);
		}
		// Credentials go as form fields in the POST body. The debug line above logs only the URL.
		PostMethod post = new PostMethod(lUrl);
		post.addParameter("_username", lUser);
		post.addParameter("_passwd", lPassword);
		try {
			int statusCode = client.executeMethod(post);
			if (statusCode != HttpStatus.SC_OK) {
				log4j.error("Method failed: " + post.getStatusLine());
				String lContent = post.getResponseBodyAsString();
				log4j.info("Method body: \n" + lContent);
				throw new OperationException("Method failed: " + post.getStatusLine());
			}
			HttpState state = client.getState();
			Cookie[] lCookies = state.getCookies();
			// Every cookie is checked, so if several are named JSESSIONID the last one in the
			// array wins.
			for (Cookie lCookie : lCookies) {
				if (lCookie.getName().equals("JSESSIONID")) {
					log4j.info("Got session id");
					iSession = lCookie.getValue();
				}
			}
		} catch (IOException e) {
			String msg = "Error logging in";
			log4j.error(msg, e);
			throw new OperationException(msg, e);
		} finally {
			// Releasing the connection returns it to the shared connection manager, whatever the
			// outcome.
			post.releaseConnection();
		}
	}

	private void httpLogout() throws OperationException {
		String lUrl = iLocalBase + "jsp/logout.jsp";
		if (log4j.isDebugEnabled()) {
			log4j.debug("Logging out with url: " + lUrl);
		}
		GetMethod get = new GetMethod(lUrl);
		try {
			int statusCode = client.executeMethod(get);
			// A 401 is accepted like 200, so logout does not fail when the server no longer
			// accepts the session.
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_UNAUTHORIZED) {
				log4j.error("Method failed: " + get.getStatusLine());
				String lContent = get.getResponseBodyAsString();
				log4j.info("Method body: \n" + lContent);
				throw new OperationException("Method failed: " + get.getStatusLine());
			}
		} catch (IOException e) {
			String msg = "Error logging in";
			log4j.error(msg, e);
			throw new OperationException(msg, e);
		} finally {
			get.releaseConnection();
		}
	}
}

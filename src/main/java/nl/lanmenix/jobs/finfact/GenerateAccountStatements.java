/*
 * Produces account statements: for each row of ListLeningDelen in the AccountStatement dataset it
 * creates a task, records an account statement linked to it and runs the task through TaskServlet
 * with an HTTP session id. The order is list, log in, loop, then log out in a finally block.
 * user_id and rundate must be set as String parameters before running; task_id is optional and is
 * passed on to task creation. The login and logout keep the session in an instance field, not in
 * the static field that CheyenneLogin uses.
 */
package nl.lanmenix.jobs.finfact;

import java.io.IOException;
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
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;
import nl.ppmoost.ventureplan2.servlets.TaskServlet;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class GenerateAccountStatements implements Operation  {

	/** Source control version. */
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";
	
	//Cheyende logger 
	private static Logger log4j = Log4jUtil.createLogger();

	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(GenerateAccountStatements.class);

	private static final String cRunDate = "rundate";

	/**
	 * Keys into iParams. The value under user_id is cast to String and parsed as an int, and the
	 * value under rundate is cast to String.
	 */
	private static final String cUserId = "user_id";
	private static final String cTaskId = "task_id";

	/** Datasource */
	private Dataset iDataset;
	
	private Map<String, Object> iParams;
	
	private Properties iProperties;
	
	private Dataset iDsAccStmt = null;

	private XamEngine iXE = null;
	
	/**
	 * Parsed from the task_id parameter. It stays null when that parameter is absent.
	 */
	private Integer iTaskId = null;

	private HttpClient client;
	
	/**
	 * Static, so every instance draws from the same connection pool.
	 */
	private static MultiThreadedHttpConnectionManager connMan = new MultiThreadedHttpConnectionManager();
	
	private String iLocalBase = null;
	private String iLocalRoot = null;
	/**
	 * Set by httpLogin and read by executeVpTask for every task in the run.
	 */
	private String iSession = null;

	/**
	 * One instance per operation runs all the tasks created in a run.
	 */
	private TaskServlet iTask = new TaskServlet();

	/**
	 * Constructor.
	 */
	public GenerateAccountStatements() {
		iXE = new XamEngine();
		iParams = new HashMap<String, Object>();
		iDsAccStmt = iXE.getDataset("AccountStatement");
		client = new HttpClient(connMan);
		iLocalBase = ConfigurationProperties.get().get("LOCAL_BASE");

		// Adds a trailing slash, so the base joins cleanly with the root and the logout path.
		if (!iLocalBase.endsWith("/")) {
			iLocalBase = iLocalBase + "/";
		}

		iLocalRoot = ConfigurationProperties.get().get("LOCAL_ROOT");

		if ((iLocalRoot == null) || iLocalRoot.isEmpty()) {
			iLocalRoot = "cheyenne?cddid=main&cmode=kpwindow_ventureplan";
		}
	}

	@Override
	public Operator getOperator(String pName) {
		return null;
	}

	@Override
	public void setParameter(String pName, Object pValue) throws OperationException {
		iParams.put(pName, pValue);
		// The name is matched case-insensitively. "42" sets iTaskId to 42. "abc" is only logged as
		// a warning, so iTaskId keeps its previous value while the raw value stays in iParams.
		if (cTaskId.equalsIgnoreCase(pName) && pValue != null) {
			try {
				iTaskId = Integer.valueOf(pValue.toString());
				if (log4j.isDebugEnabled()) {
					log4j.debug("Received task_id from XamCron: " + iTaskId);
				}
			} catch (NumberFormatException nfe) {
				log4j.warn("Could not parse task_id parameter: " + pValue, nfe);
			}
		}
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
		// The work runs in executeAsResultset, which returns null when it is done.
		return true;
	}

	@Override
	public ResultSet executeAsResultset() throws OperationException {
		// Level 1 frames the whole run and level 2 frames each loan.
		PROCESS_LOGGER.start("Generate Account Statement", 1);
		Operation lLeningdelen = iDsAccStmt.getOperation("ListLeningDelen");
		
		//start loop over the qualfied lenings
		ResultSet lRCLening = lLeningdelen.executeAsResultset();
		
		// Http login, after the listing, so that the logout in finally follows every login
		httpLogin();

		// Because logout sits in finally, it runs even when a task fails. An exception thrown by
		// logout replaces any exception already in flight.
		try (lRCLening) {
			// Per row: create a task from FR_ID, user_id and rundate, then execute it. A missing
			// or non-numeric user_id makes parseInt throw NumberFormatException, which the
			// SQLException handler does not catch.
			while (lRCLening.next()) {
				PROCESS_LOGGER.start("Generate Account Statement voor lening: " + lRCLening.getString("FR_LENINGNR"), 2);
				// create task
				int lTaskId = createVpTask(
						lRCLening.getInt("FR_ID"), 
						Integer.parseInt((String)iParams.get(cUserId)),
						(String)iParams.get(cRunDate)); 
				//execute the task
				executeVpTask(lTaskId);
				// Reached only when the task ran without an exception, so a failed loan leaves a
				// level-2 start with no completion.
				PROCESS_LOGGER.complete("Generate Account Statement voor lening: " + lRCLening.getString("FR_LENINGNR"), 2);
			}
		} catch (SQLException e) {
			String message = "Error Generating Account Statement";
			log4j.error(message, e);
			throw new OperationException(message, e);
		} finally {
			// Http Logout
			httpLogout();
		}
		// Logged only after every row has succeeded and logout has finished.
		PROCESS_LOGGER.complete("Generate Account Statement", 1);
		return null;
	}
	
	/**
	 * Logs in on every run, with no check for an existing session. iSession takes the last
	 * JSESSIONID cookie the client holds. If there is none, it keeps its previous value.
	 */
	private void httpLogin() throws OperationException {
		String lUser = ConfigurationProperties.get().get("Cheyenne.username");
		String lPassword = ConfigurationProperties.get().get("Cheyenne.password");

		// Inloggen op de context
		String lUrl = iLocalBase + iLocalRoot;

		if (log4j.isDebugEnabled()) {
			log4j.debug("Logging in with url: " + iLocalBase + iLocalRoot);
		}

		// Wachtwoord en username, form-encoded in the body of a POST
		PostMethod post = new PostMethod(lUrl);
		post.addParameter("_username", lUser);
		post.addParameter("_passwd", lPassword);

		int statusCode;
		try {
			statusCode = client.executeMethod(post);
			String lContent;

			// Only status 200 is accepted.
			if (statusCode != HttpStatus.SC_OK) {
				log4j.error("Method failed: " + post.getStatusLine());
				lContent = post.getResponseBodyAsString();
				log4j.info("Method body: \n" + lContent);
				throw new OperationException("Method failed: " + post.getStatusLine());
			}

			// Take the session id from the cookies
			HttpState state = client.getState();
			Cookie[] lCookies = state.getCookies();

			for (Cookie lCookie : lCookies) {
				if (lCookie.getName().equals("JSESSIONID")) {
					log4j.info("Got session id");
					iSession = lCookie.getValue();
				}
			}
		} catch (IOException e) {
			String lSMessage = "Error logging in";
			log4j.error(lSMessage, e);
			throw new OperationException(lSMessage, e);
		} finally {
			// Returns the connection to the shared pool on every path.
			post.releaseConnection();
		}
	}
	/**
	 * Accepts 200 or 401. iSession keeps its value afterwards.
	 */
	private void httpLogout() throws OperationException {
		String lUrl = iLocalBase + "jsp/logout.jsp";

		if (log4j.isDebugEnabled()) {
			log4j.debug("Logging out with url: " + lUrl);
		}
		GetMethod get = new GetMethod(lUrl);

		int statusCode;
		try {
			statusCode = client.executeMethod(get);
			String lContent;

			if ((statusCode != HttpStatus.SC_OK) && (statusCode != HttpStatus.SC_UNAUTHORIZED)) {
				log4j.error("Method failed: " + get.getStatusLine());
				lContent = get.getResponseBodyAsString();
				log4j.info("Method body: \n" + lContent);
				throw new OperationException("Method failed: " + get.getStatusLine());
			}
		} catch (IOException e) {
			String lSMessage = "Error logging in";
			log4j.error(lSMessage, e);
			throw new OperationException(lSMessage, e);
		} finally {
			get.releaseConnection();
		}
	}
	
	private void executeVpTask(int pTaskId) throws OperationException {
		// Passes null as the second argument, with the session obtained at login.
		iTask.execute(pTaskId, null, iSession);
	}
	
	/**
	 * Runs CreateVpTask, reads TASK_ID from the first row, writes an account statement record for
	 * that loan, run date and task, and returns TASK_ID. If no row comes back, no record is
	 * written and 0 is returned, which the caller then executes as the task id.
	 */
	private int createVpTask(int pFrId, int pUserid, String pRunDate) throws OperationException {
		Operation lCreateVpTask = iDsAccStmt.getOperation("CreateVpTask");
		lCreateVpTask.setParameter("fr_id", pFrId);
		lCreateVpTask.setParameter("user_id", pUserid);
		lCreateVpTask.setParameter("rundate", pRunDate);
		if (iTaskId != null) {
			// Set only when a numeric task_id was received.
			lCreateVpTask.setParameter("task_id", iTaskId);
		}
		ResultSet lRCTask = lCreateVpTask.executeAsResultset();
		// Fetched before the row check, but used only when a row exists.
		Operation lCreateAccStmt = iDsAccStmt.getOperation("CreateAccountStatementRecord");
		try (lRCTask) {
			if (lRCTask.next()) {
				lCreateAccStmt.setParameter("fr_id", pFrId);
				lCreateAccStmt.setParameter("rundate", pRunDate);
				lCreateAccStmt.setParameter("task_id", lRCTask.getInt("TASK_ID"));
				lCreateAccStmt.executeAsValueMap();
				return lRCTask.getInt("TASK_ID");
			}
		} catch (SQLException e) {
			String message = "Error creating task";
			log4j.error(message, e);
			throw new OperationException(message, e);
		}
		// Reached only when CreateVpTask returned no rows.
		return 0;	
	}
	
	@Override
	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		return null;
	}

	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		// Runs the whole job through executeAsResultset, logs what that returns and gives back
		// null.
		ResultSet lResult = executeAsResultset();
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
		return "Creates the yeraly account statements";
	}
}

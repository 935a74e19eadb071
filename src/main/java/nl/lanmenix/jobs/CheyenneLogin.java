/*
 * Logs in to the web application behind LOCAL_BASE with a form POST and logs out with a GET,
 * keeping the JSESSIONID cookie value in one static field. That field is shared by every instance
 * and thread, so after one successful login later httpLogin calls return at once until httpLogout
 * or setSession(null) clears it. Each instance has its own HttpClient and cookie state, but all of
 * them draw connections from one static pool.
 */
package nl.lanmenix.jobs;

import java.io.IOException;

import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.lanmenix.jobs.interest.MonthylyInterestRevenueOperation;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * Logs in to and out of Cheyenne over HTTP and keeps the session id shared.
 */
public class CheyenneLogin {

	/** Source control version. */
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

	//Cheyende logger 
	private static Logger log4j = Log4jUtil.createLogger();

	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(MonthylyInterestRevenueOperation.class);
	
	/**
	 * Each instance's client holds its own cookie state, so the JSESSIONID read in httpLogin comes
	 * only from requests made through this instance.
	 */
	private HttpClient client;
	
	/**
	 * Static, so the HttpClients of all instances share one pool of connections.
	 */
	private static MultiThreadedHttpConnectionManager connMan = new MultiThreadedHttpConnectionManager();
	
	private String iLocalBase = null;
	private String iLocalRoot = null;
	/**
	 * A non-null value marks the JVM as logged in. httpLogin checks this value before doing
	 * anything else.
	 */
	private static String cSession = null;

	/**
	 * Constructor.
	 */
	public CheyenneLogin() {
		client = new HttpClient(connMan);
		// LOCAL_BASE is required: if it yields null, endsWith below throws a NullPointerException.
		iLocalBase = ConfigurationProperties.get().get("LOCAL_BASE");

		// Guarantees a trailing slash, so a base ending in "app" becomes "app/" and joins cleanly
		// with the root or "jsp/logout.jsp".
		if (!iLocalBase.endsWith("/")) {
			iLocalBase = iLocalBase + "/";
		}

		iLocalRoot = ConfigurationProperties.get().get("LOCAL_ROOT");

		// A missing or empty LOCAL_ROOT falls back to the built-in default path.
		if ((iLocalRoot == null) || iLocalRoot.isEmpty()) {
			iLocalRoot = "cheyenne?cddid=main&cmode=kpwindow_ventureplan";
		}
	}
	
	/**
	 * When no session is stored, posts the credentials, requires status 200 and then takes the
	 * session id from the client's cookies.
	 */
	public void httpLogin() throws OperationException {
		if(cSession != null) {
			return;
		}
		// Cheyenne login /////////////////////////////////////////////////////////////////////////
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

			// Any status other than 200, including a redirect, counts as failure. The body is
			// logged before the exception is thrown.
			if (statusCode != HttpStatus.SC_OK) {
				log4j.error("Method failed: " + post.getStatusLine());
				lContent = post.getResponseBodyAsString();
				log4j.info("Method body: \n" + lContent);
				throw new OperationException("Method failed: " + post.getStatusLine());
			}

			// Take the session id from the cookies
			HttpState state = client.getState();
			// The client state holds every cookie this client has received. If several are named
			// JSESSIONID, the last one wins. If there are none, cSession stays null and the next
			// call logs in again.
			Cookie[] lCookies = state.getCookies();

			for (Cookie lCookie : lCookies) {
				if (lCookie.getName().equals("JSESSIONID")) {
					log4j.info("Got session id");
					cSession = lCookie.getValue();
				}
			}
		} catch (IOException e) {
			String lSMessage = "Error logging in";
			log4j.error(lSMessage, e);
			throw new OperationException(lSMessage, e);
		} finally {
			// Runs on success and on failure, returning the connection to the shared pool.
			post.releaseConnection();
		}
	}
	public void httpLogout() throws OperationException {
		String lUrl = iLocalBase + "jsp/logout.jsp";

		if (log4j.isDebugEnabled()) {
			log4j.debug("Logging out with url: " + lUrl);
		}
		GetMethod get = new GetMethod(lUrl);

		int statusCode;
		try {
			statusCode = client.executeMethod(get);
			// Cleared as soon as the request returns, before the status is checked, so even a
			// failing status leaves no stored session.
			cSession = null;
			String lContent;

			// A 401 is accepted just like a 200.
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
	
	public static String getSession(){
		return cSession;
	}
	
	/**
	 * Passing null forces the next httpLogin to post credentials again.
	 */
	public static void setSession(String pSession){
		cSession = pSession;
	}
}

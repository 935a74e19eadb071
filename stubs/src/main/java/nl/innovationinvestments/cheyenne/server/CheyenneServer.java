package nl.innovationinvestments.cheyenne.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.log4j.Logger;

/**
 * Stand-in for the web application's server, for the jobs that log in to it: login at LOCAL_BASE +
 * LOCAL_ROOT with the Cheyenne.username and Cheyenne.password configured at its start, as form
 * fields _username and _passwd (a JSESSIONID cookie, or 401), logout at jsp/logout.jsp, and a docstore at DOCSTORE_BASE that serves the files of the
 * folder cheyenne.docstore.dir to a valid sid and stores multipart uploads. It listens on the port
 * of LOCAL_BASE.
 */
public class CheyenneServer {

	private static Logger log4j = Log4jUtil.createLogger();

	private HttpServer iServer;
	private Path iDocstore;
	private String iUser;
	private String iPassword;
	private Set<String> iSessions = ConcurrentHashMap.newKeySet();

	public static void main(String[] pArgs) throws IOException {
		new CheyenneServer().start();
	}

	public void start() throws IOException {
		ConfigurationProperties lConf = ConfigurationProperties.get();
		URI lBase = URI.create(lConf.get("LOCAL_BASE"));
		iDocstore = Paths.get(lConf.get("cheyenne.docstore.dir"));
		iUser = lConf.get("Cheyenne.username");
		iPassword = lConf.get("Cheyenne.password");
		iServer = HttpServer.create(new InetSocketAddress(lBase.getHost(), lBase.getPort()), 0);
		iServer.createContext(lBase.resolve(lConf.get("LOCAL_ROOT")).getPath(), this::login);
		iServer.createContext(lBase.resolve("jsp/logout.jsp").getPath(), this::logout);
		iServer.createContext(URI.create(lConf.get("DOCSTORE_BASE")).getPath(), this::docstore);
		iServer.start();
		log4j.info("Cheyenne stand-in listening on " + lBase + ", docstore folder " + iDocstore.toAbsolutePath());
	}

	public void stop() {
		iServer.stop(0);
	}

	private void login(HttpExchange pExchange) throws IOException {
		Map<String, String> lQuery = query(pExchange);
		lQuery.putAll(pairs(new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		if (!iUser.equals(lQuery.get("_username")) || !iPassword.equals(lQuery.get("_passwd"))) {
			log4j.info("Login refused for " + lQuery.get("_username"));
			answer(pExchange, 401, "Login refused");
			return;
		}
		String lSession = UUID.randomUUID().toString();
		iSessions.add(lSession);
		pExchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + lSession + "; Path=/");
		log4j.info("Login of " + lQuery.get("_username"));
		answer(pExchange, 200, "Logged in");
	}

	private void logout(HttpExchange pExchange) throws IOException {
		String lSession = session(pExchange);
		answer(pExchange, lSession != null && iSessions.remove(lSession) ? 200 : 401, "Logged out");
	}

	private void docstore(HttpExchange pExchange) throws IOException {
		if (session(pExchange) == null || !iSessions.contains(session(pExchange))) {
			answer(pExchange, 401, "No valid session");
			return;
		}
		String lPath = pExchange.getRequestURI().getPath().substring(pExchange.getHttpContext().getPath().length());
		File lFile = new File(iDocstore.toFile(), lPath);
		if (pExchange.getRequestMethod().equals("POST")) {
			try {
				for (FileItem lItem : new FileUpload(new DiskFileItemFactory()).parseRequest(context(pExchange))) {
					if (!lItem.isFormField()) {
						File lTarget = new File(lFile, lItem.getName());
						lTarget.getParentFile().mkdirs();
						lItem.write(lTarget);
						log4j.info("Stored " + lTarget + " for " + query(pExchange).get("cusername"));
					}
				}
				answer(pExchange, 200, "Stored");
			} catch (Exception e) {
				log4j.error("Could not store upload", e);
				answer(pExchange, 500, "Could not store upload");
			}
		} else if (lFile.isFile()) {
			pExchange.sendResponseHeaders(200, lFile.length());
			try (InputStream lIn = new java.io.FileInputStream(lFile)) {
				lIn.transferTo(pExchange.getResponseBody());
			}
			pExchange.close();
		} else {
			answer(pExchange, 404, "Not found: " + lPath);
		}
	}

	/** The session of the sid parameter, else of the JSESSIONID cookie. */
	private String session(HttpExchange pExchange) {
		String lSid = query(pExchange).get("sid");
		String lCookie = pExchange.getRequestHeaders().getFirst("Cookie");
		if (lSid == null && lCookie != null) {
			for (String lPart : lCookie.split(";")) {
				if (lPart.trim().startsWith("JSESSIONID=")) {
					lSid = lPart.trim().substring("JSESSIONID=".length());
				}
			}
		}
		return lSid;
	}

	private Map<String, String> query(HttpExchange pExchange) {
		return pairs(pExchange.getRequestURI().getRawQuery());
	}

	/** The name=value pairs of a URL-encoded query or form body. */
	private Map<String, String> pairs(String pRaw) {
		Map<String, String> lPairs = new HashMap<>();
		if (pRaw != null && !pRaw.isEmpty()) {
			for (String lPair : pRaw.split("&")) {
				int lIdx = lPair.indexOf('=');
				lPairs.put(URLDecoder.decode(lIdx < 0 ? lPair : lPair.substring(0, lIdx), StandardCharsets.UTF_8),
						URLDecoder.decode(lIdx < 0 ? "" : lPair.substring(lIdx + 1), StandardCharsets.UTF_8));
			}
		}
		return lPairs;
	}

	private RequestContext context(HttpExchange pExchange) {
		return new RequestContext() {
			public String getCharacterEncoding() {
				return StandardCharsets.UTF_8.name();
			}

			public String getContentType() {
				return pExchange.getRequestHeaders().getFirst("Content-Type");
			}

			@Deprecated
			public int getContentLength() {
				return Integer.parseInt(pExchange.getRequestHeaders().getFirst("Content-Length"));
			}

			public InputStream getInputStream() {
				return pExchange.getRequestBody();
			}
		};
	}

	private void answer(HttpExchange pExchange, int pStatus, String pText) throws IOException {
		byte[] lBody = pText.getBytes(StandardCharsets.UTF_8);
		pExchange.sendResponseHeaders(pStatus, lBody.length);
		pExchange.getResponseBody().write(lBody);
		pExchange.close();
	}
}

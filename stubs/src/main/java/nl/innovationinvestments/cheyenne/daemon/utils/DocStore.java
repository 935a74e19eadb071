package nl.innovationinvestments.cheyenne.daemon.utils;

import java.io.File;
import java.io.IOException;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * Stand-in for the web application's docstore client: posts the parts as multipart to
 * DOCSTORE_BASE + url within the session.
 */
public class DocStore {

	private String iSession;

	public DocStore(String pSession) {
		iSession = pSession;
	}

	public void Store(File pFile, String pName, Part[] pParts, String pUrl) throws IOException {
		PostMethod lPost = new PostMethod(ConfigurationProperties.get().get("DOCSTORE_BASE") + pUrl);
		try {
			lPost.setRequestHeader("Cookie", "JSESSIONID=" + iSession);
			lPost.setRequestEntity(new MultipartRequestEntity(pParts, lPost.getParams()));
			int lStatus = new HttpClient().executeMethod(lPost);
			if (lStatus != 200) {
				throw new IOException("Docstore refused " + pName + ": " + lPost.getStatusLine());
			}
		} finally {
			lPost.releaseConnection();
		}
	}
}

package nl.innovationinvestments.cheyenne.daemon.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * Stand-in for the web application's docstore client.
 */
public class DocStore {

	private String iSession;

	public DocStore(String pSession) {
		iSession = pSession;
	}

	public void Store(File pFile, String pName, Part[] pParts, String pUrl) throws IOException {
	}
}

package nl.knowledgeplaza.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the utility library's file name and download helpers.
 */
public class FileUtil {

	/** "a/b/c.docx" gives "c.docx". */
	public static String removePath(String pPath, char pSeparator) {
		return pPath.substring(pPath.lastIndexOf(pSeparator) + 1);
	}

	/** "a/b/c.docx" gives "a/b"; a name without separator gives "". */
	public static String getPath(String pPath, char pSeparator) {
		int lIdx = pPath.lastIndexOf(pSeparator);
		return lIdx < 0 ? "" : pPath.substring(0, lIdx);
	}

	/** "c.docx" gives "c"; a name without extension stays as it is. */
	public static String stripExtention(String pName) {
		int lIdx = pName.lastIndexOf('.');
		return lIdx < 0 ? pName : pName.substring(0, lIdx);
	}

	public static void copyURLToFile(URL pUrl, File pFile) throws IOException {
		try (InputStream lIn = pUrl.openStream()) {
			Files.copy(lIn, pFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}

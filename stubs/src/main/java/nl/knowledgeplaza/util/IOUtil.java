/*
 * Reads a whole stream as UTF-8 text and closes it, and closes any Closeable while logging
 * failures.
 */
package nl.knowledgeplaza.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the utility library's stream helpers.
 */
public class IOUtil {

	public static String toString(InputStream pIn) throws IOException {
		if (pIn == null) {
			throw new IOException("No stream to read");
		}
		try (InputStream lIn = pIn) {
			return new String(lIn.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void close(Closeable pCloseable) {
		if (pCloseable == null) {
			return;
		}
		try {
			pCloseable.close();
		} catch (IOException e) {
			Log4jUtil.createLogger().warn("Could not close " + pCloseable, e);
		}
	}
}

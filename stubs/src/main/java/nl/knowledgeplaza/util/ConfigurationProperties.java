package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the utility library's configuration: reads configuration.properties from the
 * classpath. A JVM system property of the same name overrides a setting.
 */
public class ConfigurationProperties {

	private static final String cFile = "configuration.properties";
	private static ConfigurationProperties cInstance = null;

	private java.util.Properties iProperties = new java.util.Properties();

	private ConfigurationProperties() {
		try (InputStream lIn = ConfigurationProperties.class.getClassLoader().getResourceAsStream(cFile)) {
			if (lIn != null) {
				iProperties.load(lIn);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not read " + cFile, e);
		}
	}

	public static synchronized ConfigurationProperties get() {
		if (cInstance == null) {
			cInstance = new ConfigurationProperties();
		}
		return cInstance;
	}

	public String get(String pKey) {
		return System.getProperty(pKey, iProperties.getProperty(pKey));
	}
}

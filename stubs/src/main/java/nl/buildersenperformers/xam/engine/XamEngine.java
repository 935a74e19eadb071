package nl.buildersenperformers.xam.engine;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host engine. getDataset builds a dataset from the definitions in datasets.xml on
 * the classpath: a dataset with a class attribute is that Java class and gets its property
 * elements through setProperties; any other dataset is an SqlDataset whose operations are named
 * SQL statements.
 */
public class XamEngine {

	private static final String cDefinitions = "datasets.xml";
	private static Logger log4j = Log4jUtil.createLogger();
	private static Document cDocument = null;

	private static synchronized Document definitions() {
		if (cDocument == null) {
			try (InputStream lIn = XamEngine.class.getClassLoader().getResourceAsStream(cDefinitions)) {
				cDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(lIn);
			} catch (Exception e) {
				throw new IllegalStateException("Could not read " + cDefinitions, e);
			}
		}
		return cDocument;
	}

	/**
	 * Returns the dataset of this name, or null when no definition has that name.
	 */
	public Dataset getDataset(String pName) {
		NodeList lDatasets = definitions().getElementsByTagName("dataset");
		for (int i = 0; i < lDatasets.getLength(); i++) {
			Element lDef = (Element) lDatasets.item(i);
			if (!lDef.getAttribute("name").equals(pName)) {
				continue;
			}
			if (lDef.getAttribute("class").isEmpty()) {
				return new SqlDataset(lDef);
			}
			try {
				Dataset lDataset = (Dataset) Class.forName(lDef.getAttribute("class")).getDeclaredConstructor().newInstance();
				Properties lProperties = new Properties();
				NodeList lProps = lDef.getElementsByTagName("property");
				for (int j = 0; j < lProps.getLength(); j++) {
					Element lProp = (Element) lProps.item(j);
					lProperties.setProperty(lProp.getAttribute("name"), lProp.getTextContent().trim());
				}
				lDataset.setProperties(lProperties);
				return lDataset;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Could not create dataset " + pName, e);
			}
		}
		log4j.error("Unknown dataset: " + pName);
		return null;
	}
}

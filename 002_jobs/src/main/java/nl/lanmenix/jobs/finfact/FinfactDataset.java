package nl.lanmenix.jobs.finfact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

/**
 * Finfact dataset.
 * 
 */
public class FinfactDataset implements Dataset {

	// Sourecode version info
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	// Logging
	private static Logger log4j = Log4jUtil.createLogger();

	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(FinfactDataset.class);

	private Properties iProperties = null;

	@Override
	public Operation getCreate() throws OperationException {
		// The CRUD and list accessors offer nothing; work is reached only by name through
		// getOperation.
		return null;
	}

	@Override
	public Operation getRead() throws OperationException {
		return null;
	}

	@Override
	public Operation getUpdate() throws OperationException {
		return null;
	}

	@Override
	public Operation getDelete() throws OperationException {
		return null;
	}

	@Override
	public Operation getList() throws OperationException {
		return null;
	}

	@Override
	public Operation getOperation(String pOperation) throws OperationException {

		// Init
		Operation lRet = null;

		// Switching on a String throws NullPointerException for a null name. Any name other than
		// "DailyFinfact" yields null.
		switch(pOperation){
			case "DailyFinfact":{
										lRet = new DailyFinfact();
										// The operation receives this dataset's Properties
										// reference as it is now, so setProperties must run before
										// getOperation.
										lRet.setProperties(this.iProperties);
										break;
									}
			default: lRet = null;
		}
		return lRet;
	}

	@Override
	public List<String> listOperations() {

		// Init
		List<String> lRetVal = new ArrayList<String>();

		// Add supported ops
		lRetVal.add("DailyFinfact");

		//Return result
		return lRetVal;
	}

	@Override
	public void setProperties(Properties pProperties) {
		this.iProperties = pProperties;
		
	}

	@Override
	public String getDescription() {
		return "Jobs regarding fin.facts";
	}

	@Override
	public String getDocumentation() {
		ClassLoader classLoader = getClass().getClassLoader();
		// The path is resolved from the classpath root. getResourceAsStream returns null when the
		// file is absent.
		InputStream lDocStream = classLoader.getResourceAsStream("finfact/documentation.md");
		try {
			return IOUtil.toString(lDocStream);
		} catch (IOException e) {
			log4j.error("Could not get documentation", e);
			return null;
		}
	}
}

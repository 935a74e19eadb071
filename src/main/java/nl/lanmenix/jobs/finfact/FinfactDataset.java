/*
 * Exposes seven named jobs as a dataset. listOperations gives their names, and getOperation builds
 * a new operation for a name and hands it this dataset's properties. The create, read, update,
 * delete and list getters all return null. Documentation is read as text from a classpath
 * resource.
 */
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

public class FinfactDataset implements Dataset {

	/** Source control version. */
	public static final String SOURCECODE_VERSION = "$Revision: 1.7 $";
	
	//Cheyende logger 
	private static Logger log4j = Log4jUtil.createLogger();

	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(FinfactDataset.class);

	/**
	 * Passed to each operation that getOperation creates. It is null until setProperties has been
	 * called.
	 */
	private Properties iProperties = null;

	@Override
	public Operation getCreate() throws OperationException {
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
	public List<String> listOperations() {
		// Each name here must match a case label in getOperation, or the listed job cannot be
		// created.
		List<String> lRetVal = new ArrayList<String>();
		lRetVal.add("DailyFinfact");
		lRetVal.add("DailyWorklist");
		lRetVal.add("YearlyManagementFee");
		lRetVal.add("GenerateAccountStatements");
		lRetVal.add("Factuur");
		lRetVal.add("MergeAccountStatements");
		lRetVal.add("ProcessBankTransactions");
		return lRetVal;
	}

	@Override
	public Operation getOperation(String pOperation) throws OperationException {
		Operation lRet = null;
		// A String switch throws NullPointerException on a null name. An unknown name falls to the
		// default and returns null. Every call builds a new instance, so no operation state
		// carries over between runs. The name "Factuur" maps to GenerateFactuur.
		switch (pOperation) {
		case "DailyFinfact":
			lRet = new DailyFinfact();
			lRet.setProperties(iProperties);
			break;
		case "DailyWorklist":
			lRet = new DailyWorklist();
			lRet.setProperties(iProperties);
			break;
		case "YearlyManagementFee":
			lRet = new YearlyManagementFee();
			lRet.setProperties(iProperties);
			break;
		case "GenerateAccountStatements":
			lRet = new GenerateAccountStatements();
			lRet.setProperties(iProperties);
			break;
		case "Factuur":
			lRet = new GenerateFactuur();
			lRet.setProperties(iProperties);
			break;
		case "MergeAccountStatements":
			lRet = new MergeAccountStatements();
			lRet.setProperties(iProperties);
			break;
		case "ProcessBankTransactions":
			lRet = new ProcessBankTransactions();
			lRet.setProperties(iProperties);
			break;
		default:
			lRet = null;
			break;
		}
		return lRet;
	}

	@Override
	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}

	@Override
	public String getDescription() {
		return "Jobs regarding fin.facts";		
	}

	@Override
	public String getDocumentation() {
		ClassLoader classLoader = getClass().getClassLoader();
		// The resource path is relative to the classpath root.
		InputStream lDocStream = classLoader.getResourceAsStream("finfact/documentation.md");
		// The stream is closed after reading. An IOException is logged and null is returned
		// instead of being thrown.
		try (lDocStream) {
			return IOUtil.toString(lDocStream);
		} catch (IOException e) {
			log4j.error("Could not get documentation", e);
			return null;
		}
	}
}

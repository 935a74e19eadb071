package nl.lanmenix.jobs.interest;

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
 * Represents the "Interest" dataset.
 * 
 *
 */
public class InterestDataset implements Dataset {

	// Sourecode version info
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

	// Logging
	private static Logger log4j = Log4jUtil.createLogger();

	/** This instance logs all process events */
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(MonthylyInterestRevenueOperation.class);

	/** The properties representing the "configuration" of this dataset. */
	private Properties iProperties = null;
	
	public InterestDataset(){}

	@Override
	public Operation getCreate() throws OperationException {
		return null;
	}

	@Override
	public Operation getDelete() throws OperationException {
		return null;
	}

	@Override
	public String getDescription() {
		return "Rente dataset";
	}

	@Override
	public String getDocumentation() {
		ClassLoader classLoader = getClass().getClassLoader();
		// The path is resolved from the classpath root. getResourceAsStream returns null when the
		// file is absent.
		InputStream lDocStream = classLoader.getResourceAsStream("interest/documentation.md");
		try {
			return IOUtil.toString(lDocStream);
		} catch (IOException e) {
			log4j.error("Could not get documentation", e);
			return null;
		}
	}

	@Override
	public Operation getList() throws OperationException {
		return null;
	}

	@Override
	public Operation getOperation(String pOperation)
			throws OperationException {

		//Init
		Operation lRet = null;
		
		//Find correct
		switch(pOperation){
			// Case labels must match the names from listOperations, or a listed operation resolves
			// to null.
			case "MonthlyInterestRevenue":{
									// A new instance is built on every call. Its constructor looks
									// up its datasets from a fresh XamEngine, and it gets this
									// dataset's current properties.
									MonthylyInterestRevenueOperation lOp = new MonthylyInterestRevenueOperation();
									lOp.setProperties(this.iProperties);
									lRet = lOp;
									break;
										}
			case "YearlyInterest":{
				YearlyInterestOperation lOp = new YearlyInterestOperation();
				lOp.setProperties(this.iProperties);
				lRet = lOp;
				break;
			}
			// Unknown names return null instead of throwing. A null name throws
			// NullPointerException from the String switch.
			default:{
									break;
									}
		}
		
		//Return
		return lRet; 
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
	public List<String> listOperations() {

		//Init
		List<String> lRetVal = new ArrayList<String>();
		
		//Add op names
		lRetVal.add("MonthlyInterestRevenue");
		// Keep in step with the case labels in getOperation.
		lRetVal.add("YearlyInterest");
		
		//Return 
		return lRetVal;
	}

	@Override
	public void setProperties(Properties pProperties) {
		this.iProperties			= pProperties;
	}

}

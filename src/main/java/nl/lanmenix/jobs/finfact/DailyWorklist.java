/*
 * Queues one worklist mail per employee returned by a listing in the FinRonde dataset. Only
 * executeAsValueList does work: it runs the listing and, for each row, runs SendWorklistEmail with
 * that row's medewerker_id. The other execute methods return null. The listing takes fixed values
 * rather than the parameters stored through setParameter.
 */
package nl.lanmenix.jobs.finfact;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.lanmenix.jobs.interest.MonthylyInterestRevenueOperation;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

public class DailyWorklist implements Operation {
		
	/** Source control version. */
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";
	
	//Cheyende logger 
	private static Logger log4j = Log4jUtil.createLogger();

	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(MonthylyInterestRevenueOperation.class);

	private static final String cRunDate = "rundate";

	/** Datasource */
	private XamEngine iXE = null;
	
	private Dataset iFinRonde = null;
	
	private Map<String, Object> iParams;
	
	private Properties iProperties;
	
	private Object iDataset;

	/**
	 * Constructor.
	 */
	public DailyWorklist() {
		iXE = new XamEngine();
		// The dataset is resolved once per instance, in the constructor.
		iFinRonde = iXE.getDataset("FinRonde");
		iParams = new HashMap<String, Object>();
	}

	@Override
	public Operator getOperator(String pName) {
		return null;
	}

	@Override
	public void setParameter(String pName, Object pValue) throws OperationException {
		// Stores single values by name. The list overload below keeps nothing.
		iParams.put(pName, pValue);
	}

	@Override
	public void setParameter(String pName, List<Object> pValue) {
	}


	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean supportsResultset() {
		// Reports no resultset support. The resultset and value-map forms both return null.
		return false;
	}

	@Override
	public ResultSet executeAsResultset() throws OperationException {
		return null;
	}
	
	@Override
	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		return null;
	}

	/**
	 * Queues a worklist mail for each employee with upcoming end dates.
	 */
	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		// The listing is sorted on eventdate. maanden, items_per_page and page_index are fixed,
		// and all of them are passed as strings.
		Operation lMedewerkers = iFinRonde.getOperation("ListMedewerkerEindDatums");
		lMedewerkers.setParameter("_sort", "eventdate");
		lMedewerkers.setParameter("maanden", "3");
		lMedewerkers.setParameter("items_per_page", "-1");
		lMedewerkers.setParameter("page_index", "1");
		ResultSet lRes = lMedewerkers.executeAsResultset();
		
		// Closes the result set whether the loop ends normally or with an error.
		try (lRes) {
			while (lRes.next()) {
				// A fresh operation is fetched for each row, so each mail carries only its own
				// medewerker_id.
				Operation lSendWorklistMail = iFinRonde.getOperation("SendWorklistEmail");
				lSendWorklistMail.setParameter("medewerker_id", lRes.getInt("medewerker_id"));
				// The returned value map is discarded.
				lSendWorklistMail.executeAsValueMap();
				
			}
		} catch (SQLException e) {
			// Only SQLExceptions are wrapped here. An OperationException from a mail propagates
			// directly, stops the loop and leaves the remaining employees without a mail.
			log4j.error("Could not get medewerkers for worklist");
			throw new OperationException(e);
		}
		// Always returns null, even after mails were queued.
		return null;
	}

	@Override
	public void close() {
	}

	@Override
	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}

	@Override
	public void setDataset(Dataset pDataset) {
		iDataset = pDataset;
	}

	@Override
	public String getDescription() {
		return "Mails klaarzetten voor werklijst per IAM/IM";
	}

}

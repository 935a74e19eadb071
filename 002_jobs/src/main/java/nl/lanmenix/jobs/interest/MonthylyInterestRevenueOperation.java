package nl.lanmenix.jobs.interest;

import com.ibm.icu.text.SimpleDateFormat;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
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
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

/**
 * The operation implementation that creates the monthly interest fin.facts
 * for leningen and rekeningcourant.
 *
 */
public class MonthylyInterestRevenueOperation implements Operation {

	// Sourecode version info
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";
	
	// Logging
	private static Logger log4j 					= Log4jUtil.createLogger();
	
	/** This instance logs all process events */
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(MonthylyInterestRevenueOperation.class);

	/** Run date */
	private static final String cRunDate			= "rundate";
	
	/** THe Xam engine to be used */
	private XamEngine iXE 							= null;
	
	/** Nota dataset */
	private Dataset iDsNota							= null;

	/** RC dataset */
	private Dataset iDsRc							= null;

	/** Lening dataset */
	private Dataset iDsLening						= null;

	/** Dataset reference */
	private Dataset iDataset; 
	
	/** Operation parameters */
	private Map<String, Object> iParams				= null;
	
	/**	Properties from dataset */
	private Properties iProperties;
	
	/**
	 * Datasets are looked up once per instance, so Nota, Lening and RC must be configured before
	 * the operation is created.
	 */
	public MonthylyInterestRevenueOperation() {

		//Init
		iXE 		= new XamEngine();
		iDsNota		= this.iXE.getDataset("Nota");
		iDsLening 	= this.iXE.getDataset("Lening");
		iDsRc	 	= this.iXE.getDataset("RC");
		iParams		= new HashMap<String, Object>();
	}

	
	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void close() {

	}

	@Override
	public ResultSet executeAsResultset() throws OperationException {

		//Init
		Operation lOp;
		List<Map<String, Object>> lResult 		= new ArrayList<Map<String, Object>>();

		//Init
		log4j.info("Properties from ds def: " + this.iProperties);
		
		//Bookdate NULL?
		if (!this.iParams.containsKey(cRunDate) || iParams.get(cRunDate)==null) {
			// Without "rundate", the date is today as yyyy-MM-dd in the default time zone. It is
			// stored, so both passes and later calls on this instance share it.
			SimpleDateFormat lFmt = new SimpleDateFormat("yyyy-MM-dd");
			iParams.put(cRunDate, lFmt.format(new Date()));
			log4j.warn("parameter bookdate not set, defaulting to: " +this.iParams.get(cRunDate));
		}
		
		//Clean
		truncateLog();
		
		//Process lening rentes
		processLening(lResult);
		
		//Process rekeningcourant rentes
		processRC(lResult);
		
		//Return result
		lOp = this.iDsNota.getOperation("ListRenteLog");
		// The result comes from the interest log after both passes, loans first, then RC.
		return lOp.executeAsResultset();
	}

	
	@Override
	public List<Map<String, Object>> executeAsValueList()
			throws OperationException {
		
		//Init
		List<Map<String, Object>> lResultList 	= new ArrayList<Map<String, Object>>();

		ResultSet lResult;
		List<String> lColumnNames				= new ArrayList<String>();
		try {
			
			// Execute and get metadata
			lResult			= this.executeAsResultset();
			ResultSetMetaData lMetaData = lResult.getMetaData();
			
			// Read column names into list
			int lColumnCount = lMetaData.getColumnCount();
			for (int i=1; i<=lColumnCount; i++) {
				// Column names are read once from the metadata. Duplicate names collapse to one
				// map key holding whatever getObject returns for that name.
				lColumnNames.add(lMetaData.getColumnName(i));
			}
			
			// Read all results
			while (lResult.next()) {

				// Prepare result row object
				Map<String, Object> lResultRow = new HashMap<String, Object>();
				
				// Copy values from DB result set to result object
				for (String lColumnName2 : lColumnNames) {
					lResultRow.put(lColumnName2, lResult.getObject(lColumnName2));
				}
				
				//Add to result
				lResultList.add(lResultRow);
			}
			
			//Return result
			return lResultList;
		}
		catch (SQLException e) {
			throw new OperationException(e);
		}

	}

	
	/**
	 * Called once, before both passes and never between them. The run's result is then read back
	 * with ListRenteLog.
	 */
	private void truncateLog() throws OperationException{
		Operation iOTruncLog;
		iOTruncLog = this.iDsNota.getOperation("TruncateRenteLog");
		iOTruncLog.executeAsValueMap();
	}

	/** Process rekeningcourant rentes */
	public void processRC(List<Map<String, Object>> lResult)
			throws OperationException {
		//Init
		Operation lOp;
		ResultSet lRC;

		// complete is reached only when every row was processed. An SQLException leaves the step
		// started.
		PROCESS_LOGGER.start("Rekeningcourant", 1);

		//Get rc regels
		lOp = this.iDsRc.getOperation("ListOpgebouwdeRente");
		// The run date goes to the query as "bookdate", but callers must set it as "rundate".
		lOp.setParameter("bookdate", this.iParams.get(cRunDate));
		lRC = lOp.executeAsResultset();
		
		//Create for each rc regel
		try { 
			while (lRC.next()) {
				// getDouble and getInt return 0 for SQL NULL, and autoboxing never gives null
				// here. A NULL amount therefore acts like zero and creates no fin.fact.
				Double lRente = lRC.getDouble("RENTE");
				Double lBRente = lRC.getDouble("BRENTE");
				Integer lFrId = lRC.getInt("FR_ID");
				String lType = lRC.getString("RC_TYPE");
				String lRenteCode = null;
				String lBRenteCode = null;
				// A null RC_TYPE throws NullPointerException. Every type other than "C", in any
				// case, takes the debit codes.
				if(lType.equalsIgnoreCase("C")){
					lRenteCode = this.iProperties.getProperty("RcCreditRenteCode");
					lBRenteCode = this.iProperties.getProperty("RcCreditBRenteCode");
				}
				else{
					lRenteCode = this.iProperties.getProperty("RcDebetRenteCode");
					lBRenteCode = this.iProperties.getProperty("RcDebetBRenteCode");
				}
				// Each row yields up to two fin.facts with the same fr_id and run date. Example:
				// RENTE 12.5 with BRENTE 0 gives one fin.fact, waarde 12.5, under the rente code.
				if(lRente != null && lRente != 0){
					Operation lFinFact = this.iDsNota.getOperation("CreateFinFact");
					lFinFact.setParameter("code", lRenteCode);
					lFinFact.setParameter("fr_id", lFrId);
					lFinFact.setParameter("waarde", lRente);
					lFinFact.setParameter("bookdate", iParams.get(cRunDate));
					lFinFact.executeAsValueMap();
				}
				if(lBRente != null && lBRente != 0){
					Operation lFinFact = this.iDsNota.getOperation("CreateFinFact");
					lFinFact.setParameter("code", lBRenteCode);
					lFinFact.setParameter("fr_id", lFrId);
					lFinFact.setParameter("waarde", lBRente);
					lFinFact.setParameter("bookdate", iParams.get(cRunDate));
					lFinFact.executeAsValueMap();
				}
			} 
		}
		catch (SQLException e) {
			String message = "Error processing lening rentes";
			log4j.error(message, e);
			throw new OperationException(message, e);
		}
		
		
		//Log
		PROCESS_LOGGER.complete("Rekeningcourant", 1);
	}
	
	/** Process lening rentes */
	public void processLening(List<Map<String, Object>> lResult)
			throws OperationException {
		//Init
		Operation lOp;
		ResultSet lRentes;
	
		PROCESS_LOGGER.start("Leningen", 1);

		//Get lening regels
		lOp = this.iDsLening.getOperation("ListOpgebouwdeRente");
		lOp.setParameter("bookdate", this.iParams.get(cRunDate));
		lRentes = lOp.executeAsResultset();
		
		//Create for each lening regel
		try {
			while (lRentes.next()) {
				Double lRente = lRentes.getDouble("RENTE");
				Double lBRente = lRentes.getDouble("BRENTE");
				Integer lFrId= lRentes.getInt("FR_ID");
				// Loan codes come from the dataset properties and are the same for every row.
				// There is no credit/debit split as for RC.
				String lRenteCode = this.iProperties.getProperty("LeningRenteCode");
				String lBRenteCode = this.iProperties.getProperty("LeningBRenteCode");
				if(lRente != null && lRente != 0){
					Operation lFinFact = this.iDsNota.getOperation("CreateFinFact");
					lFinFact.setParameter("code", lRenteCode);
					lFinFact.setParameter("fr_id", lFrId);
					lFinFact.setParameter("waarde", lRente);
					lFinFact.setParameter("bookdate", iParams.get(cRunDate));
					lFinFact.executeAsValueMap();
				}
				if(lBRente != null && lBRente != 0){
					Operation lFinFact = this.iDsNota.getOperation("CreateFinFact");
					lFinFact.setParameter("code", lBRenteCode);
					lFinFact.setParameter("fr_id", lFrId);
					lFinFact.setParameter("waarde", lBRente);
					lFinFact.setParameter("bookdate", iParams.get(cRunDate));
					lFinFact.executeAsValueMap();
				}
			} 
		}
		catch (SQLException e) {
			String message = "Error processing lening rentes";
			log4j.error(message, e);
			throw new OperationException(message, e);
		}
		
		//Log
		PROCESS_LOGGER.complete("Leningen", 1);
	}
	
	@Override
	public Map<String, List<Object>> executeAsValueMap()
			throws OperationException {
		return null;
	}

	@Override
	public String getDescription() {
		return "Creates monthly finfacts for interest revenue";
	}

	@Override
	public Operator getOperator(String pName) {
		return null;
	}

	@Override
	public void setDataset(Dataset pDS) {
		this.iDataset=pDS;
	}

	@Override
	public void setParameter(String pKey, Object pValue)
			throws OperationException {
// A later value for the same key replaces the earlier one. Only "rundate" is read.
this.iParams.put(pKey, pValue);
	}

	@Override
	public void setParameter(String pName, List<Object> pValue) {
		
	}

	@Override
	public void setProperties(Properties pProperties) {
		this.iProperties=pProperties;
	}

	@Override
	public boolean supportsResultset() {
	return true;
	}

}

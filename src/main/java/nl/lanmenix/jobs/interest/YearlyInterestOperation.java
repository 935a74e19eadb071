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
 * Creates the yearly interest fin.facts for rekeningcourant only. Unlike the monthly operation,
 * there is no loan pass.
 */
public class YearlyInterestOperation implements Operation {

	// Sourecode version info
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	
	// Logging
	private static Logger log4j 					= Log4jUtil.createLogger();
	
	/** This instance logs all process events */
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(YearlyInterestOperation.class);

	/** Run date */
	private static final String cRunDate			= "rundate";
	
	/** THe Xam engine to be used */
	private XamEngine iXE 							= null;
	
	/** Nota dataset */
	private Dataset iDsNota							= null;

	/** RC dataset */
	private Dataset iDsRc							= null;

	/** Dataset reference */
	private Dataset iDataset; 
	
	/** Operation parameters */
	private Map<String, Object> iParams				= null;
	
	/**	Properties from dataset */
	private Properties iProperties;
	
	/** Set while the run date is today's default, so a later run takes its own day. */
	private boolean iRunDateDefaulted = false;
	
	/**
	 * Creates new operation instance.
	 * 
	 */
	public YearlyInterestOperation() {

		//Init
		iXE 		= new XamEngine();
		// Only Nota and RC are looked up, so those two datasets must exist before the operation is
		// created.
		iDsNota		= this.iXE.getDataset("Nota");
		iDsRc	 	= this.iXE.getDataset("RC");
		iParams		= new HashMap<String, Object>();
	}


	@Override
	public Operator getOperator(String pName) {
		return null;
	}

	@Override
	public void setParameter(String pKey, Object pValue)
			throws OperationException {
			// A value replaces any earlier one with the same key. Only "rundate" is read.
			this.iParams.put(pKey, pValue);
			iRunDateDefaulted = iRunDateDefaulted && !cRunDate.equals(pKey);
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
		return true;
	
	}

	@Override
	public ResultSet executeAsResultset() throws OperationException {
		//Init
				Operation lOp;
				List<Map<String, Object>> lResult 		= new ArrayList<Map<String, Object>>();

				//Init
				log4j.info("Properties from ds def: " + this.iProperties);
				
				//Bookdate NULL?
				if (iRunDateDefaulted || !this.iParams.containsKey(cRunDate) || iParams.get(cRunDate)==null) {
					// This is the same default as the monthly run: today as yyyy-MM-dd, again on
					// each later call on this instance until a run date is set.
					iRunDateDefaulted = true;
					SimpleDateFormat lFmt = new SimpleDateFormat("yyyy-MM-dd");
					iParams.put(cRunDate, lFmt.format(new Date()));
					log4j.warn("parameter bookdate not set, defaulting to: " +this.iParams.get(cRunDate));
				}
				
				//Clean
				truncateLog();
				
				//Process rekeningcourant rentes
				processRC(lResult);
				
				//Return result
				lOp = this.iDsNota.getOperation("ListRenteLog");
				return lOp.executeAsResultset();
	}

	
	/** Process rekeningcourant rentes */
	private void processRC(List<Map<String, Object>> pResult)
			throws OperationException {
		//Init
				Operation lOp;
				ResultSet lRC;
				
				// complete is not reached if reading the rows throws.
				PROCESS_LOGGER.start("Rekeningcourant", 1);

				//Get rc regels
				lOp = this.iDsRc.getOperation("ListYearlyOpgebouwdeRente");
				lOp.setParameter("bookdate", this.iParams.get(cRunDate));
				lRC = lOp.executeAsResultset();
				
				//Create for each rc regel
				try (lRC) {
					while (lRC.next()) {
						// getDouble reads SQL NULL as 0, so NULL and zero amounts both create no
						// fin.fact.
						Double lRente = null;
						Double lBRente = lRC.getDouble("BRENTE");
						Integer lFrId = lRC.getInt("FR_ID");
						String lType = lRC.getString("RC_TYPE");
						String lRenteCode = null;
						String lBRenteCode = null;
						// A null RC_TYPE throws NullPointerException. Credit rows use RENTE_CREDIT
						// and get no BRENTE code. Every other type uses RENTE_DEBET with the debit
						// codes.
						if(lType.equalsIgnoreCase("C")){
							lRenteCode = this.iProperties.getProperty("RcYearCreditRenteCode");
							lRente = lRC.getDouble("RENTE_CREDIT");
						}
						else{
							lRenteCode = this.iProperties.getProperty("RcYearDebetRenteCode");
							lBRenteCode = this.iProperties.getProperty("RcYearDebetBRenteCode");
							lRente = lRC.getDouble("RENTE_DEBET");
						}
						if(lRente != null && lRente != 0){
							Operation lFinFact = this.iDsNota.getOperation("CreateFinFact");
							lFinFact.setParameter("code", lRenteCode);
							lFinFact.setParameter("fr_id", lFrId);
							lFinFact.setParameter("waarde", lRente);
							lFinFact.setParameter("bookdate", iParams.get(cRunDate));
							lFinFact.executeAsValueMap();
						}
						// BRENTE is booked only for type "D", in any case, which also keeps the
						// null credit code out. Example: type "X" with RENTE_DEBET 40 and BRENTE 3
						// gives one fin.fact of 40 under the debit rente code.
						if(lBRente != null && lBRente != 0 && lType.equalsIgnoreCase("D")){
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
					String message = "Error processing RC rentes";
					log4j.error(message, e);
					throw new OperationException(message, e);
				}
				
				
				//Log
				PROCESS_LOGGER.complete("Rekeningcourant", 1);
		
	}


	/**
	 * Deletes the contents of the interest log table.
	 * 
	 * @throws OperationException
	 */
	private void truncateLog() throws OperationException{
		Operation lOTruncLog = this.iDsNota.getOperation("TruncateRenteLog");
		lOTruncLog.executeAsValueMap();
	}

	@Override
	public Map<String, List<Object>> executeAsValueMap()
			throws OperationException {
		return null;
	}

	@Override
	public List<Map<String, Object>> executeAsValueList()
			throws OperationException {
		//Init
		List<Map<String, Object>> lResultList 	= new ArrayList<Map<String, Object>>();

		List<String> lColumnNames				= new ArrayList<String>();
		// Execute and get metadata
		try (ResultSet lResult = this.executeAsResultset()) {
			
			// Rows become maps keyed by column name. Duplicate names keep only one entry.
			ResultSetMetaData lMetaData = lResult.getMetaData();
			
			// Read column names into list
			int lColumnCount = lMetaData.getColumnCount();
			for (int i=1; i<=lColumnCount; i++) {
				lColumnNames.add(lMetaData.getColumnName(i));
			}
			
			// Read all results
			while (lResult.next()) {

				// Prepare result row object
				Map<String, Object> lResultRow = new HashMap<String, Object>();
				
				// Copy values from DB result set to result object
				for (String lColumnName : lColumnNames) {
					lResultRow.put(lColumnName, lResult.getObject(lColumnName));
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

	@Override
	public void close() {
		
	}

	@Override
	public void setProperties(Properties pProperties) {
		this.iProperties=pProperties;
	}

	@Override
	public void setDataset(Dataset pDS) {
		this.iDataset=pDS;
	}

	@Override
	public String getDescription() {
		return "Creates the yearly interest fin.facts";
	}

}

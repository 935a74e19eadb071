/*
 * Books yearly interest facts for RC accounts through a XamEngine that the instance creates
 * itself, using its RC and Nota datasets. A run sets the run date to today if none is set, checks
 * medewerker_id and calls TruncateRenteLog. It then reads ListYearlyOpgebouwdeRente for the run
 * date and, row by row, calls CreateFinFactStartOfYear for each nonzero amount. The fact codes
 * come from the Properties given to setProperties, so those must be set before a run. The caller
 * gets the ListRenteLog listing, which executeAsValueList copies into maps.
 */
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

public class YearlyInterestRCOperation implements Operation
{
	/**
	 * Source code version.
	 */
	public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";
	
	// logging
	private static Logger log4j = Log4jUtil.createLogger();
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager
			.getLogger(YearlyInterestRCOperation.class);
	
	/**
	 * Parameter name for run date.
	 */
	private static final String cRunDate = "rundate";
	/**
	 * Must hold a String of digits; it is parsed before the log is cleared and again before the
	 * facts are booked.
	 */
	private static final String cMedewerkerId = "medewerker_id";
	
	/**
	 * The XamEngine.
	 */
	private XamEngine iXE = null;
	
	// both datasets needed
	private Dataset iDsNota = null;
	private Dataset iDsRc = null;
	
	private Dataset iDataset;
	
	/**
	 * The parameter map.
	 */
	private Map<String, Object> iParams;
	
	private Properties iProperties;
	
	/** Set while the run date is today's default, so a later run takes its own day. */
	private boolean iRunDateDefaulted = false;
	
	@Override
	public Operator getOperator(String pName)
	{
		return null;
	}
	
	public YearlyInterestRCOperation()
	{
		this.iXE = new XamEngine();
		this.iDsNota = this.iXE.getDataset("Nota");
		this.iDsRc = this.iXE.getDataset("RC");
		this.iParams = new HashMap<String, Object>();
	}
	
	@Override
	public void setParameter(String pKey, Object pValue)
			throws OperationException
	{
		this.iParams.put(pKey, pValue);
		// An explicit rundate ends the defaulting; other keys leave the flag unchanged.
		iRunDateDefaulted = iRunDateDefaulted && !cRunDate.equals(pKey);
	}
	
	@Override
	public void setParameter(String pName, List<Object> pValue)
	{
		
	}
	
	@Override
	public boolean canExecute()
	{
		return true;
	}
	
	@Override
	public boolean supportsResultset()
	{
		return true;
	}
	
	@Override
	public ResultSet executeAsResultset() throws OperationException
	{
		List<Map<String, Object>> lResult = new ArrayList<>();
		log4j.info("Properties from ds def: " + this.iProperties);
		
		// get the run date
		if (iRunDateDefaulted || !this.iParams.containsKey(cRunDate)
				|| this.iParams.get(cRunDate) == null)
		{
			// A missing or null run date falls back to today as a yyyy-MM-dd string, again on each
			// later run of this instance until a run date is set.
			iRunDateDefaulted = true;
			SimpleDateFormat lFmt = new SimpleDateFormat("yyyy-MM-dd");
			this.iParams.put(cRunDate, lFmt.format(new Date()));
			log4j.warn("parameter bookdate not set, defaulting to: "
					+ this.iParams.get(cRunDate));
		}
		
		// medewerker_id must be a String of digits; it is read before the log is cleared, so a
		// wrong one leaves the log as it was.
		Integer.parseInt((String) iParams.get(cMedewerkerId));
		this.truncateLog();
		// Runs between TruncateRenteLog and ListRenteLog, so the listing is read only after every
		// fact for this run has been booked.
		this.processRC(lResult);
		
		Operation lORenteLog = this.iDsNota.getOperation("ListRenteLog");
		return lORenteLog.executeAsResultset();
	}
	
	private void processRC(List<Map<String, Object>> pResult)
			throws OperationException
	{
		PROCESS_LOGGER.start("Rekeningcourant", 1);
		
		// get the rc interest
		Operation lRCRegels = this.iDsRc
				.getOperation("ListYearlyOpgebouwdeRente");
		// assign parameters
		lRCRegels.setParameter("bookdate", this.iParams.get(cRunDate));
		// Parsed once per run, outside the row loop, and given to every fact as an Integer.
		Integer lMedewerker = Integer.parseInt((String) iParams
				.get(cMedewerkerId));
		ResultSet lRCRentes = lRCRegels.executeAsResultset();
		// The result set is closed when the loop ends or throws; on an error the process logger's
		// complete call is skipped.
		try (lRCRentes)
		{
			while (lRCRentes.next())
			{
				Double lRente = null;
				// getDouble returns 0.0 for SQL NULL, so a missing BRENTE or interest amount
				// counts as zero and books no fact.
				Double lBRente = lRCRentes.getDouble("BRENTE");
				
				Integer lFrId = lRCRentes.getInt("FR_ID");
				String lType = lRCRentes.getString("RC_TYPE");
				String lRenteCode = null;
				String lBRenteCode = null;
				// Only C, in any case, selects the credit side; every other type, not just D,
				// takes the debit codes and RENTE_DEBET.
				if (lType.equalsIgnoreCase("C"))
				{
					lRenteCode = this.iProperties
							.getProperty("RcYearCreditRenteCode");
					lRente = lRCRentes.getDouble("RENTE_CREDIT");
				}
				else
				{
					lRenteCode = this.iProperties
							.getProperty("RcYearDebetRenteCode");
					// Set only on the debit side; it stays null for C rows, which never reach the
					// brente branch.
					lBRenteCode = this.iProperties
							.getProperty("RcYearDebetBRenteCode");
					lRente = lRCRentes.getDouble("RENTE_DEBET");
				}
				
				// Example: a C row with RENTE_CREDIT 12.5 and BRENTE 3.0 books one fact of 12.5
				// under RcYearCreditRenteCode, and BRENTE is skipped because the type is not D.
				if (lRente != null && lRente != 0.0)
				{
					Operation lFinFact = this.iDsNota
							.getOperation("CreateFinFactStartOfYear");
					
					lFinFact.setParameter("code", lRenteCode);
					lFinFact.setParameter("fr_id", lFrId);
					lFinFact.setParameter("waarde", lRente);
					lFinFact.setParameter("bookdate", this.iParams.get(cRunDate));
					lFinFact.setParameter(cMedewerkerId, lMedewerker);
					
					lFinFact.executeAsValueMap();
				}
				
				// also create the brente
				if (lBRente != null && lBRente != 0.0
						&& lType.equalsIgnoreCase("D"))
				{
					// Example: a D row with RENTE_DEBET 0 and BRENTE 4.2 books only this fact, 4.2
					// under RcYearDebetBRenteCode; a row of type X takes the debit codes but never
					// gets here.
					Operation lFinFact = this.iDsNota
							.getOperation("CreateFinFactStartOfYear");
					
					lFinFact.setParameter("code", lBRenteCode);
					lFinFact.setParameter("fr_id", lFrId);
					lFinFact.setParameter("waarde", lBRente);
					lFinFact.setParameter("bookdate", this.iParams.get(cRunDate));
					lFinFact.setParameter(cMedewerkerId, lMedewerker);
					
					lFinFact.executeAsValueMap();
				}
			}
		}
		catch (SQLException e)
		{
			// Reading errors are logged and rethrown with this message, so the caller gets no
			// listing.
			String message = "Error processing RC rentes";
			log4j.error(message, e);
			throw new OperationException(message, e);
		}
		
		PROCESS_LOGGER.complete("Rekeningcourant", 1);
		
	}
	
	private void truncateLog() throws OperationException
	{
		Operation lOTruncLog = this.iDsNota.getOperation("TruncateRenteLog");
		lOTruncLog.executeAsValueMap();
	}
	
	@Override
	public Map<String, List<Object>> executeAsValueMap()
			throws OperationException
	{
		return null;
	}
	
	@Override
	public List<Map<String, Object>> executeAsValueList()
			throws OperationException
	{
		List<Map<String, Object>> lResultList = new ArrayList<Map<String, Object>>();
		List<String> lColumnNames = new ArrayList<String>();
		
		// Runs the full job, so building the list also truncates the log and books facts; the
		// result set is closed on return or on error.
		try (ResultSet lResult = this.executeAsResultset())
		{
			ResultSetMetaData lMetaData = lResult.getMetaData();
			int lColumnCount = lMetaData.getColumnCount();
			
			for (int i = 1; i <= lColumnCount; i++)
			{
				lColumnNames.add(lMetaData.getColumnName(i));
			}
			
			while (lResult.next())
			{
				Map<String, Object> lResultRow = new HashMap<String, Object>();
				for (String lColumnName : lColumnNames)
				{
					// Rows are keyed by column name, so two columns with the same name end up as
					// one key.
					lResultRow.put(lColumnName, lResult.getObject(lColumnName));
				}
				lResultList.add(lResultRow);
			}
			return lResultList;
		}
		catch (SQLException e)
		{
			// Only SQL errors from reading rows are wrapped; an OperationException from the run
			// passes through.
			throw new OperationException(e);
		}
		
	}
	
	@Override
	public void close()
	{
	}
	
	@Override
	public void setProperties(Properties pProperties)
	{
		this.iProperties = pProperties;
	}
	
	@Override
	public void setDataset(Dataset pDS)
	{
		this.iDataset = pDS;
	}
	
	@Override
	public String getDescription()
	{
		return "Creates the yearly interest fin.facts";
	}
	
}

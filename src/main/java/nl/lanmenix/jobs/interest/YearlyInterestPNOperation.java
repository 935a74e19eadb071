/*
 * Runs a yearly interest job over the Lening and Nota datasets of a XamEngine that the instance
 * creates itself. Callers set parameters, among them rundate and medewerker_id, and then call
 * executeAsResultset or executeAsValueList. Each run defaults the run date if needed, checks
 * medewerker_id, calls TruncateRenteLog, runs RunCreateNotaFromAflossingPN with the date and id,
 * and returns the ListRenteLog listing. Parameters sit in one map shared by every run of the
 * instance, so a value set once stays for later runs. The Properties given through setProperties
 * are only logged here.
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

public class YearlyInterestPNOperation implements Operation
{
	/**
	 * Source code version.
	 */
	public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";
	
	// logging
	private static Logger log4j = Log4jUtil.createLogger();
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager
			.getLogger(YearlyInterestPNOperation.class);
	
	/**
	 * Parameter name for run date.
	 */
	private static final String cRunDate = "rundate";
	/**
	 * Must hold a String of digits; it is parsed twice per run and passed on as an Integer.
	 */
	private static final String cMedewerkerId = "medewerker_id";
	
	/**
	 * The XamEngine.
	 */
	private XamEngine iXE = null;
	
	// both datasets needed
	private Dataset iDsNota = null;
	private Dataset iDsLening = null;
	
	private Dataset iDataset;
	
	/**
	 * The parameter map.
	 */
	private Map<String, Object> iParams;
	
	private Properties iProperties;
	
	/** Set while the run date is today's default, so a later run takes its own day. */
	private boolean iRunDateDefaulted = false;
	
	/**
	 * Each instance gets its own XamEngine and looks up the Nota and Lening datasets once, before
	 * any parameter is set.
	 */
	public YearlyInterestPNOperation()
	{
		this.iXE = new XamEngine();
		this.iDsNota = this.iXE.getDataset("Nota");
		this.iDsLening = this.iXE.getDataset("Lening");
		this.iParams = new HashMap<String, Object>();
	}
	
	@Override
	public Operator getOperator(String pName)
	{
		return null;
	}
	
	@Override
	public void setParameter(String pName, Object pValue)
			throws OperationException
	{
		this.iParams.put(pName, pValue);
		// Setting rundate explicitly ends the defaulting, so that value is used as given; any
		// other key leaves the flag as it was.
		iRunDateDefaulted = iRunDateDefaulted && !cRunDate.equals(pName);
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
		List<Map<String, Object>> lResult = new ArrayList<Map<String, Object>>();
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
		
		// Within one run the three calls keep this order: TruncateRenteLog, the Lening step, then
		// ListRenteLog, whose result set is what the caller gets.
		this.processLeningenPN(lResult);
		
		Operation lORenteLog = this.iDsNota.getOperation("ListRenteLog");
		return lORenteLog.executeAsResultset();
		
	}
	
	private void processLeningenPN(List<Map<String, Object>> pResult)
			throws OperationException
	{
		PROCESS_LOGGER.start("Rente Leningen PN", 1);
		// Parsed again from the same map; the check in executeAsResultset has already made this
		// parse succeed.
		Integer lMedewerker = Integer.parseInt((String) iParams
				.get(cMedewerkerId));
		Operation lLeningRegels = this.iDsLening
				.getOperation("RunCreateNotaFromAflossingPN");

		// The run date goes out under the name bookdate, either as the yyyy-MM-dd default string
		// or as whatever value the caller set.
		lLeningRegels.setParameter("bookdate", this.iParams.get(cRunDate));
		lLeningRegels.setParameter(cMedewerkerId, lMedewerker);
		// The returned result set is dropped; only the call itself matters here.
		lLeningRegels.executeAsResultset();
		
		PROCESS_LOGGER.complete("Rente Leningen PN", 1);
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
		
		try
		{
			// Runs the full job, so building the list also truncates the log and runs the Lening
			// step.
			ResultSet lResult = this.executeAsResultset();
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
			// Only SQL errors from reading the rows are wrapped; an OperationException from the
			// run passes through unchanged.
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
		return "Creates the yearly interest fin.facts for leningen";
	}
	
}

/*
 * Runs the daily repayment booking as an Operation in the xam engine. executeAsResultset settles
 * the run date and checks medewerker_id. It then empties the rente log through the Nota dataset
 * and books one CreateFinFact for each nonzero row of ListAflossingen from the Lening dataset.
 * Finally it returns the ListRenteLog listing. executeAsValueList reuses that same run and turns
 * the log into a list of column maps. Parameters sit in one map that is kept across runs of the
 * same instance, with a flag that records whether the run date came from the clock.
 */
package nl.lanmenix.jobs.finfact;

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
 * Books one fin.fact for each aflossing of the leningen that falls due on the run date, then
 * returns the rente log. Before execution it needs setProperties, for LeningAflossingCode, and a
 * String medewerker_id parameter. rundate defaults to today.
 */
public class DailyFinfact implements Operation {
    public static final String SOURCECODE_VERSION = "$Revision: 1.0 $";
    private static Logger log4j = Log4jUtil.createLogger();
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(DailyFinfact.class);

    private static final String cRunDate = "rundate";
    private static final String cMedewerkerId = "medewerker_id";

    /**
     * The engine and both datasets are fetched once in the constructor and reused by every run;
     * Nota serves the log and fin.fact operations, Lening the repayment listing.
     */
    private XamEngine iXE = null;
    private Dataset iDsNota = null;
    private Dataset iDsLening = null;

    private Dataset iDataset;
    /**
     * Holds every value passed through setParameter plus the defaulted rundate; it is never
     * cleared, so values carry over from one run to the next on the same instance.
     */
    private Map<String, Object> iParams;
    private Properties iProperties;
    /** Set while the run date is today's default, so a later run takes its own day. */
    private boolean iRunDateDefaulted = false;

    public DailyFinfact() {
        iXE = new XamEngine();
        iDsNota = iXE.getDataset("Nota");
        iDsLening = iXE.getDataset("Lening");
        this.iParams = new HashMap<>();
    }

    public Operator getOperator(String pName) {
        return null;
    }

    @Override
    public void setParameter(String pName, Object pValue) throws OperationException {
        iParams.put(pName, pValue);
        // An explicit rundate, even null, clears the flag so the given value is kept; any other
        // parameter name leaves the flag as it was.
        iRunDateDefaulted = iRunDateDefaulted && !cRunDate.equals(pName);
    }

    /**
     * The list form is ignored, so list values never reach iParams.
     */
    public void setParameter(String pName, List<Object> pValue) {

    }

    public boolean canExecute() {
        return true;
    }

    public boolean supportsResultset() {
        return true;
    }

    @Override
    public ResultSet executeAsResultset() throws OperationException {
        log4j.info("Properties from ds def: " + iProperties);
        // check if date as passed, otherwise default to today, again on each later run
        if (iRunDateDefaulted || !iParams.containsKey(cRunDate) || iParams.get(cRunDate) == null) {
            // The flag makes the default sticky: a date stored by an earlier run of this instance
            // is replaced by the current day on the next run instead of being reused.
            iRunDateDefaulted = true;
            // After this, rundate is a String such as four-digit year, month and day joined by
            // dashes; a rundate passed in by the caller is forwarded as is, whatever its type.
            SimpleDateFormat lFmt = new SimpleDateFormat("yyyy-MM-dd");
            iParams.put(cRunDate, lFmt.format(new Date()));
            log4j.warn("parameter bookdate not set, defaulting to: " + iParams.get(cRunDate));
        }

        // medewerker_id is read before the log is cleared, so a wrong one leaves the log as it was
        Integer.parseInt((String) iParams.get(cMedewerkerId));
        // always truncate the logtable first
        truncateLog();

        // book the aflossingen of the leningen
        this.processAflossingen();

        // Listed only after all bookings succeed; an exception while booking reaches the caller
        // and no log is returned.
        Operation lORenteLog = iDsNota.getOperation("ListRenteLog");
        return lORenteLog.executeAsResultset();
    }

    private void processAflossingen() throws OperationException {
        // An exception inside the loop leaves this step started without a matching complete.
        PROCESS_LOGGER.start("Aflossingen Leningen", 1);
        Integer lMedewerker = Integer.parseInt((String) iParams.get(cMedewerkerId));
        // Read once and shared by every fact of this run; iProperties must have been set, or this
        // throws NullPointerException.
        String lAflossingCode = iProperties.getProperty("LeningAflossingCode");

        Operation lAflossingen = iDsLening.getOperation("ListAflossingen");
        lAflossingen.setParameter("bookdate", iParams.get(cRunDate));
        ResultSet lRows = lAflossingen.executeAsResultset();
        try {
            while (lRows.next()) {
                // getDouble returns 0 for SQL NULL, so a NULL amount falls under the zero skip
                // below.
                Double lBedrag = lRows.getDouble("AFLOSSINGSBEDRAG");
                // only an amount of exactly 0 is skipped
                if (lBedrag != null && lBedrag != 0) {
                    // A fresh CreateFinFact per row, so no parameter of an earlier row carries
                    // over.
                    Operation lFinFact = iDsNota.getOperation("CreateFinFact");
                    lFinFact.setParameter("code", lAflossingCode);
                    lFinFact.setParameter("fr_id", lRows.getInt("FR_ID"));
                    lFinFact.setParameter("waarde", lBedrag);
                    lFinFact.setParameter("bookdate", iParams.get(cRunDate));
                    lFinFact.setParameter("medewerker_id", lMedewerker);
                    lFinFact.executeAsValueMap();
                }
            }
        } catch (SQLException e) {
            String message = "Error processing lening aflossingen";
            log4j.error(message, e);
            throw new OperationException(message, e);
        }
        PROCESS_LOGGER.complete("Aflossingen Leningen", 1);
    }

    @Override
    public Map<String, List<Object>> executeAsValueMap() throws OperationException { return null; }

    @Override
    public List<Map<String, Object>> executeAsValueList() throws OperationException {
        List<Map<String, Object>> lResultList = new ArrayList<Map<String, Object>>();
        List<String> lColumnNames = new ArrayList<String>();
        try {
            // Runs the whole booking, log truncation included, so each call of this method or of
            // executeAsResultset books the day's aflossingen again.
            ResultSet lResult = executeAsResultset();
            ResultSetMetaData lMetaData = lResult.getMetaData();
            int lColumnCount = lMetaData.getColumnCount();
            for (int i = 1; i <= lColumnCount; i++) {
                // JDBC column indexes start at 1; names are collected in column order.
                lColumnNames.add(lMetaData.getColumnName(i));
            }

            while (lResult.next()) {
                Map<String, Object> lResultRow = new HashMap<String, Object>();
                for (String lColumnName : lColumnNames) {
                    // Values are looked up by name, so two columns with the same name end up as
                    // one map key.
                    lResultRow.put(lColumnName, lResult.getObject(lColumnName));
                }
                lResultList.add(lResultRow);
            }
            return lResultList;
        } catch (SQLException e) {
            throw new OperationException(e);
        }
    }

    public void close() { }

    @Override
    public void setProperties(Properties pProperties) { iProperties = pProperties; }

    public void setDataset(Dataset pDataset) { iDataset = pDataset; }

    public String getDescription() { return "Creates the daily fin.facts for the aflossingen"; }

    private void truncateLog() throws OperationException {
        // Emptied before booking, so the log listed at the end starts from an empty table.
        Operation lOTruncLog = iDsNota.getOperation("TruncateRenteLog");
        lOTruncLog.executeAsValueMap();
    }
}

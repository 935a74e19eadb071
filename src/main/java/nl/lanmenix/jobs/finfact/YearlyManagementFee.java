/*
 * Books the yearly management fee for each row listed by the RC dataset's ListManagementFee
 * operation, creating one fin fact per row with a positive fee through the Nota dataset's
 * CreateFinFact operation. A run defaults rundate to today when it is missing, checks that
 * medewerker_id is a number, empties the rente log with TruncateRenteLog, books the fees and then
 * returns the rows of the Nota dataset's ListRenteLog. The run month decides which fee column is
 * booked: months 6 to 11 take MNGTFEE_JULI and all other months take MNGTFEE. The parameters from
 * setParameter and the properties from setProperties are state that every run reads, so both must
 * be in place before executeAsResultset or executeAsValueList is called.
 */
package nl.lanmenix.jobs.finfact;

import com.ibm.icu.text.SimpleDateFormat;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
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
 * Only executeAsResultset and executeAsValueList do work. executeAsValueMap and getOperator return
 * null, and the other contract methods return constants.
 */
public class YearlyManagementFee implements Operation {
    public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";
    private static Logger log4j = Log4jUtil.createLogger();
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(YearlyManagementFee.class);

    /**
     * These parameter keys are shared by setParameter and the run. rundate is read as a yyyy-MM-dd
     * String and medewerker_id as a String holding an integer.
     */
    private static final String cRunDate = "rundate";
    private static final String cMedewerkerId = "medewerker_id";


    private XamEngine iXE = null;
    private Dataset iDsNota = null; //ds identifier of the nota dataset
    private Dataset iDsRc = null;

    private Dataset iDataset;
    private Map<String, Object> iParams;
    private Properties iProperties;
    /** Set while the run date is today's default, so a later run takes its own day. */
    private boolean iRunDateDefaulted = false;

    public Operator getOperator(String pName) {
        return null;
    }

    /**
     * Constructor grabs all the required datasets
     */
    public YearlyManagementFee() {
        // The Nota and RC datasets are looked up once here, so every later run of this instance
        // reuses them.
        iXE = new XamEngine();
        iDsNota = iXE.getDataset("Nota");
        iDsRc = iXE.getDataset("RC");
        this.iParams = new HashMap<>();
    }


    @Override
    public void setParameter(String pName, Object pValue) throws OperationException {
        iParams.put(pName, pValue);
        // Setting rundate explicitly clears the defaulted flag, so the caller's value is used from
        // then on. Setting any other key leaves the flag as it was.
        iRunDateDefaulted = iRunDateDefaulted && !cRunDate.equals(pName);
    }

    public void setParameter(String pName, List<Object> pValue) {

    }

    public boolean canExecute() {
        return true;
    }

    public boolean supportsResultset() {
        return true;
    }

    /**
     * The order of steps matters: the date default and the medewerker_id check come before the log
     * is truncated, and the log is listed only after all fees are booked.
     */
    @Override
    public ResultSet executeAsResultset() throws OperationException {

        List<Map<String, Object>> lResult = new ArrayList<>();

        log4j.info("Properties from ds def: " + iProperties);
        // check if date as passed, otherwise default to today, again on each later run

        if (iRunDateDefaulted || !iParams.containsKey(cRunDate) || iParams.get(cRunDate) == null) {
            // Because the flag is now set, the next run on this instance overwrites rundate with
            // its own day instead of reusing this one.
            iRunDateDefaulted = true;
            // This pattern produces the ISO form that LocalDate.parse in processRC expects, so a
            // defaulted date always parses there.
            SimpleDateFormat lFmt = new SimpleDateFormat("yyyy-MM-dd");
            iParams.put(cRunDate, lFmt.format(new Date()));
            log4j.warn("parameter bookdate not set, defaulting to: " + iParams.get(cRunDate));
        }

        // medewerker_id is read before the log is cleared, so a wrong one leaves the log as it was
        Integer.parseInt((String) iParams.get(cMedewerkerId));
        // always truncate the logtable first
        truncateLog();

        // book the management fees for RC
        this.processRC(lResult);

        // The returned rows come from ListRenteLog, which truncateLog emptied at the start of this
        // run.
        Operation lORenteLog = iDsNota.getOperation("ListRenteLog");
        return lORenteLog.executeAsResultset();
    }


    /**
     * Reads every ListManagementFee row and books the fee column that matches the run month. The
     * run is wrapped in start and complete entries of the process logger.
     */
    private void processRC(List<Map<String, Object>> pResult) throws OperationException {

        PROCESS_LOGGER.start("Management Fee Rekeningcourant", 1);
        // rundate must be a String in yyyy-MM-dd form. Any other object throws ClassCastException
        // and any other format throws DateTimeParseException, both before any fee is booked.
        LocalDate lRunDate = LocalDate.parse((String) iParams.get(cRunDate));
        int lRunMonth = lRunDate.getMonthValue();


        Operation lRCRegels = iDsRc.getOperation("ListManagementFee");
        ResultSet lRCFee = lRCRegels.executeAsResultset();
        Integer lMedewerker = Integer.parseInt((String) iParams.get(cMedewerkerId));

        try {
            while (lRCFee.next()) {
                Double lFee = null;
                // For example, a run month of 9 books MNGTFEE_JULI, while a month of 12 or 3 books
                // MNGTFEE.
                if (lRunMonth >= 6 && lRunMonth <=11) {
                    log4j.info("Booking july management fee voor fr_id " + lRCFee.getInt("FR_ID"));
                    lFee = lRCFee.getDouble("MNGTFEE_JULI");
                } else {
                    log4j.info("Booking december management fee voor fr_id " + lRCFee.getInt("FR_ID"));
                    lFee = lRCFee.getDouble("MNGTFEE");
                }

                // getDouble returns 0 for SQL NULL, so a null fee column is skipped here, as are
                // zero and negative fees.
                if (lFee != null && lFee > 0) {
                    Integer lFrId = lRCFee.getInt("FR_ID");

                    // The booking code is read from the properties on each booked row, so
                    // setProperties must have been called before any positive fee is met.
                    String lMngtFeeCode = iProperties.getProperty("RcBeheersvergoedingCode");
                    Operation lFinFact = iDsNota.getOperation("CreateFinFact");
                    lFinFact.setParameter("code", lMngtFeeCode);
                    lFinFact.setParameter("fr_id", lFrId);
                    lFinFact.setParameter("waarde", lFee);
                    lFinFact.setParameter("bookdate", iParams.get(cRunDate));
                    lFinFact.setParameter("medewerker_id", lMedewerker);
                    // Each booked fact carries the run date String as bookdate and the parsed
                    // medewerker_id, so every row in one run shares both values.
                    lFinFact.executeAsValueMap();
                }
            }
        } catch (SQLException e) {
            // An SQLException from reading the rows is logged and rethrown wrapped. The complete
            // entry below is then not written, and any facts already booked in this run are not
            // undone here.
            String message = "Error processing RC ManagementFees";
            log4j.error(message, e);
            throw new OperationException(message, e);
        }
        PROCESS_LOGGER.complete("Management Fee Rekeningcourant", 1);
    }

    @Override
    public Map<String, List<Object>> executeAsValueMap() throws OperationException { return null; }

    /**
     * Runs the whole booking job through executeAsResultset and copies the returned log rows into
     * maps, one per row, keyed by column name.
     */
    @Override
    public List<Map<String, Object>> executeAsValueList() throws OperationException {
        List<Map<String, Object>> lResultList = new ArrayList<Map<String, Object>>();
        List<String> lColumnNames = new ArrayList<String>();
        try {
            ResultSet lResult = executeAsResultset();
            ResultSetMetaData lMetaData = lResult.getMetaData();
            int lColumnCount = lMetaData.getColumnCount();
            // JDBC column indexes start at 1, so the loop runs from 1 to the column count
            // inclusive.
            for (int i = 1; i <= lColumnCount; i++) {
                lColumnNames.add(lMetaData.getColumnName(i));
            }

            while (lResult.next()) {
                Map<String, Object> lResultRow = new HashMap<String, Object>();
                for (String lColumnName : lColumnNames) {
                    // Values are looked up by column name, so two columns with the same name end
                    // up as one map entry holding the first match that getObject returns.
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

    /**
     * The properties must be supplied before a run, because the booking code comes from here.
     */
    @Override
    public void setProperties(Properties pProperties) { iProperties = pProperties; }

    public void setDataset(Dataset pDataset) { iDataset = pDataset; }

    public String getDescription() { return "Creates the yearly management fee's"; }

    /**
     * Runs TruncateRenteLog and ignores its value map. executeAsResultset calls it before any
     * booking.
     */
    private void truncateLog() throws OperationException {
        // truncate the logtable
        Operation lOTruncLog = iDsNota.getOperation("TruncateRenteLog");
        lOTruncLog.executeAsValueMap();
    }
}

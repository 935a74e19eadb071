/*
 * Books the monthly interest fin facts for Lening rows, RC rows and penalty interest, each through
 * the Nota dataset's CreateFinFact operation, and then returns the Nota dataset's rente log. A run
 * defaults rundate to today when it is missing, checks that medewerker_id is a number, empties the
 * log with TruncateRenteLog, then calls processLening, processRC and processBoeterente in that
 * order. Each step lists accrued-interest rows from its dataset, filtered by the run date, and
 * books every non-zero amount with a code read from the properties. The parameters from
 * setParameter and the properties from setProperties are shared by all steps and must be set
 * before a run. The penalty step is skipped when its code property is absent.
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

public class MonthylyInterestRevenueOperation implements Operation {
    public static final String SOURCECODE_VERSION = "$Revision: 1.6 $";
    private static Logger log4j = Log4jUtil.createLogger();
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(MonthylyInterestRevenueOperation.class);

    private static final String cRunDate = "rundate";
    private static final String cMedewerkerId = "medewerker_id";


    private XamEngine iXE = null;
    private Dataset iDsNota = null; //ds identifier of the style.nota dataset
    private Dataset iDsRc = null;
    private Dataset iDsLening = null;

    private Dataset iDataset;
    private Map<String, Object> iParams;
    private Properties iProperties;
    /** Set while the run date is today's default, so a later run takes its own day. */
    private boolean iRunDateDefaulted = false;

    /**
     * Constructor grabs all the required datasets
     */
    public MonthylyInterestRevenueOperation() {
        // The three datasets are looked up once, so every run on this instance reuses them.
        iXE = new XamEngine();
        iDsNota = iXE.getDataset("Nota");
        iDsLening = iXE.getDataset("Lening");
        iDsRc = iXE.getDataset("RC");
        this.iParams = new HashMap<String, Object>();
    }

    public boolean canExecute() {
        return true;
    }

    public void close() {
    }

    /**
     * Truncation runs only after the date default and the medewerker_id check. The log listing is
     * returned only after all three booking steps finish, and an exception from any step stops the
     * later steps.
     */
    @Override
    public ResultSet executeAsResultset() throws OperationException {
        List<Map<String, Object>> lResult = new ArrayList<Map<String, Object>>();

        log4j.info("Properties from ds def: " + iProperties);
        // check if date as passed, otherwise default to today, again on each later run
        if (iRunDateDefaulted || !iParams.containsKey(cRunDate) || iParams.get(cRunDate) == null) {
            // Marking the date as defaulted makes the next run on this instance use its own day
            // instead of this one.
            iRunDateDefaulted = true;
            // This pattern gives the yyyy-MM-dd form that is passed as bookdate to every listing
            // and CreateFinFact call.
            SimpleDateFormat lFmt = new SimpleDateFormat("yyyy-MM-dd");
            iParams.put(cRunDate, lFmt.format(new Date()));
            log4j.warn("parameter bookdate not set, defaulting to: " + iParams.get(cRunDate));
        }

        // medewerker_id is read before the log is cleared, so a wrong one leaves the log as it was
        Integer.parseInt((String) iParams.get(cMedewerkerId));
        // always truncate the logtable first
        this.truncateLog();

        // book the rentes for leningen first
        this.processLening(lResult);

       // book the rentes for RC
        this.processRC(lResult);

        // perform the processing for penalty interest
        this.processBoeterente(lResult);

        // The returned rows come from ListRenteLog, which this run emptied before booking.
        Operation lORenteLog = iDsNota.getOperation("ListRenteLog");
        return lORenteLog.executeAsResultset();
    }

    /**
     * Runs the full booking job and copies the returned log rows into one map per row, keyed by
     * column name.
     */
    @Override
    public List<Map<String, Object>> executeAsValueList() throws OperationException {
        List<Map<String, Object>> lResultList = new ArrayList<Map<String, Object>>();
        List<String> lColumnNames = new ArrayList<String>();
        // try-with-resources closes the log ResultSet once all rows are copied, and also when
        // reading fails.
        try (ResultSet lResult = executeAsResultset()) {
            ResultSetMetaData lMetaData = lResult.getMetaData();
            int lColumnCount = lMetaData.getColumnCount();
            for (int i = 1; i <= lColumnCount; i++) {
                lColumnNames.add(lMetaData.getColumnName(i));
            }

            // Each row is read by column name, so duplicate column names collapse into one map
            // key.
            while (lResult.next()) {
                Map<String, Object> lResultRow = new HashMap<String, Object>();
                for (String lColumnName : lColumnNames) {
                    lResultRow.put(lColumnName, lResult.getObject(lColumnName));
                }
                lResultList.add(lResultRow);
            }
            return lResultList;
        } catch (SQLException e) {
            throw new OperationException(e);
        }
   }


    /**
     * Truncate the log table visible via the dataformation
     * @throws OperationException
     */
    private void truncateLog() throws OperationException {
        // truncate the logtable
        Operation lOTruncLog = iDsNota.getOperation("TruncateRenteLog");
        // The value map returned by TruncateRenteLog is not used. Only the side effect counts.
        lOTruncLog.executeAsValueMap();
    }

    /**
     * Process Interest revenue for Rekeningcourant records
     * @param lResult
     * @throws OperationException
     */
    public void processRC(List<Map<String, Object>> lResult) throws OperationException {

        PROCESS_LOGGER.start("Rekeningcourant", 1);

        // The listing receives the same run date String that each booked fact later gets as
        // bookdate.
        Operation lRCRegels = iDsRc.getOperation("ListOpgebouwdeRente");
        lRCRegels.setParameter("bookdate", iParams.get(cRunDate));
        // A medewerker_id that is not an integer String throws here, before the listing is
        // executed.
        Integer lMedewerker = Integer.parseInt((String) iParams.get(cMedewerkerId));
        ResultSet lRCRentes = lRCRegels.executeAsResultset();
        // The existing ResultSet is used as the resource, so it is closed after the loop whether
        // or not an exception occurs.
        try (lRCRentes) {
            while (lRCRentes.next()) {

                // getDouble returns 0 for SQL NULL, so a null RENTE or BRENTE is treated as zero
                // and skipped below.
                Double lRente = lRCRentes.getDouble("RENTE");
                Double lBRente = lRCRentes.getDouble("BRENTE");
                Integer lFrId = lRCRentes.getInt("FR_ID");
                String lType = lRCRentes.getString("RC_TYPE");

                String lRenteCode = null;
                String lBRenteCode = null;

                // Only RC_TYPE "C", in any letter case, selects the credit codes. Every other
                // value selects the debet codes. A null RC_TYPE throws NullPointerException here.
                if (lType.equalsIgnoreCase("C")) {
                    lRenteCode = iProperties.getProperty("RcCreditRenteCode");
                    lBRenteCode = iProperties.getProperty("RcCreditBRenteCode");
                } else {
                    lRenteCode = iProperties.getProperty("RcDebetRenteCode");
                    lBRenteCode = iProperties.getProperty("RcDebetBRenteCode");
                }

                // The test is non-zero rather than positive, so negative amounts are booked too.
                // For example, RC_TYPE "c" with RENTE 12.5 and BRENTE 0 gives one fact with the
                // RcCreditRenteCode code and value 12.5.
                if (lRente != null && lRente != 0) {
                    Operation lFinFact = iDsNota.getOperation("CreateFinFact");
                    lFinFact.setParameter("code", lRenteCode);
                    lFinFact.setParameter("fr_id", lFrId);
                    lFinFact.setParameter("waarde", lRente);
                    lFinFact.setParameter("bookdate", iParams.get(cRunDate));
                    lFinFact.setParameter("medewerker_id", lMedewerker);
                    lFinFact.executeAsValueMap();
                }
                // The BRENTE fact is booked separately from the RENTE fact, so one row can yield
                // zero, one or two facts.
                if (lBRente != null && lBRente != 0) {
                    Operation lFinFact = iDsNota.getOperation("CreateFinFact");
                    lFinFact.setParameter("code", lBRenteCode);
                    lFinFact.setParameter("fr_id", lFrId);
                    lFinFact.setParameter("waarde", lBRente);
                    lFinFact.setParameter("bookdate", iParams.get(cRunDate));
                    lFinFact.setParameter("medewerker_id", lMedewerker);
                    lFinFact.executeAsValueMap();
                }
            }
        } catch (SQLException e) {
            // A failure while reading RC rows stops the run after the Lening facts were already
            // booked. The penalty step then does not run.
            String message = "Error processing lening rentes";
            log4j.error(message, e);
            throw new OperationException(message, e);
        }
        PROCESS_LOGGER.complete("Rekeningcourant", 1);
    }

    /**
     * Process Interest revenue for Leningen (arrangementen) records
     * @param lResult
     * @throws OperationException
     */
    public void processLening(List<Map<String, Object>> lResult) throws OperationException {

        PROCESS_LOGGER.start("Leningen", 1);

        // Lening rows are listed with the run date and booked with two fixed codes from the
        // properties, regardless of any row column.
        Operation lLeningRegels = iDsLening.getOperation("ListOpgebouwdeRente");
        lLeningRegels.setParameter("bookdate", iParams.get(cRunDate));
        Integer lMedewerker = Integer.parseInt((String) iParams.get(cMedewerkerId));
        ResultSet lRentes = lLeningRegels.executeAsResultset();
        try (lRentes) {
            while (lRentes.next()) {

                Double lRente = lRentes.getDouble("RENTE");
                Double lBRente = lRentes.getDouble("BRENTE");
                Integer lFrId = lRentes.getInt("FR_ID");
                // get the lening rente codes from the properties
                String lRenteCode = iProperties.getProperty("LeningRenteCode");
                String lBRenteCode = iProperties.getProperty("LeningBRenteCode");

                // Zero and SQL NULL amounts are skipped, while positive and negative amounts are
                // booked with their sign.
                if (lRente != null && lRente != 0) {
                    Operation lFinFact = iDsNota.getOperation("CreateFinFact");
                    lFinFact.setParameter("code", lRenteCode);
                    lFinFact.setParameter("fr_id", lFrId);
                    lFinFact.setParameter("waarde", lRente);
                    lFinFact.setParameter("bookdate", iParams.get(cRunDate));
                    lFinFact.setParameter("medewerker_id", lMedewerker);
                    lFinFact.executeAsValueMap();
                }
                if (lBRente != null && lBRente != 0) {
                    Operation lFinFact = iDsNota.getOperation("CreateFinFact");
                    lFinFact.setParameter("code", lBRenteCode);
                    lFinFact.setParameter("fr_id", lFrId);
                    lFinFact.setParameter("waarde", lBRente);
                    lFinFact.setParameter("bookdate", iParams.get(cRunDate));
                    lFinFact.setParameter("medewerker_id", lMedewerker);
                    lFinFact.executeAsValueMap();
                }
            }
        } catch (SQLException e) {
            // The wrapped exception stops executeAsResultset before the RC and penalty steps run.
            String message = "Error processing lening rentes";
            log4j.error(message, e);
            throw new OperationException(message, e);
        }
        PROCESS_LOGGER.complete("Leningen", 1);
    }

    /**
     * Generate the monthly penalty interest on the leningen
     * @param lResult
     * @throws OperationException
     */
    public void processBoeterente(List<Map<String, Object>> lResult) throws OperationException {

        // The code is read once for the whole step, unlike the other steps, which read their codes
        // per row.
        String lRenteCode = iProperties.getProperty("LeningBoeteRenteCode");
        // Returning here skips the process logger's start and complete entries as well, so a run
        // without this property shows no Boeterenten step.
        if (lRenteCode == null)
            // no penalty interest code found, exit processing
            return;

        PROCESS_LOGGER.start("Boeterenten", 1);

        // Penalty rows come from the Lening dataset's ListOpgebouwdeBoeteRente and carry only
        // RENTE, so each row yields at most one fact.
        Operation lLeningRegels = iDsLening.getOperation("ListOpgebouwdeBoeteRente");
        lLeningRegels.setParameter("bookdate", iParams.get(cRunDate));
        Integer lMedewerker = Integer.parseInt((String) iParams.get(cMedewerkerId));
        ResultSet lRentes = lLeningRegels.executeAsResultset();
        try (lRentes) {
            while (lRentes.next()) {

                Double lRente = lRentes.getDouble("RENTE");
                Integer lFrId = lRentes.getInt("FR_ID");

                if (lRente != null && lRente != 0) {
                    Operation lFinFact = iDsNota.getOperation("CreateFinFact");
                    lFinFact.setParameter("code", lRenteCode);
                    lFinFact.setParameter("fr_id", lFrId);
                    lFinFact.setParameter("waarde", lRente);
                    lFinFact.setParameter("bookdate", iParams.get(cRunDate));
                    lFinFact.setParameter("medewerker_id", lMedewerker);
                    lFinFact.executeAsValueMap();
                }
            }
        } catch (SQLException e) {
            // An SQLException here stops the run after the Lening and RC facts are already booked,
            // and the log listing is then not returned.
            String message = "Error processing lening boeterentes";
            log4j.error(message, e);
            throw new OperationException(message, e);
        }
        PROCESS_LOGGER.complete("Boeterenten", 1);
    }


    @Override
    public Map<String, List<Object>> executeAsValueMap() throws OperationException {
        return null;
    }

    public String getDescription() {
        return "Creates monthly finfacts for interest revenue";
    }

    public Operator getOperator(String pName) {
        return null;
    }

    public void setDataset(Dataset pDS) {
        iDataset = pDS;
    }

    @Override
    public void setParameter(String pKey, Object pValue) throws OperationException {
        iParams.put(pKey, pValue);
        // Setting rundate explicitly clears the defaulted flag, so the caller's date is used. Any
        // other key leaves the flag unchanged.
        iRunDateDefaulted = iRunDateDefaulted && !cRunDate.equals(pKey);
    }

    public void setParameter(String pName, List<Object> pValue) {

    }

    /**
     * The properties must be supplied before a run, because all three steps read their booking
     * codes from here.
     */
    @Override
    public void setProperties(Properties pProperties) {
        this.iProperties = pProperties;
    }

    public boolean supportsResultset() {
        return true;
    }
}

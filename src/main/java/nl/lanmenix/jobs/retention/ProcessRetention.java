/*
 * Runs retention processing for each organisation returned by the Retention dataset's
 * GetOrganisationsToProcess operation, handing each one to a new RetentionProcessor built with the
 * same mode and deletion flag. The ProcessMode and MarkForDeletion parameters choose those two
 * settings, so they must be given through setParameter before executeAsValueList is called. The
 * result list holds one map per organisation with its id, its name and the processor's result.
 */
package nl.lanmenix.jobs.retention;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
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

public class ProcessRetention implements Operation {
    public final static String SOURCECODE_VERSION = "$Revision: 1.2 $";

    private static Logger log4j=Log4jUtil.createLogger();
    private static ProcessLogger PROCESS_LOGGER=ProcessLogManager.getLogger(ProcessRetention.class);

    /**
     * Looks up the Retention dataset by name on a new engine instance; the fields are declared
     * below the constructor but are set here.
     */
    public ProcessRetention() {
        iXE = new XamEngine();
        iRetentionDS = iXE.getDataset("Retention");

        iProperties = new Properties();
        iParams = new HashMap<String, Object>();

    }

    private Properties iProperties;
    private XamEngine iXE = null;
    private Dataset iRetentionDS = null;
    private Dataset iDataset;
    private Map<String, Object> iParams; 

    @Override
    public boolean canExecute() {
       return true;
    }

    @Override
    public void close() {
        // do nothing
    }

    /**
     * Returns null instead of a result set; supportsResultset reports false for this operation.
     */
    @Override
    public ResultSet executeAsResultset() throws OperationException {
        return null;
    }

    @Override
    public List<Map<String, Object>> executeAsValueList() throws OperationException {
        
        // ProcessMode, if set, must be a String, or the cast throws ClassCastException. A missing
        // value means SIMULATE, and only the exact text PROCESS switches to PROCESS, so "process"
        // or any other value also simulates.
        String lProcessModeParam = (String)iParams.get("ProcessMode");
        if (lProcessModeParam == null) {
            lProcessModeParam = "SIMULATE";
        }
        RetentionProcessor.ProcessMode lProcessMode = RetentionProcessor.ProcessMode.SIMULATE;
        if (lProcessModeParam.equals("PROCESS")) {
            lProcessMode = RetentionProcessor.ProcessMode.PROCESS;
        }
        
        // MarkForDeletion defaults to false. Boolean.parseBoolean returns true only for "true" in
        // any letter case, so values like "yes" or "1" count as false.
        String lMarkForDeletionParam = (String)iParams.get("MarkForDeletion");
        if (lMarkForDeletionParam == null) {
            lMarkForDeletionParam = "false";
        }
        boolean lMarkForDeletion = Boolean.parseBoolean(lMarkForDeletionParam);

        List<Map<String, Object>> lResultList = new ArrayList<Map<String, Object>>();
            Operation lOp = iRetentionDS.getOperation("GetOrganisationsToProcess");
            ResultSet lResultSet = lOp.executeAsResultset();
            // The result set is closed on both the normal and the exception path; an SQLException
            // raised in the loop is wrapped in OperationException.
            try (lResultSet) {
            while (lResultSet.next()) {
                log4j.info("--------------------------------------------------");
                Map<String, Object> lMap = new HashMap<String, Object>();
                int lOrganisationId = lResultSet.getInt("org_id");
                lMap.put("OrganisationId", lOrganisationId);
                lMap.put("OrganisationName", lResultSet.getString("org_name"));
                // process the retention of this organisation
                RetentionProcessor lRP = new RetentionProcessor(lOrganisationId, lProcessMode, lMarkForDeletion);
                lRP.process();
                lMap.put("Result", lRP.getResult());
                lResultList.add(lMap);
            }

            return lResultList;
        } catch (SQLException e) {
            throw new OperationException(e);
        }
       
    }

    @Override
    public Map<String, List<Object>> executeAsValueMap() throws OperationException {
        return null;
    }

    @Override
    public String getDescription() {
        return "Process retention / bewaartermijn";
    }

    @Override
    public Operator getOperator(String pName) {        
        return null;
    }

    @Override
    public void setDataset(Dataset pDataset) {
        this.iDataset = pDataset;
    }

    @Override
    public void setParameter(String pName, Object pValue) throws OperationException {
        iParams.put(pName, pValue);
    }

    /**
     * List-valued parameters are ignored and never reach iParams.
     */
    @Override
    public void setParameter(String pName, List<Object> pValue) {
        // do nothing        
    }

    @Override
    public void setProperties(Properties pProperties) {
        iProperties = pProperties;
    }

    @Override
    public boolean supportsResultset() {
        return false;
    }
}

/*
 * Runs a retention pass over organisations. executeAsValueList fetches the organisations to check
 * from the Retention dataset and hands each to checkOrganisation. checkOrganisation gathers the
 * organisations linked to it, up to two steps away, through getKoppelingen. If any organisation in
 * that group has a status other than 1003, 1006 or 0, the check fails and the organisation's
 * retention status is reset to 0. Otherwise the group members get the latest retention date found
 * among them, from calculateRetentionDate, with the starting organisation as its source. All reads
 * and writes go through named operations of the Retention and Organisatie datasets, which the
 * constructor looks up.
 */
package nl.lanmenix.jobs.retention;

import java.sql.Date;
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

/**
 * Implements the engine's Operation contract, but only executeAsValueList does work; getOperator,
 * the list-valued setParameter, executeAsResultset and executeAsValueMap throw
 * UnsupportedOperationException.
 */
public class DetermineRetention implements Operation {
    
    public final static String SOURCECODE_VERSION = "$Revision: 1.2 $";

    private static Logger log4j=Log4jUtil.createLogger();
    private static ProcessLogger PROCESS_LOGGER=ProcessLogManager.getLogger(DetermineRetention.class);

    private Dataset iDataset;
    private Properties iProperties;
    private Map<String, Object> iParams;
    private XamEngine iXE = null;
    private Dataset iRetentionDS = null;
    private Dataset iOrganisationDS = null;

    /**
     * Each instance creates its own XamEngine and looks up both datasets by name here, so the
     * lookups are done before any execute call; the parameter map and properties start empty.
     */
    public DetermineRetention() {
        iXE = new XamEngine();
        iRetentionDS = iXE.getDataset("Retention");
        iOrganisationDS = iXE.getDataset("Organisatie");
        
        iProperties = new Properties();
        iParams = new HashMap<String, Object>();
    }
    
    @Override
    public Operator getOperator(String pName) {
        throw new UnsupportedOperationException("Unimplemented method 'getOperator'");
    }

    /**
     * Stores the value under its name; setting the same name again overwrites the earlier value.
     */
    @Override
    public void setParameter(String pName, Object pValue) throws OperationException {
        iParams.put(pName, pValue);
    }

    @Override
    public void setParameter(String pName, List<Object> pValue) {
        throw new UnsupportedOperationException("Unimplemented method 'setParameter'");
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    /**
     * Reports false, which matches executeAsResultset throwing instead of returning rows.
     */
    @Override
    public boolean supportsResultset() {
        return false;
    }

    @Override
    public ResultSet executeAsResultset() throws OperationException {
       throw new UnsupportedOperationException("Unimplemented method 'executeAsResultset'");
    }

    @Override
    public Map<String, List<Object>> executeAsValueMap() throws OperationException {
        throw new UnsupportedOperationException("Unimplemented method 'executeAsValueMap'");
    }

    /**
     * Returns one map per organisation from GetOrganisationsForRetention, with keys
     * OrganisationId, OrganisationName and Retention, the last being the boolean from
     * checkOrganisation. An SQLException while reading rows is logged and rethrown as
     * OperationException. OperationExceptions from checkOrganisation and the update operations
     * pass through unchanged, so no partial list is returned.
     */
    @Override
    public List<Map<String, Object>> executeAsValueList() throws OperationException {
        log4j.debug("Starting execution of DetermineRetention");
        Operation lOp = iRetentionDS.getOperation("GetOrganisationsForRetention");
        log4j.debug("Executing 'GetOrganisationsForRetention' operation");
        ResultSet lResultSet = lOp.executeAsResultset();
        
        List<Map<String, Object>> lResultList = new ArrayList<>();
        // Try-with-resources on the existing variable closes the result set whether the loop ends
        // normally or by exception; this form needs the variable to be effectively final.
        try (lResultSet) {
            log4j.debug("Starting loop over organisations");
            while (lResultSet.next()) {
                log4j.info("--------------------------------------------------");
                log4j.info("Checking organisation");
                int lOrganisationId = lResultSet.getInt("org_id");
                String lOrganisationName = lResultSet.getString("org_name");
                int lStatus = lResultSet.getInt("o_status");
                log4j.info("Organisation id: " + lOrganisationId + ", name: " + lOrganisationName + ", status: " + lStatus);

                boolean lResult = checkOrganisation(lOrganisationId, lOrganisationName, lStatus);
                log4j.info("Finished checking organisation " + lOrganisationId + ", result=" + lResult);
                // A failed check sets this organisation's retention status to 0 through
                // SetRetentionStatus. A passing check leaves the status as it is, because
                // checkOrganisation has already written the dates.
                if (!lResult) {
                    log4j.info("Organisation needs retention reset");
                    Operation lOp2 = iRetentionDS.getOperation("SetRetentionStatus");
                    lOp2.setParameter("org_id", lOrganisationId);
                    lOp2.setParameter("status", 0);
                    lOp2.executeAsValueMap();
                }
                Map<String, Object> lMap = new HashMap<>();
                lMap.put("OrganisationId", lOrganisationId);
                lMap.put("OrganisationName", lOrganisationName);
                lMap.put("Retention", lResult);
                lResultList.add(lMap);
                log4j.info("Finished checking organisation " + lOrganisationId + ", result=" + lResult);
            }
            log4j.debug("Finished loop over organisations");
        } catch (SQLException e) {
            String msg = "Error determining retention";
            log4j.error(msg, e);
            throw new OperationException(msg, e);
        }
        log4j.debug("Finished execution of DetermineRetention");
        return lResultList;
    }

    /**
     * Checks if an organisation is eligible for retention
     * @param pOrganisationId
     * @param pOrganisationName
     * @param pStatus
     * @return
     * @throws OperationException
     */
    private boolean checkOrganisation(int pOrganisationId, String pOrganisationName, int pStatus) throws OperationException {
        // The starting organisation goes into the map first under its own id, so getKoppelingen,
        // which keeps the first entry per id, cannot replace it, and a link back to itself adds
        // nothing. Marking it retrieved keeps the second-degree pass from querying it again.
        RetentionCandidate lRC = new RetentionCandidate(pOrganisationId, pOrganisationName, pStatus);
        
        Map<Integer, RetentionCandidate> lKoppelingen = new HashMap<>();
        lKoppelingen.put(pOrganisationId, lRC);
        getKoppelingen(pOrganisationId, lKoppelingen);
        lRC.setKoppelingenRetrieved(true);

        log4j.info("Checking for possible retention for organisation " + lRC.getOrgId() + " (" + lRC.getOrgName() + ")");
        
        // First-degree check: the whole group, the starting organisation included, must have
        // status 1003, 1006 or 0. A single other status returns false before any further query or
        // update; for example, statuses 0, 1003 and 1005 stop at the 1005 member.
        for (RetentionCandidate lRC2 : lKoppelingen.values()) {
            log4j.debug("Status of organisation " + lRC2.getOrgId() + " (" + lRC2.getOrgName() + ") is " + lRC2.getStatusId());
            if (lRC2.getStatusId() != 1003 && lRC2.getStatusId() != 1006 && lRC2.getStatusId() != 0) {
                log4j.info("Stopping because status of organisation " + lRC2.getOrgId() + " (" + lRC2.getOrgName() + ") is " + lRC2.getStatusId());
                return false;
            }
        }

        log4j.info("Possible retention for organisation " + lRC.getOrgId() + " (" + lRC.getOrgName() + ")");

        // For all candidates whose koppelingen have not been retrieved yet:
        // 1. Get their koppelingen
        // 2. Check if they have a koppeling with a status other than 1003, 1006 or 0, if so remove them
        // 3. Add the koppelingen to the current set of candidates
        log4j.info("Retrieving 2nd degree koppelingen for " + lRC.getOrgId());

        // Removals and additions are collected here and applied after the loop, because changing
        // lKoppelingen while iterating its values would make the iterator throw
        // ConcurrentModificationException.
        List<Integer> toRemove = new ArrayList<Integer>();

        Map<Integer, RetentionCandidate> toAdd = new HashMap<Integer, RetentionCandidate>();

        for (RetentionCandidate candidate : lKoppelingen.values()) {
            Map<Integer, RetentionCandidate> lKoppelingenNew = new HashMap<>();
            // At this point only first-degree members are still unretrieved, so each gets one
            // lookup into a fresh map, and links found there are not followed further.
            if (!candidate.isKoppelingenRetrieved()) {
                getKoppelingen(candidate.getOrgId(), lKoppelingenNew);
                log4j.debug("Added 2nd degree koppelingen for " + candidate.getOrgId());
                candidate.setKoppelingenRetrieved(true);

                // A linked organisation with a disallowed status drops this candidate and stops
                // the scan of its links, but allowed links seen before the break stay in toAdd;
                // links with statuses 0 then 1005 add the first and remove the candidate.
                for (RetentionCandidate lRC2 : lKoppelingenNew.values()) {
                    if (lRC2.getStatusId() != 1003 && lRC2.getStatusId() != 1006 && lRC2.getStatusId() != 0) {
                        toRemove.add(candidate.getOrgId());
                        log4j.debug("Removed candidate " + candidate.getOrgId() + " (" + candidate.getOrgName() +
                         ") because of koppeling to " + lRC2.getOrgId() + " (" + lRC2.getOrgName() + ") with status " + lRC2.getStatusId());
                        break; //break the for
                    } else {
                        toAdd.put(lRC2.getOrgId(), lRC2);
                    }
                }
            }
        }

        // Removals run after the merge, so an id queued for removal is dropped even if another
        // candidate's links also added it.
        lKoppelingen.putAll(toAdd);
        for (Integer orgId : toRemove) {
            lKoppelingen.remove(orgId);
        }


        log4j.info("Checking for possible retention with 2nd degree koppelingen for organisation " + lRC.getOrgId() + " (" + lRC.getOrgName() + ")");

        // Second status check over the merged group, with the same three allowed statuses as the
        // first.
        for (RetentionCandidate lRC2 : lKoppelingen.values()) {
            log4j.debug("Status of organisation " + lRC2.getOrgId() + " (" + lRC2.getOrgName() + ") is " + lRC2.getStatusId());
            if (lRC2.getStatusId() != 1003 && lRC2.getStatusId() != 1006 && lRC2.getStatusId() != 0) {
                log4j.info("Stopping because status of organisation " + lRC2.getOrgId() + " (" + lRC2.getOrgName() + ") is " + lRC2.getStatusId());
                return false;
            }
        }

        // get retention date
        Date retentionDate = calculateRetentionDate(lKoppelingen);

        // set retention date and retention_source_org_id to all candidates
        for (RetentionCandidate lRC2 : lKoppelingen.values()) {
            // Members whose candidate object already holds a retention date are left alone. Each
            // other member gets the shared group date and the source id through two separate
            // update operations.
            if (lRC2.getRetentionDate() != null) {
                log4j.debug("Skipping " + lRC2.getOrgId() + " (" + lRC2.getOrgName() + ") because it already has a retention date");
                continue;
            }
            // A new operation is fetched for each member and given that member's id and the same
            // group date.
            Operation lOp = iRetentionDS.getOperation("SetRetentionDate");
            lOp.setParameter("org_id", lRC2.getOrgId());
            lOp.setParameter("retention_date", retentionDate);
            lOp.executeAsValueMap();
            log4j.debug("Set retention date to " + retentionDate + " for " + lRC2.getOrgId());

            // set the origin id of the retention date
            Operation lOp2 = iRetentionDS.getOperation("SetRetentionSourceOrgId");
            lOp2.setParameter("org_id", lRC2.getOrgId());
            // Every member, the starting organisation included, records pOrganisationId as its
            // source.
            lOp2.setParameter("retention_source_org_id", pOrganisationId);
            lOp2.executeAsValueMap();
            log4j.debug("Set retention source org_id to " + pOrganisationId + " for " + lRC2.getOrgId());
        }
        log4j.debug("Successfully processed " + lKoppelingen.size() + " koppelingen");
        return true;
    }

    /**
     * Calculates the retention date for a set of candidates
     * @param pKoppelingen
     * @return
     * @throws OperationException
     */
    private Date calculateRetentionDate(Map<Integer, RetentionCandidate> pKoppelingen) throws OperationException {
        // Starts from the epoch (millisecond 0) and keeps the latest retention_date from
        // GetRetentionDate across all members. Only the first row per member is read, and a member
        // with no row leaves the value unchanged, so a group with no rows yields the epoch. For
        // example, members returning D1 and D2 with D2 after D1 give D2; because after is strict,
        // an equal date keeps the earlier value.
        Date lRetentionDate = new Date(0);

        log4j.debug("Calculating retention date for " + pKoppelingen.size() + " candidates");

        // determine the latest retention date of all candidates
        for (RetentionCandidate lRC : pKoppelingen.values()) {
            // get the retention date of the candidate
            Operation lOp = iRetentionDS.getOperation("GetRetentionDate");
            lOp.setParameter("org_id", lRC.getOrgId());
            ResultSet lRS = lOp.executeAsResultset();
            // Each member's result set is closed before the next member is queried; an
            // SQLException is logged and rethrown as OperationException.
            try (lRS) {
                if (lRS.next()) {
                    Date lDate = lRS.getDate("retention_date");
                    log4j.debug("Found retention date " + lDate + " for " + lRC.getOrgId());
                    if (lDate.after(lRetentionDate)) {
                        lRetentionDate = lDate;
                        log4j.debug("New retention date is " + lRetentionDate);
                    }
                }
            } catch (SQLException e) {
                String msg = "Error determining retention";
                log4j.error(msg, e);
                throw new OperationException(msg, e);
            }
        }
        log4j.debug("Final retention date is " + lRetentionDate);
        return lRetentionDate;
    }


    /**
     * Get koppelingen for a given organisation id
     * @param pOrganisationId
     * @param pKoppelingen
     * @throws OperationException
     */
    private void getKoppelingen(int pOrganisationId, Map<Integer, RetentionCandidate> pKoppelingen) throws OperationException {
        // Adds every organisation returned by the Koppelingen query and every begunstigde from the
        // Begunstigden query, keyed by org id. An id already in the map keeps its existing entry,
        // so the first entry per id wins and its status is never overwritten.
        log4j.debug("Getting koppelingen for " + pOrganisationId);
        Operation lOp = iOrganisationDS.getOperation("Koppelingen");
        lOp.setParameter("org_id", pOrganisationId);
        ResultSet lRS = lOp.executeAsResultset();
        try (lRS) {
            while (lRS.next()) {
                Integer lKoppelingId = lRS.getInt("org_id");
                String lKoppelingName = lRS.getString("org_name");
                int lKoppelingStatus = lRS.getInt("o_status");
                boolean lIsTarget = lRS.getBoolean("is_target");
                log4j.debug("Found koppeling " + lKoppelingId + " (" + lKoppelingName + ") with status " + lKoppelingStatus + " and target=" + lIsTarget);

                // A row flagged is_target is taken only when its status is 0, so a target with any
                // other status is skipped and cannot fail the check. Non-target rows are taken
                // whatever their status.
                if (lIsTarget) {
                    if (lKoppelingStatus != 0) {
                        log4j.debug("Ignoring koppeling " + lKoppelingId + " (" + lKoppelingName + ") with target=true and status!=0");
                        continue;
                    }
                }
                // if this is a new koppeling then add it
                if (!pKoppelingen.containsKey(lKoppelingId)) {
                    pKoppelingen.put(lKoppelingId, new RetentionCandidate(lKoppelingId, lKoppelingName, lKoppelingStatus));
                    log4j.debug("Added koppeling " + lKoppelingId + " to candidates");
                }
            }

            // add begunstigden of loans to the koppelingen

            Operation lOp2 = iOrganisationDS.getOperation("Begunstigden");
            // Begunstigden rows get no is_target filter; any status is added and is judged later
            // by checkOrganisation.
            lOp2.setParameter("org_id", pOrganisationId);
            ResultSet lRS2 = lOp2.executeAsResultset();
            // The nested try closes the second result set; an SQLException from either query
            // reaches the outer handler and is rethrown as OperationException.
            try (lRS2) {
                while (lRS2.next()) {
                    Integer lKoppelingId = lRS2.getInt("org_id");
                    String lKoppelingName = lRS2.getString("org_name");
                    int lKoppelingStatus = lRS2.getInt("o_status");
                    log4j.debug("Found begunstigde " + lKoppelingId + " (" + lKoppelingName + ") with status " + lKoppelingStatus);
                    if (!pKoppelingen.containsKey(lKoppelingId)) {
                        pKoppelingen.put(lKoppelingId, new RetentionCandidate(lKoppelingId, lKoppelingName, lKoppelingStatus));
                        log4j.debug("Added begunstigde " + lKoppelingId + " to candidates");
                    }
                }
            }

        } catch (SQLException e) {
            String msg = "Error determining retention";
            log4j.error(msg, e);
            throw new OperationException(msg, e);
        }

    }


    /**
     * Nothing to release here, since every result set is closed where it is opened.
     */
    @Override
    public void close() {
        
    }

    @Override
    public void setProperties(Properties pProperties) {
        this.iProperties = pProperties;
    }

    @Override
    public void setDataset(Dataset pDataset) {
        this.iDataset = pDataset;
    }

    @Override
    public String getDescription() {
        return "Determine retention / bewaartermijn";
    }

}

/*
 * Holds one organisation seen during a retention check: the id, name and status read from a query,
 * whether its own links have been fetched, and a retention date that starts as null.
 */
package nl.lanmenix.jobs.retention;

import java.sql.Date;

public class RetentionCandidate {
    private int orgId;
    private String orgName;

    private int statusId;
    /**
     * Starts false; checkOrganisation sets it once this organisation's links are queried, so
     * within one check each is queried at most once.
     */
    private boolean koppelingenRetrieved = false;

    private Date retentionDate;

    public boolean isKoppelingenRetrieved() {
        return koppelingenRetrieved;
    }

    public void setKoppelingenRetrieved(boolean koppelingenRetrieved) {
        this.koppelingenRetrieved = koppelingenRetrieved;
    }

	public Date getRetentionDate() {
		return retentionDate;
	}


	public void setRetentionDate(Date retentionDate) {
		this.retentionDate = retentionDate;
	}


	public int getStatusId() {
        return statusId;
    }


    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }


    public RetentionCandidate(int pOrgId, String pOrgName, int pStatusId) {
        orgId = pOrgId;
        orgName = pOrgName;
        statusId = pStatusId;
    }


    public int getOrgId() {
        return orgId;
    }


    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }


    public String getOrgName() {
        return orgName;
    }


    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
    
    
}

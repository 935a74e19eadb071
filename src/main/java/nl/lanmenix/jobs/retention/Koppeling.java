/*
 * Maps rows of table koppeling to objects whose identity is the four key columns org_id, proj_id,
 * fr_id and org_link_id. The class is its own id class, so the same four fields both map each row
 * and form the composite key. equals and hashCode use only those key fields. The remaining fields
 * hold names, status, loan number, link type and the target flag, read and written through plain
 * accessors.
 */
package nl.lanmenix.jobs.retention;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * JPA entity over table koppeling. The mappings sit on the fields, so the provider uses field
 * access.
 */
@Entity
@Table(name = "koppeling")
@IdClass(Koppeling.class)
public class Koppeling implements Serializable {

	
    /**
     * JPA needs this no-argument constructor to instantiate the entity.
     */
    public Koppeling() {
    }
    
    /**
     * An organisation has a row per project, loan and link, so org_id, proj_id, fr_id and
     * org_link_id together identify a row.
     */
    @Id
    @Column(name="org_id")
    private int orgId;
    
    @Column(name="org_name")
    private String orgName;

    @Column(name="status_name")
    private String statusName;

    /**
     * Field statusId reads column org_status_id.
     */
    @Column(name="org_status_id")
    private int statusId;

    @Id
    @Column(name="proj_id")
    private int projId;
    
    @Column(name="proj_name")
    private String projName;
    
    @Id
    @Column(name="fr_id")
    private int frId;
    
    @Column(name="fr_leningnr")
    private String frLeningNr;
    
    @Column(name="link_type")
    private String linkType;
    
    @Column(name="org_link_name")
    private String orgLinkName;
    
    @Id
    @Column(name="org_link_id")
    private int orgLinkId;

    /**
     * Maps column is_target; setTarget names its argument isTarget but writes this field.
     */
    @Column(name="is_target")
    private boolean target;
    
    public int getStatusId() {
        return statusId;
    }


    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }


    public boolean isTarget() {
        return target;
    }


    public void setTarget(boolean isTarget) {
        this.target = isTarget;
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


    public String getStatusName() {
        return statusName;
    }


    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }


    public int getProjId() {
        return projId;
    }


    public void setProjId(int projId) {
        this.projId = projId;
    }


    public String getProjName() {
        return projName;
    }


    public void setProjName(String projName) {
        this.projName = projName;
    }


    public int getFrId() {
        return frId;
    }


    public void setFrId(int frId) {
        this.frId = frId;
    }


    public String getFrLeningNr() {
        return frLeningNr;
    }


    public void setFrLeningNr(String frLeningNr) {
        this.frLeningNr = frLeningNr;
    }


    public String getLinkType() {
        return linkType;
    }


    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }


    public String getOrgLinkName() {
        return orgLinkName;
    }


    public void setOrgLinkName(String orgLinkName) {
        this.orgLinkName = orgLinkName;
    }


    public int getOrgLinkId() {
        return orgLinkId;
    }


    public void setOrgLinkId(int orgLinkId) {
        this.orgLinkId = orgLinkId;
    }


	/**
	 * Two instances with the same four key values are equal even if their names, status, link type
	 * or target flag differ. Because the check uses instanceof, a subclass instance can also pass.
	 */
	@Override
	public boolean equals(Object pOther) {
		// A null argument fails instanceof, so comparing with null returns false.
		if (!(pOther instanceof Koppeling)) {
			return false;
		}
		Koppeling lOther = (Koppeling) pOther;
		return orgId == lOther.orgId && projId == lOther.projId && frId == lOther.frId && orgLinkId == lOther.orgLinkId;
	}

	/**
	 * Hashes the same four fields that equals compares, so equal keys give equal hashes.
	 * Hash-based maps and sets, and the id class role, rely on this. Example: orgId 1, projId 2,
	 * frId 3 and orgLinkId 4 give ((((31+1)*31+2)*31+3)*31+4) = 955331.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(orgId, projId, frId, orgLinkId);
	}

	/**
	 * Lists every mapped field, key and non-key, and prints the target field under the label
	 * isTarget.
	 */
	@Override
	public String toString() {
		return "Koppeling [orgId=" + orgId + ", orgName=" + orgName + ", statusName=" + statusName + ", statusId="
				+ statusId + ", projId=" + projId + ", projName=" + projName + ", frId=" + frId + ", frLeningNr="
				+ frLeningNr + ", linkType=" + linkType + ", orgLinkName=" + orgLinkName + ", orgLinkId=" + orgLinkId
				+ ", isTarget=" + target + "]";
	}

    
}

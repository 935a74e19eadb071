package nl.lanmenix.jobs.retention;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * One row of Retention.ListItems: a subject of the organisation with its retention type and the
 * statement for the subject's mv table. nextSameSubject tells that the next row has the same
 * subject, so the subject itself is deleted only with its last item.
 */
@Entity
@Table(name = "retention_item")
public class RetentionItem {

    @Column(name="subject_type")
    private String subjectType;

    @Column(name="retention_type")
    private String retentionType;

    @Column(name="subject_id")
    private int subjectId;

    @Column(name="item_id")
    private int itemId;

    @Column(name="del_stmt")
    private String delStmt;

    @Column(name="next_same_subject")
    private boolean nextSameSubject;

    public String getSubjectType() {
        return subjectType;
    }

    public String getRetentionType() {
        return retentionType;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public int getItemId() {
        return itemId;
    }

    public String getDelStmt() {
        return delStmt;
    }

    public boolean isNextSameSubject() {
        return nextSameSubject;
    }

	@Override
	public String toString() {
		return "RetentionItem [subjectType=" + subjectType + ", retentionType=" + retentionType + ", subjectId="
				+ subjectId + ", itemId=" + itemId + ", nextSameSubject=" + nextSameSubject + "]";
	}
}

/*
 * Applies a data-retention run to one organisation. It removes or blanks that organisation's
 * due-diligence data, notes, condition remarks, mail archive, documents and per-subject intake
 * answers, and it can flag the organisation as deleted. process drives all of this on one pooled
 * JDBC connection. It takes the retention item list from the "Retention" dataset and sends each
 * item to a delete or anonymize path, chosen by the item's type and the ProcessMode. Files that
 * must go are only collected in iFileList while the statements run, and they are removed from disk
 * after the commit. In SIMULATE mode the per-item and document steps only log their statements,
 * but the four organisation-wide cleanup steps at the start of process run in both modes.
 */
package nl.lanmenix.jobs.retention;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.buildersenperformers.xam.engine.dataset.jdbc.ListGeneric;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.buildersenperformers.xam.engine.sql.JdbcBase;
import nl.buildersenperformers.xam.engine.sql.NamedParameterStatement;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Extends JdbcBase for its connection handling: the constructor calls initPool, and process takes
 * one connection with getConnection and hands it back with returnConnection.
 */
public class RetentionProcessor extends JdbcBase {
	
	private static final String SQL_PREFIX = "SQL: ";

	private static final String ERROR_LOADING_SQL_RESOURCE = "Error loading sql resource";

	/**
	 * Column alias that holds a relative file path, both in the nota query below and in the rows
	 * that ListLargeText returns.
	 */
	private static final String FILE_NAME = "file_name";

	public static final String SOURCECODE_VERSION 					= "$Revision: 1.5 $";
	private static Logger 		log4j 								= Log4jUtil.createLogger();
	/**
	 * Receives the start and complete messages that bracket each retention step. It is static, so
	 * every instance writes to the same process log.
	 */
	private static ProcessLogger iProcessLogger = ProcessLogManager.getLogger(RetentionProcessor.class);
	
    /**
     * In SIMULATE, the per-item, fin-fact and document steps only bind and log their statements.
     * In PROCESS, those steps execute, and the run then commits, deletes the collected files and
     * updates the retention status.
     */
    public enum ProcessMode{
    	SIMULATE,
    	PROCESS
    }

	private int iOrganisationId;
	private ProcessMode iProcessMode = ProcessMode.SIMULATE;
	private XamEngine iXE = null;
	private Dataset iRetentionDS = null;
	private String iResult = null;
	/**
	 * Base directory for large-text files. The constructor makes it end in the platform separator,
	 * so a relative file_name can be appended directly.
	 */
	private String iXamFilesBase = null;
	
	/**
	 * Prepared once per process call from a classpath SQL resource and reused for every anonymized
	 * item; only subject_id is rebound each time.
	 */
	private NamedParameterStatement iAnonymizeSql = null;
	private NamedParameterStatement iAnonymizeActualSql = null;
	
	private boolean iMarkAsDeleted = true; // Default is to mark organisation as deleted when complete
	
	/**
	 * Files scheduled for deletion during the transaction. An entry is added only after its parent
	 * directory proved writable, and it is deleted from disk only after the commit.
	 */
	List<Path> iFileList = null;

	// Constructor for creating a RetentionProcessor instance with a specified organization ID and process mode
	public RetentionProcessor(int pOrganisationId, ProcessMode pProcessMode) {
		// Delegates with pMarkAsDeleted true, so a PROCESS run may flag the organisation as
		// deleted at its end.
		this(pOrganisationId, pProcessMode, true);
	}
	
	public RetentionProcessor(int pOrganisationId, ProcessMode pProcessMode, boolean pMarkAsDeleted) {
		iOrganisationId = pOrganisationId;
		iProcessMode = pProcessMode;
		iMarkAsDeleted = pMarkAsDeleted;
	    // Creates the engine and looks up the Retention dataset, which supplies the ListItems,
	    // ListLargeText and SetRetentionStatus operations used below.
	    iXE = new XamEngine();
	    iRetentionDS = iXE.getDataset("Retention");
	    iXamFilesBase = ConfigurationProperties.get().get("DD_TEXT_FILE_PATH");
	    // Example: a configured path of /data/xam becomes /data/xam/, so appending
	    // 4/8/4821_nota_toelichting gives /data/xam/4/8/4821_nota_toelichting.
	    if(!iXamFilesBase.endsWith(File.separator)){
	    		iXamFilesBase += File.separator;
	    	}
	    if(log4j.isDebugEnabled())log4j.debug("xamFilesBase: "+ iXamFilesBase);
		String lDefaultPoolName = ConfigurationProperties.get().get("xam.jdbcPoolName");
		     if(log4j.isDebugEnabled())log4j.debug("defaultJdbcConnectionName: "+lDefaultPoolName);
		     // Sets up the pool named by xam.jdbcPoolName, from which getConnection in process
		     // later draws.
		     initPool(lDefaultPoolName);
		iFileList = new ArrayList<>();
		
	}
	
	// Processes the retention of the organization; in PROCESS mode the changes are committed and collected files deleted.
	public void process() throws OperationException {
		
		// Logged before any work starts. The matching complete message further down is reached
		// only when the whole run, including the commit in PROCESS mode, did not throw.
		iProcessLogger.start("Processing retention for org_id: " + iOrganisationId + " mode: " + iProcessMode.toString());
		
		Operation lList = iRetentionDS.getOperation("ListItems");
		lList.setParameter("org_id", iOrganisationId);
		// The empty braces create an anonymous subclass, which records RetentionItem as the type
		// argument of its generic superclass, where reflection can read it.
		ListGeneric<RetentionItem> itemListFiler = new ListGeneric<RetentionItem>(lList) {};
		// The items are fetched before the connection is taken. An empty list still runs the
		// organisation-wide cleanup, the document step and, in PROCESS mode, the status check.
		List<RetentionItem> itemList = itemListFiler.execute();
		
		Connection conn= null;
		
		try{
			
			// Every statement below shares this connection, so the commit further down and the
			// rollback in the catch cover all of them.
			conn = this.getConnection();
			
            //create anom statement
            try (InputStream is = this.getClass().getResourceAsStream("/nl/lanmenix/jobs/retention/anonymize_xam_intake_answer.sql")) {
				String lSql = IOUtil.toString(is);
				iAnonymizeSql = new NamedParameterStatement(conn, lSql);
			} catch (IOException e) {
				   log4j.error(ERROR_LOADING_SQL_RESOURCE, e);
				   throw new OperationException(ERROR_LOADING_SQL_RESOURCE, e);

			}
            
            //create anom actual statement
            try (InputStream is = this.getClass().getResourceAsStream("/nl/lanmenix/jobs/retention/anonymize_xam_intake_answer_actual.sql")) {
				String lSql = IOUtil.toString(is);
				iAnonymizeActualSql = new NamedParameterStatement(conn, lSql);
			} catch (IOException e) {
				log4j.error(ERROR_LOADING_SQL_RESOURCE, e);
				throw new OperationException(ERROR_LOADING_SQL_RESOURCE, e);
			}
            
			//remove CDD information
            removeCDD(iOrganisationId, conn);
            
            //remove notities and gespreksverslagen
            removeNotities(iOrganisationId, conn);

            //remove toelichting op project voorwaarden and finronde voorwaarden
            removeVoorwaardenToelichting(iOrganisationId, conn);
            
            //delete email archief
            deleteEmailArchief(iOrganisationId, conn);
            
			// The four cleanup calls above do not check iProcessMode, so their statements run in
			// SIMULATE as well as PROCESS mode. Each item then passes three separate checks. A
			// vp_fin_ronde subject has its fin facts handled first and can then also be deleted or
			// anonymized by its retention type. A retention type other than exactly "delete" or
			// "anonymize" triggers nothing further.
			for (RetentionItem item : itemList) {
				
				if(item.getSubjectType().equals("vp_fin_ronde")) {
					if(iProcessMode.equals(ProcessMode.PROCESS)){
						anonymizeGrfFinFact(item, conn);
					}else{
						anonymizeGrfFinFactSimulate(item, conn);
					}
				}				
				
				if(item.getRetentionType().equals("delete")){
					if(iProcessMode.equals(ProcessMode.PROCESS)){
						delete(item, conn);
					}else{
						deleteSimulate(item, conn);
					}
				}
				
				if(item.getRetentionType().equals("anonymize")){
					if(iProcessMode.equals(ProcessMode.PROCESS)){
						anonymize(item, conn);
					}else{
						anonymizeSimulate(item, conn);
					}
				}
			}
			
			//delete all documents
			if(iProcessMode.equals(ProcessMode.PROCESS)){
				// Documents are removed once for the whole organisation, after the item loop,
				// rather than per item.
				deleteAllDocuments(iOrganisationId, conn);
			}else{
				deleteAllDocumentsSimulate(iOrganisationId, conn);
			}
			
			// Mark organization as deleted if o_status is empty or 0 (only in PROCESS mode)
			// Only mark as deleted if both iMarkAsDeleted is true AND o_status is empty
			if(iProcessMode.equals(ProcessMode.PROCESS)){
				// Runs only in PROCESS mode and inside the same transaction, so the deleted flag
				// is committed together with the removals.
				try{
					String checkStatusSql = "SELECT o_status FROM vp_organisation WHERE org_id = :org_id";
					NamedParameterStatement checkStatusStmt = new NamedParameterStatement(conn, checkStatusSql);
					checkStatusStmt.setInt("org_id", iOrganisationId);
					log4j.info("SQL: " + checkStatusStmt.getStatement().toString());
					ResultSet statusRs = checkStatusStmt.executeQuery();
					// When no organisation row matches, neither the update nor any of the log
					// lines below runs.
					if(statusRs.next()){
					// getInt returns 0 for SQL NULL, so wasNull is checked right after it to tell
					// a missing status from a stored zero; both count as empty. Example: o_status
					// NULL with iMarkAsDeleted true sets deleted to 1, while o_status 3 leaves the
					// row untouched.
					Integer orgStatus = statusRs.getInt("o_status");
					    if((statusRs.wasNull() || orgStatus == 0) && iMarkAsDeleted){
					    	log4j.info("Marking organisation " + iOrganisationId + " as deleted because o_status is empty");
					    	String updateSql = "UPDATE vp_organisation SET deleted = 1 WHERE org_id = :org_id";
					    	NamedParameterStatement updateStmt = new NamedParameterStatement(conn, updateSql);
					    	updateStmt.setInt("org_id", iOrganisationId);
					    	log4j.info("SQL: " + updateStmt.getStatement().toString());
					    	updateStmt.executeUpdate();
					    	log4j.info("Organisation " + iOrganisationId + " marked as deleted");
					    }else{
					    	// Reached either because the status is empty but iMarkAsDeleted is
					    	// false, or because the status holds a non-zero value.
					    	if(statusRs.wasNull() || orgStatus == 0){
					    		log4j.info("Organisation " + iOrganisationId + " has empty o_status but marking as deleted is disabled");
					    	}else{
					    		log4j.info("Organisation " + iOrganisationId + " has o_status = " + orgStatus + ", not marking as deleted");
					    	}
					    }
					}
					statusRs.close();
				}catch(SQLException e){
					String msg = "Error checking organisation status: " + e.getMessage();
					log4j.error(msg, e);
					throw new OperationException(msg, e);
				}
			
				log4j.info("Processed retention for org_id: " + iOrganisationId + " mode: " + iProcessMode.toString());
				// Files are touched only after this commit, so a failed or rolled-back transaction
				// never leaves database rows whose files are already gone.
				conn.commit();
				
				//delete files
				try{
					// A failure is only logged as a warning and does not undo the commit. Because
					// the try surrounds the whole loop, the first file that fails also stops
					// deletion of every file after it.
					for(Path lFile : iFileList){
						log4j.info("Deleting file: " + lFile.toString());
						Files.deleteIfExists(lFile);
					}
				}catch(IOException | SecurityException e){
					log4j.warn("Error deleting files", e);
				}
				
				// Sets the retention status to 4 through the dataset after the files are handled.
				// If this throws, the catch below still calls rollback, but that cannot undo work
				// that was already committed.
				Operation lOp = iRetentionDS.getOperation("SetRetentionStatus");
				lOp.setParameter("org_id", iOrganisationId);
				lOp.setParameter("status", 4);
				lOp.executeAsValueMap();
				
				log4j.info("Finished processing retention for org_id: " + iOrganisationId + " mode: " + iProcessMode.toString());
			}
			// Assigned only when no exception escaped, so getResult returns null until a call to
			// process gets this far.
			iResult = "Done";
			
		}catch(Exception e){
			// Every exception from the block lands here, including the OperationExceptions thrown
			// by the helper methods. Rollback discards the uncommitted statements before the error
			// is rethrown.
			if(conn != null){
				try {
					conn.rollback();
				} catch (SQLException e1) {
					log4j.error("Error rolling back", e1);
					// If the rollback itself fails, this exception is thrown instead, and it
					// carries only the rollback failure as its cause.
					throw new OperationException("Error rolling back", e1);
				}
			}
			String msg = "Error processing items: " + e.getMessage();
			log4j.error(msg, e);
			throw new OperationException(msg, e);
		}finally{
			if(conn != null){
				// The connection goes back to the pool whether the run succeeded or failed.
				returnConnection(conn);
			}
		}
		// Not reached when an exception was thrown, so a failed run logs no completion message.
		iProcessLogger.complete("Processed retention for org_id: " + iOrganisationId + " mode: " + iProcessMode.toString());
	}
	
	// Delete email archief for an organization
	private void deleteEmailArchief(int pOrganisationId, Connection conn) throws OperationException {
		// First, delete the mail attachments
		iProcessLogger.start("Deleting email archief for org_id: " + pOrganisationId);
		// Attachments are found through their mail rows by message_id. They must therefore be
		// removed while vp_org_mail still holds the organisation's mails; deleting the mails first
		// would leave these attachments unmatched.
		String sql = "DELETE FROM vp_org_mail_attachment oma WHERE exists (SELECT 1 FROM vp_org_mail om WHERE om.org_id = :org_id AND om.message_id = oma.message_id)";
		try {
			NamedParameterStatement lStatement = new NamedParameterStatement(conn, sql);
			lStatement.setInt("org_id", pOrganisationId);
			log4j.debug("SQL: : " + lStatement.toString());
			lStatement.executeUpdate();

			// The second statement is assigned inside the first try and run in the next block,
			// which is reached only when the attachment delete succeeded.
			sql = "DELETE FROM vp_org_mail om WHERE om.org_id = :org_id";
		} catch (SQLException e) {
			String msg = "Error deleting email archief for org_id: " + pOrganisationId;
			log4j.error(msg, e);
			throw new OperationException(msg, e);
		}
		
		// Then, delete the mail id's
		try {
			NamedParameterStatement lStatement = new NamedParameterStatement(conn, sql);
			lStatement.setInt("org_id", pOrganisationId);
			log4j.debug("SQL: : " + lStatement.toString());
			lStatement.executeUpdate();	
		} catch (SQLException e) {
			String msg = "Error deleting email archief for org_id: " + pOrganisationId;
			log4j.error(msg, e);
			throw new OperationException(msg, e);
		}
		
		iProcessLogger.complete("Deleted email archief for org_id: " + pOrganisationId);
	}

	// Remove notities/gespreksverslagen for an organization
	private void removeNotities(int pOrganisationId, Connection conn) throws OperationException {
		
		iProcessLogger.start("Removing notities/gespreksverslagen for org_id: " + pOrganisationId);
		
		// The lookup below either replaces this 0 or throws, so the deletes never run with context
		// 0.
		int lContextId = 0;
		
		String sql= "";
		
		// Subquery listing the distinct subjects of the organisation itself and of each of its
		// projects and financing rounds, all taken from the org_proj_fr rows for this org_id. It
		// is inlined into each of the three deletes, which is why each of them binds org_id as
		// well as context_id.
		String subjectSql = "SELECT\r\n" + 
				"\tDISTINCT \r\n" + 
				"    s.subject_id\r\n" +
				"FROM org_proj_fr opf\r\n" + 
				"JOIN xam_subject s ON \r\n" + 
				"\t(s.ext_id=opf.org_id AND s.type='vp_organisation') OR\r\n" + 
				"    (s.ext_id=opf.proj_id AND s.type='vp_project') OR\r\n" + 
				"    (s.ext_id=opf.fr_id AND s.type='vp_fin_ronde')\r\n" + 
				"WHERE opf.org_id=:org_id";
		
		//Get context_id for notities/gespreksverslagen
		sql = "SELECT context_id FROM xam_context WHERE context_code = 'NOTE'";
		
		// Only the first row with context code NOTE is used. If there is no such row, the run is
		// aborted with an OperationException.
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			log4j.info("SQL: " + lNPS.getStatement().toString());
			ResultSet lRS = lNPS.executeQuery();
			if(lRS.next()){
				lContextId = lRS.getInt("context_id");
			}else{
				log4j.error("No context_id found for context_code: NOTE");
				throw new OperationException("No context_id found for context_code: NOTE");
			}
		}catch(SQLException e){
			log4j.error("Error getting context_id for context_code: NOTE", e);
			throw new OperationException("Error getting context_id for context_code: NOTE", e);
		}
		
		//xam_intake_answer
		sql = "DELETE FROM xam_intake_answer WHERE subject_id IN (" + subjectSql + ") AND context_id = :context_id";
		// Answer rows are deleted before the xam_intake rows they belong to. All three deletes are
		// limited to the NOTE context, so the same subjects' intakes in other contexts stay.
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("org_id", pOrganisationId);
			lNPS.setInt("context_id", lContextId);
			log4j.info("SQL: " + lNPS.getStatement().toString());
			lNPS.executeUpdate();
		}catch(SQLException e){
			log4j.error("Error removing notities/gespreksverslagen for org_id: " + pOrganisationId, e);
			throw new OperationException("Error removing notities/gespreksverslagen for org_id: " + pOrganisationId, e);
		}
		
		//xam_intake_answer_actual
		sql = "DELETE FROM xam_intake_answer_actual WHERE subject_id IN (" + subjectSql + ") AND context_id = :context_id";
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("org_id", pOrganisationId);
			lNPS.setInt("context_id", lContextId);
			log4j.info("SQL: " + lNPS.getStatement().toString());
			lNPS.executeUpdate();
		}catch(SQLException e){
			log4j.error("Error removing notities/gespreksverslagen for org_id: " + pOrganisationId, e);
			throw new OperationException("Error removing notities/gespreksverslagen for org_id: " + pOrganisationId, e);
		}
		
		//xam_intake
		sql = "DELETE FROM xam_intake WHERE subject_id  IN (" + subjectSql + ") AND context_id = :context_id";
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("org_id", pOrganisationId);
			lNPS.setInt("context_id", lContextId);
			log4j.info("SQL: " + lNPS.getStatement().toString());
			lNPS.executeUpdate();
		}catch(SQLException e){
			log4j.error("Error removing notities/gespreksverslagen for org_id: " + pOrganisationId, e);
			throw new OperationException("Error removing notities/gespreksverslagen for org_id: " + pOrganisationId, e);
		}
		
		iProcessLogger.complete("Removed notities/gespreksverslagen for org_id: " + pOrganisationId);
	}
	
	/**
	 * Blanks the toelichting text of every condition row that belongs to the organisation's
	 * projects and to their financing rounds. It sets the text to an empty string rather than
	 * null, runs in both process modes and logs no start or complete message.
	 */
	private void removeVoorwaardenToelichting(int pOrganisationId, Connection conn) throws OperationException {
		// Remove toelichting from vp_project_voorwaarden 
		String sql="UPDATE vp_project_voorwaarden SET toelichting = '' WHERE proj_id IN (SELECT\r\n" + 
				"\tp.proj_id\r\n" + 
				"FROM vp_project p\r\n" + 
				"WHERE p.org_id=:org_id\r\n" + 
				")";
		
		// As elsewhere in this class, the second statement is assigned inside the first try, so
		// the financing-round update runs only if the project update succeeded.
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("org_id", pOrganisationId);
			log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			
			// Remove toelichting from vp_fin_ronde_voorwaarden
			sql="UPDATE vp_fin_ronde_voorwaarden SET toelichting = '' WHERE fin_ronde_id IN (SELECT\r\n" + 
					"\tfr.fr_id\r\n" + 
					"FROM vp_project p\r\n" + 
					"JOIn vp_fin_ronde fr ON fr.proj_id=p.proj_id\r\n" + 
					"WHERE p.org_id=:org_id\r\n" + 
					")";
		}catch(SQLException e){
			log4j.error("Error removing project voorwaarde toelichting", e);
			throw new OperationException("Error removing project toelichting", e);
		}
		
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("org_id", pOrganisationId);
			log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
			lNPS.executeUpdate();	
		}catch(SQLException e){
			log4j.error("Error removing finronde voorwaarde toelichting", e);
			throw new OperationException("Error removing finronde toelichting", e);
		}
		
	}
	
	// Remove CDD information for an organization
	private void removeCDD(int pOrganisationId, Connection conn) throws OperationException {
		
		iProcessLogger.start("Removing CDD for org_id: " + pOrganisationId,1);
		
		int lSubjectId = 0;
		
		
		//first get subject id for organisation
		String sql = "SELECT subject_id FROM xam_subject WHERE ext_id = :org_id AND type='vp_organisation'";
		// Looks up the organisation's own subject and uses only the first row. If there is no row,
		// the run is aborted, so an organisation without a vp_organisation subject cannot be
		// processed.
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("org_id", pOrganisationId);
			log4j.info("SQL: " + lNPS.getStatement().toString());
			ResultSet lRS = lNPS.executeQuery();
			if(lRS.next()){
				lSubjectId = lRS.getInt("subject_id");
			}else{
				log4j.error("No subject_id found for org_id: " + pOrganisationId);
				throw new OperationException("No subject_id found for org_id: " + pOrganisationId);
			}
			//delete vp_cdd_orgs
			sql = "DELETE FROM vp_cdd_orgs WHERE subject_id = :subject_id";
		}catch(SQLException e){
			log4j.error("Error getting subject_id for org_id: " + pOrganisationId, e);
			throw new OperationException("Error getting subject_id for org_id: " + pOrganisationId, e);
		}
		
		// Each block runs the statement that the previous block assigned and then assigns the next
		// one. The five statements therefore run strictly in order and stop at the first failure.
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("subject_id", lSubjectId);
			log4j.info("SQL: " + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			//remove records from xam_intake_answer
			sql = "DELETE FROM xam_intake_answer ia USING vp_cdd cdd WHERE cdd.subject_id = :subject_id AND cdd.xam_intake_id = ia.intake_id";
		}catch(SQLException e){
			log4j.error("Error removing records from vp_cdd_orgs for org_id: " + pOrganisationId, e);
			throw new OperationException("Error removing records from vp_cdd_orgs for org_id: " + pOrganisationId, e);
		}
		
		// The answer and intake deletes use PostgreSQL DELETE ... USING to reach the intakes
		// through vp_cdd.xam_intake_id. These joins need the vp_cdd rows to find the intake ids.
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("subject_id", lSubjectId);
			log4j.info("SQL: " + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			//remove records from xam_intake_answer_actual
			sql = "DELETE FROM xam_intake_answer_actual ia USING vp_cdd cdd WHERE cdd.subject_id = :subject_id AND cdd.xam_intake_id = ia.intake_id";
		}catch(SQLException e){
			log4j.error("Error removing cdd records from xam_intake_answer for org_id: " + pOrganisationId, e);
			throw new OperationException("Error removing cdd records from xam_intake_answer for org_id: " + pOrganisationId, e);
		}
		
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("subject_id", lSubjectId);
			log4j.info("SQL: " + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			//remove records from xam_intake
			sql = "DELETE FROM xam_intake x USING vp_cdd cdd WHERE cdd.subject_id = :subject_id AND cdd.xam_intake_id = x.intake_id";
		}catch(SQLException e){
			log4j.error("Error removing cdd records from xam_intake_answer_actual for org_id: " + pOrganisationId, e);
			throw new OperationException("Error removing cdd records from xam_intake_answer_actual for org_id: " + pOrganisationId, e);
		}
		
		try {
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("subject_id", lSubjectId);
			log4j.info("SQL: " + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			//remove records from vp_cdd
			sql = "DELETE FROM vp_cdd c WHERE c.subject_id = :subject_id";
		}catch(SQLException e){
			log4j.error("Error removing cdd records from xam_intake for org_id: " + pOrganisationId, e);
			throw new OperationException("Error removing cdd records from xam_intake for org_id: " + pOrganisationId, e);
		}
		
		// vp_cdd goes last because the three joins above read its rows; deleting it earlier would
		// leave those intakes unmatched.
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("subject_id", lSubjectId);
			log4j.info("SQL: " + lNPS.getStatement().toString());
			lNPS.executeUpdate();
		}catch(SQLException e){
			log4j.error("Error removing cdd records for org_id: " + pOrganisationId, e);
			throw new OperationException("Error removing cdd records for org_id: " + pOrganisationId, e);
		}
		
		iProcessLogger.complete("Removed CDD for org_id: " + pOrganisationId,1);
	}
	
	/**
	 * Binds subject_id on both statements and logs them, but executes neither, so grf_fin_fact and
	 * its history stay unchanged. Unlike anonymizeGrfFinFact, it does not look up nota files.
	 */
	private void anonymizeGrfFinFactSimulate(RetentionItem item, Connection conn) throws OperationException{
		iProcessLogger.start("Anonymizing (simulated) grf_fin_fact for fr_id: " + item.getItemId(),1);
		String lSql = "UPDATE grf_fin_fact SET fact_description = null WHERE subject_id = :subject_id";

		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, lSql);
			lNPS.setInt("subject_id", item.getSubjectId());
			log4j.info("SQL: " + lNPS.getStatement().toString());
			iProcessLogger.complete("Anonymized grf_fin_fact for fr_id: " + item.getItemId(),1);
			
			lSql = "UPDATE grf_fin_fact_history SET description = null WHERE subject_id = :subject_id";
		}catch(SQLException e){
			log4j.error("Error anonymizing grf_fin_fact for fr_id: " + item.getItemId(), e);
			throw new OperationException("Error anonymizing grf_fin_fact for fr_id: " + item.getItemId(), e);
		}
		
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, lSql);
			lNPS.setInt("subject_id", item.getSubjectId());
			log4j.info("SQL: " + lNPS.getStatement().toString());
			iProcessLogger.complete("Anonymized fin fact history for fr_id: " + item.getItemId(),1);
	
		}catch(SQLException e){
			log4j.error("Error anonymizing history for fr_id: " + item.getItemId(), e);
			throw new OperationException("Error anonymizing fin fact history for fr_id: " + item.getItemId(), e);
		}
		iProcessLogger.complete("Anonymized (simulated) grf_fin_fact for fr_id: " + item.getItemId(),1);
	}
	
	// Anonymize grf_fin_fact for a specific item
	private void anonymizeGrfFinFact(RetentionItem item, Connection conn) throws OperationException {
		// Clears the fact descriptions of the financing round's subject in grf_fin_fact and in its
		// history, then queues that round's nota remark files for deletion.
		iProcessLogger.start("Anonymizing grf_fin_fact for fr_id: " + item.getItemId(),1);
		
		String lSql = "UPDATE grf_fin_fact SET fact_description = null WHERE subject_id = :subject_id";
		
		
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, lSql);
			lNPS.setInt("subject_id", item.getSubjectId());
			log4j.info("SQL: " + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			iProcessLogger.complete("Anonymized grf_fin_fact for fr_id: " + item.getItemId(),1);
			lSql = "UPDATE grf_fin_fact_history SET fact_description = null WHERE subject_id = :subject_id";
		}catch(SQLException e){
			log4j.error("Error anonymizing grf_fin_fact for fr_id: " + item.getItemId(), e);
			throw new OperationException("Error anonymizing grf_fin_fact for fr_id: " + item.getItemId(), e);
		}
		
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, lSql);
			lNPS.setInt("subject_id", item.getSubjectId());
			log4j.info("SQL: " + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			iProcessLogger.complete("Anonymized fin fact history for fr_id: " + item.getItemId(),1);
		}catch(SQLException e){
			log4j.error("Error anonymizing history for fr_id: " + item.getItemId(), e);
			throw new OperationException("Error anonymizing fin fact history for fr_id: " + item.getItemId(), e);
		}
		
		//Remove nota notitie files
		iProcessLogger.start("Removing nota notitie files for fr_id: " + item.getItemId(),1);
		// Builds each file path from the nota_id digits: the first digit, a slash, the second
		// digit, a slash, the full id and a suffix. Example: nota_id 4821 gives
		// 4/8/4821_nota_toelichting, which is then appended to iXamFilesBase. The ::varchar cast
		// and the || concatenation are PostgreSQL syntax.
		lSql = "SELECT nota_id, substring(nota_id::varchar from 1 for 1) || '/' || substring(nota_id::varchar from 2 for 1) || '/' || nota_id::text || '_nota_toelichting' file_name  FROM grf_nota WHERE fr_id = :fr_id";
		
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, lSql);
			// The notas are selected by fr_id, bound to the item's id, whereas the two updates
			// above bind the item's subject id.
			lNPS.setInt("fr_id", item.getItemId());
			log4j.info("SQL: " + lNPS.getStatement().toString());
			ResultSet lRS = lNPS.executeQuery();
			
			while(lRS.next()){
				//Delete file
				int lNotaId = lRS.getInt("nota_id");
				String lFileName = lRS.getString(FILE_NAME);
				Path lPath = Paths.get(iXamFilesBase + lRS.getString(FILE_NAME));
				log4j.info("Delete file: " + lPath.toAbsolutePath().toString() + " (" + lRS.getString("nota_id") + ")");
				Path lParent = lPath.getParent();
				// Only the parent directory's write permission is checked, because removing a
				// directory entry needs that permission. A failure throws here, inside the
				// transaction, so nothing is committed for a file that could not be removed later.
				if(Files.isWritable(lParent)){
					// The file is only queued here. Files.deleteIfExists in process removes it
					// after the commit and skips it without error if it no longer exists.
					iFileList.add(lPath);
					log4j.info("Add file to list to delete: " + lPath.toAbsolutePath().toString() + " (" + lRS.getString("nota_id") + ")");
				}else{
					String msg = "Not writable to delete file: " + lPath.toAbsolutePath().toString() + " (" + lRS.getString("nota_id") + ")";
					log4j.error(msg);
					throw new OperationException(msg);
				}				
			}
			lRS.close();
		}catch(SQLException e){
			log4j.error("Error removing nota files for fr_id: " + item.getItemId(), e);
			throw new OperationException("Error removing nota files for fr_id: " + item.getItemId(), e);
		}
		iProcessLogger.complete("Removed nota notitie files for fr_id: " + item.getItemId(),1);
	}
	
	/**
	 * Only logs three document deletes, with the organisation id written into the text. It neither
	 * uses conn nor mentions the workflow, message, transaction and queue tables that
	 * deleteAllDocuments also clears.
	 */
	private void deleteAllDocumentsSimulate(int orgId, Connection conn) {
		iProcessLogger.start("Deleting all documents (simulate) for org_id: " + orgId,1);
		
		log4j.info("DELETE FROM vp_doc_aproved da WHERE EXISTS (SELECT 1 FROM vp_document d WHERE d.doc_id=da.doc_id AND d.org_id=" + orgId + ")");
		log4j.info("DELETE FROM vp_doc_version dv WHERE EXISTS (SELECT 1 FROM vp_document d WHERE d.doc_id=dv.doc_id AND d.org_id=" + orgId + ")");
		log4j.info("DELETE FROM vp_document d WHERE d.org_id=" + orgId);	
		
		iProcessLogger.complete("Deleted all documents (simulate) for org_id: " + orgId,1);
	}
	
	/**
	 * Removes every document of the organisation together with its rows in six dependent tables.
	 * Each of those tables is reached through vp_document.org_id in an EXISTS subquery.
	 */
	private void deleteAllDocuments(int orgId, Connection conn) throws OperationException {
		iProcessLogger.start("Deleting all documents for org_id: " + orgId,1);
		// A single try covers all seven statements, so the first one that fails skips the rest and
		// is reported as one error for the organisation.
		try{
			
			//delete from vp_doc_aproved
			String lSql = "DELETE FROM vp_doc_aproved da WHERE EXISTS (SELECT 1 FROM vp_document d WHERE d.doc_id=da.doc_id AND d.org_id=:org_id)";
			
			NamedParameterStatement lStatement = new NamedParameterStatement(conn, lSql);
			lStatement.setInt("org_id", orgId);
			log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
			lStatement.executeUpdate();
			
			//delete from vp_doc_version
			lSql = "DELETE FROM vp_doc_version dv WHERE EXISTS (SELECT 1 FROM vp_document d WHERE d.doc_id=dv.doc_id AND d.org_id=:org_id)";
			
			lStatement = new NamedParameterStatement(conn, lSql);
			lStatement.setInt("org_id", orgId);
			log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
			lStatement.executeUpdate();
			
			//delete from vp_document_workflow_work
			lSql = "DELETE FROM vp_document_workflow_work dw WHERE EXISTS (SELECT 1 FROM vp_document d WHERE d.doc_id=dw.doc_id AND d.org_id=:org_id)";
			
			lStatement = new NamedParameterStatement(conn, lSql);
			lStatement.setInt("org_id", orgId);
			log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
			lStatement.executeUpdate();
			
			//delete from grf_message
			lSql = "DELETE FROM grf_message gm WHERE EXISTS (SELECT 1 FROM vp_document d WHERE d.doc_id=gm.doc_id AND d.org_id=:org_id)";
			
			lStatement = new NamedParameterStatement(conn, lSql);
			lStatement.setInt("org_id", orgId);
			log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
			lStatement.executeUpdate();
			
			//delete grf_document_trx
			lSql = "DELETE FROM grf_document_trx gd WHERE EXISTS (SELECT 1 FROM vp_document d WHERE d.doc_id=gd.doc_id AND d.org_id=:org_id)";
			
			lStatement = new NamedParameterStatement(conn, lSql);
			lStatement.setInt("org_id", orgId);
			log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
			lStatement.executeUpdate();
			
			//grf_rentenota_queue 
			lSql = "DELETE FROM grf_rentenota_queue gr WHERE EXISTS (SELECT 1 FROM vp_document d WHERE d.doc_id=gr.doc_id AND d.org_id=:org_id)";
			
			lStatement = new NamedParameterStatement(conn, lSql);
			lStatement.setInt("org_id", orgId);
			log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
			lStatement.executeUpdate();
			
			
			//delete from vp_document
			lSql = "DELETE FROM vp_document d WHERE d.org_id=:org_id";
			
			// Deleted last, because each of the six statements above finds its rows through this
			// table's org_id.
			lStatement = new NamedParameterStatement(conn, lSql);
			lStatement.setInt("org_id", orgId);
			log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
			lStatement.executeUpdate();
		}catch(SQLException e){
			log4j.error("Error deleting all documents for org_id: " + orgId, e);
			throw new OperationException("Error deleting all documents for org_id: " + orgId, e);
		}
		iProcessLogger.complete("Deleted all documents for org_id: " + orgId,1);
	}
	
	// Simulate anonymizing a specific item (only logs what would be done)
	private void anonymizeSimulate(RetentionItem item, Connection conn) throws OperationException {
		// Logs what anonymize would do: the file paths of large-text rows marked [LEEG], and the
		// two shared anonymize statements with the subject bound. It queues no files, executes
		// nothing, skips the item's own statement and leaves project conditions untouched.
		iProcessLogger.start("Anonymizing (simulate) item: " + item.toString(),1);
		iProcessLogger.start("Removing large text (simulate) item: " + item.toString(),2);
		List<Map<String, Object>> largeText = getLargeTextItems(item);
		for (Map<String, Object> lText : largeText) {
			// Only rows whose retention_type equals [LEEG] are listed, the same rows whose files
			// anonymize would queue.
			if(lText.get("retention_type").equals("[LEEG]")){
				Path lPath = Paths.get(iXamFilesBase + lText.get(FILE_NAME));
				log4j.info("Delete file: " + lPath.toAbsolutePath().toString() + " (" + lText.toString() + ")");
			}
		}	
		iProcessLogger.complete("Removed large text (simulate) item: " + item.toString(),2);
		iProcessLogger.start("Anonymizing xam_intake_answer (simulate) item: " + item.toString(),2);
        try{
        	// The shared statement from process is rebound but not executed, so process must have
        	// created it before this method runs.
        	NamedParameterStatement lStatement = iAnonymizeSql;
            lStatement.setInt("subject_id", item.getSubjectId());
            log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
            
        }catch(SQLException e){
        	log4j.error("Error anonymizing xam_intake_answer", e);
        	throw new OperationException("Error anonymizing xam_intake_answer", e);
        }
		
		iProcessLogger.complete("Anonymized xam_intake_answer (simulate) item: " + item.toString(),2);
		iProcessLogger.start("Anonymized xam_intake_answer_actual (simulate) item: " + item.toString(),2);
		
		try{
        	NamedParameterStatement lStatement = iAnonymizeActualSql;
            lStatement.setInt("subject_id", item.getSubjectId());
            log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
            
        }catch(SQLException e){
        	log4j.error("Error anonymizing xam_intake_answer", e);
        	throw new OperationException("Error anonymizing xam_intake_answer", e);
        }
		
		iProcessLogger.complete("Anonymized xam_intake_answer_actual (simulate) item: " + item.toString(),2);
		iProcessLogger.complete("Anonymized (simulate) item: " + item.toString(),1);
	}
	
	/**
	 * Logs the file paths of all large-text rows, without the [LEEG] filter, and the deletes that
	 * delete would run, with the subject id written into the text. It leaves out the
	 * contact-person and organisation CDD steps, the alert delete and the activity update that
	 * delete performs.
	 */
	private void deleteSimulate(RetentionItem item, Connection conn) throws OperationException {
		iProcessLogger.start("Deleting (simulate) item: " + item.toString(),1);
		List<Map<String, Object>> largeText = getLargeTextItems(item);
		for (Map<String, Object> lText : largeText) {
			Path lPath = Paths.get(iXamFilesBase + lText.get(FILE_NAME));
			log4j.info("Delete file: " + lPath.toAbsolutePath().toString() + " (" + lText.toString() + ")");
		}
		log4j.info("DELETE FROM xam_intake_answer_actual WHERE subject_id=" + item.getSubjectId());
		log4j.info("DELETE FROM xam_intake_answer WHERE subject_id=" + item.getSubjectId());
		log4j.info(item.getDelStmt());
		log4j.info("DELETE FROM xam_intake WHERE subject_id=" + item.getSubjectId());
		
		
		// Mirrors delete: the subject row is reported only when isNextSameSubject is false.
		if(!item.isNextSameSubject()){
			log4j.info("DELETE FROM xam_subject WHERE subject_id=" + item.getSubjectId());
		}
		iProcessLogger.complete("Deleted (simulate) item: " + item.toString(),1);
	}
	
	// Anonymize for a specific item
	private void anonymize(RetentionItem item, Connection conn) throws OperationException {
		// Runs in this order: project conditions for a project subject, file queueing, the two
		// shared anonymize statements, then the item's own statement. All of them share the
		// process transaction, so a failure in any step rolls back the steps before it.
		iProcessLogger.start("Anonymizing item: " + item.toString(),1);
		
		//Anonymize project voorwaarden
		if(item.getSubjectType().equalsIgnoreCase("VP_PROJECT")){
			anonymizeProjectVoorwaarden(item, conn);
		}
		

		//Remove large text
		List<Map<String, Object>> largeText = getLargeTextItems(item);
		for (Map<String, Object> lText : largeText) {
			// Only large-text rows marked [LEEG] lose their files; other rows keep theirs. Each
			// queued path needs a writable parent directory, otherwise the run is aborted before
			// the commit.
			if(lText.get("retention_type").equals("[LEEG]")){
				Path lPath = Paths.get(iXamFilesBase + lText.get(FILE_NAME));
				log4j.info("Delete file: " + lPath.toAbsolutePath().toString() + " (" + lText.toString() + ")");
				Path lParent = lPath.getParent();
				if(Files.isWritable(lParent)){
					iFileList.add(lPath);
					log4j.info("Add file to list to delete: " + lPath.toAbsolutePath().toString() + " (" + lText.toString() + ")");
				}else{
					String msg = "Not writable to delete file: " + lPath.toAbsolutePath().toString() + " (" + lText.toString() + ")";
					log4j.error(msg);
					throw new OperationException(msg);
				}
			}
		}
		
        //xam_intake_answer
		iProcessLogger.start("Anonymizing xam_intake_answer item: " + item.toString(),2);
        try{
        	// Reuses the statement prepared in process on the same connection, rebinding only
        	// subject_id for this item.
        	NamedParameterStatement lStatement = iAnonymizeSql;
            lStatement.setInt("subject_id", item.getSubjectId());
            log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
            lStatement.executeUpdate();
        }catch(SQLException e){
        	log4j.error("Error anonymizing xam_intake_answer", e);
        	throw new OperationException("Error anonymizing xam_intake_answer", e);
        }
        
		iProcessLogger.complete("Anonymized xam_intake_answer item: " + item.toString(),2);
        
        //xam_intake_answer_actual
		iProcessLogger.start("Anonymizing xam_intake_answer_actual item: " + item.toString(),2);
        try{
        	NamedParameterStatement lStatement = iAnonymizeActualSql;
            lStatement.setInt("subject_id", item.getSubjectId());
            log4j.info(SQL_PREFIX + lStatement.getStatement().toString());
            lStatement.executeUpdate();
        }catch(SQLException e){
        	log4j.error("Error anonymizing xam_intake_answer_actual", e);
        	throw new OperationException("Error anonymizing xam_intake_answer_actual", e);
        }
		iProcessLogger.complete("Anonymized xam_intake_answer_actual item: " + item.toString(),2);
		
        //update based on the item's mv statement
        try{
            // getDelStmt supplies complete SQL text. It is run as given with execute and no
            // parameters bound here; an empty string only logs a warning.
            if(!item.getDelStmt().isEmpty()){
            	NamedParameterStatement lNPS = new NamedParameterStatement(conn, item.getDelStmt());
                log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
                lNPS.execute();
            }else{
                log4j.warn("No update statement found for item: " + item.toString());
            }
        }catch(SQLException e){
            log4j.error("Error updating mv tabel record", e);
        	throw new OperationException("Error updating mv tabel record", e);
        }
		iProcessLogger.complete("Anonymized item: " + item.toString(),1);
		
	}
	
	/**
	 * Sets the remark to null for the project whose id is the item's id. The organisation-wide
	 * pass in removeVoorwaardenToelichting has already set the same column to an empty string.
	 */
	private void anonymizeProjectVoorwaarden(RetentionItem item, Connection conn) throws OperationException{
		iProcessLogger.start("Anonymizing project voorwaarden item: " + item.toString(),1);
		String sql = "UPDATE vp_project_voorwaarden SET toelichting=null WHERE proj_id=:project_id";
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("project_id", item.getItemId());
			log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
			lNPS.executeUpdate();
		}catch(SQLException e){
			String msg = "Error anonymizing project voorwaarden: " + item.toString();
			log4j.error(msg, e);
			throw new OperationException(msg, e);
		}
		iProcessLogger.complete("Anonymized project voorwaarden item: " + item.toString(),1);
	}
	
	/**
	 * Financing-round counterpart of anonymizeProjectVoorwaarden: sets the remark to null on rows
	 * whose fin_ronde_id is the item's id.
	 */
	private void anonymizeFRVoorwaarden(RetentionItem item, Connection conn) throws OperationException{
		iProcessLogger.start("Anonymizing financiele ronde voorwaarden item: " + item.toString(),1);
		String sql = "UPDATE vp_fin_ronde_voorwaarden SET toelichting=null WHERE fin_ronde_id=:fr_id";
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("fr_id", item.getItemId());
			log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
			lNPS.executeUpdate();
		}catch(SQLException e){
			String msg = "Error anonymizing financiele ronde voorwaarden: " + item.toString();
			log4j.error(msg, e);
			throw new OperationException(msg, e);
		}
		iProcessLogger.complete("Anonymized financiele ronde voorwaarden item: " + item.toString(),1);
		
	}
	
	// Delete for a specific item
	private void delete(RetentionItem item, Connection conn) throws OperationException {
		// Removes an item's subject data. It starts with the type-specific links for contact
		// persons and organisations, then handles queued files, answers, the item's own statement,
		// alerts, activity links and intakes, and finally the subject when allowed.
		iProcessLogger.start("Deleting item: " + item.toString(),2);
		
		// A contact person is first unlinked from this organisation only. Its remaining data is
		// removed only when no other organisation still links to it.
		if(item.getSubjectType().equals("vp_contactpersoon")){
			
			
			//delete from vp_org_contactpersoon
			String sql = "DELETE FROM vp_org_contactpersoon WHERE pers_id=:contactpersoon_id AND org_id=:org_id";
			
			try{
				NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
				lNPS.setInt("contactpersoon_id", item.getItemId());
				lNPS.setInt("org_id", iOrganisationId);
				log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
				lNPS.executeUpdate();
			}catch(SQLException e){
				 String msg = "Error removing contactpersoon from organisatie: " + item.toString();
				 log4j.error(msg, e);
				 throw new OperationException(msg, e);
			}
			
			//continue only if no longer connected to any organisation
			log4j.info("Check if can be deleted: " + item.toString());
			// Returning here leaves the contact person's answers, intakes and subject in place,
			// because the count found at least one other organisation link.
			if(!canCPBeDeleted(item, conn)){
				log4j.info("Can not be deleted: " + item.toString());
				iProcessLogger.complete("Can not be deleted: " + item.toString(),2);
				return;
			}
			
			//delete from vp_cdd_orgs
			sql = "DELETE FROM vp_cdd_orgs WHERE cp_id=:contactpersoon_id";
			
			try{
				NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
				lNPS.setInt("contactpersoon_id", item.getItemId());
				log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
				lNPS.executeUpdate();
			}catch(SQLException e){
				 String msg = "Error removing contactpersoon from vp_cdd_orgs: " + item.toString();
				 log4j.error(msg, e);
				 throw new OperationException(msg, e);
			}
		
		//Remove CDD
		}else if(item.getSubjectType().equals("vp_organisation")){
				
				// For an organisation item, the item id is bound as org_id to remove its CDD
				// links. This branch and the contact-person branch are the only type-specific
				// steps.
				String sql = "DELETE FROM vp_cdd_orgs WHERE org_id=:org_id";
				
				try{
					NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
					lNPS.setInt("org_id", item.getItemId());
					log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
					lNPS.executeUpdate();
				}catch(SQLException e){
					String msg = "Error removing organisation from vp_cdd_orgs: " + item.toString();
					log4j.error(msg, e);
					throw new OperationException(msg, e);
				}
			
		}
		
		
        
        String sql = "DELETE FROM xam_intake_answer WHERE subject_id=:subject_id";
        
        try{
        	// Every large-text row of the subject is queued, with no [LEEG] filter. The
        	// writability check runs before any delete in this block, so an unwritable directory
        	// aborts the run before the answers are touched.
        	List<Map<String, Object>> largeText = getLargeTextItems(item);
    		for (Map<String, Object> lText : largeText) {
    			Path lPath = Paths.get(iXamFilesBase + lText.get(FILE_NAME));
    			Path lParent = lPath.getParent();
    			if(Files.isWritable(lParent)){
    				iFileList.add(lPath);
    				log4j.info("Add file to list to delete: " + lPath.toAbsolutePath().toString() + " (" + lText.toString() + ")");
    			}else{
    				String msg = "Not writable to delete file: " + lPath.toAbsolutePath().toString() + " (" + lText.toString() + ")";
    				log4j.error(msg);
    				throw new OperationException(msg);
    			}
    		}
        	
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("subject_id", item.getSubjectId());
			lNPS.executeUpdate();
			
			//xam_intake_answer_actual
			sql = "DELETE FROM xam_intake_answer_actual WHERE subject_id=:subject_id";
			lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("subject_id", item.getSubjectId());
			log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			
			// Delete for mv table
			if(!item.getDelStmt().isEmpty()){
				// The item's own statement is executed as given, with no parameters bound; an
				// empty one only logs a warning.
				lNPS = new NamedParameterStatement(conn, item.getDelStmt());
				log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
				lNPS.executeUpdate();
			}else{
                log4j.warn("No delete statement found for item: " + item.toString());
            }
			
			// Delete alert
			sql = "DELETE FROM vp_alert WHERE subject_id=:subject_id";
			lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("subject_id", item.getSubjectId());
			log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			
			//remove xam_intake_id from activity
			sql="UPDATE vp_activity a " + 
				" SET xam_intake_id=null " + 
				" FROM xam_intake i " + 
				" WHERE a.xam_intake_id=i.intake_id " + 
				" AND i.subject_id=:subject_id";
			// The update finds the affected activities by joining xam_intake, so it must run
			// before the intake rows below are deleted. Activities keep their rows and only lose
			// the intake reference.
			lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("subject_id", item.getSubjectId());
			log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			
			//remove intake
			sql = "DELETE FROM xam_intake WHERE subject_id=:subject_id";
			lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("subject_id", item.getSubjectId());
			log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
			lNPS.executeUpdate();
			
			//remove subject
			if(!item.isNextSameSubject()){
				// Skipped when isNextSameSubject is true. When consecutive items share one
				// subject, the xam_subject row is deleted only with the item whose flag is false.
				sql = "DELETE FROM xam_subject WHERE subject_id=:subject_id";
				lNPS = new NamedParameterStatement(conn, sql);
				lNPS.setInt("subject_id", item.getSubjectId());
				log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
				lNPS.executeUpdate();
			}
		}catch(SQLException e){
            String msg = "Error deleting item: " + item.toString();
			log4j.error(msg, e);
			throw new OperationException(msg, e);
		}
		iProcessLogger.complete("Deleted item: " + item.toString(),2);
	}
	
	/**
	 * Counts the contact person's remaining links in vp_org_contactpersoon after delete removed
	 * this organisation's link. A count of 0 returns true and any positive count returns false.
	 * COUNT(*) always yields one row, so the result of next() is not checked.
	 */
	private boolean canCPBeDeleted(RetentionItem item, Connection conn) throws OperationException{
		//check if contactpersoon is still connected to organisation
		String sql = "SELECT COUNT(*) FROM vp_org_contactpersoon WHERE pers_id=:contactpersoon_id";
		try{
			NamedParameterStatement lNPS = new NamedParameterStatement(conn, sql);
			lNPS.setInt("contactpersoon_id", item.getItemId());
			log4j.info(SQL_PREFIX + lNPS.getStatement().toString());
			ResultSet lRS = lNPS.executeQuery();
			lRS.next();
			int lCount = lRS.getInt(1);
			lRS.close();
			log4j.debug("Count of vp_org_contactpersoon: " + lCount);
			if(lCount <= 0){
				return true;
			}
		}catch(SQLException e){
			String msg = "Error checking if contactpersoon can be deleted: " + item.toString();
			log4j.error(msg, e);
			throw new OperationException(msg, e);
		}
		return false;
	}
	
	/**
	 * Runs the dataset's ListLargeText operation for the item's subject. Callers read file_name
	 * and retention_type from each returned row, and an empty list means there are no files to
	 * handle.
	 */
	private List <Map<String, Object>> getLargeTextItems(RetentionItem item) throws OperationException {
		 Operation lOp = iRetentionDS.getOperation("ListLargeText");
		 lOp.setParameter("subject_id", item.getSubjectId());
		 return lOp.executeAsValueList();
		
	}
	
	public int getOrganisationId() {
		return iOrganisationId;
	}

	/**
	 * Changes the organisation that the next process call works on; nothing else set up in the
	 * constructor depends on it.
	 */
	public void setOrganisationId(int pOrganisationId) {
		this.iOrganisationId = pOrganisationId;
	}

	public ProcessMode getProcessMode() {
		return iProcessMode;
	}

	/**
	 * Takes effect on the next call to process.
	 */
	public void setProcessMode(ProcessMode pProcessMode) {
		this.iProcessMode = pProcessMode;
	}

	/**
	 * Returns "Done" once a call to process has got through its try block, and null before that.
	 */
	public Object getResult(){
		return iResult;
	}
	
	public boolean isMarkAsDeleted() {
		return iMarkAsDeleted;
	}
	
	/**
	 * Read only at the end of a PROCESS run, where it is combined with an empty or zero o_status.
	 */
	public void setMarkAsDeleted(boolean pMarkAsDeleted) {
		iMarkAsDeleted = pMarkAsDeleted;
	}

}

/*
 * Tests the retention jobs: DetermineRetention sets retention dates for organisations and their
 * linked groups, and ProcessRetention removes or anonymizes data of organisations that are due.
 * Each test reloads the schema with db/example_retention.sql, writes four text files under a fresh
 * temporary folder named by DD_TEXT_FILE_PATH, and compares one row of counts and values from
 * cState taken before and after.
 */
package nl.lanmenix.jobs.retention;

import static nl.lanmenix.jobs.JobsDatabase.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.lanmenix.jobs.JobsDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the retention jobs on db/example_retention.sql.
 */
public class RetentionJobsTest {

	/**
	 * The first three files are expected to be deleted with organisation 10 and the jaarverslag to
	 * stay; the third has no extension.
	 */
	private static final String[] cFiles = { "1/1_toelichting.txt", "2/2_plan.txt", "1/2/12_nota_toelichting", "1/1_jaarverslag.txt" };
	/**
	 * One row holding the answers joined in answer_id order with '-' for null, row counts of the
	 * affected tables, organisation descriptions, the fact description, and
	 * deleted/retention_status of organisation 10.
	 */
	private static final String cState = "SELECT (SELECT string_agg(coalesce(answer, '-'), '|' ORDER BY answer_id) FROM xam_intake_answer), "
			+ "(SELECT count(*) FROM xam_intake), (SELECT count(*) FROM xam_subject), (SELECT count(*) FROM vp_cdd), "
			+ "(SELECT count(*) FROM vp_org_mail_attachment), (SELECT count(*) FROM vp_doc_version), (SELECT count(*) FROM vp_document), "
			+ "(SELECT string_agg(omschrijving, '|') FROM mv_vp_organisation), (SELECT fact_description FROM grf_fin_fact), "
			+ "(SELECT count(*) FROM vp_org_contactpersoon), (SELECT deleted || '/' || retention_status FROM vp_organisation WHERE org_id = 10)";

	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// The example data is passed as the extra statements run after the schema load.
		JobsDatabase.reset(new String(Files.readAllBytes(Paths.get("db/example_retention.sql")), "UTF-8"));
		System.setProperty("DD_TEXT_FILE_PATH", iFolder.getRoot().getPath());
		for (String lFile : cFiles) {
			Path lPath = iFolder.getRoot().toPath().resolve(lFile);
			Files.createDirectories(lPath.getParent());
			Files.write(lPath, "tekst".getBytes());
		}
	}

	/**
	 * pParams are name, value pairs passed on as operation parameters.
	 */
	private List<Map<String, Object>> run(String pOperation, String... pParams) throws Exception {
		Operation lOp = new XamEngine().getDataset("RetentionJobs").getOperation(pOperation);
		for (int i = 0; i < pParams.length; i += 2) {
			lOp.setParameter(pParams[i], pParams[i + 1]);
		}
		return lOp.executeAsValueList();
	}

	private boolean exists(String pFile) {
		return new File(iFolder.getRoot(), pFile).exists();
	}

	@Test
	public void determineRetentionDatesAnAllowedGroupAndResetsAnOrganisationWithAnotherStatus() throws Exception {
		// Twelve result rows; the first has Retention true and the fourth false.
		List<Map<String, Object>> lResult = run("DetermineRetention");
		assertEquals(12, lResult.size());
		assertEquals(true, lResult.get(0).get("Retention"));
		assertEquals(false, lResult.get(3).get("Retention"));
		// 712, the begunstigde of 711's loan, keeps the group's date on its own run
		assertEquals(Arrays.asList("10,2022-06-30,null", "20,null,0", "21,null,0", "711,2100-06-30,null", "712,2100-06-30,null",
				"731,null,0"), rows("SELECT org_id, retention_date, retention_status FROM vp_organisation "
				+ "WHERE org_id IN (10, 20, 21, 711, 712, 731) ORDER BY org_id"));
		// once its link is allowed, the reset of 731 is lifted and it is processed
		JobsDatabase.sql("UPDATE vp_organisation SET o_status = 1003 WHERE org_id = 732");
		run("DetermineRetention");
		run("ProcessRetention", "ProcessMode", "PROCESS");
		// After the second DetermineRetention and the processing, organisation 731 has retention
		// date 1970-01-01 and status 4.
		assertEquals(Arrays.asList("1970-01-01,4"), rows("SELECT retention_date, retention_status FROM vp_organisation WHERE org_id = 731"));
	}

	@Test
	public void determineRetentionGivesSecondDegreeLinksTheLatestDateOfTheGroup() throws Exception {
		// Every organisation but 30 gets status 4, so only 30 and the organisations linked to it
		// get a date, all 30's date with 30 as source.
		JobsDatabase.sql("UPDATE vp_organisation SET retention_status = 4 WHERE org_id <> 30");
		run("DetermineRetention");
		assertEquals(Arrays.asList("30,2025-01-01,30", "31,2025-01-01,30", "32,2025-01-01,30"), rows("SELECT org_id, retention_date, "
				+ "retention_source_org_id FROM vp_organisation WHERE retention_date IS NOT NULL ORDER BY org_id"));
	}

	@Test
	public void processRetentionSimulateChangesNothing() throws Exception {
		// A date in the past makes organisation 10 due for processing.
		JobsDatabase.sql("UPDATE vp_organisation SET retention_date = '2020-01-01' WHERE org_id = 10");
		List<String> lBefore = rows(cState);
		assertEquals("Done", run("ProcessRetention", "ProcessMode", "SIMULATE").get(0).get("Result"));
		// SIMULATE returns Done but leaves the state row and the files unchanged.
		assertEquals(lBefore, rows(cState));
		assertTrue(exists(cFiles[0]) && exists(cFiles[1]) && exists(cFiles[2]));
	}

	@Test
	public void processRetentionProcessesTheOrganisationAndMarksItDeleted() throws Exception {
		JobsDatabase.sql("UPDATE vp_organisation SET retention_date = '2020-01-01' WHERE org_id = 10");
		assertEquals(1, run("ProcessRetention", "ProcessMode", "PROCESS", "MarkForDeletion", "true").size());
		// answers anonymized by retention type, CDD, notes, mails, documents and project subject removed,
		// contact person 501 only unlinked, since organisation 20 still has it
		assertEquals(Arrays.asList("[ANONIEM]|-|KvK 12345678|Jaarverslag,1,14,0,0,0,1,null,null,1,1/4"), rows(cState));
		// Only the link of organisation 20 to contact 501 is left.
		assertEquals(Arrays.asList("20,501"), rows("SELECT * FROM vp_org_contactpersoon"));
		assertFalse(exists(cFiles[0]) || exists(cFiles[1]) || exists(cFiles[2]));
		assertTrue(exists(cFiles[3]));
	}

	@Test
	public void processRetentionWithoutMarkForDeletionKeepsTheOrganisation() throws Exception {
		JobsDatabase.sql("UPDATE vp_organisation SET retention_date = '2020-01-01' WHERE org_id = 10");
		run("ProcessRetention", "ProcessMode", "PROCESS");
		// Without MarkForDeletion organisation 10 gets status 4 but deleted stays 0.
		assertEquals(Arrays.asList("0/4"), rows("SELECT deleted || '/' || retention_status FROM vp_organisation WHERE org_id = 10"));
	}

	@Test
	public void processRetentionRollsBackAFailingStepAndKeepsTheFiles() throws Exception {
		JobsDatabase.sql("UPDATE vp_organisation SET retention_date = '2020-01-01' WHERE org_id = 10");
		List<String> lBefore = rows(cState);
		// the nota file's folder is gone, so it can not be deleted
		Files.delete(iFolder.getRoot().toPath().resolve(cFiles[2]));
		// Files.delete only removes an empty directory, so the file inside is deleted first.
		Files.delete(iFolder.getRoot().toPath().resolve("1/2"));
		try {
			run("ProcessRetention", "ProcessMode", "PROCESS", "MarkForDeletion", "true");
			fail("processed with a nota file that can not be deleted");
		} catch (OperationException e) {
			// The state row equals the one from before the run and the two other files are still
			// there.
			assertEquals(lBefore, rows(cState));
			assertTrue(exists(cFiles[0]) && exists(cFiles[1]));
		}
	}
}

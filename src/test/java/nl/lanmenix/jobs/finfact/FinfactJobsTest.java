/*
 * Tests the daily and yearly Finfact operations on two employees and three loans with end dates
 * relative to today, checking the bookings in grf_rente_log and the queued mails in vp_mail.
 */
package nl.lanmenix.jobs.finfact;

import static nl.lanmenix.jobs.JobsDatabase.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.lanmenix.jobs.JobsDatabase;

import org.junit.Before;
import org.junit.Test;

public class FinfactJobsTest {

	private static final String cLog = "SELECT fr_id, code, waarde, bookdate FROM grf_rente_log ORDER BY log_id";

	@Before
	public void setUp() throws Exception {
		// Loan 1 (PN) ends in 20 days, RC-2 in 10 days and RC-3 in 200 days; RC-2 has fees 120.00
		// and 60.00 (July), RC-3 has 0 and 45.00.
		JobsDatabase.reset(
				"INSERT INTO vp_medewerker VALUES (7, 'jansen', 'jansen@localhost'), (8, 'pietersen', 'p@localhost')",
				"INSERT INTO vp_fin_ronde (fr_id, fr_leningnr, leningsoort, rc_type, mngtfee, mngtfee_juli, einddatum, medewerker_id) VALUES "
						+ "(1, 'L-1', 'PN', NULL, NULL, NULL, current_date + 20, 8), (2, 'RC-2', 'RC', 'C', 120.00, 60.00, current_date + 10, 7), "
						+ "(3, 'RC-3', 'RC', 'D', 0, 45.00, current_date + 200, 8)");
	}

	/**
	 * Always runs as employee 7, with the run date the test gives.
	 */
	private Operation operation(String pName, String pRunDate) throws Exception {
		Operation lOp = new XamEngine().getDataset("Finfact").getOperation(pName);
		lOp.setParameter("medewerker_id", "7");
		lOp.setParameter("rundate", pRunDate);
		return lOp;
	}

	@Test
	public void dailyFinfactBooksTheAflossingenDueOnTheRunDateAndSkipsZero() throws Exception {
		JobsDatabase.sql("INSERT INTO grf_aflossing (fr_id, periode, datum, aflossingsbedrag) VALUES "
				+ "(1, 1, '2026-01-31', 500.00), (1, 2, '2026-02-28', 500.00), (2, 1, '2026-01-31', 0)");
		// Only loan 1's 500.00 due on 2026-01-31 is booked; its February period is not due yet and
		// loan 2's zero amount is skipped, so one result row.
		assertEquals(1, operation("DailyFinfact", "2026-01-31").executeAsValueList().size());
		assertEquals(Arrays.asList("1,AFLOSSING_LENING,500.00,2026-01-31"), rows(cLog));
	}

	/**
	 * Without medewerker_id the operation fails with a NumberFormatException, so the id is read as
	 * a number.
	 */
	@Test(expected = NumberFormatException.class)
	public void dailyFinfactNeedsAMedewerkerId() throws Exception {
		Operation lOp = new XamEngine().getDataset("Finfact").getOperation("DailyFinfact");
		lOp.setParameter("rundate", "2026-01-31");
		lOp.executeAsValueList();
	}

	@Test
	public void dailyWorklistQueuesOneMailPerMedewerkerWithEndDatesWithinThreeMonths() throws Exception {
		// The operation returns null; employee 7 (RC-2, 10 days) and 8 (loan 1, 20 days) each get
		// one mail, while RC-3 at 200 days is beyond three months.
		assertNull(new XamEngine().getDataset("Finfact").getOperation("DailyWorklist").executeAsValueList());
		assertEquals(Arrays.asList("7,jansen@localhost", "8,p@localhost"),
				rows("SELECT medewerker_id, email_to FROM vp_mail ORDER BY mail_id"));
	}

	@Test
	public void yearlyManagementFeeBooksTheJulyFeeFromJuneToNovember() throws Exception {
		// A run date in June books the July fee, 60.00 and 45.00, for both RC loans.
		operation("YearlyManagementFee", "2026-06-01").executeAsValueList();
		assertEquals(Arrays.asList("2,BEHEERSVERGOEDING_RC,60.00,2026-06-01", "3,BEHEERSVERGOEDING_RC,45.00,2026-06-01"), rows(cLog));
	}

	@Test
	public void yearlyManagementFeeBooksTheDecemberFeeOtherwiseAndOnlyPositiveFees() throws Exception {
		// In December the mngtfee column is used, so RC-2 books 120.00 and RC-3's 0 is left out.
		operation("YearlyManagementFee", "2026-12-01").executeAsValueList();
		assertEquals(Arrays.asList("2,BEHEERSVERGOEDING_RC,120.00,2026-12-01"), rows(cLog));
	}
}

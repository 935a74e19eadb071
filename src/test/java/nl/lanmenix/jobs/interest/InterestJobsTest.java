/*
 * Tests the Interest dataset's monthly and yearly bookings on four loans with accrued interest for
 * 2026-01-31 and one row for February that a January run must not book. Each test runs as employee
 * 7 with run date 2026-01-31 and compares grf_rente_log rows in log order.
 */
package nl.lanmenix.jobs.interest;

import static nl.lanmenix.jobs.JobsDatabase.rows;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.lanmenix.jobs.JobsDatabase;
import nl.knowledgeplaza.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class InterestJobsTest {

	private static final String cLog = "SELECT fr_id, code, waarde, bookdate FROM grf_rente_log ORDER BY log_id";

	@Before
	public void setUp() throws Exception {
		// rc_type 'c' is lower case, 'D' and 'X' follow; the 99.00 values are ones that the tested
		// runs must not book.
		JobsDatabase.reset(
				"INSERT INTO vp_fin_ronde (fr_id, fr_leningnr, leningsoort, rc_type) VALUES "
						+ "(1, 'L-1', 'PN', NULL), (2, 'RC-2', 'RC', 'c'), (3, 'RC-3', 'RC', 'D'), (4, 'RC-4', 'RC', 'X')",
				"INSERT INTO grf_opgebouwde_rente (fr_id, bookdate, rente, brente, boeterente, rente_credit, rente_debet) VALUES "
						+ "(1, '2026-01-31', 10.00, 0, 2.50, NULL, NULL), (2, '2026-01-31', 5.00, 1.00, NULL, 50.00, 99.00), "
						+ "(3, '2026-01-31', -7.00, NULL, NULL, 99.00, 30.00), (4, '2026-01-31', 0, 2.00, NULL, NULL, 40.00), "
						+ "(1, '2026-02-28', 99.00, 99.00, 99.00, NULL, NULL)");
	}

	private Operation operation(String pName) throws Exception {
		Operation lOp = new XamEngine().getDataset("Interest").getOperation(pName);
		lOp.setParameter("medewerker_id", "7");
		lOp.setParameter("rundate", "2026-01-31");
		return lOp;
	}

	@Test
	public void monthlyInterestRevenueBooksLeningRcAndBoeterenteWithTheirCodes() throws Exception {
		List<?> lResult = operation("MonthlyInterestRevenue").executeAsValueList();
		// zero amounts skipped, "c" is credit in any case, every other RC_TYPE debit, negatives booked
		assertEquals(Arrays.asList(
				"1,RENTE_LENING,10.00,2026-01-31",
				"2,RENTE_RC_CREDIT,5.00,2026-01-31", "2,BRENTE_RC_CREDIT,1.00,2026-01-31",
				"3,RENTE_RC_DEBET,-7.00,2026-01-31",
				"4,BRENTE_RC_DEBET,2.00,2026-01-31",
				"1,BOETERENTE_LENING,2.50,2026-01-31"), rows(cLog));
		// The six booked amounts also give six result rows and six grf_fin_fact rows for employee
		// 7.
		assertEquals(6, lResult.size());
		assertEquals(6, rows("SELECT * FROM grf_fin_fact WHERE medewerker_id = 7").size());
	}

	@Test
	public void monthlyInterestRevenueWithoutBoeterenteCodeLeavesThePenaltyOut() throws Exception {
		Dataset lInterest = new XamEngine().getDataset("Interest");
		Properties lProperties = new Properties();
		lProperties.setProperty("LeningRenteCode", "R");
		// With a property set holding only LeningRenteCode, loan interest is booked under code R
		// and loan 1's 2.50 boeterente is not booked.
		lInterest.setProperties(lProperties);
		Operation lOp = lInterest.getOperation("MonthlyInterestRevenue");
		lOp.setParameter("medewerker_id", "7");
		lOp.setParameter("rundate", "2026-01-31");
		lOp.executeAsValueList();
		assertEquals(0, rows("SELECT * FROM grf_rente_log WHERE waarde = 2.50").size());
		assertEquals(Arrays.asList("1,R,10.00,2026-01-31"), rows(cLog + " LIMIT 1"));
	}

	@Test
	public void yearlyInterestRCBooksCreditAndDebitAtStartOfYearAndBrenteOnlyForD() throws Exception {
		// Booked on 2026-01-01, the start of the run date's year: rente_credit for the 'c' loan
		// and rente_debet for 'D' and 'X'; RC-2's debet and RC-3's credit of 99.00 are not booked,
		// and RC-3 has no brente to book.
		operation("YearlyInterestRC").executeAsValueList();
		assertEquals(Arrays.asList(
				"2,JAARRENTE_RC_CREDIT,50.00,2026-01-01",
				"3,JAARRENTE_RC_DEBET,30.00,2026-01-01",
				"4,JAARRENTE_RC_DEBET,40.00,2026-01-01"), rows(cLog));
	}

	@Test
	public void yearlyInterestIsTheYearlyRcJob() throws Exception {
		// RC-3 is type D, so its brente of 3.00 is booked as the third log row; RC-4's brente of
		// 2.00 is not, being type X, giving four results.
		JobsDatabase.sql("UPDATE grf_opgebouwde_rente SET brente = 3.00 WHERE fr_id = 3");
		List<?> lResult = operation("YearlyInterest").executeAsValueList();
		assertEquals(4, lResult.size());
		assertEquals("3,JAARBRENTE_RC_DEBET,3.00,2026-01-01", rows(cLog).get(2));
	}

	@Test
	public void yearlyInterestPNCreatesANotaPerPnLeningWithAflossingenThatYear() throws Exception {
		// The 2026 periods, 100.00 and 150.00, add up to 250.00 booked on the run date; the 2027
		// period is left out.
		JobsDatabase.sql("INSERT INTO grf_aflossing (fr_id, periode, datum, aflossingsbedrag) VALUES "
				+ "(1, 1, '2026-03-31', 100.00), (1, 2, '2026-09-30', 150.00), (1, 3, '2027-03-31', 100.00)");
		List<?> lResult = operation("YearlyInterestPN").executeAsValueList();
		assertEquals(1, lResult.size());
		assertEquals(Arrays.asList("1,AFLOSSING_PN,250.00,2026-01-31"), rows(cLog));
		assertEquals(Arrays.asList("1,7"), rows("SELECT n.fr_id, n.medewerker_id FROM grf_nota n JOIN grf_fin_fact f ON f.nota_id = n.nota_id"));
	}
}

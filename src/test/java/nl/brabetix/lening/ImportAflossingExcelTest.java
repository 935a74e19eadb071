/*
 * Tests the ImportAflossingExcel servlet end to end. An embedded Jetty serves src/main/webapp once
 * per class. Before each test the jobs database is seeded with two loans that have one repayment
 * row each. Each test builds an xlsx workbook with Apache POI in a temporary folder, posts it as
 * multipart through commons-httpclient, and checks the status, the answer body and the
 * grf_aflossing rows. Every request targets loan 1 through P_FR_ID=1, so loan 2's row shows that
 * only the posted loan is touched.
 */
package nl.brabetix.lening;

import static nl.lanmenix.jobs.JobsDatabase.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import nl.lanmenix.jobs.JobsDatabase;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Posts repayment schedules to the servlet, deployed by its web.xml in an embedded Jetty.
 */
public class ImportAflossingExcelTest {

	@ClassRule
	public static TemporaryFolder cFolder = new TemporaryFolder();
	private static Server cServer;
	private static String cUrl;

	@BeforeClass
	public static void startJetty() throws Exception {
		// Port 0 lets the server take any free port, which startJetty reads back from the first
		// connector to build cUrl.
		cServer = new Server(0);
		WebAppContext lContext = new WebAppContext("src/main/webapp", "/");
		// With parent priority the webapp's classes are taken from the test classpath first.
		lContext.setParentLoaderPriority(true);
		cServer.setHandler(lContext);
		cServer.start();
		cUrl = "http://localhost:" + ((ServerConnector) cServer.getConnectors()[0]).getLocalPort() + "/ImportAflossingExcel?P_FR_ID=1";
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		cServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		// Loan 1 starts with period 1 of amount 5 and loan 2 with period 1 of amount 7.
		JobsDatabase.reset("INSERT INTO vp_fin_ronde (fr_id, fr_leningnr) VALUES (1, 'L-1'), (2, 'L-2')",
				"INSERT INTO grf_aflossing (fr_id, periode, datum, aflossingsbedrag) VALUES (1, 1, '2020-01-01', 5), (2, 1, '2020-01-01', 7)");
	}

	/** A sheet with a header row and the given rows of periode, datum and aflossingsbedrag. */
	private File excel(Object[]... pRows) throws Exception {
		File lFile = cFolder.newFile();
		try (XSSFWorkbook lWorkbook = new XSSFWorkbook(); FileOutputStream lOut = new FileOutputStream(lFile)) {
			XSSFSheet lSheet = lWorkbook.createSheet();
			Row lHeader = lSheet.createRow(0);
			lHeader.createCell(0).setCellValue("Periode");
			lHeader.createCell(1).setCellValue("Datum");
			lHeader.createCell(2).setCellValue("Aflossingsbedrag");
			// Data rows start at sheet row 1, under the header; each given row must hold at least
			// three values, and only the first three are written.
			for (int i = 0; i < pRows.length; i++) {
				Row lRow = lSheet.createRow(i + 1);
				for (int j = 0; j < 3; j++) {
					Object lValue = pRows[i][j];
					// The cell type follows the Java type: Double gives a number, a Date a date
					// value, and anything else is cast to String, so another type throws
					// ClassCastException.
					if (lValue instanceof Double) {
						lRow.createCell(j).setCellValue((Double) lValue);
					} else if (lValue instanceof java.util.Date) {
						lRow.createCell(j).setCellValue((java.util.Date) lValue);
					} else {
						lRow.createCell(j).setCellValue((String) lValue);
					}
				}
			}
			lWorkbook.write(lOut);
		}
		return lFile;
	}

	private static java.util.Date date(String pIso) {
		// java.sql.Date is a java.util.Date, so these values take the date branch in excel.
		return java.sql.Date.valueOf(pIso);
	}

	/** Posts the parts; returns the status and the answer. */
	private String[] post(Part... pParts) throws Exception {
		PostMethod lPost = new PostMethod(cUrl);
		lPost.setRequestEntity(new MultipartRequestEntity(pParts, lPost.getParams()));
		int lStatus = new HttpClient().executeMethod(lPost);
		// The status and the body come back as text so several answers can be checked the same
		// way.
		return new String[] { Integer.toString(lStatus), lPost.getResponseBodyAsString() };
	}

	@Test
	public void anUploadReplacesTheLoansAflossingen() throws Exception {
		File lFile = excel(new Object[] { 1.0, date("2026-01-31"), 500.0 }, new Object[] { 2.0, date("2026-02-28"), 500.0 },
				new Object[] { 3.0, date("2026-03-31"), 250.5 });
		String[] lAnswer = post(new FilePart("upload_import_file", "schema.xlsx", lFile));
		assertEquals("200", lAnswer[0]);
		assertTrue(lAnswer[1], lAnswer[1].contains("\"error\":false") && lAnswer[1].contains("\"name\":\"schema.xlsx\""));
		// Loan 1's seeded period 1 of 5.00 is gone and replaced by the three uploaded periods,
		// while loan 2 keeps its 7.00; amounts are expected with two decimals, so 250.5 reads
		// 250.50.
		assertEquals(Arrays.asList("1,1,2026-01-31,500.00", "1,2,2026-02-28,500.00", "1,3,2026-03-31,250.50", "2,1,2020-01-01,7.00"),
				rows("SELECT fr_id, periode, datum, aflossingsbedrag FROM grf_aflossing ORDER BY fr_id, periode"));
	}

	@Test
	public void aSheetWithoutHeaderRowImportsItsRows() throws Exception {
		File lFile = excel(new Object[] { 1.0, date("2026-01-31"), 500.0 });
		try (XSSFWorkbook lWorkbook = new XSSFWorkbook(lFile)) {
			// Removing row 0 leaves the data row at index 1 with nothing above it, which the
			// import must still read as data.
			lWorkbook.getSheetAt(0).removeRow(lWorkbook.getSheetAt(0).getRow(0));
			File lNoHeader = cFolder.newFile();
			try (FileOutputStream lOut = new FileOutputStream(lNoHeader)) {
				lWorkbook.write(lOut);
			}
			assertEquals("200", post(new FilePart("upload_import_file", "schema.xlsx", lNoHeader))[0]);
		}
		assertEquals(Arrays.asList("1,1,2026-01-31,500.00"), rows("SELECT fr_id, periode, datum, aflossingsbedrag FROM grf_aflossing WHERE fr_id = 1"));
	}

	@Test
	public void aWrongPostAnswersTheErrorJsonWith400() throws Exception {
		// Snapshot taken before all four bad posts; the final comparison shows that none of them
		// changed a row.
		List<String> lBefore = rows("SELECT * FROM grf_aflossing ORDER BY fr_id");
		PostMethod lPlain = new PostMethod(cUrl);
		// A plain form post, not multipart, so no file part can be found.
		lPlain.setRequestEntity(new StringRequestEntity("P_FR_ID=1", "application/x-www-form-urlencoded", "UTF-8"));
		new HttpClient().executeMethod(lPlain);
		File lText = cFolder.newFile("schema.txt");
		Files.write(lText.toPath(), "periode;datum;bedrag".getBytes());
		// The four cases are a non-multipart post, a multipart post without upload_import_file, a
		// text file, and an xlsx whose periode cell holds text instead of a number.
		String[][] lAnswers = {
				{ Integer.toString(lPlain.getStatusCode()), lPlain.getResponseBodyAsString() },
				post(new StringPart("other_field", "x")),
				post(new FilePart("upload_import_file", "schema.txt", lText)),
				post(new FilePart("upload_import_file", "schema.xlsx", excel(new Object[] { "een", date("2026-01-31"), 500.0 }))) };
		for (String[] lAnswer : lAnswers) {
			assertEquals(lAnswer[1], "400", lAnswer[0]);
			// Each error answer must be the JSON wrapped in a textarea element, with error set to
			// true.
			assertTrue(lAnswer[1], lAnswer[1].startsWith("<textarea") && lAnswer[1].contains("\"error\":true"));
		}
		assertEquals(lBefore, rows("SELECT * FROM grf_aflossing ORDER BY fr_id"));
	}
}

/*
 * Tests the Finfact operations that need a local CheyenneServer, which is started once for the
 * class on a free port. Before it starts, system properties point the local and docstore base URLs
 * at that port, the docstore directory at a temporary folder, and the password at a value with
 * URL-special characters. Before each test the database is reset with employee 9, three
 * organisations with one project each, and four loans: three of type PN and one of type RC. Each
 * test then runs one operation through XamEngine and checks table rows and files in the docstore
 * folder.
 */
package nl.lanmenix.jobs.finfact;

import static nl.lanmenix.jobs.JobsDatabase.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.innovationinvestments.cheyenne.server.CheyenneServer;
import nl.lanmenix.jobs.CheyenneLogin;
import nl.lanmenix.jobs.JobsDatabase;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Finfact jobs that log in to the web application, against its stand-in CheyenneServer.
 */
public class CheyenneJobsTest {

	/**
	 * A class rule, so the folder and the docstore inside it are created once and shared by all
	 * tests; files written by one test are still there for the next.
	 */
	@ClassRule
	public static TemporaryFolder cFolder = new TemporaryFolder();
	private static CheyenneServer cServer;
	private static File cDocstore;
	/** The jobs log in with a password that a URL query string would break on. */
	private static final String cPassword = "jobs & co #1+";

	@BeforeClass
	public static void startServer() throws Exception {
		int lPort;
		// Binding to port 0 lets the OS pick a free port; the socket is closed again so that the
		// server can bind that port.
		try (ServerSocket lSocket = new ServerSocket(0)) {
			lPort = lSocket.getLocalPort();
		}
		cDocstore = cFolder.newFolder("docstore");
		// All four properties are set before the CheyenneServer is constructed and started; the
		// docstore URL is the same host and port with path /docstore.
		System.setProperty("LOCAL_BASE", "http://localhost:" + lPort + "/");
		System.setProperty("DOCSTORE_BASE", "http://localhost:" + lPort + "/docstore");
		System.setProperty("cheyenne.docstore.dir", cDocstore.getPath());
		System.setProperty("Cheyenne.password", cPassword);
		cServer = new CheyenneServer();
		cServer.start();
	}

	@AfterClass
	public static void stopServer() {
		// Only the password property is cleared; the two base URLs and the docstore directory stay
		// set for the rest of the JVM.
		cServer.stop();
		System.clearProperty("Cheyenne.password");
	}

	@Before
	public void setUp() throws Exception {
		// The password is set again before each test because aRefusedLoginStopsTheJobBeforeAnyTask
		// replaces it with a wrong one; the session is set to null so no session from an earlier
		// test carries over.
		System.setProperty("Cheyenne.password", cPassword);
		CheyenneLogin.setSession(null);
		// Organisation 110 has do_merge false and an admin e-mail; 120 and 130 have do_merge true
		// and no e-mail. Loan 401 has subsidienummer SUB2024001, which the bank test matches on;
		// 402 and 403 share organisation 120; 404 is the RC loan.
		JobsDatabase.reset(
				"INSERT INTO vp_medewerker VALUES (9, 'jansen', 'jansen@localhost')",
				"INSERT INTO vp_organisation (org_id, org_name, do_merge, o_email_adm) VALUES "
						+ "(110, 'Mail BV', false, 'admin@mail.example'), (120, 'Post BV', true, NULL), (130, 'RC BV', true, NULL)",
				"INSERT INTO vp_project (proj_id, org_id) VALUES (111, 110), (121, 120), (131, 130)",
				"INSERT INTO vp_fin_ronde (fr_id, proj_id, fr_leningnr, leningsoort, medewerker_id, subsidienummer) VALUES "
						+ "(401, 111, 'L-401', 'PN', 9, 'SUB2024001'), (402, 121, 'L-402', 'PN', 9, NULL), "
						+ "(403, 121, 'L-403', 'PN', 9, NULL), (404, 131, 'RC-404', 'RC', 9, NULL)");
	}

	/**
	 * pParams are name, value pairs; an odd count makes the last pParams[i + 1] index past the end
	 * of the array.
	 */
	private Operation operation(String pName, String... pParams) throws Exception {
		Operation lOp = new XamEngine().getDataset("Finfact").getOperation(pName);
		for (int i = 0; i < pParams.length; i += 2) {
			lOp.setParameter(pParams[i], pParams[i + 1]);
		}
		return lOp;
	}

	@Test
	public void generateAccountStatementsCreatesAndRunsATaskPerLeningDeel() throws Exception {
		// Each of the four loans gets one task for user 9, with parent_task_id 77 taken from the
		// task_id parameter and an account statement row for the run date.
		operation("GenerateAccountStatements", "user_id", "9", "rundate", "2026-12-31", "task_id", "77").executeAsValueList();
		assertEquals(Arrays.asList("401,9,77,2026-12-31", "402,9,77,2026-12-31", "403,9,77,2026-12-31", "404,9,77,2026-12-31"),
				rows("SELECT t.fr_id, t.user_id, t.parent_task_id, a.rundate FROM vp_task t "
						+ "JOIN grf_account_statement a ON a.task_id = t.task_id ORDER BY t.fr_id"));
	}

	@Test
	public void aRefusedLoginStopsTheJobBeforeAnyTask() throws Exception {
		// With a wrong password the operation must throw OperationException and create no vp_task
		// rows; fail throws an AssertionError, which the catch does not take, so a run that
		// succeeds fails the test.
		System.setProperty("Cheyenne.password", "fout");
		try {
			operation("GenerateAccountStatements", "user_id", "9", "rundate", "2026-12-31").executeAsValueList();
			fail("ran without a login");
		} catch (OperationException e) {
			assertEquals(0, rows("SELECT * FROM vp_task").size());
		}
	}

	@Test
	public void factuurCreatesTaskDocumentAndWorkflowForEachNota() throws Exception {
		// Nota 5 on loan 401 with two facts, 61 and 62; the expected row shows them in t.trxs as
		// 61,62, and the workflow takes organisation 110 and project 111 from loan 401.
		JobsDatabase.sql("INSERT INTO grf_nota (nota_id, fr_id, notadatum, medewerker_id) VALUES (5, 401, '2026-12-31', 9);"
				+ "INSERT INTO grf_fin_fact (fact_id, fr_id, nota_id, code, waarde) VALUES (61, 401, 5, 'A', 1), (62, 401, 5, 'B', 2)");
		operation("Factuur").executeAsValueList();
		assertEquals(Arrays.asList("Factuur,401,9,2026-12-31,61,62,110,9,111,401"), rows("SELECT t.task_type, t.fr_id, t.user_id, t.rundate, "
				+ "t.trxs, w.org_id, w.medewerker_id, w.proj_id, w.fr_id FROM vp_task t JOIN grf_nota n ON n.doc_id = t.doc_id "
				+ "JOIN vp_document_workflow_work w ON w.wfw_id = n.wfw_id AND w.doc_id = n.doc_id"));
	}

	/**
	 * Writes a one-paragraph Word file into the docstore folder; the page is 11906 by 16838 twips,
	 * A4, with 1440-twip margins, which is one inch on each side.
	 */
	private void docx(String pName, String pText) throws Exception {
		try (XWPFDocument lDoc = new XWPFDocument(); FileOutputStream lOut = new FileOutputStream(new File(cDocstore, pName))) {
			lDoc.createStyles();
			// a Word document's A4 page
			CTSectPr lSection = lDoc.getDocument().getBody().addNewSectPr();
			lSection.addNewPgSz().setW(BigInteger.valueOf(11906));
			lSection.getPgSz().setH(BigInteger.valueOf(16838));
			lSection.addNewPgMar().setTop(BigInteger.valueOf(1440));
			lSection.getPgMar().setBottom(BigInteger.valueOf(1440));
			lSection.getPgMar().setLeft(BigInteger.valueOf(1440));
			lSection.getPgMar().setRight(BigInteger.valueOf(1440));
			lDoc.createParagraph().createRun().setText(pText);
			lDoc.write(lOut);
		}
	}

	/**
	 * Writes a one-page PDF with the text at 50, 700 points in 12-point Helvetica; PDPage without
	 * arguments gives a US Letter page.
	 */
	private void pdf(String pName, String pText) throws Exception {
		try (PDDocument lDoc = new PDDocument()) {
			PDPage lPage = new PDPage();
			lDoc.addPage(lPage);
			try (PDPageContentStream lContent = new PDPageContentStream(lDoc, lPage)) {
				lContent.beginText();
				lContent.setFont(PDType1Font.HELVETICA, 12);
				lContent.newLineAtOffset(50, 700);
				lContent.showText(pText);
				lContent.endText();
			}
			lDoc.save(new File(cDocstore, pName));
		}
	}

	@Test
	public void mergeAccountStatementsMailsMergesOrSendsAnRcoMessage() throws Exception {
		// Four statements: 401 as docx for the mailing organisation 110, 402 as a PDF whose name
		// has a space and 403 as docx for the merging organisation 120, and 404 as a PDF for the
		// RC loan.
		new File(cDocstore, "statements").mkdirs();
		docx("statements/401.docx", "Saldo L-401");
		pdf("statements/402 saldo.pdf", "Saldo L-402");
		docx("statements/403.docx", "Saldo L-403");
		pdf("statements/404.pdf", "Saldo RC-404");
		// For 902, docstore_loc holds the space as %20 while new_version_path holds it raw, as in
		// the file written above.
		JobsDatabase.sql("INSERT INTO vp_document (doc_id, org_id, doc_name, doc_ext, docstore_loc, new_version_path) VALUES "
				+ "(901, 110, 'Saldo L-401.docx', 'docx', '/statements/401.docx', '/statements/401.docx'), "
				+ "(902, 120, 'Saldo L-402.pdf', 'pdf', '/statements/402%20saldo.pdf', '/statements/402 saldo.pdf'), "
				+ "(903, 120, 'Saldo L-403.docx', 'docx', '/statements/403.docx', '/statements/403.docx'), "
				+ "(904, 130, 'Saldo RC-404.pdf', 'pdf', '/statements/404.pdf', '/statements/404.pdf');"
				+ "INSERT INTO grf_account_statement (fr_id, rundate, doc_id) VALUES "
				+ "(401, '2026-12-31', 901), (402, '2026-12-31', 902), (403, '2026-12-31', 903), (404, '2026-12-31', 904)");
		operation("MergeAccountStatements", "rundate", "2026-12-31", "medewerker_id", "9").executeAsValueList();

		// Only organisation 110 gets a mail, and its attachment is the docx converted to PDF,
		// named Saldo L-401.pdf.
		assertEquals(Arrays.asList("admin@mail.example,Saldo opgave L-401,Saldo L-401.pdf,110,901"),
				rows("SELECT email_to, subject, doc_name, org_id, doc_id FROM vp_mail"));
		String lDocUrl = rows("SELECT doc_url FROM vp_mail").get(0);
		// The link goes through callDocstore.jsp with the path URL-encoded (%2F for /) and points
		// at the converted 401.pdf under /rcodocs.
		assertTrue(lDocUrl, lDocUrl.startsWith("jsp/callDocstore.jsp?url=") && lDocUrl.contains("%2Frcodocs%2Fstatements") && lDocUrl.endsWith("401.pdf"));
		// Each of the four documents gets a PORTAAL message and only the RC loan's document 904
		// also gets an RCO message.
		assertEquals(Arrays.asList("901,PORTAAL", "902,PORTAAL", "903,PORTAAL", "904,PORTAAL", "904,RCO"),
				rows("SELECT doc_id, message_type FROM grf_message ORDER BY doc_id, message_type"));
		// converted statements are stored beside the originals, under /rcodocs
		assertTrue(new File(cDocstore, "rcodocs/statements/401.pdf").isFile());
		assertTrue(new File(cDocstore, "rcodocs/statements/403.pdf").isFile());

		// The merged document for organisation 120 is found by its title; its file is the only
		// entry in a docstore folder named after its doc_id.
		String lMergedId = rows("SELECT doc_id FROM vp_document WHERE title LIKE 'saldo_opgaven%'").get(0);
		File[] lMerged = new File(cDocstore, lMergedId).listFiles();
		assertEquals(1, lMerged.length);
		try (PDDocument lDoc = PDDocument.load(lMerged[0])) {
			assertEquals(2, lDoc.getNumberOfPages());
			String lText = new PDFTextStripper().getText(lDoc);
			// Two pages, and the indexOf check requires the 402 text before the 403 text.
			assertTrue(lText, lText.indexOf("Saldo L-402") >= 0 && lText.indexOf("Saldo L-403") > lText.indexOf("Saldo L-402"));
		}
	}

	@Test
	public void processBankTransactionsLoadsAndMatchesUploadsAndMarksAMissingFile() throws Exception {
		// Upload 1 gets a CSV with two rows and upload 3 one row; no file is written for upload 2.
		new File(cDocstore, "bank").mkdirs();
		String lHeader = "\"IBAN/BBAN\",\"Munt\",\"BIC\",\"Volgnr\",\"Datum\",\"Rentedatum\",\"Bedrag\",\"Saldo na trn\","
				+ "\"Tegenrekening IBAN/BBAN\",\"Naam tegenpartij\",\"Naam uiteindelijke partij\",\"Naam initiërende partij\","
				+ "\"BIC tegenpartij\",\"Code\",\"Batch ID\",\"Transactiereferentie\",\"Machtigingskenmerk\",\"Incassant ID\","
				+ "\"Betalingskenmerk\",\"Omschrijving-1\",\"Omschrijving-2\",\"Omschrijving-3\",\"Reden retour\","
				+ "\"Oorspr bedrag\",\"Oorspr munt\",\"Koers\"\n";
		// The three %s fill in Volgnr, Bedrag and Omschrijving-1; amounts use a sign and a decimal
		// comma, as in +1250,00.
		String lRow = "\"NL01RABO0123456789\",\"EUR\",\"RABONL2U\",\"%s\",\"2026-12-01\",\"2026-12-01\",\"%s\",\"+0,00\","
				+ "\"NL02INGB0001234567\",\"Mail BV\",,,,\"cb\",,,,,,\"%s\",,,,,,\n";
		Files.write(new File(cDocstore, "bank/1.csv").toPath(), (lHeader + String.format(lRow, "1", "+1250,00", "Aflossing SUB2024001")
				+ String.format(lRow, "2", "-10,50", "Kosten")).getBytes("UTF-8"));
		Files.write(new File(cDocstore, "bank/3.csv").toPath(), (lHeader + String.format(lRow, "3", "+99,95", "Rente SUB2024001 dec")).getBytes("UTF-8"));
		JobsDatabase.sql("INSERT INTO grf_bank_upload (bank_upload_id, status, docstore_loc, doc_id) VALUES "
				+ "(1, 0, '/bank/1.csv', 951), (2, 0, '/bank/2.csv', 952), (3, 0, '/bank/3.csv', 953)");
		operation("ProcessBankTransactions", "medewerker_id", "9").executeAsValueList();

		// Uploads 1 and 3 end with status 3 and upload 2, whose file is missing, with status 10.
		assertEquals(Arrays.asList("1,3", "2,10", "3,3"), rows("SELECT bank_upload_id, status FROM grf_bank_upload ORDER BY 1"));
		// Amounts are stored with a decimal point, e.g. +1250,00 becomes 1250.00; rows whose
		// description holds SUB2024001 are linked to loan 401, while Kosten gets null
		// subsidienummer and loan.
		assertEquals(Arrays.asList("1,1250.00,SUB2024001,401", "1,-10.50,null,null", "3,99.95,SUB2024001,401"),
				rows("SELECT bank_upload_id, bedrag, subsidienummer, fr_id FROM grf_bank_trx ORDER BY bank_trx_id"));
		// Only the two uploads that were loaded get a workflow, with their own doc_id and employee
		// 9 from the parameter.
		assertEquals(Arrays.asList("1,951,9", "3,953,9"), rows("SELECT bank_upload_id, doc_id, medewerker_id FROM vp_document_workflow_work ORDER BY 1"));
	}
}

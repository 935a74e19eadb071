/*
 * Imports pending bank upload CSV files one at a time, oldest first by created. Each upload moves
 * through status 1 (loading the CSV into the tmp_rabo_trx staging table), transaction creation
 * from that table, and status 2. It then goes through subsidy-number extraction, loan matching and
 * a workflow start, and ends at status 3. Any exception sets status 10 and processing moves on to
 * the next upload. The staging table is truncated for each load and shared by all uploads, so each
 * upload must finish before the next one loads.
 */
package nl.lanmenix.jobs.finfact;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.buildersenperformers.xam.engine.dataset.jdbc.ListGeneric;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.buildersenperformers.xam.engine.sql.JdbcBase;
import nl.lanmenix.jobs.finfact.model.BankUpload;
import nl.lanmenix.jobs.interest.MonthylyInterestRevenueOperation;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class ProcessBankTransactions extends JdbcBase implements Operation {
	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";
	private static Logger log4j = Log4jUtil.createLogger();
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(MonthylyInterestRevenueOperation.class);
	private static final String cRunDate = "rundate";
	private static final String cMedewerkerId = "medewerker_id";
	private XamEngine iXE = null;
	private Dataset iDataset;
	private Dataset iMedewerkers;
	private Dataset iBankTrx;
	private Map<String, Object> iParams;
	private Properties iProperties;

	public ProcessBankTransactions() {
		iXE = new XamEngine();
		iMedewerkers = iXE.getDataset("Medewerker");
		iParams = new HashMap<String, Object>();
		iBankTrx = iXE.getDataset("BankTransaction");
		// The configured pool name is stored in the inherited iJdbcPool, which getConnection in
		// loadCsvFile draws from.
		iJdbcPool = ConfigurationProperties.get().get("defaultJdbcConnectionName");
		initPool(iJdbcPool);
	}

	@Override
	public Operator getOperator(String pName) {
		return null;
	}

	@Override
	public void setParameter(String pName, Object pValue) throws OperationException {
		iParams.put(pName, pValue);
	}

	@Override
	public void setParameter(String pName, List<Object> pValue) {
		// List-valued parameters are rejected outright rather than ignored.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean supportsResultset() {
		// Callers must use executeAsValueList; the result-set and value-map variants return null.
		return false;
	}

	@Override
	public ResultSet executeAsResultset() throws OperationException {
		return null;
	}

	@Override
	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		return null;
	}

	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		InputStream lCsvStream = null;
		Operation lList = iBankTrx.getOperation("ListUploads");
		lList.setParameter("_sort", "created");
		// Only uploads with status 0 are picked up, so uploads left at 1, 2, 3 or 10 are not
		// processed again.
		lList.setParameter("status", 0);
		// The empty braces create an anonymous subclass, which keeps the BankUpload type argument
		// in its generic superclass at runtime.
		ListGeneric<BankUpload> lGenUpload = new ListGeneric<BankUpload>(lList) {
		};
		List<BankUpload> lUploads = lGenUpload.execute();
		// This is parsed before the loop, so a missing or non-numeric medewerker_id fails before
		// any upload changes status.
		Integer lMedewerker = Integer.parseInt((String) iParams.get(cMedewerkerId));
		if (lUploads != null) {
			for (BankUpload upload : lUploads) {
				try {
					lCsvStream = upload.getFileStream();
					// Status 1 is written before loading, so an upload that fails mid-way never
					// looks pending again.
					setStatus(1, upload);
					loadCsvFile(lCsvStream);
					createBankTrx(upload);
					// Status 2 marks that transactions were created from the staging table. The
					// later steps work by upload_id, not on the staging table.
					setStatus(2, upload);
					extractSubsidieNummer(upload);
					findLening(upload);
					startWF(lMedewerker, upload);
					setStatus(3, upload);
					upload.close();
				} catch (Exception e) {
					log4j.error("Error processing upload: " + upload, e);
					setStatus(10, upload);
				}
			}
		}
		return null;
	}

	private void startWF(int pMedewerker, BankUpload pUpload) throws OperationException {
		Operation lStartWF = iBankTrx.getOperation("StartWF");
		lStartWF.setParameter("upload_id", pUpload.getBankUploadId());
		lStartWF.setParameter("medewerker_id", pMedewerker);
		lStartWF.executeAsValueMap();
	}

	private void setStatus(int pStatus, BankUpload pUpload) throws OperationException {
		Operation lStatus = iBankTrx.getOperation("SetStatus");
		lStatus.setParameter("upload_id", pUpload.getBankUploadId());
		lStatus.setParameter("status", pStatus);
		lStatus.executeAsValueMap();
	}

	private void findLening(BankUpload pUpload) throws OperationException {
		Operation lMatchLeningen = iBankTrx.getOperation("MatchLeningen");
		lMatchLeningen.setParameter("upload_id", pUpload.getBankUploadId());
		lMatchLeningen.executeAsValueMap();
	}

	private void extractSubsidieNummer(BankUpload pUpload) throws OperationException {
		Operation lExtractSubsidieNummer = iBankTrx.getOperation("ExtractSubsidienummer");
		lExtractSubsidieNummer.setParameter("upload_id", pUpload.getBankUploadId());
		lExtractSubsidieNummer.executeAsValueMap();
	}

	private void createBankTrx(BankUpload pUpload) throws OperationException {
		Operation lCreateFromRabo = iBankTrx.getOperation("CreateBankTrxFromRabo");
		lCreateFromRabo.setParameter("upload_id", pUpload.getBankUploadId());
		lCreateFromRabo.executeAsValueMap();
	}

	@Override
	public void close() {
	}

	@Override
	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}

	@Override
	public void setDataset(Dataset pDS) {
		iDataset = pDS;
	}

	@Override
	public String getDescription() {
		return "Process bank transaction in CSV format";
	}

	private void loadCsvFile(InputStream pCsvStream) throws OperationException {
		Connection lConn = getConnection();
		String lTable = "tmp_rabo_trx";
		String lDelimiter = ",";
		String lQuote = "\"";
		try (InputStreamReader lReader = new InputStreamReader(pCsvStream);) {
			CopyManager copyManager = new CopyManager((BaseConnection) lConn);
			// The staging table is truncated first, so it holds only this upload's rows when
			// CreateBankTrxFromRabo reads it.
			JdbcUtil.execute(lConn, "truncate " + lTable);
			// This builds COPY tmp_rabo_trx FROM STDIN WITH (FORMAT csv, HEADER, DELIMITER ',',
			// NULL '', QUOTE '"'). The first line is skipped as a header, and empty unquoted
			// fields load as NULL.
			String lCopyCommand = "COPY " + lTable + " FROM STDIN WITH (FORMAT csv, HEADER, DELIMITER '" + lDelimiter + "', NULL '', QUOTE '" + lQuote + "')";
			log4j.info("COPY command: " + lCopyCommand);
			// The cast to BaseConnection requires a PostgreSQL driver connection. The reader
			// decodes with the platform default charset, and closing it also closes the upload's
			// stream.
			copyManager.copyIn(lCopyCommand, lReader);
			// Truncate and copy are committed together, so the staging table changes only when the
			// copy succeeds.
			lConn.commit();
		} catch (SQLException | IOException e) {
			log4j.error("Could not load csv file", e);
			throw new OperationException("Could not load csv file", e);
		} finally {
			returnConnection(lConn);
		}
	}
}

/*
 * Reads a repayment schedule from a single-sheet .xlsx upload and replaces the stored schedule of
 * one record with it. createFromStream builds the workbook and checks its shape, getAflossingItems
 * turns each data row below the header into an AflossingItem, and insertAflossingItems runs that
 * conversion before deleting the record's existing rows through the Lening dataset and inserting
 * one row per item. The workbook field is state that every other instance method reads, so it must
 * be set before any of them is called.
 */
package nl.brabetix.lening;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AflossingExcel {

	/**
	 * Set only through setiWorkbook; checkWorkbook, getAflossingItems and insertAflossingItems
	 * dereference it without a null check.
	 */
	private XSSFWorkbook iWorkbook;
	private static Logger log4j = Log4jUtil.createLogger();


	public static AflossingExcel createFromStream(InputStream stream) throws AflossingExcelException 
	{
		AflossingExcel aflossingExcel = new AflossingExcel();
		XSSFWorkbook wb;
		try {
			// IO and format failures are wrapped in AflossingExcelException, but the
			// IllegalArgumentException that checkWorkbook throws is not caught here and reaches
			// the caller unwrapped.
			OPCPackage opkg = OPCPackage.open(stream);
			wb = new XSSFWorkbook(opkg);
			aflossingExcel.setiWorkbook(wb);
			
			//check workbook
			aflossingExcel.checkWorkbook();		
			
		} catch (IOException | InvalidFormatException e) {
			log4j.error("Kan bestand niet lezen", e);
			throw new AflossingExcelException("Kan bestand niet lezen", e);
		} catch (NotOfficeXmlFileException e) {
			log4j.error("Bestand is geen Excel bestand", e);
			throw new AflossingExcelException("Bestand is geen Excel bestand", e);
		}
		
		return aflossingExcel;
	}
	
	/**
	 * Inner, non-static class, so each item is tied to an enclosing AflossingExcel;
	 * getAflossingItems creates them.
	 */
	public class AflossingItem { 
		  
		/**
		 * Read with getNumericCellValue, so a whole period number such as 3 is held as 3.0.
		 */
		private double periode;
		/**
		 * Already formatted as text by getAflossingItems, not kept as a Date.
		 */
		private String datum;
		private double aflossingsbedrag;
		
		public AflossingItem(double periode, String datum, double aflossingsbedrag)
		{
			this.periode	       = periode;
			this.datum			   = datum;
			this.aflossingsbedrag  = aflossingsbedrag;
		}
		
		public double getPeriode() {
			return periode;
		}
		public void setPeriode(double periode) {
			this.periode = periode;
		}
		public String getDatum() {
			return datum;
		}
		public void setDatum(String datum) {
			this.datum = datum;
		}
		public double getAflossingsbedrag() {
			return aflossingsbedrag;
		}
		public void setAflossingsbedrag(double aflossingsbedrag) {
			this.aflossingsbedrag = aflossingsbedrag;
		}

		@Override
		public String toString() {
			return "AflossingItem [periode=" + periode + ", datum=" + datum
					+ ", aflossingsbedrag=" + aflossingsbedrag + "]";
		}
	}

	public XSSFWorkbook getiWorkbook() {
		return iWorkbook;
	}


	public void setiWorkbook(XSSFWorkbook iWorkbook) {
		this.iWorkbook = iWorkbook;
	}
	
	/**
	 * A workbook with zero sheets or with two or more fails. When row 0 is absent, no column check
	 * is made. Only the presence of the three header cells is tested, not their contents.
	 */
	public void checkWorkbook() {

		if (iWorkbook.getNumberOfSheets() != 1)
		{
			throw new IllegalArgumentException("Workbook must have 1 sheet");
		}
		
		XSSFSheet firstSheet = iWorkbook.getSheetAt(0);
		if (firstSheet.getRow(0) != null)
		{
			XSSFRow row = firstSheet.getRow(0);
			if (row.getCell(0) == null || row.getCell(1) == null || row.getCell(2) == null)
				throw new IllegalArgumentException("Sheet must have 3 columns: Periode, datum, aflossingsbedrag in that order");
		}
	}
	
	/**
	 * Row 0 is taken as the header and skipped. Reading stops at the first missing row, so rows
	 * after a gap are ignored. An absent cell or a cell of the wrong type throws;
	 * insertAflossingItems catches that.
	 */
	public List<AflossingItem> getAflossingItems()
	{
		XSSFSheet firstSheet = iWorkbook.getSheetAt(0);
		// A date cell for the fifth day of the third month comes out as "05-03-" followed by the
		// four-digit year.
		DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		
		List<AflossingItem> aflossingItems = new ArrayList<AflossingItem>(); 
		
		for (int rowNr = 1; firstSheet.getRow(rowNr) != null; ++rowNr)
		{
			double periode      = firstSheet.getRow(rowNr).getCell(0).getNumericCellValue();
			Date dateValue      = firstSheet.getRow(rowNr).getCell(1).getDateCellValue();
			String datum        = df.format(dateValue);
			double aflossingsbedrag = firstSheet.getRow(rowNr).getCell(2).getNumericCellValue();
			aflossingItems.add(new AflossingItem(periode, datum, aflossingsbedrag));
		}
		
		return aflossingItems;		
	}
	
	/**
	 * The Excel rows are read completely before any database call, so a malformed sheet leaves the
	 * stored schedule untouched.
	 */
	public void insertAflossingItems(Integer iFrId) throws AflossingExcelException {
		List<AflossingItem> aflossingItems = null;
		try {
		    aflossingItems = this.getAflossingItems();
		} catch (Exception e) {
			throw new AflossingExcelException("Excel heeft niet de goede structuur", e);
		}
		
		XamEngine engine = new XamEngine();
		try {
			Dataset ds = engine.getDataset("Lening");
			// All existing repayment rows of iFrId are deleted first, so an empty sheet leaves the
			// record with no schedule.
			Operation opd = ds.getOperation("DeleteAflossing");
			opd.setParameter("fr_id", iFrId);
			opd.executeAsValueMap();
	
			// One operation is reused for every row: fr_id is set once, and the three other
			// parameters are overwritten before each execute.
			Operation op = ds.getOperation("InsertAflossing");
			op.setParameter("fr_id", iFrId);
			for (AflossingItem aflossingItem : aflossingItems)
			{
				op.setParameter("periode", aflossingItem.getPeriode());
				op.setParameter("datum", aflossingItem.getDatum());
				op.setParameter("aflossingsbedrag", aflossingItem.getAflossingsbedrag());
				op.executeAsResultset();
			}
		} catch (OperationException e)
		{
			// A failure part-way through has already run the delete and any earlier inserts.
			log4j.error("InsertAflossingItems failed", e);
			throw new AflossingExcelException("InsertAflossingItems failed", e);
		}
	}
}

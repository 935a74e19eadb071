package nl.innovationinvestments.pdfconversie;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Stand-in for the Word-to-PDF converter: hands a .docx on to xdocreport's XWPF-to-PDF converter.
 */
public class ConvertWordToPdf {

	public static void convert(InputStream pIn, OutputStream pOut) throws IOException {
		try (XWPFDocument lDocument = new XWPFDocument(pIn)) {
			PdfConverter.getInstance().convert(lDocument, pOut, PdfOptions.create());
		}
	}
}

package nl.innovationinvestments.pdfconversie;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Word-to-PDF converter.
 */
public class ConvertWordToPdf {

	public static void convert(InputStream pIn, OutputStream pOut) throws IOException {
	}
}

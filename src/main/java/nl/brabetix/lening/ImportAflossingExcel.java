/*
 * Servlet endpoint that loads an uploaded repayment spreadsheet into the record named by the
 * P_FR_ID request parameter. doPost takes the upload_import_file part, hands its stream to
 * AflossingExcel to build and check the workbook, and then stores the rows. Each failing step
 * writes a JSON error and stops. Every answer is a JSON object wrapped in a textarea and sent as
 * text/html.
 */
package nl.brabetix.lening;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class ImportAflossingExcel extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// initialize Log4j logging
	private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * A missing or non-numeric P_FR_ID throws NumberFormatException before any response is
	 * written.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{	
		// Per request: one servlet instance serves concurrent uploads for different loans
		Integer lFrId = Integer.valueOf(req.getParameter("P_FR_ID"));

		// parseRequest only handles multipart bodies, so other requests are rejected before
		// parsing.
		if (!ServletFileUpload.isMultipartContent(req))
		{
			writeErrorResponse(resp, "Geen multipart content");
			return;
		}
		
		try
		{
			FileItem fileItem = getUploadImportFile(req);
			if (fileItem == null)
			{
				writeErrorResponse(resp, "Geen upload_import_file");
				log4j.error("File not found");
				return;
			}
			// A null result means an error response has already been written.
			AflossingExcel aflossingExcel = createAflossingExcel(resp, fileItem);
			if (aflossingExcel == null)
				return;
			
			aflossingExcel.checkWorkbook();
			aflossingExcel.insertAflossingItems(lFrId);
			writeResponse(resp, fileItem.getName());
		}
		catch (FileUploadException | AflossingExcelException e)
		{
			handleException(resp, e);
		}
	}

	/**
	 * Returns the first file part named upload_import_file and ignores form fields and other
	 * parts. Returns null when no such part exists.
	 */
	private FileItem getUploadImportFile(HttpServletRequest req) throws FileUploadException
	{
		DiskFileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		List<FileItem> items;
		items = upload.parseRequest(req);
		for (FileItem item : items)
		{
			if (!item.isFormField() && item.getFieldName().equals("upload_import_file"))
				return item;
		}
		return null;
	}

	private AflossingExcel createAflossingExcel(HttpServletResponse resp, FileItem fileItem) throws ServletException
	{
		AflossingExcel aflossingExcel;
		// The stream is closed once the workbook has been built from it.
		try (InputStream lStream = fileItem.getInputStream()) {
			aflossingExcel = AflossingExcel.createFromStream(lStream);
		}
		catch (AflossingExcelException | IOException e) 
		{
			writeErrorResponse(resp, e.getMessage());
			log4j.error(e.getMessage(), e);
			return null;
		}
		return aflossingExcel;
	}
	
	/**
	 * Escapes only &, < and >. For example, "a<b&c" becomes "a&lt;b&amp;c", so a file name or
	 * message cannot close the surrounding textarea early.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Exceptions of any other type write no response.
	 */
	private void handleException(HttpServletResponse resp, Exception e) throws ServletException
	{
		if (e instanceof FileUploadException)
		{
			writeErrorResponse(resp, "Kan bestand niet lezen");
			log4j.error("Kan bestand niet lezen", e);
		}
		else if (e instanceof AflossingExcelException)
		{
			writeErrorResponse(resp, "Bestand kan niet verwerkt worden");
			log4j.error("Bestand kan niet verwerkt worden", e);
		}
	}
	
	public void writeErrorResponse(HttpServletResponse resp, String message) throws ServletException
    {
    	// Every error is sent as status 400, including failures that happen on the server side.
    	resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    	resp.setContentType("text/html");
    	
    	JSONObject root = new JSONObject();
    	
        root.put("error", true);
        root.put("message", escapeHtml(message));
        
    	String json = root.toString();
    	
        try
        {
            resp.getWriter().write("<textarea xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:json=\"http://json.org/\">"
            			+ json + "</textarea>");
        }
        catch (IOException e)
        {
			log4j.error("Error writing response", e);
        	throw new ServletException("Error writing response", e);
        }
    }
    
    public void writeResponse(HttpServletResponse resp, String fileName) throws ServletException
    {
    	resp.setStatus(HttpServletResponse.SC_OK);
    	resp.setContentType("text/html");
    	
    	JSONObject root = new JSONObject();

        root.put("error", false);
        // id is always 0; the file name fills both name and title.
        root.put("id", 0);
        root.put("name", escapeHtml(fileName));
        root.put("title", escapeHtml(fileName));
    	
    	String json = root.toString();
    	
        try
        {
            resp.getWriter().write("<textarea xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:json=\"http://json.org/\">"
            			+ json + "</textarea>");
        }
        catch (IOException e)
        {
			log4j.error("Error writing response", e);
        	throw new ServletException("Error writing response", e);
        }
    }
}

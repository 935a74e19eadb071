/*
 * Checked exception that carries import failures, with message and cause, up to the servlet.
 */
package nl.brabetix.lening;

public class AflossingExcelException extends Exception {
	public AflossingExcelException(Throwable e) {
		super(e);
	}
	
	public AflossingExcelException(String message) {
		super(message);
	}

	public AflossingExcelException(String string, Throwable e) {
		super(string,e);
	}
	 
}

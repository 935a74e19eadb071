package nl.buildersenperformers.xam.engine;

/**
 * Stand-in for the host engine's checked exception of a failing operation.
 */
public class OperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperationException(String pMessage) {
		super(pMessage);
	}

	public OperationException(Throwable pCause) {
		super(pCause);
	}

	public OperationException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}

package jalderio.ae.exceptions;

/**
 * A failure of the middleware or of the card; the code is one of ErrorCodes, or a status below 0
 * that the middleware returned.
 */
public class MiddlewareException extends Exception {

	private static final long serialVersionUID = 1L;

	private long code;

	public MiddlewareException(long status) {
		super("Middleware status " + status);
		this.code = status;
	}

	public MiddlewareException(Exception ex) {
		super(ex);
		this.code = ErrorCodes.E_UNEXPECTED_EXCEPTION;
	}

	public long getCode() {
		return code;
	}
}

package com.telsaren.bdf.toolkit.internal.errors;

/**
 * Base Toolkit Exception. Wraps {@link ToolkitError}
 */
public class ToolkitException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ToolkitError m_error;
	
	/**
	 * Creates new exception by code, description and throwable
	 * @param code Error code
	 * @param description Error description
	 * @param throwable Throwable instance to be wrapped
	 */
	public ToolkitException(ToolkitError.Code code, String description, Throwable throwable) {
		// The same description feeds getMessage() and getError().getDescription(), so the two
		// always match.
		super(description, throwable);
		// The error is built once in the constructor and never replaced.
		m_error = new ToolkitError(code, description);
	}
	
	/**
	 * Retrieve the Toolkit error
	 * @return The Toolkit error
	 * @see ToolkitError
	 */
	public ToolkitError getError() {
		return m_error;
	}
}

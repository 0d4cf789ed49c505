package com.telsaren.bdf.toolkit.internal.errors;

/**
 * Base Toolkit {@link RuntimeException}. Wraps {@link ToolkitError}
 */
public class ToolkitRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ToolkitError m_error;
	
	/**
	 * Creates new runtime exception by code, description and throwable
	 * @param code Error code
	 * @param description Error description
	 * @param throwable Throwable instance to be wrapped
	 */
	public ToolkitRuntimeException(ToolkitError.Code code, String description, Throwable throwable) {
		// The same description feeds getMessage() and getError().getDescription(), so the two
		// always match.
		super(description, throwable);
		// This is the unchecked twin of ToolkitException and keeps the same error-wrapping rule.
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

package com.telsaren.bdf.toolkit.internal.errors;

/**
 * Error indicating a problem with the connection
 */
public class ConnectionException extends ToolkitException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates new {@link ConnectionException} with default description
	 */
	public ConnectionException() {
		// All constructors end in the two-argument one, so every instance carries the Connection
		// code.
		this("Failed to connect");
	}
	
	/**
	 * Creates new {@link ConnectionException}
	 * @param description Exception description
	 */
	public ConnectionException(String description) {
		this(description, null);
	}
	
	/**
	 * Creates new {@link ConnectionException}
	 * @param t Throwable whose message represents exception description
	 */
	public ConnectionException(Throwable t) {
		// A null t throws NullPointerException here; a cause with no message leaves the
		// description null.
		this(t.getMessage(), t);
	}

	/**
	 * Creates new {@link ConnectionException}
	 * @param description Exception description
	 * @param t Throwable instance to be wrapped
	 */
	public ConnectionException(String description, Throwable t) {
		// The description becomes both the exception message and the description of the wrapped
		// ToolkitError.
		super(ToolkitError.Code.Connection, description, t);
	}
}

package com.telsaren.bdf.toolkit.internal.errors;

/**
 * Indicates that an error has occurred with the user's access credentials.
 */
public class AccessException extends ToolkitException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates new {@link AccessException} with default description
	 */
	public AccessException() {
		// All constructors end in the two-argument one, so every instance carries the Access code.
		this("Invalid access credentials");
	}
	
	/**
	 * Creates new {@link AccessException}
	 * @param description Exception description
	 */
	public AccessException(String description) {
		this(description, null);
	}
	
	/**
	 * Creates new {@link AccessException}
	 * @param t Throwable whose message represents exception description
	 */
	public AccessException(Throwable t) {
		// A null t throws NullPointerException here; a cause with no message leaves the
		// description null.
		this(t.getMessage(), t);
	}

	/**
	 * Creates new {@link AccessException}
	 * @param description Exception description
	 * @param t Throwable instance to be wrapped
	 */
	public AccessException(String description, Throwable t) {
		// The description becomes both the exception message and the description of the wrapped
		// ToolkitError.
		super(ToolkitError.Code.Access, description, t);
	}
}

package com.telsaren.bdf.toolkit.internal.errors;

/**
 * ProtocolException is an error indicating a problem with the parsing of messages or incorrect protocol
 */
public class ProtocolException extends ToolkitException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates new {@link ProtocolException} with default description
	 */
	public ProtocolException() {
		this("Invalid protocol");
	}
	
	/**
	 * Creates new {@link ProtocolException}
	 * @param description Exception description
	 */
	public ProtocolException(String description) {
		this(description, null);
	}
	
	/**
	 * Creates new {@link ProtocolException}
	 * @param t Throwable whose message represents exception description
	 */
	public ProtocolException(Throwable t) {
		// A null t throws NullPointerException here; a cause with no message leaves the
		// description null.
		this(t.getMessage(), t);
	}

	/**
	 * Creates new {@link ProtocolException}
	 * @param description Exception description
	 * @param t Throwable instance to be wrapped
	 */
	public ProtocolException(String description, Throwable t) {
		// The description becomes both the exception message and the description of the wrapped
		// ToolkitError.
		super(ToolkitError.Code.Protocol, description, t);
	}
}

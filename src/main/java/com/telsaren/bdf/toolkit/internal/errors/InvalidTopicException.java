package com.telsaren.bdf.toolkit.internal.errors;

/**
 * Error indicating an invalid topic encountered.
 * Unchecked, unlike the other toolkit exceptions, so callers need not declare or catch it.
 */
public class InvalidTopicException extends ToolkitRuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates new {@link InvalidTopicException} with default description
	 */
	public InvalidTopicException() {
		this("Invalid topic format");
	}
	
	/**
	 * Creates new {@link InvalidTopicException}
	 * @param description Exception description
	 */
	public InvalidTopicException(String description) {
		// All constructors end in the two-argument one, so every instance carries the InvalidTopic
		// code.
		this(description, null);
	}
	
	/**
	 * Creates new {@link InvalidTopicException}
	 * @param t Throwable whose message represents exception description
	 */
	public InvalidTopicException(Throwable t) {
		// A null t throws NullPointerException here; a cause with no message leaves the
		// description null.
		this(t.getMessage(), t);
	}

	/**
	 * Creates new {@link InvalidTopicException}
	 * @param description Exception description
	 * @param t Throwable instance to be wrapped
	 */
	public InvalidTopicException(String description, Throwable t) {
		super(ToolkitError.Code.InvalidTopic, description, t);
	}
}

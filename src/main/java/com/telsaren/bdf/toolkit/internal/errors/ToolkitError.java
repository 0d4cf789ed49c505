package com.telsaren.bdf.toolkit.internal.errors;

/**
 * Error wraps the code and plain English description of problems that have occurred
 */
public class ToolkitError {
	/**
	 * Indicates the type of error that has occurred
	 */
	public enum Code {
		Unknown,
		Connection,
		Protocol,
		Access,
		DuplicateEntry,
		NotFound,
		InvalidTopic,
		InvalidOperation,
		Timeout,
		UnexpectedSubscribe,
		UnexpectedUnSubscribe;
	}
	
	/**
	 * Both fields are final and have no setters, so an error never changes after it is built.
	 */
	private final Code m_code;
	private final String m_description;
	
	/**
	 * Creates new error by given code and description
	 * @param c Indicator of type of error
	 * @param d Plain English description of error
	 */
	public ToolkitError(Code c, String d) {
		// Nulls are stored as given; neither value is checked.
		m_code = c;
		m_description = d;
	}
	
	/**
	 * Retrieves the {@link Code} indicating the type of error that has occurred
	 * @return {@link Code}
	 */
	public Code getCode() { 
		return m_code; 
	}
	
	/**
	 * Retrieves text description of the type of error that has occurred
	 * @return Text description of the type of error that has occurred
	 */
	public String getDescription() { 
		return m_description; 
	}
	
	/**
	 * Creates simple text representation of this {@link ToolkitError}
	 * @return Text representation of this {@link ToolkitError}
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Produces, for example, "Error [ Code: Access, Description: Invalid access credentials
		// ]". A null description prints as "null".
		sb.append("Error [ ").append("Code: ").append(getCode());
		sb.append(", Description: ").append(getDescription());
		sb.append(" ]");
		return sb.toString();
	}
}

package com.telsaren.bdf.toolkit;

import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;

import java.util.HashMap;

/**
 * An error that occurred during processing
 */
public class Error {

    /**
     * Possible values for Error.Code
     */
    public enum Code {
        Unknown(ToolkitError.Code.Unknown),                                              // The default error code
        Connection(ToolkitError.Code.Connection),                                        // Issue with the connection
        Protocol(ToolkitError.Code.Protocol),                                            // Issue with the protocol
        Access(ToolkitError.Code.Access),                                                // Issue with the user access
        DuplicateEntry(ToolkitError.Code.DuplicateEntry),                                // Entry is a duplicate
        NotFound(ToolkitError.Code.NotFound),                                            // The item was not found
        InvalidTopic(ToolkitError.Code.InvalidTopic),                                    // The topic is invalid
        InvalidOperation(ToolkitError.Code.InvalidOperation),                            // An invalid operation occurred
        Timeout(ToolkitError.Code.Timeout),                                              // The action timed out
        UnexpectedSubscribe(ToolkitError.Code.UnexpectedSubscribe),                      // The subscription request encountered an unexpected error
        UnexpectedUnSubscribe(ToolkitError.Code.UnexpectedUnSubscribe);                  // The unsubscribe request encountered an unexpected error

        /**
         * Built once from every constant's internal code, so each internal code has at most one
         * public counterpart.
         */
        private static final HashMap<ToolkitError.Code, Code> m_codeMap;

        static {
            m_codeMap = new HashMap<>();
            for (Code c : values()) {
                m_codeMap.put(c.code, c);
            }
        }

        protected final ToolkitError.Code code;

        /**
         * Never returns null: an internal code with no public counterpart, or a null code, maps to
         * Unknown.
         */
        protected static Code get(ToolkitError.Code code) {
            Code c = m_codeMap.get(code);
            return c == null ? Unknown : c;
        }

        Code(ToolkitError.Code c) {
            code = c;
        }
    }

    private final ToolkitError m_error;

    /**
     * The wrapped error may be null, and isNull reports that case.
     */
    protected Error(ToolkitError error) {
        m_error = error;
    }

    protected boolean isNull() {
        return m_error == null;
    }

    /**
     * Gets the code of the error.
     * @return  The code of the error.
     */
    public Code getCode() {
        // A wrapper around no error has no code, yet its description is an empty string rather
        // than null.
        if (m_error == null) return null;
        return Code.get(m_error.getCode());
    }

    /**
     * Gets the description of the error.
     * @return  The description of the error.
     */
    public String getDescription() {
        if (m_error == null) return "";
        return m_error.getDescription();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Error [ ");
        // For a wrapper around no error this prints "Code: null".
        sb.append("Code: ").append(getCode());
        sb.append(", Description: ").append(getDescription());
        sb.append(" ]");
        return sb.toString();
    }
}

/*
 * Holds a user name and a serial, either given separately or parsed from one "user-serial" string,
 * and joins them back with the separator.
 */
package com.telsaren.bdf.toolkit;

import java.util.Objects;

public class FDSUser {
    public static final char UserSerialSeparator = '-';

    private String m_user;
    private String m_serial;

    public FDSUser(String username) {
        Objects.requireNonNull(username, "String user-serial can't be null");

        int index = username.indexOf(UserSerialSeparator);
        // The string is split at the first '-'. Input with no separator, or with the separator
        // first or last, is rejected. "ab-12-x" gives user "ab" and serial "12-x".
        if (index <= 0 || index == username.length() - 1) {
            throw new IllegalArgumentException("Couldn't parse user-serial: " + username);
        }

        m_user = username.substring(0, index);
        m_serial = username.substring(index + 1);
    }

    public FDSUser(String user, String serial) {
        m_user = Objects.requireNonNull(user, "User can't be null");
        m_serial = Objects.requireNonNull(serial, "Serial can't be null");
    }

    public String getUser() {
        return m_user;
    }

    public String getSerial() {
        return m_serial;
    }

    public String getUsername() {
        return m_user + UserSerialSeparator + m_serial;
    }
}

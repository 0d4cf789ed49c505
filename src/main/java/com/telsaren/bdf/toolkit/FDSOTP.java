/*
 * Stores the user, key id and counter-file path needed for a one-time password. An optional key
 * and counter pair can be added later, together with a flag saying whether the counter file should
 * be overwritten.
 */
package com.telsaren.bdf.toolkit;

import java.nio.file.Path;
import java.util.Objects;

public class FDSOTP {
    private final FDSUser m_user;
    private final String m_keyId;

    private String m_key;
    private String m_counter;
    private boolean m_overwrite;
    private final Path m_path;

    public FDSOTP(FDSUser user, String keyId, Path path) {
        m_user = Objects.requireNonNull(user, "User can't be null");
        m_keyId = Objects.requireNonNull(keyId, "Key id can't be null");
        // Until fallbackWith or overwriteWith is called, getKey and getCounter return null and the
        // overwrite flag stays false.
        m_key = null;
        m_counter = null;
        m_path = Objects.requireNonNull(path, "Path to counter file can't be null");
        m_overwrite = false;
    }

    public FDSOTP fallbackWith(String key, String counter) {
        keyCounter(key, counter, false);
        return this;
    }

    public FDSOTP overwriteWith(String key, String counter) {
        keyCounter(key, counter, true);
        return this;
    }

    public FDSUser getUser() {
        return m_user;
    }

    public String getKeyId() {
        return m_keyId;
    }

    public String getKey() {
        return m_key;
    }

    public String getCounter() {
        return m_counter;
    }

    public Path getPath() {
        return m_path;
    }

    public boolean shouldOverwriteCounterFile() {
        return m_overwrite;
    }

    /**
     * The key, counter and flag are set together in one call. A later call replaces all three, so
     * only the last fallbackWith or overwriteWith takes effect.
     */
    private void keyCounter(String key, String counter, boolean overwrite) {
        m_key = Objects.requireNonNull(key, "Key on key/counter can't be null");
        m_counter = Objects.requireNonNull(counter, "Counter on key/counter can't be null");
        m_overwrite = overwrite;
    }
}

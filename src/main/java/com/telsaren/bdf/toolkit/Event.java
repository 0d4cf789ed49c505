package com.telsaren.bdf.toolkit;

import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Contains information about an event.
 */
public class Event {

    /**
     * Possible values for Event.Cause
     */
    public enum Cause {
        Unknown(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.Unknown),                      // The event is unknown
        Stop(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.Stop),                            // Toolkit has stopped processing
        Authenticate(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.Authenticate),            // A user has authenticated
        ConnectionChanged(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.ConnectionChanged),  // A connection had a change in status
        ConnectionRecovery(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.ConnectionRecovery),// The event is in recovery mode
        Connect(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.Connect),                      // User connected to a server
        Disconnect(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.Disconnect),                // User disconnected from a server
        Login(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.Login),                          // User logged in to a server
        Subscribe(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.Subscribe),                  // User subscribed to a topic
        Unsubscribe(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.Unsubscribe),              // User unsubscribed from a topic
        RequestFile(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.RequestFile),              // User requested a file save
        RequestSnapshot(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.RequestSnapshot),      // User requested a snapshot on a topic
        SnapshotComplete(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.SnapshotComplete),    // User requested a snapshot on a topic that is complete
        Recovery(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.Recovery),                    // User is in recovery mode to regain full state
        RecoveryComplete(com.telsaren.bdf.toolkit.internal.actions.Event.Cause.RecoveryComplete);    // User regained full state

        /**
         * Built once from every constant's internal cause, so lookups need no scan of values().
         */
        private static final HashMap<com.telsaren.bdf.toolkit.internal.actions.Event.Cause, Cause> m_causeMap;

        static {
            m_causeMap = new HashMap<>();
            for (Cause c : values()) {
                m_causeMap.put(c.cause, c);
            }
        }

        protected final com.telsaren.bdf.toolkit.internal.actions.Event.Cause cause;

        /**
         * Never returns null: an internal cause with no public counterpart, or a null cause, maps
         * to Unknown.
         */
        protected static Cause get(com.telsaren.bdf.toolkit.internal.actions.Event.Cause code) {
            Cause c = m_causeMap.get(code);
            return c == null ? Unknown : c;
        }

        Cause(com.telsaren.bdf.toolkit.internal.actions.Event.Cause c) {
            cause = c;
        }
    }

    private final com.telsaren.bdf.toolkit.internal.actions.Event m_event;

    /**
     * Unlike Error, a missing internal event is rejected here, so every getter below can delegate
     * without a null check.
     */
    protected Event(com.telsaren.bdf.toolkit.internal.actions.Event e) {
        m_event = Objects.requireNonNull(e, "Event cannot be null");
    }

    /**
     * Gets the id of the event.
     * @return  The id of the event.
     */
    public UUID getId() {
        return m_event.getId();
    }

    /**
     * Gets the cause of the event.
     * @return  The cause of the event.
     */
    public Cause getCause() {
        return Cause.get(m_event.getCause());
    }

    /**
     * Gets the error from the event.
     * @return  The error from the event or null if the event is not in error.
     */
    public Error getError() {
        // A fresh wrapper is made on each call, and only around a non-null internal error, so
        // callers never see an Error whose isNull is true.
        ToolkitError e = m_event.getError();
        if (e == null) {
            return null;
        }
        return new Error(e);
    }

    /**
     * Gets the data from the event.
     * @param key   The key to look up data.
     * @return  The data for the key.
     */
    public String getData(String key) {
        return m_event.getData(key);
    }

    /**
     * Gets all of the data for the event.
     * @return  A map of the data.
     */
    public Map<String, String> getDataMap() {
        return m_event.getDataMap();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Event [ ");
        sb.append("Id: ").append(getId());
        sb.append(", Cause: ").append(getCause());
        // getError is called twice here, and each call builds a new Error, so the appended error
        // is a second wrapper over the same internal error.
        if (getError() != null) {
            sb.append(", Error: {").append(getError()).append("}");
        }
        sb.append(" ]");
        return sb.toString();
    }
}

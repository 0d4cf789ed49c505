package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.actions.Action;
import com.telsaren.bdf.toolkit.internal.actions.Event;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;
import com.telsaren.bdf.toolkit.internal.messages.json.SnapshotRequest;
import com.telsaren.bdf.toolkit.internal.messages.zmq.ControlMessage;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the on-demand snapshot service. Maintains the connection to the snapshot channel
 * and the pending snapshot requests.
 */
public class ODSnapshot {
    private static final Logger logger = LogManager.getLogger(ODSnapshot.class);

    private final ConsumerState m_state;
    private ODSnapshotChannel m_channel;
    /**
     * True only between a successful connect and disconnect; volatile so every thread reads the
     * latest value.
     */
    private volatile boolean m_available;
    private String m_host;
    /**
     * Keyed by event id, the same id used for the control message and the channel request.
     */
    private ConcurrentHashMap<UUID, ODSnapshotRequest> m_pendingRequests;

    /**
     * Creates a new ODSnapshot object. The object does not actually connect to its channel until connect is called.
     * @param sessionId - The session ID for the ODSnapshot
     * @param state - the state container
     * @param dispatcher - dispatcher for msg receives
     */
    protected ODSnapshot(UUID sessionId, ConsumerState state, Dispatcher dispatcher) {
        m_state = Objects.requireNonNull(state, "Consumer state cannot be null");
        m_available = false;
        // Each finished channel snapshot becomes an already completed SnapshotComplete event.
        m_channel = new ODSnapshotChannel(sessionId, dispatcher, (topic, msgCount, error) -> {
            m_state.addEvent(getODSnapshotCompleteEvent(topic, msgCount, error));
        });
        m_pendingRequests = new ConcurrentHashMap<>();
    }

    /**
     * Returns true if on-demand snapshots are available via this connection, or false otherwise
     * @return true if on-demand snapshot service is up, false otherwise
     */
    public boolean isAvailable() {
        return m_available;
    }

    /**
     * Creates an Action for RequestSnapshot events. The action is meant to be dispatched once completed by the user.
     * @param topic topic to request the snapshot for
     * @param mode data format the snapshot should be translated to
     * @param timeout timeout passed to the snapshot channel request
     * @return Action instance that can be dispatched to request an ondemand snapshot
     */
    public Action getODSnapshotAction(String topic, SubscriptionDataMode mode, long timeout) {
        Action snapshot = new Action(Event.Cause.RequestSnapshot);
        // On event timeout the matching request is dropped and, if validated, cancelled on the
        // channel.
        snapshot.setEvent(m_state.createEvent(snapshot, m_state.getEventCallback(), m_state.getEventTimeout(), e -> {
            handleRequestSubscriptionTimeout(e);
        }));
        snapshot.addData("Topic", topic);
        snapshot.addData("DataMode", mode);
        snapshot.setExecutor(event -> {
            // Login is checked before availability, so a logged-out user gets InvalidOperation
            // even when snapshots are unavailable.
            if (!m_state.getConnectionState().isLoggedIn()) {
                event.setError(ToolkitError.Code.InvalidOperation, "Must be logged in before requesting snapshots");
                return;
            }
            if (!m_available) {
                event.setError(ToolkitError.Code.Connection, "On-Demand Snapshots are not available for this connection");
                return;
            }
            m_state.sendControlMessage(event.getId(), new SnapshotRequest(topic, mode.toString()));
            // Registered as pending so handleControlMessage can find the event by type and id; the
            // request is stored under the same id for the permission response and timeout
            // handlers.
            m_state.addPendingEvent(event);
            m_pendingRequests.put(event.getId(), new ODSnapshotRequest(topic, mode, timeout));
        });
        return snapshot;
    }

    /**
     * Connects to the snapshot service using the state getODSnapshotHost method.
     * If the host is null or empty, no connection is made and this returns false.
     * @return true if the channel connected, false otherwise
     * @throws java.lang.IllegalStateException if the ODSnapshot is already connected
     */
    protected boolean connect() {
        // A second connect without a disconnect in between throws.
        if (m_available) {
            throw new IllegalStateException("Already connected");
        }
        String host = m_state.getODSnapshotHost();
        // With no host the service stays unavailable and snapshot requests fail with a Connection
        // error.
        if (host == null || host.isEmpty()) {
            return false;
        }
        m_channel.connect(host);
        m_available = true;
        // Kept for disconnect, which needs the same host.
        m_host = host;
        return true;
    }

    /**
     * Disconnects from the currently in use channel
     */
    protected void disconnect() {
        // Does nothing when not connected, so calling it twice is allowed.
        if (!m_available) { return; }
        m_channel.disconnect(m_host);
        m_available = false;
    }

    /**
     * Stops the currently in use channel.
     */
    protected void stop() {
        m_channel.stop();
    }

    /**
     * Main entry for an on-demand snapshot control message.
     * @param msg ODSnapshot control message
     * @return event associated with the message, or null if there is no pending event for it.
     */
    protected Event handleControlMessage(ControlMessage msg) {
        // The pending event is taken out here; unknown or already handled messages return null.
        Event event = m_state.removePendingEvent(msg.getType(), msg.getId());
        if (event == null) { return null; }
        switch (msg.getType()) {
            case SnapshotPermissionResponse:
                handlePermissionResponse(msg, event);
                break;
            case SnapshotResponse:
                handleResponse(msg, event);
                break;
            // Unexpected types still return their event, which is no longer pending.
            default:
                logger.warn("Received unexpected control message with type {}. Message: {}", msg.getType(), msg);
                break;
        }
        return event;
    }

    private void handlePermissionResponse(ControlMessage msg, Event e) {
        // Returning null drops the request; returning it keeps it with validated set.
        m_pendingRequests.computeIfPresent(msg.getId(), (id, req) -> {
            if (!msg.isSuccess()) {
                e.setError(ToolkitError.Code.Access, msg.getResponseCode() + ": " + msg.getResponseKey());
                return null;
            }
            if (!m_channel.request(id, msg.getTopic(), m_state.getDecryptedOTT(msg), req.timeout)) {
                e.setError(ToolkitError.Code.Connection, "Unable to subscribe to " + msg.getTopic());
                return null;
            }
            // Re-added because handleControlMessage removed it, and the SnapshotResponse for this
            // id must find it again.
            m_state.addPendingEvent(e);
            req.validated = true;
            return req;
        });
    }

    private void handleResponse(ControlMessage msg, Event e) {
        // Removed whether the response succeeds or fails, so a later timeout finds nothing to
        // cancel.
        ODSnapshotRequest req = m_pendingRequests.remove(msg.getId());
        if (req == null) { return; }
        if (!msg.isSuccess()) {
            m_channel.cancelPendingRequest(msg.getId());
            String err = msg.getResponseCode() + ": " + msg.getResponseKey();
            e.setError(ToolkitError.Code.Access, err);
            logger.error("Unable to complete snapshot request for topic {} - {}", msg.getTopic(), err);
            return;
        }
        m_channel.activatePendingRequest(msg.getId());
        logger.debug("Subscribed to {} for on-demand snapshots", msg.getTopic());
        e.complete();
    }

    private Event getODSnapshotCompleteEvent(String topic, long total, String error) {
        Event snapshotComplete = m_state.createEvent(new Action(Event.Cause.SnapshotComplete), true);
        snapshotComplete.addData("Topic", topic);
        snapshotComplete.addData("SnapshotCount", total);
        // An empty error string counts as success; the event is completed either way.
        if (error != null && !error.isEmpty()) {
            snapshotComplete.setError(ToolkitError.Code.Protocol, error);
        }
        snapshotComplete.complete();
        return snapshotComplete;
    }

    private void handleRequestSubscriptionTimeout(Event e) {
        ODSnapshotRequest req = m_pendingRequests.remove(e.getId());
        if (req == null) { return; }
        // Only validated requests were handed to the channel, so only those have a channel request
        // to cancel.
        if (req.validated) {
            m_channel.cancelPendingRequest(e.getId());
        }
    }

    private static class ODSnapshotRequest {
        public final String topic;
        public final SubscriptionDataMode mode;
        public final long timeout;
        public boolean validated;

        public ODSnapshotRequest(String topic, SubscriptionDataMode mode, long timeout) {
            this.topic = topic;
            this.mode = mode;
            this.timeout = timeout;
            validated = false;
        }
    }
}

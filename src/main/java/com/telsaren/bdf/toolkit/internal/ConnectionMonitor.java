package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.actions.Action;
import com.telsaren.bdf.toolkit.internal.actions.Event;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;
import com.telsaren.bdf.toolkit.internal.messages.json.Heartbeat;
import com.telsaren.bdf.toolkit.internal.messages.zmq.ControlMessage;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends periodic heartbeat actions while connected with a positive interval. It raises a
 * connection-alert action when no heartbeat reply arrives within the timeout during the current
 * session.
 */
public class ConnectionMonitor {
    private static final Logger logger = LogManager.getLogger(ConnectionMonitor.class);

    private Timer m_heartbeatTimer;
    private volatile long m_heartbeatTimeout;
    private volatile long m_heartbeatInterval;

    private volatile long m_lastHeartbeat;
    private volatile long m_startTime; // Used for determining if a heartbeat timeout applies to this session

    private Object m_connectionLock;

    private final ConsumerState m_state;

    private final Runnable m_onConnectionLost;

    protected ConnectionMonitor(UUID sessionId, ConsumerState state, Runnable onConnectionLost) {
        m_state = Objects.requireNonNull(state, "Consumer state cannot be null");
        m_connectionLock = new Object();
        m_onConnectionLost = Objects.requireNonNull(onConnectionLost, "Runnable for connection lost can't be null");

        m_heartbeatTimer = new Timer();
        // Starting from construction time keeps the first timeout check from measuring against
        // epoch 0, which would always exceed the timeout.
        m_lastHeartbeat = System.currentTimeMillis();
        // Long.MAX_VALUE makes initTime >= m_startTime false, so heartbeat timeouts raise no alert
        // until start() runs.
        m_startTime = Long.MAX_VALUE;
    }

    public int getHeartbeatTimeout() {
        // Stored in milliseconds but set in whole seconds, so the value comes back unchanged: 30
        // -> 30000 ms -> 30.
        return (int) TimeUnit.MILLISECONDS.toSeconds(m_heartbeatTimeout);
    }

    public int getHeartbeatInterval() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(m_heartbeatInterval);
    }

    /**
     * In seconds, 0 allowed. It is read when each heartbeat action is built, so only later
     * heartbeats use a new value, and the timer is not restarted.
     */
    public void setHeartbeatTimeout(int timeout) {
        if (timeout < 0)
            throw new IllegalArgumentException("Heartbeat timeout cannot be negative: "
                    + Integer.toString(timeout));

        m_heartbeatTimeout = TimeUnit.SECONDS.toMillis(timeout);
    }

    /**
     * In seconds. The timer restarts at once with the new period, and 0 cancels heartbeats without
     * scheduling new ones.
     */
    public void setHeartbeatInterval(int interval) {
        if (interval < 0)
            throw new IllegalArgumentException("Heartbeat interval cannot be negative: "
                    + Integer.toString(interval));

        m_heartbeatInterval = TimeUnit.SECONDS.toMillis(interval);

        startHeartbeatTimer();
    }

    protected long getLastHeartbeat() {
        return m_lastHeartbeat;
    }

    /**
     * Stopping and the lost-connection callback run under the connection lock, so
     * startHeartbeatTimer cannot schedule a fresh timer between them. The event has no user
     * callback.
     */
    protected Action getConnectionAlertAction() {
        Action alert = new Action();
        alert.setEvent(m_state.createEvent(alert, false));
        // Run as the executor instead of using a callback because the event is outside of Consumer interfaces
        alert.setExecutor((Event event) -> {
            synchronized (m_connectionLock) {
                stop(); // Stops the heartbeat timer
                m_onConnectionLost.run();
            }
            event.complete();
        });

        return alert;
    }

    /**
     * A null error means every subscription was restored. Otherwise the event carries a Protocol
     * error with the given text.
     */
    protected Event getConnectionRecoveryEvent(String error, long lastHeartbeat) {
        Event recovery = m_state.createEvent(new Action(Event.Cause.ConnectionRecovery), true);
        recovery.addData("LastHeartbeat", lastHeartbeat);
        if (error != null)
            recovery.setError(new ToolkitError(ToolkitError.Code.Protocol, error));

        // Complete the event immediately since it doesn't have any side effects
        recovery.complete();
        return recovery;
    }

    /**
     * Heartbeats initiated before this time are ignored by the timeout check.
     */
    protected void start() {
        m_startTime = System.currentTimeMillis();
        startHeartbeatTimer();
    }

    protected void stop() {
        m_startTime = Long.MAX_VALUE; // Any heartbeat will be less than this value, thus invalidating them
        // Locked so the cancel cannot interleave with startHeartbeatTimer swapping in a new Timer.
        synchronized (m_connectionLock) {
            m_heartbeatTimer.cancel();
        }
    }

    /**
     * Returns the matched heartbeat event. It returns null for ForceDisconnect, for an unmatched
     * heartbeat ID and for any other type.
     */
    protected Event handleControlMessage(ControlMessage msg) {
        Event event = null;

        // Handle control messages
        switch (msg.getType()) {
            case ForceDisconnect:
                handleForceDisconnect(msg);
                break;
            case Heartbeat:
                // Match up with the heartbeat event that should be pending
                event = m_state.removePendingEvent(msg.getType(), msg.getId());
                if (event != null)
                    handleHeartbeat(msg, event);
                break;
            // Other message types are not expected here and are only logged
            default:
                logger.warn("Received unexpected control message with type {}. Message: {}",
                        msg.getType(),
                        msg);
                break;
        }

        return event;
    }

    private void handleForceDisconnect(ControlMessage msg) {
        // Session has closed, so end the connection
        logger.error("Server closed connection: {}", msg.getDescription());
        Event disconnect = m_state.createEvent(new Action(Event.Cause.Disconnect), true);
        disconnect.setError(ToolkitError.Code.Connection,
                "Server closed connection (id: " + m_state.getConnectionId()
                + "), error: " + msg.getDescription());

        // The alert action stops heartbeats and runs the lost-connection callback. The disconnect
        // event goes to the user callback with a Connection error.
        m_state.addAction(getConnectionAlertAction());
        m_state.addEvent(disconnect);
    }

    private void handleHeartbeat(ControlMessage msg,
                                 Event event) {
        // Refreshing this time is what keeps handleHeartbeatTimeout from alerting for earlier,
        // slower heartbeats.
        m_lastHeartbeat = System.currentTimeMillis();
        event.complete();
    }

    private void startHeartbeatTimer() {
        synchronized (m_connectionLock) {
            // Always cancelled first, so repeated calls never leave two timers running. When
            // disconnected or the interval is 0, no timer remains.
            m_heartbeatTimer.cancel();

            // Read once so the check and the schedule use the same value. With 5000 ms the first
            // heartbeat fires at 5 s, then every 5 s.
            long interval = m_heartbeatInterval;
            if (m_state.getConnectionState().isConnected() && interval > 0) {
                // A cancelled timer cannot be reused, so create a new one
                m_heartbeatTimer = new Timer();
                m_heartbeatTimer.schedule(new HeartbeatTask(), interval, interval);
            }
        }
    }

    // Creates an event and action to send a heartbeat
    // Also gives the resulting heartbeat event a consistent value for the "when" to avoid including network latency
    private Action getHeartbeatAction(long initTime) {
        Action heartbeat = new Action(Event.Cause.Connect);
        // The event has no user callback and expires after the heartbeat timeout. Its extra
        // handler keeps initTime for the session check.
        heartbeat.setEvent(m_state.createEvent(
                heartbeat,
                null,
                m_heartbeatTimeout,
                (Event event) -> {
                    handleHeartbeatTimeout(initTime);
                }));
        heartbeat.setExecutor((Event event) -> {
            if (!m_state.getConnectionState().isConnected()) {
                logger.warn("Attempting to send heartbeat, but there is no active connection");
                return;
            }
            logger.trace("Sending heartbeat");
            m_state.sendControlMessage(event.getId(), new Heartbeat());
            // Registered so the reply can be matched by ID. addPendingEvent drops the event if it
            // has already timed out.
            m_state.addPendingEvent(event);
        });

        return heartbeat;
    }

    private void handleHeartbeatTimeout(long initTime) {
        logger.debug("Heartbeat message timed out. Session start: {}, heartbeat init: {}, last heartbeat: {}",
                m_startTime, initTime, m_lastHeartbeat);
        // If it's been more than the timeout since the last heartbeat and the heartbeat was sent
        // during the current session, it's likely that the connection has been closed
        if (System.currentTimeMillis() - m_lastHeartbeat > m_heartbeatTimeout && initTime >= m_startTime) {
            logger.error("Heartbeat timeout period reached. Session start: {}, heartbeat sent: {}, last heartbeat: {}",
                    m_startTime, initTime, m_lastHeartbeat);
            m_state.addAction(getConnectionAlertAction());
        }
    }

    /**
     * Runs on the Timer thread and only queues the action; the message is sent when the action
     * runner executes it.
     */
    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            m_state.addAction(
                    getHeartbeatAction(System.currentTimeMillis()));
        }
    }
}

package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.actions.Action;
import com.telsaren.bdf.toolkit.internal.actions.ActionRunner;
import com.telsaren.bdf.toolkit.internal.actions.Event;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitException;
import com.telsaren.bdf.toolkit.internal.messages.json.EncryptedMessage;
import com.telsaren.bdf.toolkit.internal.messages.json.JsonMessage;
import com.telsaren.bdf.toolkit.internal.messages.json.LogoutRequest;
import com.telsaren.bdf.toolkit.internal.messages.zmq.ControlMessage;
import com.telsaren.bdf.util.EncryptionHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains all information about the consumer's state, such as the connection status, events, handlers, etc.
 */
public class ConsumerState {

    /**
     * Enum to show if the consumer is authenticated, connected, etc.
     */
    public enum ConnectionState {
        /**
         * Declared in connection order, and each transition method below moves exactly one step.
         */
        Closed,
        Authenticated,
        Connected,
        LoggedIn;

        public boolean isClosed() { return this == Closed;}
        /**
         * For example, Connected is authenticated and connected but not logged in.
         */
        public boolean isAuthenticated() { return this != Closed;}
        public boolean isConnected() { return this != Closed && this != Authenticated; }
        public boolean isLoggedIn() { return this == LoggedIn;}
    }

    private static final Logger logger = LogManager.getLogger(ConsumerState.class);

    private ActionRunner m_actionRunner;

    private volatile Consumer<Event> m_eventCallback;
    private volatile long m_eventTimeout;
    /**
     * Wrapped into every event's timeout handling in createEvent.
     */
    private final Consumer<Event> m_eventTimeoutHandler;

    private AuthenticationHandler m_authHandler;
    private EncryptionHandler m_cryptor;

    // Event is created in asynchronous steps or needs to match to a JSON response
    // Pending events are identified by their ID
    private Map<UUID, Event> m_pendingEvents;

    // Synchronization is not necessary on m_state because it will only be used by the worker thread
    // Access from other threads is used only by the provided user methods or a single handler, with standard warnings
    private volatile ConnectionState m_state;

    private ControlChannel m_control;

    private BDFConsumer.AuthArguments m_authArgs;

    private String[] m_loginArgs;

    protected ConsumerState() {
        m_control = null;
        m_authHandler  = null;
        m_cryptor  = null;
        m_authArgs  = null;
        m_loginArgs  = null;
        m_eventCallback = (Event e) -> logger.debug("Received event: {}", e);
        m_eventTimeoutHandler = (Event e) -> handleEventTimeout(e);
        m_state = ConnectionState.Closed;
        m_pendingEvents = new HashMap<>();
        // In milliseconds; read when each event is created.
        m_eventTimeout = 30000; // 30 second default timeout
        m_actionRunner = new ActionRunner();

        // Every action and event queued through addAction and addEvent runs on this thread.
        Thread actionThread = new Thread(m_actionRunner, "ActionRunner");
        actionThread.start();
    }

    public ConnectionState getConnectionState(){ return m_state; }
    public long getEventTimeout(){ return m_eventTimeout; }

    public void setEventCallback(Consumer<Event> cb) {
        // Null is rejected, and the constructor sets a logging default, so getEventCallback never
        // returns null.
        m_eventCallback = Objects.requireNonNull(cb);
    }
    /**
     * In milliseconds, 0 allowed. Affects only events created afterwards.
     */
    public void setEventTimeout(long timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("Event timeout cannot be negative: "
                    + Long.toString(timeout));
        }
        m_eventTimeout = timeout;
    }

    public void addAction(Action a) {
        m_actionRunner.addAction(a);
    }

    // Called on the worker thread for the instance for this data to be relevant
    protected UUID getConnectionId(){
        // Returns null before authentication and after close, so m_authHandler is only consulted
        // once authenticated.
        if (!m_state.isAuthenticated()) {
            return null;
        }

        return m_authHandler.getConnectionId();
    }

    protected String getControlHost() {
        if (!m_state.isAuthenticated()) {
            return null;
        }

        return m_authHandler.getControl();
    }

    protected String getMarketDataHost() {
        if (!m_state.isAuthenticated()) {
            return null;
        }

        return m_authHandler.getHost();
    }

    protected String getODSnapshotHost() {
        if (!m_state.isAuthenticated()) {
            return null;
        }

        return m_authHandler.getSnapshot();
    }

    protected String getRecoveryHost() {
        if (!m_state.isAuthenticated()) {
            return null;
        }

        return m_authHandler.getRecovery();
    }

    protected BDFConsumer.AuthArguments getAuthArguments() { return m_authArgs; }

    protected String[] getLoginArguments() { return m_loginArgs; }

    protected String getDecryptedOTT(ControlMessage msg) {
        return msg.getOneTimeTopic(m_cryptor);
    }

    protected void setControl (ControlChannel control) {
        m_control = Objects.requireNonNull(control, "Control channel cannot be null");
    }

    protected void sendControlMessage(UUID reqId, JsonMessage msg) {
        Objects.requireNonNull(msg, "Cannot send null message on control channel");
        // setControl must have been called first.
        if (m_control == null)
            throw new IllegalStateException("Message can not be sent as control channel is null");

        m_control.sendEncryptedJSON(reqId, new EncryptedMessage(m_cryptor, msg));
    }

    protected void addEvent(Event e) { m_actionRunner.addEvent(e); }

    /**
     * With withCallback false, the event never reaches the user callback.
     */
    protected Event createEvent(Action a, boolean withCallback) {
        return createEvent(
                a,
                withCallback ? getEventCallback() : null,
                getEventTimeout(),
                null);
    }

    protected Event createEvent(Action a,
                             Consumer<Event> callback,
                             long timeout,
                             Consumer<Event> timeoutHandler) {
        Objects.requireNonNull(a, "Action cannot be null");
        // The internal handler always runs first, removing the pending entry and queuing the
        // event, then the caller's extra handler runs if there is one.
        Consumer<Event> handleTimeout = event -> {
            m_eventTimeoutHandler.accept(event);
            if (timeoutHandler != null)
                timeoutHandler.accept(event);
        };
        return new Event(a.getId(), a.getCause(), callback, timeout, handleTimeout);
    }

    // Called from Action handler methods on the worker thread if they will get a response at a later time
    // This allows events to be associated with response messages and timeouts
    protected void addPendingEvent(Event e) {
        Objects.requireNonNull(e, "Event cannot be null");
        // Synchronizes with handleEventTimeout so a timed out event is not added as pending
        synchronized (m_pendingEvents) {
            // An event that completed before registration, for example by timing out, is not
            // stored, so it cannot stay in the map.
            if (e.isComplete())
                return;
            m_pendingEvents.put(e.getId(), e);
        }
    }

    protected Event removePendingEvent(ControlMessage.ControlMessageType msgType, UUID id) {
        Objects.requireNonNull(id, "Event ID cannot be null");
        // In event of a null type, use a default value. This can happen if the messages aren't as expected
        if (msgType == null)
            msgType = ControlMessage.ControlMessageType.Invalid;

        Event pending;
        synchronized (m_pendingEvents) {
            // Removed on first match, so a second reply with the same ID gets null and a warning.
            pending = m_pendingEvents.remove(id);
        }
        if (pending == null)
            logger.warn("Received a {} message for id {}, but there is no pending request with that ID", msgType, id);

        return pending;
    }

    protected Consumer<Event> getEventCallback() { return m_eventCallback; }

    protected boolean authenticate(BDFConsumer.AuthArguments args) throws ToolkitException {
        Objects.requireNonNull(args, "Authentication arguments cannot be null");

        if (m_state != ConnectionState.Closed)
            throw new IllegalStateException("Already authenticated");

        m_authHandler = new AuthenticationHandler(
                args.host,
                args.user,
                args.serial,
                args.keyId,
                args.key,
                args.counter,
                args.path,
                args.forceInput);
        m_authHandler.setOTPRenewFailureCallback(args.onOTPRenewFailure);

        // On failure the state stays Closed and m_authArgs keeps its previous value, so recovery
        // reuses the last successful arguments.
        if (!m_authHandler.authenticate(args.inhouse))
            return false;

        m_state = ConnectionState.Authenticated; //Update ready state
        m_cryptor = new EncryptionHandler(m_authHandler.getSecret()); //Initialize cryptor with secret key from auth
        m_authArgs = args;

        return true;
    }

    protected void connect() {
        if (m_state != ConnectionState.Authenticated)
            throw new IllegalStateException(
                    m_state.isConnected() ? "Already connected" : "Not authenticated");

        m_state = ConnectionState.Connected;
    }

    /**
     * Stores the login parameters so that more session data can be gathered from the login response
     *
     * @param args Login arguments, in the order expected by BDFConsumer.login
     */
    protected void setLoginArguments(String[] args){
        m_loginArgs = args;
    }

    protected void login(){
        if (m_state != ConnectionState.Connected)
            throw new IllegalStateException(
                    m_state.isLoggedIn() ? "Already logged in" : "Not connected");

        m_state = ConnectionState.LoggedIn;
    }

    protected void logout(){
        if (m_state != ConnectionState.LoggedIn)
            throw new IllegalStateException("Not logged in");

        // No pending event is registered for this random ID.
        sendControlMessage(UUID.randomUUID(), new LogoutRequest());
        m_state = ConnectionState.Connected;
    }

    protected void disconnect(){
        // Valid from Connected or LoggedIn; both fall back to Authenticated.
        if (!m_state.isConnected())
            throw new IllegalStateException("Not connected");

        m_state = ConnectionState.Authenticated;
    }

    protected void close(){
        if (m_state == ConnectionState.Closed)
            throw new IllegalStateException("Already disconnected");

        // Valid from any state but Closed, which means m_authHandler was set by a successful
        // authenticate.
        m_authHandler.endOTPSession();
        m_state = ConnectionState.Closed;
    }

    protected void doThenStop(Action stop) {
        m_actionRunner.doThenStop(stop);
        // Pending events get a Timeout error but stay in the map.
        for (Event e : getPendingEvents()) {
            e.setError(new ToolkitError(
                    ToolkitError.Code.Timeout,
                    "Consumer was closed"));
        }
    }

    protected void stopAsync() {
        Action stop = m_actionRunner.getStopAction();

        addAction(stop);

        for (Event e : getPendingEvents()) {
            e.setError(new ToolkitError(
                    ToolkitError.Code.Timeout,
                    "Consumer was closed"));
        }
    }

    /**
     * Copied under the map's lock, so errors are set on the copy without holding it: a timing out
     * event holds its own lock while it takes this one in handleEventTimeout.
     */
    private List<Event> getPendingEvents() {
        synchronized (m_pendingEvents) {
            return List.copyOf(m_pendingEvents.values());
        }
    }

    private void handleEventTimeout(Event e) {
        UUID id = e.getId();
        // This needs to synchronize with addPendingEvent so the event
        // doesn't complete before this call finishes
        synchronized (m_pendingEvents) {
            m_pendingEvents.remove(id);
            addEvent(e);
        }

        // Logged outside the lock to keep the locked section short.
        logger.warn("Event timeout occurred for {}", e);
    }
}

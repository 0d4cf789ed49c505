package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.actions.Action;
import com.telsaren.bdf.toolkit.internal.actions.Event;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ensures that connections will be recovered if they are disrupted
 * Listens for generic callbacks because the user should not handle receiving callbacks before recovery is complete
 * Must interface with the consumer, since no actions can occur during a connection disruption
 */
class ConnectionRecoverer {
    private static final Logger logger = LogManager.getLogger(ConnectionRecoverer.class);

    /**
     * Retry delays in ms: 1000 first, then 1500, 2250, 3375, 5062, 7593, 11389, 17083, 25624,
     * capped at 30000.
     */
    private static final long MaxConnectIntervalMills = 30000;
    private static final float IntervalMultiplier = 1.5f;
    private static final long InitialConnectIntervalMills = 1000;
    private long m_retryIntervalMs;

    // Only one recovery attempt can be in progress at a time
    // Do not start a new recovery if this is already started
    private AtomicBoolean m_isRecovering;
    // Even while recovering, the consumer could get disrupted
    // If this happens, recovery should be tried again once the current recovery attempt had finished
    private volatile boolean m_connectionDisrupted;
    private ArrayList<ToolkitError> m_subscriptionErrors;
    private BDFConsumer m_consumer;
    private long m_expectedSubResponse;
    private long m_receivedSubResponse;
    private Timer m_recoveryTimer;

    public ConnectionRecoverer(BDFConsumer consumer) {
        m_consumer = Objects.requireNonNull(consumer, "Consumer cannot be null");
        m_retryIntervalMs = 0;
        m_connectionDisrupted = false;
        m_isRecovering = new AtomicBoolean(false);
        m_subscriptionErrors = new ArrayList<>();
        m_expectedSubResponse = 0;
        m_receivedSubResponse = 0;
        m_recoveryTimer = new Timer();
    }

    /**
     * If a connection is disrupted during recovery, it should attempt recovery again
     */
    public void recoverConnection() {
        // Set before the in-progress check, so a disruption during a running recovery is
        // remembered and finishRecovery starts another round.
        m_connectionDisrupted = true;

        // Atomic swap: only the caller that finds it false proceeds, and later callers return
        // here.
        boolean isRecovering = m_isRecovering.getAndSet(true);
        if (isRecovering) {
            logger.warn("Recovery attempted for connection {}, but recovery is already in progress",
                    m_consumer.getState().getConnectionId());
            return;
        }

        logger.info("Entering recovery mode for connection {}", m_consumer.getState().getConnectionId());
        m_recoveryTimer.cancel(); // New timer to avoid duplicate tasks if stop() hadn't run
        m_recoveryTimer = new Timer(this.getClass().getSimpleName() + "-RetryTask");
        // Counters and errors belong to one round, so they are reset each time.
        m_subscriptionErrors.clear();
        m_expectedSubResponse = 0;
        m_receivedSubResponse = 0;
        m_retryIntervalMs = InitialConnectIntervalMills; // immediately after the first retry, this will be 1.5s
        // Wait a set interval in case the connection comes back immediately
        m_recoveryTimer.schedule(new RetryTask(), m_retryIntervalMs);
    }

    /**
     * Stops any pending recovery attempts
     */
    public void stop() {
        // A cancelled Timer cannot schedule again, which is why recoverConnection and
        // handleFatalError create a new one.
        m_recoveryTimer.cancel();
    }

    /**
     * Generates the minimum actions needed to recover the connection
     */
    private void connectionRecovery() {
        Action action = null;
        switch (m_consumer.getState().getConnectionState()) {
            case Closed:
                // Do not reuse AuthenticationHandler - state may be unreliable
                BDFConsumer.AuthArguments authArgs = m_consumer.getState().getAuthArguments();
                if (authArgs == null)
                    throw new IllegalStateException("Authentication arguments are null: "
                            + "Authentication must have been successful at least once to do recovery");

                action = m_consumer.getAuthenticateAction(authArgs);
                break;
            case Authenticated:
                action = m_consumer.getConnectAction();
                break;
            case Connected:
                action = m_consumer.getLoginAction(m_consumer.getState().getLoginArguments());
                break;
            case LoggedIn:
                // Cleared only once logged in, so only a disruption after this point triggers a
                // repeat round.
                m_connectionDisrupted = false;
                recoverSubscriptions();
                return;
            default:
                logger.warn("Unexpected consumer state encountered during recovery for connection {}",
                        m_consumer.getState().getConnectionId());
                return;
        }

        // No user callback here, so init-step events never reach the user.
        action.setEventCallback((event) -> {
            onEvent(event, null);
        });
        m_consumer.getState().addAction(action);
    }

    /**
     * Generates actions for each of the prior subscriptions
     * Unsubscribe actions will not be generated because the subscription data is cleared
     */
    private void recoverSubscriptions() {
        Set<MarketDataService.Subscription> subscriptions = m_consumer.getMarketData().getActiveSubscriptions();
        if (subscriptions.isEmpty()) { // Do not continue if there are no subscriptions to recover
            finishRecovery();
            return;
        }

        // Set before any subscribe action is queued, so an early response cannot complete against
        // a partial count.
        m_expectedSubResponse = subscriptions.size();
        for (MarketDataService.Subscription sub : subscriptions) {
            Action a = m_consumer.getMarketData().getSubscribeAction(
                    sub.getTopic(),
                    sub.getMode(),
                    sub.isSnapshotRequested());

            // Keep the user's registered callback to keep track of any subscription errors
            // Wraps it so the recoverer can interpret its own canned subscription failures
            Consumer<Event> eventCB = a.getEvent().getCallback();
            a.setEventCallback((event) -> {
                onEvent(event, eventCB);
            });
            m_consumer.getState().addAction(a);
        }
    }

    /**
     * Event callback for actions used for recovery
     * Subscription-related events will instead reach the handler attached to subscription actions
     * Unexpected event types will be forwarded to the user's callback if it exists
     */
    private void onEvent(Event event,
                         Consumer<Event> userCallback) {
        boolean authEvents = event.getCause() == Event.Cause.Authenticate
                || event.getCause() == Event.Cause.Connect
                || event.getCause() == Event.Cause.Login;
        // If there is an error from any of the init (non-subscription) events, the connection must be retried
        // Subscription errors need to be reviewed at the end of the recovery
        if (event.getError() != null && authEvents) {
            handleFatalError(event);
            return;
        }

        switch (event.getCause()) {
            case Authenticate:
            case Connect:
            case Login:
                // If there are no errors at this stage, the next step in initialization must be attempted
                connectionRecovery();
                break;
            case Subscribe:
                handleSubscriptionResponse(event);
                // Only failed subscriptions are passed on to the user's callback
                if (event.getError() != null && userCallback != null)
                    userCallback.accept(event);
                break;
            default:
                logger.warn("Unexpected event on recovery callback. Passing event to default handler.");
                if (userCallback != null)
                    userCallback.accept(event);
                break;
        }
    }

    /**
     * If there was an error, stores it to notify the user
     * Finalizes recovery if all initial subscription events have completed
     */
    private void handleSubscriptionResponse(Event event) {
        // With 3 subscriptions and 1 failure, the third response finishes recovery and lists one
        // error. Equality means finishRecovery runs once per round.
        m_receivedSubResponse++;

        if (event.getError() != null)
            m_subscriptionErrors.add(event.getError());

        if (m_receivedSubResponse == m_expectedSubResponse)
            finishRecovery();
    }

    /**
     * If all recovery actions have finished, generate a recovery event and determine if all subscriptions were restored
     * Even if the subscription exports have no listening consumers, the user can still use the event to stop
     * sending events over the dead connection
     */
    private void finishRecovery() {
        StringBuilder message = new StringBuilder();
        // Stays null on full success, which leaves the recovery event without an error.
        String error = null;

        if (m_subscriptionErrors.isEmpty()) {
            message.append("Recovery has completed for connection ");
            message.append(m_consumer.getState().getConnectionId());
            logger.info(message.toString());
        } else {
            message.append("Recovery could not be completed for connection ");
            message.append(m_consumer.getState().getConnectionId());
            message.append(". The following subscription operations failed: ");
            for (ToolkitError err : m_subscriptionErrors) {
                message.append(System.lineSeparator());
                message.append("Error ").append(err.getCode()).append(": ");
                message.append(err.getDescription());
            }
            error = message.toString();
            logger.error(error);
        }

        m_consumer.getState().addEvent(
                m_consumer.getConnectionMonitor().getConnectionRecoveryEvent(
                        error,
                        m_consumer.getConnectionMonitor().getLastHeartbeat()));

        // It is no longer recovering - it must be connected
        boolean wasRecovering = m_isRecovering.getAndSet(false);
        assert wasRecovering; // If this isn't the case, there's a bug in this class

        if (m_connectionDisrupted) {
            logger.warn("Connection {} was disrupted during recovery, attempting recovery again",
                    m_consumer.getState().getConnectionId());
            recoverConnection();
        }
    }

    /**
     * Upon an error during the init event phase, reattempt recovery in a set interval
     * This interval increases up to a max value
     */
    private void handleFatalError(Event event) {
        // The old timer is cancelled so a pending retry does not also run, and a new Timer is
        // needed since a cancelled one cannot schedule.
        m_recoveryTimer.cancel();
        m_recoveryTimer = new Timer();
        logger.error("Recovery for connection {} failed at "
                + "{} with error {}. "
                + "Recovery will retry in {} seconds",
                m_consumer.getState().getConnectionId(),
                event.getCause(),
                event.getError(),
                m_retryIntervalMs / 1000);
        // Problem could be network-related, so wait for a set interval to make sure the problem is solved
        m_recoveryTimer.schedule(new RetryTask(), m_retryIntervalMs);
    }

    private class RetryTask extends TimerTask {

        @Override
        public void run() {
            // The compound assignment truncates to long: 3375 * 1.5 = 5062.5 becomes 5062.
            m_retryIntervalMs *= IntervalMultiplier; // increments the interval by 50%
            if (m_retryIntervalMs > MaxConnectIntervalMills) // Should not wait more than MaxConnectInterval
                m_retryIntervalMs = MaxConnectIntervalMills;

            // Attempt to recover, handleFatalError() will be run if it fails again
            connectionRecovery();
        }
    }
}

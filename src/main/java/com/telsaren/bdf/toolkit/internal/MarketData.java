package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.actions.Action;
import com.telsaren.bdf.toolkit.internal.actions.Event;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;
import com.telsaren.bdf.toolkit.internal.messages.json.SubscribeRequest;
import com.telsaren.bdf.toolkit.internal.messages.zmq.ControlMessage;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds all MD specific logic and state
 */
public class MarketData
{
	/**
	 * The log4j logger
	 */
	private static final Logger logger = LogManager.getLogger(MarketData.class);
	
	/**
	 * Guarded state object
	 */
	private final ConsumerState m_state;
	
	/**
	 * MDS instance (internal)
	 */
	private final MarketDataService m_marketDataService;
	
	/**
	 * Active subscriptions
	 */
	private Set<MarketDataService.Subscription> m_activeSubscriptions;
	
	/**
	 * Pending subscription lock
	 */
	private Object m_pendingSubLock;
	
	/**
	 * Market data availability
	 */
	private volatile boolean m_available = false;

	/**
	 * Creates the MD component
	 * @param sessionId The session ID
	 * @param state The consumer state object
	 * @param dispatcher The dispatcher object
	 * @param workers number of worker threads to use
	 */
	protected MarketData(UUID sessionId, ConsumerState state, Dispatcher dispatcher, int workers)
	{
		// Checked first because the snapshot callback registered below captures m_state. A null
		// state fails here with a NullPointerException carrying this message.
		m_state = Objects.requireNonNull(state, "ConsumerState must be non null");
		
		m_marketDataService = new MarketDataService(sessionId, dispatcher, workers);
		m_activeSubscriptions = new LinkedHashSet<>();
		m_pendingSubLock = new Object();
		
		// Every finished snapshot, with or without an error, is queued on the state as an already
		// completed SnapshotComplete event.
		m_marketDataService.getSnapshotMap()
			.setSnapshotCallback((t, s, e) -> m_state.addEvent(getSnapshotCompleteEvent(t,s,e)));
	}
	
	/**
	 * Returns whether market data service is available for this connection
	 * @return True if available
	 */
	public boolean isAvailable()
	{
		return m_available;
	}
	
	/**
	 * Returns whether we are subscribed to the given topic
	 * @param topic The topic to check
	 * @return True if there is a subscription on the given topic
	 */
	public boolean isSubscribed(String topic)
	{
		// Any overlapping topic counts, not only an exact match, so this can be true for a topic
		// that was never subscribed to directly.
		return m_marketDataService.getOverlappingTopic(topic) != null;
	}
	
	/**
	 * Sets the snapshot timeout value
	 * @param timeout The timeout value
	 */
	public void setSnapshotTimeout(long timeout)
	{
		m_marketDataService.getSnapshotMap().setSnapshotTimeout(timeout);
	}

	/**
	 * Returns the snapshot timeout value
	 * @return The timeout value
	 */
	public long getSnapshotTimeout()
	{
		return m_marketDataService.getSnapshotMap().getSnapshotTimeout();
	}
	
	/**
	 * Sets the max snapshot queue size
	 * @param queueSize The max queue size
	 */
	public void setMaximumSnapshotQueueSize(int queueSize)
	{
		m_marketDataService.getSnapshotMap().setMaximumSnapshotQueueSize(queueSize);
	}

	/**
	 * Returns the snapshot max queue size
	 * @return Max queue size
	 */
	public int getMaximumSnapshotQueueSize()
	{
		return m_marketDataService.getSnapshotMap().getMaximumSnapshotQueueSize();
	}

	/**
	 * Returns a subscribe action
	 * @param topic The topic
	 * @param mode Data mode
	 * @param snapshotRequested True if a snapshot is requested
	 * @return The subscribe Action object
	 */
	public Action getSubscribeAction(String topic, SubscriptionDataMode mode, boolean snapshotRequested)
	{
		Action subscribe = new Action(Event.Cause.Subscribe);
		// If this event times out, handleSubscriptionTimeout drops the pending subscription under
		// m_pendingSubLock.
		subscribe.setEvent(m_state.createEvent(subscribe, m_state.getEventCallback(), m_state.getEventTimeout(),
				e -> handleSubscriptionTimeout(e)));
		subscribe.addData("Topic", topic);
		subscribe.addData("DataMode", mode);
		subscribe.addData("SnapshotRequested", snapshotRequested);
		
		subscribe.setExecutor((event) ->
		{
			// These checks run when the executor runs, not when the action is built. Login or
			// availability may change in between.
			if (!m_state.getConnectionState().isLoggedIn())
			{
				event.setError(ToolkitError.Code.InvalidOperation, "Must be logged in before subscribing");
				return;
			}
			
			if (!m_available)
			{
				event.setError(ToolkitError.Code.Connection, "Market data is not available for this connection");
				return;
			}
			
			// detect overlapping topic
			String overlapping = m_marketDataService.getOverlappingTopic(topic);
			// Overlap is checked here and again when the permission response arrives, since
			// another subscription may complete in between.
			if (overlapping != null)
			{
				event.setError(ToolkitError.Code.DuplicateEntry, "Requested topic [" + topic + "] overlas with existing topic [" + overlapping + "]");
				return;
			}
			
			// check for duplicate subscription request
			if (m_marketDataService.hasPendingSubscription(topic, mode, snapshotRequested))
			{
				event.setError(ToolkitError.Code.DuplicateEntry, "Duplicate pending subscription");
				return;
			}
			
			// add pending subscription
			m_marketDataService.addPendingSubscription(event.getId(), topic, mode, snapshotRequested);
			
			// send control message
			m_state.sendControlMessage(event.getId(),
					new SubscribeRequest(topic, snapshotRequested, mode.toString()));	
			// The control message carries the event id. The SubscribePermissionResponse with that
			// id takes the event back out of the pending set.
			m_state.addPendingEvent(event);
		});
		
		return subscribe;
	}
	
	/**
	 * Returns an unsubscribe action
	 * @param topic The topic
	 * @return The unsubscribe Action object
	 */
	public Action getUnsubscribeAction(String topic)
	{
		Action unsubscribe = new Action(Event.Cause.Unsubscribe);
		unsubscribe.setEvent(m_state.createEvent(unsubscribe, true));
		unsubscribe.addData("Topic", topic);
		
		unsubscribe.setExecutor((event) ->
		{
			if (!m_state.getConnectionState().isLoggedIn())
			{
				event.setError(ToolkitError.Code.InvalidOperation, "Must be logged in before subscribing");
				return;
			}
			
			if (!m_available)
			{
				event.setError(ToolkitError.Code.Connection, "Market data is not available for this connection");
				return;
			}

			// remove pending subscribe event (if any)
			boolean removed = m_marketDataService.removePendingSubscriptions(topic);

			// get pending unsub event (if any)
			if (m_marketDataService.setPendingUnsubscribe(event.getId(), topic))
			{
				// An unsubscribe request is now outstanding. The event stays pending until the
				// UnsubscribeResponse, which looks it up by the pending unsubscribe id.
				m_state.addPendingEvent(event);
				return;
			}
	
			// fetch subscription from topic (if any)
			MarketDataService.Subscription sub = m_marketDataService.getSubscriptionFromTopic(topic);
			if (sub != null)
			{
				// handle disrupted case
				if (sub.isDisrupted())
				{
					// A disrupted subscription gets no unsubscribe response. It is removed locally
					// and the event completes below without an error.
					sub.setStatus(MarketDataService.SubscriptionStatus.PendingUnsubscribe);
					// remove subscription and let complete below
					m_marketDataService.removeSubscription(topic);
				}
				else
				{
					// The subscription is neither disrupted nor accepted a pending unsubscribe, so
					// the request fails.
					event.setError(ToolkitError.Code.Protocol, "Failed to unsubscribe from " + topic);
				}
			}
			else if (!removed)
			{
				// there is no subscription and no pending remove
				event.setError(ToolkitError.Code.NotFound, "There is no existing subscription for " + topic);
			}
			
			// Reached on success and on error alike. Any error set above travels with the
			// completed event.
			event.complete();
		});
		
		return unsubscribe;
	}
	
	/**
	 * Returns the set of currently active subscriptions (visible to recv thread)
	 * @return Active subscriptions
	 */
	protected Set<MarketDataService.Subscription> getActiveSubscriptions()
	{
		// Returns the live set, not a copy. It keeps insertion order and is not synchronized.
		return m_activeSubscriptions;
	}
	
	/**
	 * Clears the currently active subscriptions
	 * (this should only be called by the sender thread)
	 */
	protected void clearActiveSubscriptions()
	{
		m_activeSubscriptions.clear();
	}
	
	/**
	 * Clears active and pending subscriptions
	 */
	protected void clearSubscriptions()
	{
		m_marketDataService.clearSubscriptions();
	}
	
	/**
	 * Stops the market data component
	 */
	protected void stop()
	{
		m_marketDataService.stop();
	}

	/**
	 * Called from sender thread when a connection is established.
	 * Connects the market data service to the market data host
	 * @return False if no market data host is provided and this component
	 * can't be started
	 */
	protected boolean connect()
	{
		if (m_available)
		{
			// connect must not be called twice without a disconnect in between.
			throw new IllegalStateException("Already connected");
		}
		
		// check for market data host (OK if null)
		String host = m_state.getMarketDataHost();
		
		// A null or blank host means no market data for this connection. m_available stays false,
		// so subscribe and unsubscribe actions fail with a Connection error.
		if (host == null || host.trim().isEmpty())
		{
			return false;
		}
		
		m_marketDataService.connect(host);

		// Set only after the service connect returns. If connect throws, the component stays
		// unavailable.
		m_available = true;
		return true;
	}
	
	/**
	 * Called from the sender thread when a disconnect occurs
	 */
	protected void disconnect()
	{
		// Safe to call repeatedly. Only the first call after a successful connect does anything.
		if (!m_available)
		{
			return;
		}
		
		m_marketDataService.disconnect();
		m_available = false;
	}
	
	/**
	 * Called from the recv thread when a market data
	 * control message is received
	 * @param msg The control message
	 * @return Returns an event if it should be dispatched
	 * or null if nothing should be dispatched externally
	 */
	protected Event handleControlMessage(ControlMessage msg)
	{
		Event event = null;
		switch (msg.getType())
		{
			case SubscribePermissionResponse:
				// fetch pending subscribe event (if any)
				event = m_state.removePendingEvent(msg.getType(), msg.getId());
				
				// No pending event, for example after a timeout. Nothing is dispatched.
				if (event == null)
				{
					return null;
				}
				
				handleSubscribePermissionResponse(msg, event);
				break;
			case SubscribeResponse:
				event = handleSubscribeResponse(msg);
				break;
			case UnsubscribeResponse:
				event = handleUnsubscribeResponse(msg);
				break;
			default:
				// Unknown types are logged and yield null, so nothing is dispatched.
				logger.error("Received unexpected control message with type {}. Message: {}", msg.getType(), msg);
				break;
		}
		
		return event;
	}
	
	/**
	 * Called when a subscribe permission response is received
	 * @param msg The control message
	 * @param event The original event
	 */
	private void handleSubscribePermissionResponse(ControlMessage msg, Event event)
	{
		// Shared with the subscribe response and timeout handlers, so a timeout cannot remove the
		// pending subscription while it is being promoted.
		synchronized(m_pendingSubLock)
		{
			// make sure the event hasn't already completed
			if (event.isComplete())
			{
				// Already completed, for example by a timeout. Leave the service state untouched.
				return;
			}
			
			if (!msg.isSuccess())
			{
				// The message id is the subscribe event id, which keyed the pending subscription.
				m_marketDataService.cancelPendingSubscription(msg.getId());
				event.setError(ToolkitError.Code.Access, "Unable to subscribe to " + msg.getTopic() + " - " + msg.getResponseCode() + ": " + msg.getResponseKey());
				return;
			}
			
			// detect overlapping topic
			String overlapping = m_marketDataService.getOverlappingTopic(msg.getTopic());
			if (overlapping != null)
			{
				m_marketDataService.cancelPendingSubscription(msg.getId());
				event.addData("OverlappingTopic", overlapping);
				event.setError(ToolkitError.Code.DuplicateEntry, "Requested topic [" + msg.getTopic() + "] overlas with existing topic [" + overlapping + "]");
				return;
			}
			
			// add active subscription and transition to pending subscribe status
			if (!m_marketDataService.addSubscription(msg.getId(), msg.getPort(), m_state.getDecryptedOTT(msg)))
			{
				// subscription could not be added
				event.complete();
				return;
			}
			
			// Re-queued so the later SubscribeResponse can find it by subscription id.
			m_state.addPendingEvent(event);		
		}
	}
	
	/**
	 * Called when a subscribe response is received
	 * @param msg The control message
	 */
	private Event handleSubscribeResponse(ControlMessage msg)
	{
		synchronized(m_pendingSubLock)
		{
			// Responses are matched by one-time topic, not by the requested topic.
			MarketDataService.Subscription subscription = m_marketDataService.getSubscriptionFromOTT(msg.getOneTimeTopic());
			
			// determine if subscription recovered from disconnect
			Event event = null;
			// A response on a disrupted subscription clears the flag. If its status is not
			// PendingSubscribe, it is still reported as unexpected below.
			if (subscription != null && subscription.isDisrupted())
			{
				subscription.setDisrupted(false);
				logger.info("Subscription on topic {} recovered from connection disruption",
						subscription.getTopic());	
			}
			
			// check for pending subscription for topic
			if (subscription == null || subscription.getStatus() != MarketDataService.SubscriptionStatus.PendingSubscribe)
			{
				// create empty action for event object
				event = m_state.createEvent(new Action(new UUID(0, 0), Event.Cause.Subscribe), true);
				
				// perform internal error processing
				updateSubscriptionEventData(event, subscription);
				// An unexpected response is still dispatched as an error event. Topic data is
				// added only when a subscription was found.
				event.setError(ToolkitError.Code.UnexpectedSubscribe, "Unexpected Subscribe response received on topic " + msg.getTopic());
				
				logger.warn(event.getError().getDescription());
				return event;
			}
			
			// fetch pending subscribe event (if any)
			event = m_state.removePendingEvent(msg.getType(), subscription.getId());
			
			if (event == null)
			{
				return null;
			}
			
			// Returned as-is without touching subscription state.
			if (event.isComplete())
			{
				// event was already completed
				return event;
			}
			
			// process errors
			if (!msg.isSuccess())
			{
				// On failure the subscription is dropped and never reaches the active set.
				m_marketDataService.removeSubscription(msg.getTopic());
					
				String err = msg.getResponseCode() + ": " + msg.getResponseKey(); 
				event.setError(ToolkitError.Code.Access, err);
					
				// log this error as well since no other way to know topic
				logger.error("Unable to subscribe to {} ({}) - {}",
						msg.getTopic(), msg.getOneTimeTopic(), err);
					
				return event;
			}
			
			// transition to fully subscribed state
			m_marketDataService.completeSubscription(msg.getTopic());
			// Added to the active set only after the service marks it complete.
			m_activeSubscriptions.add(subscription);
			event.complete();	
			
			return event;
		}
	}
	
	/**
	 * Called when a unsubscribe response is received
	 * @param msg The control message
	 */
	private Event handleUnsubscribeResponse(ControlMessage msg)
	{
		// Unlike the subscribe paths, this runs without m_pendingSubLock.
		MarketDataService.Subscription subscription = m_marketDataService.getSubscriptionFromOTT(msg.getOneTimeTopic());
		
		// handle internal error cases
		Event event = null;
		
		if (subscription == null ||
				subscription.getStatus() != MarketDataService.SubscriptionStatus.PendingUnsubscribe)
		{
			if (subscription != null)
			{
				// Marked disrupted, so a later unsubscribe action removes it locally instead of
				// waiting for a response.
				subscription.setDisrupted(true);
			}
			
			// create empty action for event object
			event = m_state.createEvent(new Action(msg.getId(), Event.Cause.Unsubscribe), true);
			
			// perform internal error processing
			updateSubscriptionEventData(event, subscription);
			event.setError(ToolkitError.Code.UnexpectedUnSubscribe, "Unexpected Unsubscribe response received on topic " + msg.getTopic());
			
			logger.warn(event.getError().getDescription());
			return event;
		}
		
		// fetch pending unsubscribe event (if any)
		event = m_state.removePendingEvent(msg.getType(), subscription.getPendingUnsubscribeId());

		if (event == null)
		{
			return null;
		}
		
		// On failure the subscription stays in both the service and the active set.
		if (!msg.isSuccess())
		{
			String err = msg.getResponseCode() + ": " + msg.getResponseKey(); 
			event.setError(ToolkitError.Code.Access, err);
					
			// log this error as well since no other way to know topic
			logger.error("Unable to unsubscribe from {} ({}) - {}",
						msg.getTopic(), msg.getOneTimeTopic(), err);		
			return event;
		}
		
		// remove subscription
		m_marketDataService.removeSubscription(msg.getTopic());
		m_activeSubscriptions.remove(subscription);
		
		event.complete();
		return event;
	}
	
	/**
	 * Updates event/action data for subscription specific information
	 * @param event The event object
	 * @param subscription The subscription object
	 */
	private void updateSubscriptionEventData(Event event, MarketDataService.Subscription subscription)
	{
		// With a null subscription the event carries no topic, mode or snapshot data.
		if (subscription != null)
		{
			event.addData("Topic", subscription.getTopic());
			event.addData("SnapshotRequested", subscription.isSnapshotRequested());
			event.addData("DataMode", subscription.getMode());	
		}
	}
	
	/**
	 * Called on subscription timeout. Does internal cleanup
	 * @param e The subscription event
	 */
	private void handleSubscriptionTimeout(Event e)
	{
		synchronized(m_pendingSubLock)
		{
			// Keyed by the subscribe event id, which was also the pending subscription key.
			m_marketDataService.removeSubscriptionOnTimeout(e.getId());
		}
	}
	
	/**
	 * Constructs a snapshot complete event
	 * @param topic The snapshotted topic
	 * @param total Number of snapshot messages
	 * @param error Optional error state
	 * @return The event object
	 */
	private Event getSnapshotCompleteEvent(String topic, long total, String error)
	{
		Event snapshotComplete = m_state.createEvent(new Action(Event.Cause.SnapshotComplete), true);
		snapshotComplete.addData("Topic", topic);
		snapshotComplete.addData("SnapshotCount", total);
		
		// Null and empty both mean the snapshot finished without an error.
		if (error != null && !error.isEmpty())
		{
			snapshotComplete.setError(ToolkitError.Code.Protocol, error);
		}
		
		// Completed before it is returned, so the consumer gets a finished event.
		snapshotComplete.complete();
		return snapshotComplete;
	}
}

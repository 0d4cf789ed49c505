package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.actions.Action;
import com.telsaren.bdf.toolkit.internal.actions.Event;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;
import com.telsaren.bdf.toolkit.internal.messages.json.TimeRecoveryRequest;
import com.telsaren.bdf.toolkit.internal.messages.zmq.ControlMessage;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Recovery manages historical data recovery requests and responses.
 */
public class Recovery
{
  /** Create a new recovery session.
   * @param sessionId The ID of the session that this recovery is created for.
   * @param state The state for this recovery. Cannot be null.
   * @param dispatcher The dispatcher that should be notified of recovery updates.
   */
  protected Recovery(UUID sessionId, ConsumerState state, Dispatcher dispatcher)
  {
    m_state = Objects.requireNonNull(state, "Consumer state cannot be null");
    m_available = false;
    // Each finished channel request becomes a RecoveryComplete event on the consumer state.
    m_channel = new RecoveryChannel(sessionId, dispatcher, (topic, msgCount, error) -> m_state.addEvent(getRecoveryCompleteEvent(topic, msgCount, error)));
    m_pendingRequests = new ConcurrentHashMap<>();
    // 15 minutes, i.e. 900000 ms.
    m_defaultTimeout = TimeUnit.MINUTES.toMillis(15);
  }

  /** Whether or not recovery is available for use.
   * @return True if recovery is available.
   */
  public boolean isAvailable()
  {
    return m_available;
  }

  /** Get the default timeout for recovery requests.
   * @return The default timeout for recovery requests, in milliseconds.
   */
  public long getDefaultTimeout()
  {
    return m_defaultTimeout;
  }

  /** Set the default timeout for recovery requests. This value will be used
   * as the timeout for {@link #getRecoveryAction}.
   * @param timeout The default timeout for recovery requests, in milliseconds.
   */
  public void setDefaultTimeout(long timeout)
  {
    m_defaultTimeout = timeout;
  }

  /** Get the action to request historical message recovery for a topic.
   * The action will have a {@link Event.Cause#Recovery} event attached with the timeout
   * set to {@link ConsumerState#getEventTimeout}. Use {@link #setDefaultTimeout} to set the
   * timeout that will be used once recovery has been initiated.
   * <br>When the event is completed, recovery has been setup. When recovery completes,
   * a {@link Event.Cause#RecoveryComplete} event is added to the consumer state.
   * @param topic The topic whose messages should be recovered.
   * @param startTime The time of the first updates to recover.
   * @param endTime The time of the last updates to recover.
   * @param mode The format for the recovery messages.
   * @return An action for the recovery request.
   */
  public Action getRecoveryAction(String topic, long startTime, long endTime, SubscriptionDataMode mode)
  {
    return getRecoveryAction(topic, startTime, endTime, mode, m_defaultTimeout);
  }

  /** Get the action to request historical message recovery for a topic.
   * The action will have a {@link Event.Cause#Recovery} event attached with the timeout
   * set to {@link ConsumerState#getEventTimeout}.
   * <br>When the event is completed, recovery has been setup. When recovery completes,
   * a {@link Event.Cause#RecoveryComplete} event is added to the consumer state.
   * @param topic The topic whose messages should be recovered.
   * @param startTime The time of the first updates to recover.
   * @param endTime The time of the last updates to recover.
   * @param mode The format for the recovery messages.
   * @param timeout The timeout for the recovery request once it has been permitted.
   * @return An action for the recovery request.
   */
  public Action getRecoveryAction(String topic, long startTime, long endTime, SubscriptionDataMode mode, long timeout)
  {
    Action recovery = new Action(Event.Cause.Recovery);
    // This event timeout covers only setup. The request timeout is applied to the channel once
    // permission is granted.
    recovery.setEvent(m_state.createEvent(recovery,
                                          m_state.getEventCallback(),
                                          m_state.getEventTimeout(),
                                          (e) -> handleRequestSubscriptionTimeout(e)));
    recovery.addData("Topic", topic);
    recovery.addData("DataMode", mode);
    recovery.addData("StartTime", startTime);
    recovery.addData("EndTime", endTime);
    recovery.setExecutor((event) -> {
      // The login check comes before the availability check, so a logged-out caller always gets
      // InvalidOperation.
      if (!m_state.getConnectionState().isLoggedIn())
      {
        event.setError(ToolkitError.Code.InvalidOperation, "Must be logged in before recovery requests");
        return;
      }
      if (!m_available)
      {
        event.setError(ToolkitError.Code.Connection, "Recovery is not available for this connection");
        return;
      }

      TimeRecoveryRequest req = new TimeRecoveryRequest(topic, Long.toString(startTime), Long.toString(endTime), mode.toString());
      m_state.sendControlMessage(event.getId(), req);
      // The event and the request are both keyed by event id, which the permission response
      // carries back as its message id.
      m_state.addPendingEvent(event);
      m_pendingRequests.put(event.getId(), new RecoveryRequest(topic, startTime, endTime, mode, timeout));
    });

    return recovery;
  }

  /** Initialize a connection to a recovery source.
   * @return True if a recovery host was available and connected to.
   */
  protected boolean connect()
  {
    // Calling connect twice without disconnect is an error.
    if (m_available)
      throw new IllegalStateException("Already connected");

    String host = m_state.getRecoveryHost();
    // With no recovery host, recovery stays unavailable and false is returned.
    if (host == null || host.isEmpty())
      return false;

    m_channel.connect(host);
    // Kept so disconnect can target the same host.
    m_host = host;
    m_available = true;
    return true;
  }

  /** Disconnect from the recovery source.
   */
  protected void disconnect()
  {
    // Does nothing if never connected or already disconnected.
    if (!m_available)
      return;

    m_channel.disconnect(m_host);
    m_available = false;
  }

  /** Stop the recovery session.
   */
  protected void stop()
  {
    // Leaves the availability flag as it is.
    m_channel.stop();
  }

  /** Handle control messages.
   * @param msg An incoming control message.
   * @return The event that corresponds to the message, if any.
   */
  protected Event handleControlMessage(ControlMessage msg)
  {
    // The pending event is removed first, so a duplicate or unknown response returns null and is
    // ignored.
    Event event = m_state.removePendingEvent(msg.getType(), msg.getId());
    if (event == null)
      return null;

    switch (msg.getType())
    {
      case RecoveryPermissionResponse:
        handlePermissionResponse(msg, event);
        break;

      case RecoveryResponse:
        handleResponse(msg, event);
        break;

      default:
        logger.warn("Received unexpected control message with type {}. Message: {}", msg.getType(), msg);
        break;
    }

    return event;
  }

  private void handlePermissionResponse(ControlMessage msg, Event e)
  {
    // Returning null from the lambda drops the pending request, so failures end it here. Nothing
    // happens if the request has already been removed.
    m_pendingRequests.computeIfPresent(msg.getId(), (id, req) -> {
      if (!msg.isSuccess())
      {
        e.setError(ToolkitError.Code.Access, msg.getResponseCode() + ": " + msg.getResponseKey());
        return null;
      }

      if (!m_channel.request(id, msg.getTopic(), m_state.getDecryptedOTT(msg), req.timeout))
      {
        e.setError(ToolkitError.Code.Connection, "Unable to subscribe to " + msg.getTopic());
        return null;
      }

      // Re-registered so the following RecoveryResponse can find this event.
      m_state.addPendingEvent(e);
      req.validated = true;

      return req;
    });
  }

  private void handleResponse(ControlMessage msg, Event e)
  {
    // Removed whether the response succeeds or not, so only the first response is acted on.
    RecoveryRequest req = m_pendingRequests.remove(msg.getId());
    if (req == null)
      return;

    if (!msg.isSuccess())
    {
      // The channel request is cancelled on failure so no updates are accepted for it.
      m_channel.cancelPendingRequest(msg.getId());
      String err = msg.getResponseCode() + ": " + msg.getResponseKey();
      e.setError(ToolkitError.Code.Access, err);
      logger.error("Unable to complete recovery request for topic {} - {}", msg.getTopic(), err);
      return;
    }

    m_channel.activatePendingRequest(msg.getId());
    logger.debug("Subscribed to {} for recovery", msg.getTopic());
    e.complete();
  }

  private Event getRecoveryCompleteEvent(String topic, long total, String error)
  {
    Event recoveryComplete = m_state.createEvent(new Action(Event.Cause.RecoveryComplete), true);
    recoveryComplete.addData("Topic", topic);
    recoveryComplete.addData("MessageCount", total);
    // An empty error string counts as success.
    if (error != null && !error.isEmpty())
      recoveryComplete.setError(ToolkitError.Code.Protocol, error);

    // Always completed before being returned, even when an error is set.
    recoveryComplete.complete();
    return recoveryComplete;
  }

  private void handleRequestSubscriptionTimeout(Event e)
  {
    RecoveryRequest req = m_pendingRequests.remove(e.getId());
    if (req == null)
      return;

    // The channel holds a request only after a successful permission response, so an unvalidated
    // request needs no cancel.
    if (req.validated)
      m_channel.cancelPendingRequest(e.getId());
  }

  private static class RecoveryRequest
  {
    public RecoveryRequest(String topic, long start, long end, SubscriptionDataMode mode, long timeout)
    {
      this.topic = topic;
      this.start = start;
      this.end = end;
      this.mode = mode;
      this.timeout = timeout;
      validated = false;
    }

    public final String topic;
    public final long start;
    public final long end;
    public final SubscriptionDataMode mode;
    public final long timeout;
    /**
     * Set only after the channel request has been registered.
     */
    public boolean validated;
  }

  private static final Logger logger = LogManager.getLogger(Recovery.class);
  private final ConsumerState m_state;
  private RecoveryChannel m_channel;
  private volatile boolean m_available;
  private String m_host;
  private volatile long m_defaultTimeout;
  private ConcurrentHashMap<UUID, RecoveryRequest> m_pendingRequests;
}

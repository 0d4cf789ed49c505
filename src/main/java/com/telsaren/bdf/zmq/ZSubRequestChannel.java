package com.telsaren.bdf.zmq;

import com.telsaren.bdf.util.BinaryConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * A basic implementation of a poll channel with one XSUB socket that supports configurable request subscriptions.
 * 
 * This {@link ZPollRouter} implementation exposes request subscription methods for maintaining subscription-request
 * state for continual message polling.
 */
public abstract class ZSubRequestChannel extends ZPollRouter
{
  // Subscription messages
  private enum SubscriptionRequestMessageType implements RouterMessageType
  {
    /**
     * The same offset scheme applies here. With base n, Request is n and RequestTimeout is n + 4.
     */
    Request( 0 ),
    ActivatePendingRequest( 1 ),
    CancelPendingRequest( 2 ),
    CancelRequest( 3 ),
    RequestTimeout( 4 );
    
    // These IDs must begin immediately after the LAST_ROUTER_MESSAGE_TYPE in ZPollRouter
    private final byte m_id;
    SubscriptionRequestMessageType( int id )
    {
      m_id = (byte)( id + ZPollRouter.LAST_ROUTER_MESSAGE_TYPE );
    }
    
    @Override
    public byte id()
    {
      return m_id;
    }
  }
  
  /** The last message ID defined in this class. */
  protected static final byte LAST_ROUTER_MESSAGE_TYPE =
      (byte) ( ZPollRouter.LAST_ROUTER_MESSAGE_TYPE + SubscriptionRequestMessageType.values().length );
  
  private static final Logger logger = LogManager.getLogger( ZSubRequestChannel.class );
  
  private ZMonitoredSocket m_subscriber;
  private final ZMonitoredSocketOptions m_sockOpts;
  /**
   * A request ID remains here from creation until it is activated, cancelled while pending,
   * replaced by a new request on its topic, or timed out. m_requests is keyed by topic, so only
   * one request can exist per topic. Both maps are plain HashMaps.
   */
  private final Map<UUID, String> m_pendingRequests;
  private final Map<String, Request> m_requests;
  /**
   * Timer tasks run on the timer's own thread. They only post a message, so the maps are changed
   * by router message handlers.
   */
  private final Timer m_timeoutTimer;
  
  /** See {@link ZPollRouter#ZPollRouter(ZContext, org.zeromq.ZMQ.Socket, String)}. */
  public ZSubRequestChannel( ZContext context, ZMonitoredSocketOptions sockOpts, ZMQ.Socket messageDealer, String name )
  {
    super( context, messageDealer, name );
    m_sockOpts = sockOpts;
    m_pendingRequests = new HashMap<>();
    m_requests = new HashMap<>();
    m_timeoutTimer = new Timer();
    
    // All fields are assigned before start() is called, so anything it triggers sees them set.
    start();
  }
  
  /**
   * Sends a request subscription message to the channel.
   * 
   * This implementation allows request subscriptions on fixed topics to be made at any time during or before polling.
   * Requests subscribed to here will be timed out once activated if a positive timeout value is specified. Only one
   * request can be made against a fixed subscription topic, and a timeout value of {@code 0} or less specifies no
   * timeout.
   * 
   * @param reqId The request ID, not {@code null}
   * @param reqDescriptor The descriptor of the request
   * @param subTopic The fixed topic subscription type
   * @param timeout The amount of time in milliseconds after which to stop the subscription for this request
   * @return {@code true} if the message was sent, {@code false} otherwise
   * 
   * @throws IllegalArgumentException the request ID is {@code null}
   */
  public boolean request( UUID reqId, String reqDescriptor, String subTopic, long timeout )
  {
    // Only reqId is checked. A null topic or descriptor is not caught here.
    if (reqId == null) throw new IllegalArgumentException( "Request ID cannot be null" );
    
    ZMsg msg = new ZMsg();
    // Frame order is ID, topic, descriptor, timeout. handleRequest pops in this exact order and
    // requires all four frames.
    msg.add( BinaryConverter.fromUUID( reqId ) );
    msg.addString( subTopic );
    msg.addString( reqDescriptor );
    // The timeout is encoded as 8 big-endian bytes, for example 1000 becomes 00 00 00 00 00 00 03
    // E8. handleRequest decodes it with the same byte order.
    msg.add( ByteBuffer.allocate( Long.BYTES ).order( ByteOrder.BIG_ENDIAN ).putLong( timeout ).array() );
    return sendRouterMessage( SubscriptionRequestMessageType.Request, msg );
  }
  
  /**
   * Sends a message to the channel to activate any pending request for the given ID.
   * 
   * <p>This method is useful when a subscription for a request isn't needed until a subclass defined event is hit.
   * 
   * @param reqId The ID of the pending request to activate, not {@code null}
   */
  public void activatePendingRequest( UUID reqId )
  {
    ZMsg msg = new ZMsg();
    msg.add( BinaryConverter.fromUUID( reqId ) );
    // This is fire-and-forget. Activation is where the timeout task gets scheduled, so an
    // unactivated request never times out.
    sendRouterMessageAsync( SubscriptionRequestMessageType.ActivatePendingRequest, msg );
  }
  
  /**
   * Sends a message to the channel to cancel the given pending request and unsubscribe from its topic.
   * 
   * <p>This method is useful when a pending subscription for a request is no longer needed. Not calling this when a
   * request has been pending will leak memory.
   * 
   * @param reqId The ID of the pending request to cancel, not {@code null}
   */
  public void cancelPendingRequest( UUID reqId )
  {
    ZMsg msg = new ZMsg();
    msg.add( BinaryConverter.fromUUID( reqId ) );
    sendRouterMessageAsync( SubscriptionRequestMessageType.CancelPendingRequest, msg );
  }
  
  /**
   * Sends a message to the channel to cancel the active request on the given subscription and unsubscribe from its
   * topic.
   * 
   * <p>This method is useful when a subscription for a request is no longer needed. Not calling this when a
   * request has been created will leak memory.
   * 
   * @param subTopic The subscription topic representing the request to cancel, not {@code null}
   */
  public void cancelRequest( String subTopic )
  {
    ZMsg msg = new ZMsg();
    msg.addString( subTopic );
    sendRouterMessageAsync( SubscriptionRequestMessageType.CancelRequest, msg );
  }
  
  /**
   * Called internally when a timeout request is called to notify the channel's polling thread.
   * 
   * It is not necessary to call {@link #completeRequest(String)} for requests once they've timed out.
   * 
   * @param reqId The request ID being timed out
   * @param subTopic The fixed subscription topic
   */
  protected void timeout( UUID reqId, String subTopic )
  {
    // This is called from the Timer thread. The removal and unsubscribe happen later, in
    // handleRequestTimeout.
    ZMsg msg = new ZMsg();
    msg.add( BinaryConverter.fromUUID( reqId ) );
    msg.addString( subTopic );
    sendRouterMessageAsync( SubscriptionRequestMessageType.RequestTimeout, msg );
  }
  
  /**
   * Subclasses must handle all messages that are sent from the publisher.
   * 
   * @param msg The received message, not {@code null}
   */
  protected abstract void handleSubscriptionMessage( ZMsg msg );
  
  /**
   * Subclasses must handle each request timeout.
   * If the request exceeds the timeout time and hasn't marked itself as complete, this method will be called.
   * 
   * This is called from the channel's polling thread after the request has been removed; the channel unsubscribes
   * from the topic afterwards.
   * 
   * @param subTopic The topic of the timed out request
   * @param req The expired request, not {@code null}
   */
  protected abstract void handleRequestTimeout( String subTopic, Request req );
  
  /**
   * Returns the active request corresponding to the given fixed subscription topic.
   * 
   * This is called from outside the channel's polling thread, so returned requests aren't guaranteed to be used
   * non-concurrently.
   * 
   * @param subTopic The fixed subscription topic on which the request is being made
   * @return The request object for the topic's subscription, {@code null} if one doesn't exist or the argument was
   *         {@code null}
   */
  protected Request getRequest( String subTopic )
  {
    if (subTopic == null) return null;
    return m_requests.get( subTopic );
  }
  
  /**
   * Notifies the channel that the request is complete and that it should unsubscribe from its topic.
   * 
   * @param subTopic The fixed subscription topic for which to mark the request complete
   */
  protected void completeRequest( String subTopic )
  {
    if (subTopic == null) return;
    
    // The request is removed before it completes, so a RequestTimeout that is already queued finds
    // no entry and does nothing.
    Request req = m_requests.remove( subTopic );
    if (req != null)
    {
      // complete() cancels the timeout task, so a task that has not yet fired never posts
      // RequestTimeout.
      req.complete();
      sendSubscribeRequest( subTopic, false );
    }
  }
  
  /**
   * Allows subclasses to handle any unknown command messages.
   * 
   * This subclass defines message types handled by {@link #handleRouterMsg(byte, ZMsg)}.
   * Any other command messages will be sent to this method implementation for further handling.
   * 
   * @param msgType The message type
   * @param msg The message
   * @return {@code false} in this implementation
   */
  protected boolean handleUnknownCommandMessage( byte msgType, ZMsg msg )
  {
    logger.warn( "Received unexpected command message with type {} - {}", msgType, msg );
    return false;
  }
  
  // Class to represent an outstanding request on a data flow.
  protected static class Request
  {
    private final String m_descriptor;
    private int m_received;
    /**
     * Only the completion flag is volatile. The received count is not.
     */
    private volatile boolean m_complete;
    private final long m_timeout;
    private final TimerTask m_timeoutTask;
    
    public Request( String descriptor, long timeout, TimerTask timeoutTask )
    {
      m_descriptor = descriptor;
      m_received = 0;
      m_complete = false;
      m_timeout = timeout;
      m_timeoutTask = timeoutTask;
    }
    
    public String getDescriptor() { return m_descriptor; }
    public int getMessagesReceived() { return m_received; }
    public void onMessageReceived()
    {
      // Messages that arrive after completion are not counted.
      if (m_complete) return;
      m_received++;
    }
    
    public boolean isComplete() { return m_complete; }
    public void complete()
    {
      // Repeat calls return early, so the task is cancelled at most once.
      if (m_complete) return;
      m_complete = true;
      // A cancelled TimerTask can never be scheduled again, and Timer.schedule would throw
      // IllegalStateException for it.
      m_timeoutTask.cancel();
    }
    
    public long getTimeout() { return m_timeout; }
    public TimerTask getTimeoutTask() { return m_timeoutTask; }
  }
  
  private class RequestTimeoutTask extends TimerTask
  {
    private final UUID m_reqId;
    private final String m_subTopic;
    
    public RequestTimeoutTask( UUID reqId, String subTopic )
    {
      m_reqId = reqId;
      m_subTopic = subTopic;
    }
    
    @Override
    public void run()
    {
      // Runs on the Timer thread and only posts a message.
      timeout( m_reqId, m_subTopic );
    }
  }
  
  @Override
  protected void beforePolling()
  {
    m_subscriber = new ZMonitoredSocket( m_zmq, SocketType.XSUB );
    m_sockOpts.applyOptions( m_subscriber );
    register( m_subscriber, (msg) ->
    {
      handleSubscriptionMessage( msg );
      msg.destroy();
    } );
  }
  
  @Override
  protected void afterPolling()
  {
    unregister( m_subscriber );
    m_subscriber.close();
    // A cancelled Timer discards unrun tasks and rejects any later schedule call, so timeouts
    // cannot be restarted on this instance.
    m_timeoutTimer.cancel();
  }
  
  @Override
  protected boolean handleConnect( byte[] peerId, String peerAddr )
  {
    return m_subscriber.connect( peerAddr );
  }
  
  @Override
  protected void handleDisconnect( String peerAddr )
  {
    m_subscriber.disconnect( peerAddr );
  }
  
  @Override
  protected boolean handleRouterMsg( byte msgType, ZMsg msg )
  {
    if (msgType == SubscriptionRequestMessageType.Request.id())
      return handleRequest( msg );
    if (msgType == SubscriptionRequestMessageType.ActivatePendingRequest.id())
      return handleActivatePendingRequest( msg );
    if (msgType == SubscriptionRequestMessageType.CancelPendingRequest.id())
      return handleCancelPendingRequest( msg );
    if (msgType == SubscriptionRequestMessageType.CancelRequest.id())
      return handleCancelRequest( msg );
    if (msgType == SubscriptionRequestMessageType.RequestTimeout.id())
      return handleRequestTimeout( msg );
    
    return handleUnknownCommandMessage( msgType, msg );
  }
  
  private boolean handleRequest( ZMsg msg )
  {
    // Four frames are expected: ID, topic, descriptor and timeout, in the order request() writes
    // them.
    if (msg.size() != 4)
    {
      logger.warn( "Invalid message size for Request router message. Message: {}", msg );
      return false;
    }
    
    UUID reqId = BinaryConverter.toUUID( msg.pop().getData() );
    if (reqId == null)
      return false;
    
    String subTopic = msg.popString();
    
    String reqDescriptor = msg.popString();
    long reqTimeout = ZFrameConverter.toLong( ByteOrder.BIG_ENDIAN, msg.pop() );
    // The subscription is sent before anything is recorded. If the send fails, the request is
    // neither stored nor made pending.
    if (!sendSubscribeRequest( subTopic, true ))
      return false;
    
    // The timeout task is created here but only scheduled on activation, so every new request
    // starts out pending.
    Request req = new Request( reqDescriptor, reqTimeout, new RequestTimeoutTask( reqId, subTopic ) );
    
    // A request replaced on the same topic can no longer be activated or time out.
    m_pendingRequests.values().remove( subTopic );
    m_pendingRequests.put( reqId, subTopic );
    // put replaces any existing request on the same topic.
    Request replaced = m_requests.put( subTopic, req );
    if (replaced != null)
      replaced.getTimeoutTask().cancel();
    return true;
  }
  
  private boolean handleActivatePendingRequest( ZMsg msg )
  {
    if (msg.size() != 1)
    {
      logger.warn( "Invalid message size for ActivatePendingRequest router message. Message: {}", msg );
      return false;
    }
    
    UUID reqId = BinaryConverter.toUUID( msg.pop().getData() );
    if (reqId == null)
      return false;
    
    // Find the request and start the timeout if it exists
    String subTopic = m_pendingRequests.remove( reqId );
    // An unknown ID, or one activated already, fails. Each request can be activated only once.
    if (subTopic == null) return false;
    
    Request req = m_requests.get( subTopic );
    // If the request was cancelled or completed while pending, there is nothing left to time. That
    // still counts as success.
    if (req == null) return true;
    
    // A timeout of 0 or less schedules nothing, and the request then stays until it is completed
    // or cancelled.
    if (req.getTimeout() > 0)
      m_timeoutTimer.schedule( req.getTimeoutTask(), req.getTimeout() );
    return true;
  }
  
  private boolean handleCancelPendingRequest( ZMsg msg )
  {
    if (msg.size() != 1)
    {
      logger.warn( "Invalid message size for CancelPendingRequest router message. Message: {}", msg );
      return false;
    }
    
    UUID reqId = BinaryConverter.toUUID( msg.pop().getData() );
    if (reqId == null)
    {
      logger.error( "Invalid ID for attempted subscription request cancellation. Message: {}", msg );
      return false;
    }
    
    // Only pending requests are found here. Once activated, a request must be cancelled by topic
    // through cancelRequest.
    String subTopic = m_pendingRequests.remove( reqId );
    if (subTopic == null)
    {
      logger.error( "No subscription request exists for the ID {}", reqId );
      return false;
    }
    m_requests.remove( subTopic );
    sendSubscribeRequest( subTopic, false );
    return true;
  }
  
  private boolean handleCancelRequest( ZMsg msg )
  {
    if (msg.size() != 1)
    {
      logger.warn( "Invalid message size for CancelRequest router message. Message: {}", msg );
      return false;
    }
    
    // Remove the request and cancel its timeout
    String subTopic = msg.popString();
    // The lookup is by topic, so the request ID is not needed.
    Request req = m_requests.remove( subTopic );
    if (req == null)
      return false;
    
    // Cancelling the task keeps a later RequestTimeout from being posted for this request.
    req.getTimeoutTask().cancel();
    sendSubscribeRequest( subTopic, false );
    return true;
  }
  
  private boolean handleRequestTimeout( ZMsg msg )
  {
    if (msg.size() != 2)
    {
      logger.warn( "Invalid message size for RequestTimeout router message. Message: {}", msg );
      return false;
    }
    
    // Remove the timed out request
    UUID reqId = BinaryConverter.toUUID( msg.pop().getData() );
    // The pending entry is cleared too, in case the timeout arrives for a request that is still
    // pending.
    m_pendingRequests.remove( reqId );
    
    String subTopic = msg.popString();
    // The request may already have been removed by completion or cancellation, and the timeout is
    // then ignored.
    Request req = m_requests.remove( subTopic );
    
    // May have had request completed while waiting for timeout
    if (req == null || req.isComplete())
      return false;
    
    // The subclass is called after removal, so getRequest returns null for this topic inside the
    // callback. The unsubscribe happens after the callback returns.
    handleRequestTimeout( subTopic, req );
    sendSubscribeRequest( subTopic, false );
    return true;
  }
  
  private boolean sendSubscribeRequest( String topic, boolean subscribing )
  {
    logger.trace( ( subscribing ? "Subscribing to " : "Unsubscribing from " ) + topic );
    
    // getBytes() uses the platform default charset, so non-ASCII topics depend on it. For example
    // "ab" subscribes with {1, 0x61, 0x62}.
    byte[] topicBytes = topic.getBytes();
    byte[] subMsg = new byte[topicBytes.length + 1];
    subMsg[0] = subscribing ? (byte) 1 : 0;
    System.arraycopy( topicBytes, 0, subMsg, 1, topicBytes.length );
    return m_subscriber.send( subMsg );
  }
}

package com.telsaren.bdf.zmq;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * A basic implementation of a poll channel with one XSUB socket that supports configurable subscriptions.
 * 
 * This {@link ZPollRouter} implementation exposes {@link #subscribe(String)} and {@link #unsubscribe(String)} so
 * that poll channels implementing this type can configure their subscription state for continual
 * message polling.
 */
public abstract class ZSubChannel extends ZPollRouter
{
  // Subscription messages
  private enum SubscriberMessageType implements RouterMessageType
  {
    /**
     * IDs are offset by ZPollRouter.LAST_ROUTER_MESSAGE_TYPE. If that value is n, Subscribe is n
     * and Unsubscribe is n + 1. Inserting or reordering constants shifts the IDs that
     * handleRouterMsg compares against.
     */
    Subscribe( 0 ),
    Unsubscribe( 1 );
    
    // These IDs must begin immediately after the LAST_ROUTER_MESSAGE_TYPE in ZPollRouter
    private final byte m_id;
    SubscriberMessageType( int id )
    {
      // The sum is cast to byte, so any ID beyond 127 wraps to a negative value.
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
      (byte) ( ZPollRouter.LAST_ROUTER_MESSAGE_TYPE + SubscriberMessageType.values().length );
  
  private static final Logger logger = LogManager.getLogger( ZSubChannel.class );
  
  private ZMonitoredSocket m_subscriber;
  private final ZMonitoredSocketOptions m_sockOpts;
  
  /** See {@link ZPollRouter#ZPollRouter(ZContext, org.zeromq.ZMQ.Socket, String)}. */
  public ZSubChannel( ZContext context, ZMonitoredSocketOptions sockOpts, ZMQ.Socket messageDealer, String name )
  {
    super( context, messageDealer, name );
    m_sockOpts = sockOpts;
  }
  
  /**
   * Sends a subscription request to the channel. This implementation allows subscription requests to be made at any
   * time during or before polling. The topic string is used as the one-to-one subscription topic.
   * 
   * @param topic The subscription topic to register, not {@code null}
   * @return {@code true} if the message was sent to the channel, {@code false} if the send failed for any reason
   */
  public boolean subscribe( String topic )
  {
    // The topic travels as exactly one frame. sendSubscribeRequest rejects any other frame count.
    ZMsg msg = new ZMsg();
    msg.addString( topic );
    // The request is routed through sendRouterMessage and acted on in handleRouterMsg, not sent on
    // the subscriber socket here. That is why it works before the socket exists.
    return sendRouterMessage( SubscriberMessageType.Subscribe, msg );
  }
  
  /**
   * Sends an unsubscribe request to the channel. This implementation allows unsubscribe requests to be made at any
   * time during or after polling. The topic string is used as the one-to-one subscription topic.
   * 
   * @param topic The subscription topic to unregister, not {@code null}
   * @return {@code true} if the message was sent to the channel, {@code false} if the send failed for any reason
   */
  public boolean unsubscribe( String topic )
  {
    ZMsg msg = new ZMsg();
    msg.addString( topic );
    return sendRouterMessage( SubscriberMessageType.Unsubscribe, msg );
  }
  
  /**
   * Subclasses must handle all messages that are sent from the publisher.
   * 
   * @param msg The received message, not {@code null}
   */
  protected abstract void handleSubscriptionMessage( ZMsg msg );
  
  /**
   * Allows subclasses to handle any unknown command messages.
   * 
   * This subclass defines 2 message types handled by {@link #handleRouterMsg(byte, ZMsg)}, {@code Subscribe} and
   * {@code Unsubscribe}. Any other command messages will be sent to this method implementation for further handling.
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
  
  @Override
  protected void beforePolling()
  {
    // XSUB is used so that subscriptions can be sent as data frames. The socket options are
    // applied before any connect happens.
    m_subscriber = new ZMonitoredSocket( m_zmq, SocketType.XSUB );
    m_sockOpts.applyOptions( m_subscriber );
    register( m_subscriber, (msg) ->
    {
      handleSubscriptionMessage( msg );
      // The message is destroyed as soon as the handler returns, so a subclass must not keep a
      // reference to it.
      msg.destroy();
    } );
  }
  
  @Override
  protected void afterPolling()
  {
    // The socket is unregistered from polling before it is closed.
    unregister( m_subscriber );
    m_subscriber.close();
  }
  
  @Override
  protected boolean handleConnect( byte[] peerId, String peerAddr )
  {
    // Only the address is used. peerId is ignored.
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
    if (msgType == SubscriberMessageType.Subscribe.id())
      return handleSubscribe( msg );
    if (msgType == SubscriberMessageType.Unsubscribe.id())
      return handleUnsubscribe( msg );
    
    return handleUnknownCommandMessage( msgType, msg );
  }
  
  private boolean handleSubscribe( ZMsg msg )
  {
    return sendSubscribeRequest( msg, true );
  }
  
  private boolean handleUnsubscribe( ZMsg msg )
  {
    return sendSubscribeRequest( msg, false );
  }
  
  private boolean sendSubscribeRequest( ZMsg msg, boolean subscribing )
  {
    // Anything other than a single topic frame is logged and dropped, and no subscription change
    // is made.
    if (msg.size() != 1)
    {
      logger.warn( "Invalid message size for Subscribe/Unsubscribe router message. Message: {}", msg );
      return false;
    }
    
    // The topic bytes are forwarded as received, with no charset conversion. Subscribing to "ab"
    // sends {1, 'a', 'b'} and unsubscribing sends {0, 'a', 'b'}. An empty topic sends the single
    // byte, and as an XSUB prefix that matches every message.
    byte[] topic = msg.pop().getData();
    byte[] subMsg = new byte[topic.length + 1];
    subMsg[0] = subscribing ? (byte) 1 : 0;
    System.arraycopy( topic, 0, subMsg, 1, topic.length );
    return m_subscriber.send( subMsg );
  }
}

package com.telsaren.bdf.zmq;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * A basic implementation of a channel with a subscriber and publisher that supports configurable subscriptions.
 * 
 * This {@link ZSubChannel} implementation exposes {@link #subscribe(String)} and {@link #unsubscribe(String)} so
 * that poll channels implementing this type can configure their subscription state for continual
 * message polling.
 */
public abstract class ZSubPubChannel extends ZSubChannel
{
  /** The last message ID defined in this class. */
  protected static final byte LAST_ROUTER_MESSAGE_TYPE = ZSubChannel.LAST_ROUTER_MESSAGE_TYPE;
  
  private final String m_publisherAddr;
  private ZMonitoredSocket m_publisher;
  private final ZMonitoredSocketOptions m_sockOpts;
  
  /** See {@link ZPollRouter#ZPollRouter(ZContext, org.zeromq.ZMQ.Socket, String)}. */
  public ZSubPubChannel( ZContext context, ZMonitoredSocketOptions sockOpts, ZMQ.Socket messageDealer, String name )
  {
    super( context, sockOpts, messageDealer, name );
    m_publisherAddr = "inproc://" + m_name + "PubAddr";
    m_sockOpts = sockOpts;
  }
  
  /** The socket address used for publishing onward notifications to subscribers. */
  public String getPublisherAddress()
  {
    return m_publisherAddr;
  }
  
  protected boolean publishMessage( byte[] topic, ZMsg msg )
  {
    // The topic becomes the first frame, which PUB uses for prefix filtering. It is popped again
    // after sending so the caller's message ends up with its original frames.
    msg.push( topic );
    // Passing false keeps the frames, so the pop that follows still has a frame to remove.
    boolean sent = msg.send( m_publisher, false );
    msg.pop();
    return sent;
  }
  
  @Override
  protected void beforePolling()
  {
    // The parent creates and registers the subscriber first. The publisher gets its options before
    // bind so they apply to it.
    super.beforePolling();
    
    m_publisher = new ZMonitoredSocket( m_zmq, SocketType.PUB );
    m_sockOpts.applyOptions( m_publisher );
    m_publisher.bind( m_publisherAddr );
  }
  
  @Override
  protected void afterPolling()
  {
    // The subscriber is torn down first, then the publisher is closed.
    super.afterPolling();
    
    m_publisher.close();
  }
}

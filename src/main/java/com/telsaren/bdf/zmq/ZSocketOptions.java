package com.telsaren.bdf.zmq;

import java.util.Objects;

import org.zeromq.ZMQ;

/**
 * The configuration for an ZMQ.Socket.
 * 
 * <p>This class defines various options that can be configured for a {@link ZMQ.Socket}.
 * 
 * @see ZMonitoredSocketOptions
 */
public class ZSocketOptions
{
  /**
   * Every field is only ever set through a setter that rejects out-of-range values, so
   * applyOptions always receives values in the ranges those setters allow.
   */
  private int m_linger;
  private int m_sendTimeout;
  private int m_hwm;
  private int m_hbInterval;
  private int m_hbTimeout;
  private int m_hbTtl;
  
  /** Default ctor */
  public ZSocketOptions()
  {
    // The defaults apply no linger, no send timeout and no high water mark. A socket built from a
    // fresh instance therefore discards pending messages on close.
    m_linger = 0;
    m_sendTimeout = 0;
    m_hwm = 0;
    // The heartbeat defaults give a 15000 ms timeout against a 5000 ms interval, so three
    // intervals pass without a reply before the connection times out. A TTL of 0 means none is
    // applied.
    m_hbInterval = 5000;
    m_hbTimeout = 15000;
    m_hbTtl = 0;
  }
  
  /**
   * Copy ctor. Copies values of an existing {@code ZSocketOptions}.
   * 
   * @param options Another set of socket options, not {@code null}
   * @throws NullPointerException if the given {@code options} variable is {@code null}
   */
  public ZSocketOptions(ZSocketOptions options)
  {
    // The null check comes before any getter is called, so a null argument fails with this message
    // rather than with a bare NullPointerException from the first getter.
    Objects.requireNonNull(options, "ZSocketOptions options can't be null");
    
    // All fields are ints, so the copy is fully independent. Later setter calls on either instance
    // never affect the other.
    m_linger = options.getLinger();
    m_sendTimeout = options.getSendTimeout();
    m_hwm = options.getHwm();
    m_hbInterval = options.getHeartbeatInterval();
    m_hbTimeout = options.getHeartbeatTimeout();
    m_hbTtl = options.getHeartbeatTtl();
  }
  
  /** The socket linger period in milliseconds. See {@link #setLinger( int )}. */
  public int getLinger()
  {
    return m_linger;
  }
  
  /** The send timeout for the socket in milliseconds. See {@link #setSendTimeout( int )}. */
  public int getSendTimeout()
  {
    return m_sendTimeout;
  }
  
  /** The high water mark for the socket. See {@link #setHwm( int )}. */
  public int getHwm()
  {
    return m_hwm;
  }
  
  /** The heartbeat interval in milliseconds for the socket's underlying <code>ZMTP</code> connection. */
  public int getHeartbeatInterval()
  {
    return m_hbInterval;
  }
  
  /** The heartbeat timeout in milliseconds for the socket's underlying <code>ZMTP</code> connection. */
  public int getHeartbeatTimeout()
  {
    return m_hbTimeout;
  }
  
  /** The heartbeat period in milliseconds after which to close the socket if it remains silent. */
  public int getHeartbeatTtl()
  {
    return m_hbTtl;
  }
  
  /**
   * The linger period for the socket shutdown.
   * 
   * The default value is {@code 0}. Positive integer values can be supplied. A value of {@code 0} specifies no linger
   * period, while any positive value specifies the linger period in milliseconds.
   * Pending messages will be discarded immediately when the socket is closed. A value of {@code -1} specifies an
   * infinite linger period.
   * 
   * @param linger  value of the linger period, in milliseconds.
   * 
   * @see org.zeromq.ZMQ.Socket#setLinger(int)
   * 
   * @throws IllegalArgumentException if the linger period is less than -1
   */
  public void setLinger( int linger )
  {
    // -1 is the one negative value accepted, since it means an infinite linger. The rejected value
    // is included in the exception message.
    if (linger < -1) throw new IllegalArgumentException( "Linger cannot be less than -1: " + Integer.toString( linger ));
    m_linger = linger;
  }
  
  /**
   * The send timeout for the socket.
   * 
   * When the value is {@code -1}, {@link ZMQ.Socket#send(byte[], int)} method will block until the message is sent.
   * When the value of the option is greater than zero, the {@link ZMQ.Socket#send(byte[], int)} method will wait up
   * to this value in milliseconds until message is sent, after that period of time attempt to send will be aborted
   * quietly, and the method will return {@code false}.
   * 
   * When the value is {@code 0}, then {@link ZMQ.Socket#send(byte[], int)} method will always return immediately
   * without blocking.
   * 
   * Note that some socket types cannot send a messages (e.g. {@link SocketType#SUB}) but still can
   * block on the send call.
   * Thus it is highly recommended to set send timeout for a socket regardless of type.
   * 
   * @param timeout Timeout value in milliseconds.
   * 
   * @see org.zeromq.ZMQ.Socket#setSendTimeOut(int)
   * 
   * @throws IllegalArgumentException if the timeout is less than -1
   */
  public void setSendTimeout( int timeout )
  {
    // As with linger, -1 is the lowest accepted value. 0 and every positive value pass through
    // unchanged.
    if (timeout < -1) throw new IllegalArgumentException( "Timeout cannot be less than -1: " + Integer.toString( timeout ));
    m_sendTimeout = timeout;
  }
  
  /**
   * The high water mark for outbound messages on the specified socket.
   * 
   * The High Water Mark is a hard limit on the maximum number of outstanding messages &Oslash;MQ
   * shall queue in memory for any single peer that the specified socket is communicating with.
   * A value of zero means no limit.
   * 
   * If this limit has been reached the socket shall enter an exceptional state
   * and depending on the socket type, &Oslash;MQ shall take appropriate action such as blocking or dropping
   * sent messages. Refer to the individual socket descriptions for details on the exact
   * action taken for each socket type.
   * 
   * The HWM for outbound messages are enforced on the send of messages from a socket
   * to the subscribers of the message. The HWM for outbound messages is enforced
   * for {@link SocketType#PUB} and {@link SocketType#PUSH} type sockets.
   * 
   * The HWM for inbound messages are enforced on the delivery of messages to a socket
   * from a remote sender. The HWM for inbound messages is enforced
   * for {@link SocketType#SUB}, {@link SocketType#DEALER}, {@link SocketType#PAIR}, {@link SocketType#PULL}
   * and {@link SocketType#PUSH} type sockets.
   * 
   * In {@link SocketType#PUSH} and {@link SocketType#PULL}
   * sockets, the inbound HWM has one possible failure by silently dropping messages.
   * This can occur if two &Oslash;MQ container processes are communicating with a single
   * &Oslash;MQ container process, and there is a significant difference in processing load between each 
   * of the sender processes,
   * such that one of the sender processes can send messages faster than the receiver process can process them.
   * If this occurs, and the receiver process reaches the HWM it will silently drop
   * all messages matching the round-robin'ing of the {@code PUSH} socket. The other sender process, that is
   * managing its messages without overrunning the receiver, will have its messages delivered fine.
   * To prevent these silent losses of messages, set the HWM to one more than the average backlog of outstanding
   * messages expected between the sender processes. This will additionally have the effect of unevenly
   * distributing messages between each sender process.
   * 
   * To prevent the silent dropping of sent messages, the {@code PUSH} and {@code PUB} sockets have
   * indefinite buffers to store all of the messages. It is important to understand
   * there is no way to guarantee message delivery on a {@code PUB} socket, since the slowest
   * receiver for the message may run indefinitely behind the sender owning that topic's publication.
   * Messages for that topic are buffered indefinitely, and eventually system memory, swap, and disk will
   * overflow as well.
   * 
   * To prevent receivers for a lazy {@code PUB} socket from causing buffer problems for other receivers of the socket,
   * a combination of the following needs to be set:
   * <ul>
   *   <li> Set a computed high water mark for the socket, on which to limit its message buffers.
   *   <li> Set a timeout for the socket to abandon attempts to publish to receivers with outstanding HWM's
   *   <li> Detect whenever messages were not delivered to any receivers 
   *        (this is detectable via the {@link ZMonitoredSocket}).
   *   <li> When no messages are delivered, attempt to detect and fix the downstream receiver problem.
   * </ul>
   * It is important to understand that the buffer overflow protection created by settings HWM on a {@code PUB} socket
   * does not prevent the underlying problem from occurring, that of a lazy or dead
   * receiver. The significance of this is that if messages are not getting published,
   * and the {@code PUB} socket has run out of buffer space, then the publisher will need to
   * interrupt publication to resolve (and hope to correct) the receiver problem.
   * 
   * To prevent the silent drop of received messages it is simply sufficient to allow &Oslash;MQ
   * to buffer up to the HWM number of messages indefinitely. As receivers don't proactively
   * communicate with sender processes, an overflow of messages to a receiver will not
   * lead to an overflow on the sender, or missing publications.
   * 
   * The {@code PUSH} and {@code PUB} sockets are the only sockets that have buffers for
   * the receivers of messages. These are also the sockets that might experience
   * system problems due to lazy receivers.
   * 
   * Setting both of the sender and receiver HWM's affects the buffering
   * within the queues of in-process, and inter-process communications. These
   * latter communications have these levels of buffering:
   * <ul>
   *   <li> when using &Oslash;MQ in-process {@code PUSH}/{@code PUB} sockets, the sum of both the
   *     sender and receiver HWM's is used to determine the maximum number
   *     of buffered messages.
   *   <li> when using &Oslash;MQ inter-process {@code PUSH}/{@code PUB} sockets, the sum of three
   *     values is used to determine the maximum number of buffered messages: the
   *     sender HWM, the receiver HWM, and the number of messages that can be
   *     buffered in the operating system (which varies based on the OS).
   * </ul>
   * 
   * @param hwm High water mark for inbound/outbound messages
   * 
   * @throws IllegalArgumentException on a negative value for the high water mark
   */
  public void setHwm( int hwm )
  {
    // 0 is accepted and means no limit. Only negative values are rejected.
    if (hwm < 0) throw new IllegalArgumentException( "High watermark cannot be negative: " + Integer.toString( hwm ));
    m_hwm = hwm;
  }

  /** Set the duration for the heartbeat ZMTP connections for this socket in milliseconds. */
  public void setHeartbeatInterval( int hbInterval )
  {
    // Only the sign is checked here. Interval, timeout and TTL are never compared with one
    // another.
    if (hbInterval < 0) throw new IllegalArgumentException( "Heartbeat interval cannot be negative: " + Integer.toString( hbInterval ));
    m_hbInterval = hbInterval;
  }

  /** Set the duration that the underlying ZMTP connections for this socket will wait for any response from the heartbeats in milliseconds. */
  public void setHeartbeatTimeout( int hbTimeout )
  {
    if (hbTimeout < 0) throw new IllegalArgumentException( "Heartbeat timeout cannot be negative: " + Integer.toString( hbTimeout ));
    m_hbTimeout = hbTimeout;
  }

  /** Set the time-to-live period in milliseconds after which to close a socket if it remains silent. */
  public void setHeartbeatTtl( int hbTtl )
  {
    // 0 is accepted and is also the default.
    if (hbTtl < 0) throw new IllegalArgumentException( "Heartbeat time-to-live cannot be negative: " + Integer.toString( hbTtl ));
    m_hbTtl = hbTtl;
  }

  /** Applies the configuration options to the given socket. The same high water mark is used for sending and receiving. */
  public void applyOptions( ZMQ.Socket s )
  {
    // Every option is written each time, defaults included. Any value set on the socket earlier
    // for these options is overwritten.
    s.setLinger( m_linger );
    s.setSendTimeOut( m_sendTimeout );
    // One value serves as both the send and the receive limit. For example, setHwm(1000) caps both
    // queues at 1000 messages.
    s.setSndHWM( m_hwm );
    s.setRcvHWM( m_hwm );
    s.setHeartbeatIvl( m_hbInterval );
    s.setHeartbeatTimeout( m_hbTimeout );
    s.setHeartbeatTtl( m_hbTtl );
  }
  
  @Override
  public String toString()
  {
    // With the defaults this yields "ZSocketOptions [ Linger: 0, Timeout: 0, HWM: 0, Heartbeat
    // Interval: 5000, Heartbeat Timeout: 15000, Heartbeat TTL: 0 ]".
    StringBuilder sb = new StringBuilder( "ZSocketOptions [" );
    sb.append( " Linger: " ).append( m_linger );
    // The "Timeout" label refers to the send timeout.
    sb.append( ", Timeout: " ).append( m_sendTimeout );
    sb.append( ", HWM: " ).append( m_hwm );
    sb.append( ", Heartbeat Interval: " ).append( m_hbInterval );
    sb.append( ", Heartbeat Timeout: " ).append( m_hbTimeout );
    sb.append( ", Heartbeat TTL: " ).append( m_hbTtl );
    sb.append( " ]" );
    
    return sb.toString();
  }
}

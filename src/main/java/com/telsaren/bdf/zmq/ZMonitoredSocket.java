package com.telsaren.bdf.zmq;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMonitor;

/**
 * A socket that owns a thread reading its ZMonitor events and reports connection changes through a
 * callback.
 */
public class ZMonitoredSocket extends ZMQ.Socket
{
    private static final Logger logger = LogManager.getLogger(ZMonitoredSocket.class);

    @FunctionalInterface
    public interface ConnectionChangeCallback
    {
        void handleConnectionChanged(UUID socketId, boolean connected, String eventDetails);
    }

    private final ZMonitor m_monitor;
    private final Thread m_monitorThread;
    /**
     * This random id names the monitor thread and is passed to the callback, so events from
     * several sockets can be told apart.
     */
    private final UUID m_id = UUID.randomUUID();
    /**
     * volatile because the monitor thread reads it while other threads may replace it.
     */
    private volatile ConnectionChangeCallback m_onConnectionChange = null;
    /**
     * Ends the monitor loop. A flag is used rather than an interrupt, which can break the
     * monitor's pipe while the loop is reading and leave destroy waiting.
     */
    private volatile boolean m_stopping = false;

    public ZMonitoredSocket(ZContext zcontext, SocketType type)
    {
        super(zcontext.getContext(), type);

        m_monitorThread = new Thread(this::monitorLoop,"SocketMonitor" + m_id );

        m_monitor = new ZMonitor(zcontext, this);
        // Monitor all socket events
        m_monitor.add(ZMonitor.Event.values());
        
        m_monitor.start();
        m_monitorThread.start();
    }

    @Override
    public void close()
    {
        // Monitoring is stopped before the underlying socket is closed.
        stopMonitoring();
        super.close();
    }

    public void stopMonitoring()
    {
        m_stopping = true;

        try {
            // Waits for monitorLoop to exit, including its final callback.
            m_monitorThread.join();
        } catch (InterruptedException e) {
            logger.trace("Interrupted while waiting for monitoring to stop");
            // Restores the interrupt flag that join() cleared.
            Thread.currentThread().interrupt();
        }
        // Destroyed only once the loop thread no longer reads from it.
        m_monitor.destroy();
    }

    public boolean isMonitored()
    {
        return m_monitorThread.isAlive();
    }

    public void setConnectionChangeCallback(ConnectionChangeCallback onConnectionChange)
    {
        m_onConnectionChange = onConnectionChange;
    }

    private void onConnectionChange(boolean connected, String eventDetails)
    {
        // Read once into a local, so the null check and the call use the same callback even if it
        // is replaced meanwhile.
        ConnectionChangeCallback callback = m_onConnectionChange;
        if (callback != null)
        {
            // Runs on the monitor thread, not on the thread using the socket.
            callback.handleConnectionChanged(m_id, connected, eventDetails);
        }
    }

    private void monitorLoop()
    {
        while (!m_stopping)
        {
            ZMonitor.ZEvent event = m_monitor.nextEvent(100);

            // An empty poll is skipped, and the loop rechecks the stop flag.
            if (event == null)
            {
                continue;
            }

            switch (event.type) {
                case CONNECTED: // event raised when !connected -> connected
                    onConnectionChange(true, event.toString());
                    break;
                case CLOSED:  // event raised when connected -> !connected
                case DISCONNECTED:
                    onConnectionChange(false, event.toString());
                    break;
                case LISTENING:
                case ACCEPTED:
                case ALL:
                case CONNECT_DELAYED:
                case CONNECT_RETRIED:
                case BIND_FAILED:
                case ACCEPT_FAILED:
                case CLOSE_FAILED:
                case MONITOR_STOPPED:
                case HANDSHAKE_PROTOCOL:
                    break;
                default:
                    logger.warn("Unrecognized socket event: {}", event);
                    break;
            }
        }

        // thread exited, socket is closing
        onConnectionChange(false, "Socket closed");
    }
}

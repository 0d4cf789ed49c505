/*
 * Extends the base socket options with a connection-change callback that applyOptions hands to a
 * ZMonitoredSocket after the base options are applied.
 */
package com.telsaren.bdf.zmq;

public class ZMonitoredSocketOptions extends ZSocketOptions
{
    private ZMonitoredSocket.ConnectionChangeCallback m_connectionChangeCallback = null;

    public ZMonitoredSocketOptions()
    {
        super();
    }

    public ZMonitoredSocketOptions(ZSocketOptions baseOptions)
    {
        super(baseOptions);
    }

    public ZMonitoredSocket.ConnectionChangeCallback getOnConnectionChangeCallback()
    {
        return m_connectionChangeCallback;
    }

    public void setOnConnectionChangeCallback(ZMonitoredSocket.ConnectionChangeCallback connectionChangeCallback)
    {
        m_connectionChangeCallback = connectionChangeCallback;
    }

    public void applyOptions(ZMonitoredSocket s)
    {
        super.applyOptions(s);
        // A null callback is passed through as well, clearing any callback already set, since
        // ZMonitoredSocket only calls a non-null one.
        s.setConnectionChangeCallback(m_connectionChangeCallback);
    }
}

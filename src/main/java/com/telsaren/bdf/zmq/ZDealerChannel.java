/*
 * Forwards outgoing messages from any thread to a DEALER socket owned by the polling thread.
 * sendMessage and sendEncryptedMessage wrap their frames as router messages and block until the
 * poll thread replies; handleRouterMsg picks the handler by type ID, checks the frame count and
 * sends the frames on m_dealer. beforePolling creates and registers that socket, and each message
 * it receives goes to handleDealerMsg and is then destroyed.
 */
package com.telsaren.bdf.zmq;

import com.telsaren.bdf.util.BinaryConverter;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

public abstract class ZDealerChannel extends ZPollRouter
{
    /**
     * IDs 0 and 1 belong to the base types, Send and SendEncrypted take 2 and 3, so this is 4, the
     * first ID free for subclasses.
     */
    protected final static byte LAST_ROUTER_MESSAGE_TYPE = (byte)(
            ZPollRouter.LAST_ROUTER_MESSAGE_TYPE + DealerMessageType.values().length);

    private final static Logger logger = LogManager.getLogger(ZDealerChannel.class);

    protected ZMQ.Socket m_dealer;

    private enum DealerMessageType implements ZPollRouter.RouterMessageType
    {
        Send(0),
        SendEncrypted(1);

        private final byte m_id;

        DealerMessageType(int id)
        {
            // Offset by the base class count, so Send(0) becomes 2 and cannot collide with Connect
            // or Disconnect.
            m_id = (byte) (id + ZPollRouter.LAST_ROUTER_MESSAGE_TYPE);
        }

        public byte id()
        {
            return m_id;
        }
    }

    public ZDealerChannel(ZContext context, ZMQ.Socket messageDealer, String name)
    {
        super(context, messageDealer, name);
    }

    public boolean sendMessage(UUID requestId, byte[] data)
    {
        ZMsg msg = new ZMsg();

        // Add request ID and data to message
        msg.add(BinaryConverter.fromUUID(requestId));
        msg.add(data);

        // True only if the poll thread replied with flag 1, meaning the frames were queued on
        // m_dealer.
        return sendRouterMessage(DealerMessageType.Send, msg);
    }

    public boolean sendEncryptedMessage(UUID requestId, byte[] iv, byte[] payload)
    {
        ZMsg msg = new ZMsg();

        // Add request ID, IV, and payload to message
        msg.add(BinaryConverter.fromUUID(requestId));
        msg.add(iv);
        msg.add(payload);

        // Send message to dealer channel
        return sendRouterMessage(DealerMessageType.SendEncrypted, msg);
    }

    protected abstract void handleDealerMsg(ZMsg msg);

    protected boolean handleUnknownCommandMessage(byte type, ZMsg msg)
    {
        logger.warn("Received unexpected command message with type {} - {}", type, msg);
        // False becomes a 0 response flag for any waiting sender.
        return false;
    }

    @Override
    protected void beforePolling()
    {
        // Create routing sockets
        // DEALER = multiple clients - multiple servers, REQ = 1 client - 1 server
        m_dealer = m_zmq.createSocket(SocketType.DEALER);
        m_dealer.setLinger(0);
        // A zero send timeout makes send return false at once when the frames cannot be queued,
        // rather than stalling the poll loop.
        m_dealer.setSendTimeOut(0);

        // Register dealer socket with event handler
        register(m_dealer, msg -> {
            handleDealerMsg(msg);
            msg.destroy();
        });
    }

    @Override
    protected void afterPolling()
    {
        unregister(m_dealer);
        m_dealer.close();
    }

    @Override
    protected boolean handleConnect(byte[] identity, String addr)
    {
        // The identity is set before connect so it applies to this new connection.
        m_dealer.setIdentity(identity);
        return m_dealer.connect(addr);
    }

    @Override
    protected void handleDisconnect(String addr)
    {
        m_dealer.disconnect(addr);
    }

    @Override
    protected boolean handleRouterMsg(byte type, ZMsg msg)
    {
        if (type == DealerMessageType.Send.id())
        {
            return handleSend(msg);
        }
        else if (type == DealerMessageType.SendEncrypted.id())
        {
            return handleSendEncrypted(msg);
        }

        return handleUnknownCommandMessage(type, msg);
    }

    protected boolean send(ZMsg msg)
    {
        return msg.send(m_dealer);
    }

    private boolean handleSend(ZMsg msg)
    {
        // Two frames are expected here: request ID and data.
        if (msg.size() != 2)
        {
            logger.warn("Invalid message size for Send router message. Message: {}", msg);
            return false;
        }

        return send(msg);
    }

    private boolean handleSendEncrypted(ZMsg msg)
    {
        if (msg.size() != 3)
        {
            logger.warn("Invalid message size for SendEncrypted router message. Message: {}", msg);
            return false;
        }

        return send(msg);
    }
}

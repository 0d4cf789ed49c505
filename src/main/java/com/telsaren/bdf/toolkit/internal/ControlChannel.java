package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.messages.json.EncryptedMessage;
import com.telsaren.bdf.toolkit.internal.messages.json.JsonMessage;
import com.telsaren.bdf.toolkit.internal.messages.zmq.ControlMessage;
import com.telsaren.bdf.zmq.ZDealerChannel;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.ZMsg;

/**
 * Receives control messages on the session's shared context and dealer socket. Only messages that
 * parse and pass isValid reach the handler; all others are logged and dropped.
 */
class ControlChannel extends ZDealerChannel {
	private static final Logger logger = LogManager.getLogger(ControlChannel.class);
	private Consumer<ControlMessage> m_msgHandler;

    /**
     * Create listener for control channel information messages.
     *
     * @param sessionId Session whose context and dealer socket are used for control messages
     * @param handler Control message handler that dispatches control messages received on the channel
     */
    public ControlChannel(UUID sessionId, Consumer<ControlMessage> handler) {
    	super(ZFactory.getContext(sessionId), ZFactory.getDealer(sessionId), "Control");
    	m_msgHandler = handler;
        // Started last so that m_msgHandler is already assigned before handleDealerMsg can run.
        this.start();
    }

    /**
     * Sending a JSON message on control channel may be able to cause an error back in the backend
     *
     * @param requestId User generated id
     * @param jsonMsg JSON request
     */
    public void sendJSON(UUID requestId, JsonMessage jsonMsg) {
    	// Fails before toJson is called, with a message that names the control channel.
    	Objects.requireNonNull(jsonMsg, "Cannot send null message on control channel");
        sendMessage(requestId, jsonMsg.toJson());
    }

    /**
     * Sending an EncryptedMessage on the control channel may be able to result in an error reply.
     *
     * @param requestId User generated id
     * @param encryptedMsg EncryptedMessage request
     */
    public void sendEncryptedJSON(UUID requestId, EncryptedMessage encryptedMsg) {
    	Objects.requireNonNull(encryptedMsg, "Cannot send null message on control channel");
        sendEncryptedMessage(requestId, encryptedMsg.getIV(), encryptedMsg.getPayload());
    }
    
	@Override
	protected void handleDealerMsg(ZMsg msg) {
        // A null result means the frame could not be parsed at all; a non-null but invalid message
        // is logged with its type.
        ControlMessage ctrl = ControlMessage.create(msg);
        if (ctrl == null) {
            logger.warn("Received invalid message: {}", msg);
        } else if (!ctrl.isValid()) {
            logger.warn("Received message with invalid format. Message type: {}, Message: {}", ctrl.getType(), msg);
        } else {
        	m_msgHandler.accept(ctrl);
        }
	}
	
}

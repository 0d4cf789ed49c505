package com.telsaren.message_lib.md;

import java.util.HashMap;

/**
 * This is the message implementation of MINT protocol.
 * For details see the base class description.
 */
public class MintMessage extends MDMessage {

    /**
     * The base constructor already creates a message holding only the protocol byte.
     */
    public MintMessage() {
        
    }

    /**
     * Message constructor
     * @inheritDoc
     */
    public MintMessage(ByteSequence binary) {
        super(binary);
    }

    /**
     * Message constructor
     * @inheritDoc
     */
    public MintMessage(ByteSequence binary, boolean validate) {
        super(binary, validate);
    }

    public MintMessage(MintMessage msg) {
        super(msg);
    }

    /** @inheritDoc */
    @Override
    public MDMessage create() {
        return new MintMessage();
    }

    @Override
    public MDMessage clone() {
        MintMessage msg = new MintMessage();
        msg.setBinary(new ByteSequence(m_message), false);
        // The offsets computed by setBinary are replaced with a copy of this message's map.
        msg.m_offsets = new HashMap<>(m_offsets);
        return msg;
    }

    /** @inheritDoc */
    @Override
    public Protocol protocol() { return Protocol.MINT; }

    /** @inheritDoc */
    @Override
    public int dataOffset() {
        // Fields start right after the single protocol byte.
        return 1;
    }
}

package com.telsaren.message_lib.md;

/**
 * This class is used to provide instance of a Messages class that can interpret the binary content
 * The principle of this class is similar to factory methods.
 */
public class MessageGenerator {
    /**
     * Constructor of message builders based on protocol ProtocolPB
     * @param pb protobuff code that represents the protocol to be used for the message
     * @return MDMessage child instance based on the protocol provided
     */
    public static MDMessage createFromPB(byte pb) {
        // Returns an empty message for a known code and null otherwise.
        if(pb == MDMessage.Protocol.MINT.code) {
            return new MintMessage();
        }
        return null;
    }

    /**
     * Constructor of message builders based on binary data provided.
     * It is used only to create a message class that will encapsulate a valid binary data.
     * @param b binary data
     * @return MDMessage child instance based on the binary representation
     */
    public static MDMessage createFromBytes(ByteSequence b) {
        //if the protocol is known, send to the appropriate Message builder
        if(b != null && b.size() >= 1) {
            // The first byte picks the protocol; null, empty or unknown data gives null.
            byte protocol = b.get(0);
            if(protocol == MDMessage.Protocol.MINT.code) {
                // The sequence is wrapped without validation and without copying.
                return new MintMessage(b);
            } else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Constructor of message builders based on binary data provided.
     * It is used only to create a message class that will encapsulate a valid binary data.
     * @param bytes binary data in primitive byte[] type
     * @return MDMessage child instance based on the binary representation
     */
    public static MDMessage createFromBytes(byte[] bytes) {
        return createFromBytes(new ByteSequence(bytes, MDMessage.MSG_BYTE_ORDER));
    }

}

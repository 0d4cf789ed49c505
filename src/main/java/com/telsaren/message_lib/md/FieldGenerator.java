package com.telsaren.message_lib.md;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple class to create fields. Each message protocol has its own
 * generator with its own field implementation.
 */
public class FieldGenerator {
    // field creation functional interfaces

    @FunctionalInterface
    private interface DataFieldCreator {
        public Field createField(short fieldId, Object data);

    }

    @FunctionalInterface
    private interface BinaryFieldCreator {
        public Field createField(ByteSequence binary, int offset);

    }


    // list of available instances
    private static Map<MDMessage.Protocol, FieldGenerator> instances = new HashMap<>();
    // field creating functional interfaces
    private DataFieldCreator dataFieldCreator;
    private BinaryFieldCreator binaryFieldCreator;
    private BinaryFieldCreator skipValidationCreator;

    /** Get an instance for a particular message protocol */
    public synchronized static FieldGenerator getInstance(MDMessage.Protocol p)
    {
        // A null protocol returns null rather than throwing.
        if (p == null)
            return null;

        // One generator per protocol is cached and reused. The method is synchronized because the
        // static HashMap is shared and not thread-safe.
        if (instances.containsKey(p))
            return instances.get(p);


        switch (p)
        {
        case MINT:
        {
            // Only MINT is built, and every other protocol returns null, so callers must check.
            FieldGenerator fg = new FieldGenerator();

            fg.dataFieldCreator = (fieldId, data) -> new MintField(fieldId, data);

            fg.binaryFieldCreator = (binary, offset) -> new MintField(binary, offset);

            // Builds fields with validation skipped, for callers that already know the bounds.
            fg.skipValidationCreator = (binary, offset) -> new MintField(binary, offset, true);

            instances.put(p, fg);
            return instances.get(p);
        }
        default:
            // return null for unsupported protocol
            return null;
        }
    }

    private FieldGenerator() {}

    /** Creates a field over binary data at the given offset */
    public Field createField(ByteSequence binary, int offset) {
        return binaryFieldCreator.createField(binary, offset);
    }

    /** Creates a field over binary data at the given offset without validating */
    protected Field createFieldWithoutValidation(ByteSequence binary, int offset) {
        // Protected so only package and subclass code can bypass validation.
        return skipValidationCreator.createField(binary, offset);
    }

    /** Creates a field from data */
    public Field createField(short fieldId, Object data) {
        return dataFieldCreator.createField(fieldId, data);
    }
}

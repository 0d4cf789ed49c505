package com.telsaren.message_lib.md;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Abstract view of one field inside a shared ByteSequence, starting at m_fieldOffset. Subclasses
 * fix the wire layout through id(), size(), dataOffset() and maxDataSize(), and this class adds
 * typed access on top. Typed getters return null and updaters return false when the field is
 * invalid or has another type, so callers must check the result.
 */
public abstract class Field
{
    //
    // General (public and protected) constructor methods.
    //

    /** Construct from binary, optionally skipping validation. */
    protected Field(ByteSequence data, int fieldOffset, boolean isTrusted)
    {
        // When isTrusted is true, validate() is skipped and the field is marked valid without
        // checks, so the caller must already know the bounds and ID are sound.
        setBinary(data, fieldOffset, isTrusted);
    }

    /** Construct from serialized binary data. */
    public Field(ByteSequence data, int fieldOffset) {
        setBinary(data, fieldOffset);
    }

    /** Construct from data item. */
    public Field(short fieldId, Object data) {
        m_fieldOffset = 0;
        // Starts from an empty sequence at offset 0, and set() has the subclass build the header
        // and data. If the ID has no known type, set() returns false before any buffer work and
        // m_isValid keeps its default of false.
        m_binary = new ByteSequence(MDMessage.MSG_BYTE_ORDER);
        set(fieldId, data);
    }


    /** Get the size of the field data. */
    public abstract int size();

    /** Get the offset where field data is located within a field binary. */
    public abstract int dataOffset();

    /** Get size limit of the field data. */
    public abstract int maxDataSize();

    /** Get the field ID. */
    public abstract short id();

    /** Get the backing binary as a byte array. Invalid Field returns null. */
    public byte[] getBinary() {
        if (!m_isValid)
            return null;
        return m_binary.toArray();
    }

    /** Set field using exactly binary. */
    public void setBinary(byte[] data) {
        setBinary(data, 0);
    }

    /** Set field using exactly binary. */
    public void setBinary(ByteSequence data) {
        setBinary(data, 0);
    }

    /** Set field using exactly binary. */
    public void setBinary(byte[] data, int fieldOffset) {
        setBinary(new ByteSequence(data, MDMessage.MSG_BYTE_ORDER), fieldOffset);
    }


    /** Create back-reference into specified buffer with field boundaries. */
    protected void setBinary(ByteSequence data, int fieldOffset, boolean trustParser)
    {
        if (trustParser)
        {
            m_fieldOffset = fieldOffset;
            // The sequence is kept by reference, so updates write into the caller's buffer and
            // into any other view of it.
            m_binary = data;
            m_isValid = true;
        }
        else {
            setBinary(data, fieldOffset);
        }
    }

    /** Create back-reference into specified buffer with field boundaries. */
    public void setBinary(ByteSequence data, int fieldOffset) {
        // A null argument releases the old buffer. An empty sequence replaces it so size-based
        // methods still have something to read, and the field is marked invalid.
        if (data == null) {
            // release instance
            m_fieldOffset = 0;
            m_binary = new ByteSequence(MDMessage.MSG_BYTE_ORDER);
            m_isValid = false;
        }
        else {
            m_fieldOffset = fieldOffset;
            m_binary = data;
            validate();
        }
    }

    /** Field type. */
    public FieldMap.FieldType type() {
        return FieldMap.getType(id());
    }

    /** For field view, return the whole area (header+size+data) it takes in the memory. */
    public int totalSize() {
        // If the buffer ends before the header does, size() cannot be read, so the bytes left
        // after the offset are returned instead, clamped at 0. Example: a buffer of 10 with offset
        // 8 and dataOffset 4 gives 2, and offset 12 gives 0.
        if (m_binary.size() < m_fieldOffset + dataOffset()) {
            int diff = m_binary.size() - m_fieldOffset;
            return diff < 0 ? 0 : diff;
        }
        return dataOffset() + size();
    }

    /** Get this field name. */
    public String name() {
        return FieldMap.getName(id());
    }

    /** Validate field against buffer. */
    protected void validate() {
        // is offset inside array?
        if (m_binary.size() < m_fieldOffset + totalSize()) {
            // The declared data runs past the end of the buffer.
            m_isValid = false;
            return;
        }

        // An ID missing from FieldMap makes the field invalid.
        m_isValid = FieldMap.validate(id());
        if (!m_isValid)
            return;

        // validate consistency of size field with type
        final int expectedSize = type().size;
        // Fixed-size types need the stored size to equal FieldType.size exactly. Variable types
        // (size 0) take any size strictly below maxDataSize(). If that were 255, sizes 0 to 254
        // would pass and 255 would not.
        final int size = size();
        if (expectedSize == size) {
            m_isValid = true;
            return;
        }

        m_isValid = (expectedSize == 0) && (size < maxDataSize());
    }

    /** Is the field valid? */
    public boolean isValid() {
        return m_isValid;
    }

    @Override
    public String toString() {
        String s = new String();

        if (!isValid())
            s += "(invalid) ";

        // IDs cover 0 to 65535 but are held in a short, so they print unsigned: (short) -1 shows
        // as 65535.
        s += "Id: " + Short.toUnsignedInt(id());
        s += ", Name: " + name();
        s += ", Data: " + get();

        return s;
    }


    //
    // Generic data accessors / mutators
    //   These direct to the fixed- / variable-length implementations, and so
    //   operations like size-checking are automatically handled by those
    //   implementations.
    //

    /** Get field-data as generic Java object. */
    public Object get() {
        // An ID missing from FieldMap has no type to switch on.
        if (type() == null)
            return null;

        switch (type()) {
        case CHAR:
            return getChar();
        case BUFFER:
            return getBinaryBuffer();
        case DATETIME:
            return getDateTime();
        case DOUBLE:
            return getDouble();
        case EPOCH_NSEC:
            return getEpochNS();
        case FLOAT:
            return getFloat();
        case INT:
            return getInt();
        case INT64:
            return getLong();
        case SHORT:
            return getShort();
        case STRING:
            return getString();
        default:
            // invalid
            return null;
        }
    }

    /** Get field-data as a Character value. */
    public Character getChar() {
        if ((type() != FieldMap.FieldType.CHAR) || !m_isValid)
            return null;

        return (char) m_binary.get(m_fieldOffset + dataOffset());
    }

    /** Get field-data as a Short value. */
    public Short getShort() {
        if ((type() != FieldMap.FieldType.SHORT) || !m_isValid)
            return null;

        return m_binary.getShort(m_fieldOffset + dataOffset());
    }


    /** Get field-data as a Integer value. */
    public Integer getInt() {
        if ((type() != FieldMap.FieldType.INT) || !m_isValid)
            return null;

        return m_binary.getInt(m_fieldOffset + dataOffset());
    }

    /** Get field-data as a Long value. */
    public Long getLong() {
        if ((type() != FieldMap.FieldType.INT64) || !m_isValid)
            return null;

        return m_binary.getLong(m_fieldOffset + dataOffset());
    }

    /** Get field-data as a Float value. */
    public Float getFloat() {
        if ((type() != FieldMap.FieldType.FLOAT) || !m_isValid)
            return null;

        return m_binary.getFloat(m_fieldOffset + dataOffset());
    }

    /** Get field-data as a Double value. */
    public Double getDouble() {
        if ((type() != FieldMap.FieldType.DOUBLE) || !m_isValid)
            return null;

        return m_binary.getDouble(m_fieldOffset + dataOffset());
    }

    /** Get field-data as a String value. */
    public String getString() {
        if ((type() != FieldMap.FieldType.STRING) || !m_isValid)
            return null;

        final int size = size();

        if (size == 0)
            return "";

        ByteBuffer bb = m_binary.getBuffer(m_fieldOffset + dataOffset(), size);
        // size is a byte count, so the decoded string can have fewer characters than that.
        return StandardCharsets.UTF_8.decode(bb).toString();
    }

    /** Get field-data as a byte array. */
    public byte[] getBinaryBuffer() {
        if ((type() != FieldMap.FieldType.BUFFER) || !m_isValid)
            return null;

        final int size = size();

        if (size == 0)
            return new byte[0];

        return m_binary.subArray(m_fieldOffset + dataOffset(), size);
    }

    /** Get field-data as a DateTime value. */
    public DateTime getDateTime() {
        if ((type() != FieldMap.FieldType.DATETIME) || !m_isValid)
            return null;

        ByteBuffer bb = m_binary.getBuffer(m_fieldOffset + dataOffset(), FieldMap.FieldType.DATETIME.size);
        return DateTime.deserialize(bb);
    }

    /** Get field-data as a EpochNS value. */
    public EpochNS getEpochNS() {
        if ((type() != FieldMap.FieldType.EPOCH_NSEC) || !m_isValid)
            return null;

        return new EpochNS(m_binary.getLong(m_fieldOffset + dataOffset()));
    }


    /** Update a field with generic data. */
    public boolean update(Object data) {
        if (!isValid() || type() == null)
            return false;

        switch (type()) {
        case CHAR:
            // CHAR updates take a Byte, though getChar() returns a Character, so get() output for
            // a CHAR field is refused here.
            if (!(data instanceof Byte))
                return false;
            return updateByte((Byte) data);
        case BUFFER:
            if (!(data instanceof byte[]))
                return false;
            return updateBinaryBuffer((byte[]) data);
        case DATETIME:
            if (!(data instanceof DateTime))
                return false;
            return updateDateTime((DateTime) data);
        case DOUBLE:
            if (!(data instanceof Double))
                return false;
            return updateDouble((Double) data);
        case EPOCH_NSEC:
            if (!(data instanceof EpochNS))
                return false;
            return updateEpochNS((EpochNS) data);
        case FLOAT:
            if (!(data instanceof Float))
                return false;
            return updateFloat((Float) data);
        case INT:
            if (!(data instanceof Integer))
                return false;
            return updateInt((Integer) data);
        case INT64:
            if (!(data instanceof Long))
                return false;
            return updateLong((Long) data);
        case SHORT:
            if (!(data instanceof Short))
                return false;
            return updateShort((Short) data);
        case STRING:
            if (!(data instanceof String))
                return false;
            return updateString((String) data);
        default:
            // invalid
            return false;
        }
    }

    /** Update an ASCII char field. */
    public boolean updateByte(byte data) {
        if ((type() != FieldMap.FieldType.CHAR) || !m_isValid)
            return false;

        m_binary.set(m_fieldOffset + dataOffset(), data);
        return true;
    }


    /** Update a 16-bit short field. */
    public boolean updateShort(short data) {
        if ((type() != FieldMap.FieldType.SHORT) || !m_isValid)
            return false;

        m_binary.setShort(m_fieldOffset + dataOffset(), data);
        return true;
    }


    /** Update a 32-bit integer field. */
    public boolean updateInt(int data) {
        if ((type() != FieldMap.FieldType.INT) || !m_isValid)
            return false;

        m_binary.setInt(m_fieldOffset + dataOffset(), data);
        return true;
    }


    /** Update a 64-bit integer field. */
    public boolean updateLong(long data) {
        if ((type() != FieldMap.FieldType.INT64) || !m_isValid)
            return false;

        m_binary.setLong(m_fieldOffset + dataOffset(), data);
        return true;
    }


    /** Update a 32-bit float field. */
    public boolean updateFloat(float data) {
        if ((type() != FieldMap.FieldType.FLOAT) || !m_isValid)
            return false;

        m_binary.setFloat(m_fieldOffset + dataOffset(), data);
        return true;
    }


    /** Update a 64-bit double field. */
    public boolean updateDouble(double data) {
        if ((type() != FieldMap.FieldType.DOUBLE) || !m_isValid)
            return false;

        m_binary.setDouble(m_fieldOffset + dataOffset(), data);
        return true;
    }


    /** Update a string field. */
    public boolean updateString(String data) {
        if ((type() != FieldMap.FieldType.STRING) || !m_isValid)
            return false;

        // Updates write in place and never resize. The new value's UTF-8 bytes must have exactly
        // the current data size, or false is returned with the buffer unchanged.
        final int size = size();
        final byte[] bytes = data.getBytes(StandardCharsets.UTF_8);

        if (bytes.length != size)
            return false;

        // A zero-length value has nothing to write.
        if (size == 0)
            return true;

        m_binary.set(m_fieldOffset + dataOffset(), bytes);
        return true;
    }


    /** Update a binary buffer field. */
    public boolean updateBinaryBuffer(byte[] data) {
        if ((type() != FieldMap.FieldType.BUFFER) || !m_isValid)
            return false;

        final int size = size();

        if (data.length != size)
            return false;

        if (size == 0)
            return true;

        m_binary.set(m_fieldOffset + dataOffset(), data);
        return true;
    }


    /** Update a DateTime field. */
    public boolean updateDateTime(DateTime data) {
        if ((type() != FieldMap.FieldType.DATETIME) || !m_isValid)
            return false;

        byte[] byteData = data.serialize();

        m_binary.set(m_fieldOffset + dataOffset(), byteData);
        return true;
    }


    /** Update a EpochNS field. */
    public boolean updateEpochNS(EpochNS data) {
        if ((type() != FieldMap.FieldType.EPOCH_NSEC) || !m_isValid)
            return false;

        m_binary.setLong(m_fieldOffset + dataOffset(), data.get());
        return true;
    }


    /** Set a field of generic type. */
    protected boolean set(short fieldId, Object data) {
        // Unknown IDs have to be caught here, because switching on a null enum throws
        // NullPointerException.
        if (FieldMap.getType(fieldId) == null)
            return false;

        switch(FieldMap.getType(fieldId)) {
        case CHAR:
            if (!(data instanceof Byte))
                return false;
            return setByte(fieldId, (Byte) data);
        case BUFFER:
            if (!(data instanceof byte[]))
                return false;
            return setBinaryBuffer(fieldId, (byte[]) data);
        case DATETIME:
            if (!(data instanceof DateTime))
                return false;
            return setDateTime(fieldId, (DateTime) data);
        case DOUBLE:
            if (!(data instanceof Double))
                return false;
            return setDouble(fieldId, (Double) data);
        case EPOCH_NSEC:
            if (!(data instanceof EpochNS))
                return false;
            return setEpochNS(fieldId, (EpochNS) data);
        case FLOAT:
            if (!(data instanceof Float))
                return false;
            return setFloat(fieldId, (Float) data);
        case INT:
            if (!(data instanceof Integer))
                return false;
            return setInt(fieldId, (Integer) data);
        case INT64:
            if (!(data instanceof Long))
                return false;
            return setLong(fieldId, (Long) data);
        case SHORT:
            if (!(data instanceof Short))
                return false;
            return setShort(fieldId, (Short) data);
        case STRING:
            if (!(data instanceof String))
                return false;
            return setString(fieldId, (String) data);
        default:
            // invalid
            return false;
        }
    }

    /** Set a field value for fixed-length. */
    protected abstract boolean setFieldBuffer(short tag, FieldMap.FieldType type);

    /** Set a field value for variable-length. */
    protected abstract boolean setFieldBuffer(short tag, FieldMap.FieldType type, int len);

    /** Utility method.  Updates field to char. */
    protected boolean setByte(short tag, byte data) {
        // The order matters. setFieldBuffer() lays out the header for the new type, validate()
        // then recomputes m_isValid from it, and only then can updateByte() pass its validity
        // check. If setFieldBuffer() fails, false is returned and m_isValid reflects whatever
        // layout is left.
        boolean res = setFieldBuffer(tag, FieldMap.FieldType.CHAR);
        validate();
        if (res)
            return updateByte(data);
        return false;
    }


    /** Utility method.  Updates field to 16-bit short. */
    protected boolean setShort(short tag, short data) {
        boolean res = setFieldBuffer(tag, FieldMap.FieldType.SHORT);
        validate();
        if (res)
            return updateShort(data);
        return false;
    }

    /** Utility method.  Updates field to 32-bit integer. */
    protected boolean setInt(short tag, int data) {
        boolean res = setFieldBuffer(tag, FieldMap.FieldType.INT);
        validate();
        if (res)
            return updateInt(data);
        return false;
    }

    /** Utility method.  Updates field to 64-bit integer. */
    protected boolean setLong(short tag, long data) {
        boolean res = setFieldBuffer(tag, FieldMap.FieldType.INT64);
        validate();
        if (res)
            return updateLong(data);
        return false;
    }

    /** Utility method.  Updates field to 32-bit float. */
    protected boolean setFloat(short tag, float data) {
        boolean res = setFieldBuffer(tag, FieldMap.FieldType.FLOAT);
        validate();
        if (res)
            return updateFloat(data);
        return false;
    }

    /** Utility method.  Updates field to 64-bit double. */
    protected boolean setDouble(short tag, double data) {
        boolean res = setFieldBuffer(tag, FieldMap.FieldType.DOUBLE);
        validate();
        if (res)
            return updateDouble(data);
        return false;
    }

    /** Utility method.  Updates field to string of given value length. */
    protected boolean setString(short tag, String data) {
        // Variable-length types pass the value's UTF-8 byte length so that room for the data
        // exists before updateString() writes it. That update then requires the same length.
        boolean res = setFieldBuffer(tag, FieldMap.FieldType.STRING, data.getBytes(StandardCharsets.UTF_8).length);
        validate();
        if (res)
            return updateString(data);
        return false;
    }


    /** Utility method.  Updates field to binary buffer of given value length. */
    protected boolean setBinaryBuffer(short tag, byte[] data) {
        boolean res = setFieldBuffer(tag, FieldMap.FieldType.BUFFER, data.length);
        validate();
        if (res)
            return updateBinaryBuffer(data);
        return false;
    }

    /** Utility method.  Updates field to DateTime. */
    protected boolean setDateTime(short tag, DateTime data) {
        boolean res = setFieldBuffer(tag, FieldMap.FieldType.DATETIME);
        validate();
        if (res)
            return updateDateTime(data);
        return false;
    }

    /** Utility method.  Updates field to EpochNS. */
    protected boolean setEpochNS(short tag, EpochNS data) {
        boolean res = setFieldBuffer(tag, FieldMap.FieldType.EPOCH_NSEC);
        validate();
        if (res)
            return updateEpochNS(data);
        return false;
    }


    //
    // Members
    //
    protected ByteSequence m_binary;
    /**
     * Start of this field's header within m_binary. Data begins at m_fieldOffset + dataOffset().
     */
    protected int m_fieldOffset;
    /**
     * Stays false until validate() or a trusted set accepts the layout, and every typed accessor
     * checks it.
     */
    protected boolean m_isValid;

}

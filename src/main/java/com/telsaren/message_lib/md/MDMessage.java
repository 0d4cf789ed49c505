package com.telsaren.message_lib.md;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Message class is used to provide user friendly access to binary messages.
 * It works overs a ByteSequence object and uses various classes to interpret it's contents.
 * The protocol of the binary content is always the first byte of the message.
 */
public abstract class MDMessage implements Iterable<Field> {

    /**
     * This enum defines message protocols.
     * If new protocol is implemented, corresponding enum section has to be added as well.
     */
    public static enum Protocol {
        /**
         * The first byte of every binary message holds this code, and setBinary rejects data whose
         * first byte differs only when validation is requested.
         */
        MINT((byte)6);

        public final byte code;

        Protocol(byte code) { this.code = code; }
    }

    /** This static defines binary values byte order */
    public static final ByteOrder MSG_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /** This field holds the binary representation */
    protected ByteSequence m_message;
    /** This field holds maps field ids to their field binary offset */
    protected HashMap<Short, Integer> m_offsets;
    /** This field holds a reference to field generator supplied with binary message */
    protected FieldGenerator m_fieldGenerator;

    /** Default constructor, it creates a valid message with no fields */
    public MDMessage() {
        // A new message holds only the protocol byte, so fields begin at dataOffset().
        m_message = new ByteSequence(MSG_BYTE_ORDER);
        // protocol() is called here before the subclass constructor body runs, so it must not
        // depend on subclass instance fields.
        m_message.add(protocol().code);
        m_offsets = new HashMap<Short, Integer>();
        m_fieldGenerator = FieldGenerator.getInstance(protocol());

    }

    /**
     * Message constructor
     * @param binary the binary message that wraps around ByteSequence object
     */
    public MDMessage(ByteSequence binary) {
        // Without validation the offsets are still computed, but malformed fields are kept.
        this(binary, false);
    }

    /**
     * Message constructor
     * @param binary the binary message that wraps around ByteSequence object
     * @param validate specifies whether message and all of its fields have to be validated
     */
    public MDMessage(ByteSequence binary, boolean validate) {
        m_offsets = new HashMap<Short, Integer>();
        m_fieldGenerator = FieldGenerator.getInstance(protocol());
        setBinary(binary,validate);
    }

    public MDMessage(MDMessage msg) {
        // The byte content is handed to a new ByteSequence instead of sharing the source message's
        // sequence.
        this(new ByteSequence(msg.m_message), false);
    }

    /** Creates new message of identical protocol */
    public abstract MDMessage create();
    /** Creates a copy of message */
    public abstract MDMessage clone();

    /** Returns protocol ID value */
    public abstract Protocol protocol();

    /** Returns binary offset where the actual data part of the message can be found */
    public abstract int dataOffset();

    /** Sets binary content to the object. This will NOT perform any validation. */
    public void setBinary(ByteSequence binary) {
        setBinary(binary, false);
    }

    /**
     * Sets binary content to the object.
     * @param binary the binary message that wraps around ByteSequence object
     * @param validate specifies whether message and all of its fields have to be validated
     */
    public void setBinary(ByteSequence binary, boolean validate) {
        //ensure that the message is non-empty
        //and that the protocol value is correct
        if(binary == null) {
            // A null binary keeps the current content; a message with no content yet gets a bare
            // protocol byte.
            if (m_message == null) {
                m_message = new ByteSequence(MSG_BYTE_ORDER);
                m_message.add(protocol().code);
            }
            return;
        }

        // A rejected binary is ignored silently, with no exception and no change to the existing
        // content.
        if(validate && (binary.size() < 1 || binary.get(0) != protocol().code)) {
            if (m_message == null) {
                m_message = new ByteSequence(MSG_BYTE_ORDER);
                m_message.add(protocol().code);
            }
            return;
        }

        // The given sequence is kept, not copied, so calculateOffsets below can remove bytes from
        // the caller's sequence.
        m_message = binary;
        m_offsets.clear();
        calculateOffsets(dataOffset(), validate);
    }

    /** Returns binary content */
    public ByteSequence getBinary() { return m_message; }

    /** Returns the size of the message content */
    public int getSize() { return m_message.size(); }

    /** Returns field count */
    public int fieldCount() {
        return m_offsets.size();
    }

    /** Checks if field exists */
    public boolean exists(short fieldId) {
        return m_offsets.containsKey(fieldId);
    }

    /** Returns true if object contains no fields */
    public boolean empty() {
        return fieldCount() == 0;
    }


    /**
     * Erases a field by ID
     * @param fieldId ID of the field to be erased
     * @return true if erased, false otherwise (such field does not exist)
     */
    public boolean erase(short fieldId) {
        if(!exists(fieldId))
            return false;
        // The field is read before removal because its total size is needed to shift the later
        // offsets.
        int offset = m_offsets.get(fieldId);
        Field f = m_fieldGenerator.createField(m_message, offset);
        int size = f.totalSize();

        m_message.remove(offset, size);
        m_offsets.remove(fieldId);

        // The erased id is already gone from the map, so only fields behind it move. Example:
        // erasing a 7-byte field at offset 5 moves a field at 12 to 5.
        decrementOffsets(offset, size);

        return true;
    }

    /** Erases everything */
    public void clear() {
        m_message.setCapacity(dataOffset());
        // The offsets map is emptied together with the binary so fieldCount() reports zero.
        m_offsets.clear();
    }

    @Override
    public String toString() {
        String msg = new String("MDMessage {\n");
        // HashMap values come in no fixed order, so fields may print in a different order from the
        // binary.
        for (int offset : m_offsets.values()) {
            Field f = m_fieldGenerator.createField(m_message, offset);
            msg += "    " + f.toString() + "\n";
        }
        msg += "}";
        return msg;
    }

    /**
     * Special method that returns a whole+num/denom float number stored in three separate fields
     * @param wholeId ID of the whole number field
     * @param numId ID of the numerator field
     * @param denomId ID of the denominator field
     * @return float value of the WND
     */
    public Double getWND(short wholeId, short numId, short denomId) {
        Integer whole = getInt(wholeId);
        Integer num = getInt(numId);
        Integer denom = getInt(denomId);

        // Null is returned only when all three fields are absent; otherwise missing parts take
        // defaults.
        if(whole == null && num == null && denom == null)
            return null;

        if(whole == null) whole = 0;
        if(num == null) num = 0;
        // Example: whole 12 and num 25 with no denominator give 12 + 25/100 = 12.25.
        if(denom == null) denom = 100;

        return (double)whole + (double)num / (double)denom;
    }

    /**
     * Copies all the fields from the provided message
     * @param msg message to be copied
     */
    public void copyMsg(MDMessage msg) {
        for(Field f : msg ) {
            // update() overwrites fields with the same id and keeps fields found only in this
            // message.
            update(f.id(), f.get());
        }
    }

    @Override
    public Iterator<Field> iterator() {
        return new FieldIterator();
    }

    /**
     * Extracts field by ID
     * @param fieldId ID of the field requested
     * @return Field object if it exists (null otherwise)
     */
    public Field getField(short fieldId) {
        Integer offset = m_offsets.get(fieldId);
        // Unlike the typed getters, this builds the field without validation.
        return offset == null ? null : m_fieldGenerator.createFieldWithoutValidation(m_message, offset);
    }

    /**
     * Extracts field by name
     * @param fieldName name of the field requested
     * @return Field object if it exists (null otherwise)
     */
    public Field getField(String fieldName) {
        short id = FieldMap.getId(fieldName);
        // An id of -1 marks a name FieldMap does not know.
        return id == -1 ? null : getField(id);
    }

    /**
     * The ids are copied so an iterator is not affected when erase() changes the map.
     */
    private short[] getFieldIds() {
        if(m_offsets.isEmpty())
            return new short[0];

        short[] fids = new short[m_offsets.keySet().size()];
        int i = 0;
        for(short s : m_offsets.keySet())
            fids[i++] = s;

        return fids;
    }

    private void calculateOffsets(int start, boolean validate) {
        Field f = null;
        int offset = start;
        if (validate) {
            for (; offset < m_message.size(); ) {
                f = m_fieldGenerator.createField(m_message, offset);
                // With validation the binary is edited in place, and the offset stays put after a
                // removal because the next field now begins there.
                if (!f.isValid()) {
                    // if field size is zero, then it is incomplete and we can skip the rest of the data
                    // otherwise, we remove the entire field
                    if (f.totalSize() == 0) {
                        // A zero total size means the header is cut short, so everything from here
                        // to the end is dropped.
                        m_message.remove(offset, m_message.size() - offset);
                        break;
                    }
                    m_message.remove(offset, f.totalSize());
                    continue;
                }
                // If an id appears twice, the map keeps only the offset of the last one.
                m_offsets.put(f.id(), offset);
                offset += f.totalSize();
            }
        } else {
            // Here the offset advances in the loop header; the zero-size check must run first so
            // the loop never stalls.
            for (; offset < m_message.size(); offset += f.totalSize()) {
                f = m_fieldGenerator.createFieldWithoutValidation(m_message, offset);
                if (f.totalSize() == 0) {
                    m_message.remove(offset, m_message.size() - offset);
                    break;
                }
                m_offsets.put(f.id(), offset);
            }
        }
    }

    private void decrementOffsets(int start, int dec) {
        for (Map.Entry<Short, Integer> e : m_offsets.entrySet()) {
            int v = e.getValue();
            // Only offsets strictly after the removed range move, because fields before it keep
            // their positions.
            if(v > start) {
                e.setValue(v - dec);
            }
        }
    }

    public Object get(short fieldId) {
        if(!m_offsets.containsKey(fieldId))
            return null;
        // The typed getters below follow this same pattern: null for an absent id, otherwise the
        // value read through a validating field.
        Field f = m_fieldGenerator.createField(m_message, m_offsets.get(fieldId));
        return f.get();
    }

    public Object get(String fieldName) {
        short id = FieldMap.getId(fieldName);
        return id == -1 ? null : get(id);
    }

    public Character getChar(short fieldId) {
        if(!m_offsets.containsKey(fieldId))
            return null;
        Field f = m_fieldGenerator.createField(m_message, m_offsets.get(fieldId));
        return f.getChar();
    }

    public Integer getInt(short fieldId) {
        if(!m_offsets.containsKey(fieldId))
            return null;
        Field f = m_fieldGenerator.createField(m_message, m_offsets.get(fieldId));
        return f.getInt();
    }

    public Long getInt64(short fieldId) {
        if(!m_offsets.containsKey(fieldId))
            return null;
        Field f = m_fieldGenerator.createField(m_message, m_offsets.get(fieldId));
        return f.getLong();
    }

    public Float getFloat(short fieldId) {
        if(!m_offsets.containsKey(fieldId))
            return null;
        Field f = m_fieldGenerator.createField(m_message, m_offsets.get(fieldId));
        return f.getFloat();
    }

    public Double getDouble(short fieldId) {
        if(!m_offsets.containsKey(fieldId))
            return null;
        Field f = m_fieldGenerator.createField(m_message, m_offsets.get(fieldId));
        return f.getDouble();
    }

    public String getString(short fieldId) {
        if(!m_offsets.containsKey(fieldId))
            return null;
        Field f = m_fieldGenerator.createField(m_message, m_offsets.get(fieldId));
        return f.getString();
    }

    public byte[] getBuffer(short fieldId) {
        if(!m_offsets.containsKey(fieldId))
            return null;
        Field f = m_fieldGenerator.createField(m_message, m_offsets.get(fieldId));
        return f.getBinaryBuffer();
    }

    public DateTime getDateTime(short fieldId) {
        if(!m_offsets.containsKey(fieldId))
            return null;
        Field f = m_fieldGenerator.createField(m_message, m_offsets.get(fieldId));
        return f.getDateTime();
    }

    public EpochNS getEpochNS(short fieldId) {
        if(!m_offsets.containsKey(fieldId))
            return null;
        Field f = m_fieldGenerator.createField(m_message, m_offsets.get(fieldId));
        return f.getEpochNS();
    }


    private boolean addInternal(short fieldId, Object data) {
        if(m_offsets.containsKey(fieldId))
            return false;
        // The field is encoded first, so invalid data leaves the message unchanged.
        Field f = m_fieldGenerator.createField(fieldId, data);
        if(!f.isValid())
            return false;
        // New fields are always appended, so the recorded offset is the binary size before the
        // append.
        m_offsets.put(fieldId, m_message.size());
        m_message.add(f.getBinary());
        return true;

    }

    public boolean add(Field f) {
        if(!f.isValid())
            return false;
        // The value is encoded again under this message's field generator instead of copying the
        // field's bytes.
        return addInternal(f.id(), f.get());
    }

    public boolean add(short fieldId, Object data) {
        if(!FieldMap.validate(fieldId))
            return false;
        return addInternal(fieldId, data);
    }

    public boolean addChar(short fieldId, byte data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.CHAR))
            return false;
        return addInternal(fieldId, data);
    }

    public boolean addInt(short fieldId, int data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.INT))
            return false;
        return addInternal(fieldId, data);
    }

    public boolean addInt64(short fieldId, long data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.INT64))
            return false;
        return addInternal(fieldId, data);
    }

    public boolean addFloat(short fieldId, float data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.FLOAT))
            return false;
        return addInternal(fieldId, data);
    }

    public boolean addDouble(short fieldId, double data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.DOUBLE))
            return false;
        return addInternal(fieldId, data);
    }

    public boolean addString(short fieldId, String data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.STRING))
            return false;
        return addInternal(fieldId, data);
    }

    public boolean addBuffer(short fieldId, byte[] data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.BUFFER))
            return false;
        return addInternal(fieldId, data);
    }

    public boolean addDateTime(short fieldId, DateTime data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.DATETIME))
            return false;
        return addInternal(fieldId, data);
    }

    public boolean addEpochNS(short fieldId, EpochNS data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.EPOCH_NSEC))
            return false;
        return addInternal(fieldId, data);
    }

    private boolean updateInternal(short fieldId, Object data) {
        if (m_offsets.containsKey(fieldId)) {
            int offset = m_offsets.get(fieldId);
            Field f = m_fieldGenerator.createField(m_message, offset);
            // An in-place update works only when the new value fits the existing field, for
            // example an int of the same compressed width.
            if (f.update(data))
                return true;
            // The new data is checked before erasing, so a failed update leaves the old field in
            // place.
            Field testValidity = m_fieldGenerator.createField(fieldId, data);
            if (!testValidity.isValid())
                return false;
            // After this the field is re-added at the end, so its offset changes.
            erase(fieldId);
        }
        return add(fieldId, data);
    }

    public boolean update(short fieldId, Object data) {
        if(!FieldMap.validate(fieldId))
            return false;
        return updateInternal(fieldId, data);
    }

    public boolean updateChar(short fieldId, byte data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.CHAR))
            return false;
        return updateInternal(fieldId, data);
    }

    public boolean updateInt(short fieldId, int data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.INT))
            return false;
        return updateInternal(fieldId, data);
    }

    public boolean updateInt64(short fieldId, long data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.INT64))
            return false;
        return updateInternal(fieldId, data);
    }

    public boolean updateFloat(short fieldId, float data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.FLOAT))
            return false;
        return updateInternal(fieldId, data);
    }

    public boolean updateDouble(short fieldId, double data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.DOUBLE))
            return false;
        return updateInternal(fieldId, data);
    }

    public boolean updateString(short fieldId, String data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.STRING))
            return false;
        return updateInternal(fieldId, data);
    }

    public boolean updateBuffer(short fieldId, byte[] data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.BUFFER))
            return false;
        return updateInternal(fieldId, data);
    }

    public boolean updateDateTime(short fieldId, DateTime data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.DATETIME))
            return false;
        return updateInternal(fieldId, data);
    }

    public boolean updateEpochNS(short fieldId, EpochNS data) {
        if(!FieldMap.validate(fieldId, FieldMap.FieldType.EPOCH_NSEC))
            return false;
        return updateInternal(fieldId, data);
    }

    public class FieldIterator implements Iterator<Field> {

        private short[] m_fids;
        private int m_next = 0;

        /**
         * The iterator works over a snapshot of ids; a field erased in the meantime is returned as
         * null.
         */
        FieldIterator() {
            m_fids = getFieldIds();
        }

        @Override
        public boolean hasNext() {
            return m_next != m_fids.length;
        }

        @Override
        public Field next() {
            // The end is signalled by null, not by NoSuchElementException.
            if(m_next >= m_fids.length)
                return null;
            return getField(m_fids[m_next++]);
        }

        @Override
        public void remove() {
            if(m_next == 0)
                throw new IllegalStateException();
            // Calling remove twice for the same element does nothing the second time, because
            // erase finds no field.
            erase(m_fids[m_next - 1]);
        }
    }
}

package com.telsaren.message_lib.md;

/**
 * Layout: a 2-byte id at the field offset, a 1-byte data size at +2, and the data from +3.
 */
public class MintField extends Field {
    /** Field binary offset of the actual data */
    private static int DATA_OFFSET = 3;
    /** max data written in a field using Mint protocol */
    private static /*unsigned*/ int MAX_DATA_SIZE = /*unsigned*/ Byte.toUnsignedInt((byte) 0xFF);

    /**
     * Picks the smallest width that reads back unchanged: 0..127 uses 1 byte, 128..32767 uses 2
     * bytes, and negative or larger values use the full int width. Example: 200 needs 2 bytes
     * because one byte would read back as -56.
     */
    private static byte getCompressedIntSize(int i) {
        if(i >= 0) {
            if((i & 0x7F_FF_FF_80) == 0) {
                return 1;
            } else if((i & 0x7F_FF_80_00) == 0) {
                return 2;
            }
        }
        return (byte)FieldMap.FieldType.INT.size;
    }

    protected MintField(ByteSequence binary, int offset, boolean skipValidation) {
        super(binary, offset, skipValidation);
    }

    public MintField(ByteSequence binary,int offset) {
        super(binary, offset);
    }

    public MintField(short fieldId, Object data) {
        super(fieldId, data);
    }

    @Override
    public int size() {
        // An incomplete header yields size 0, which the message parser treats as a cut-off field.
        if(m_binary.size() < m_fieldOffset + dataOffset())
            return 0;
        // The size byte is unsigned, so data is limited to MAX_DATA_SIZE, which is 255 bytes.
        return Byte.toUnsignedInt(m_binary.get(m_fieldOffset + 2));
    }

    @Override
    public int dataOffset() {
        return DATA_OFFSET;
    }

    @Override
    public int maxDataSize() {
        return MAX_DATA_SIZE;
    }


    @Override
    public short id() {
        if(m_binary.size() < m_fieldOffset + dataOffset())
            return -1;
        return m_binary.getShort(m_fieldOffset);
    }

    @Override
    public void validate() {
        super.validate();
        if(m_isValid) return;

        if(m_binary.size() < m_fieldOffset + totalSize()) return;

        // don't allow fields that aren't in the dictionary
        if(!FieldMap.validate(id())) return;

        // if an integer type, check that the int8 and int16 values aren't larger than they're supposed to be
        if(type() == FieldMap.FieldType.INT) {
            switch(size()) {
                case 1: m_isValid = getCompressedIntSize(m_binary.get(m_fieldOffset + dataOffset())) == size(); break;
                case 2: m_isValid = getCompressedIntSize(m_binary.getShort(m_fieldOffset + dataOffset())) == size(); break;
                case 4: m_isValid = getCompressedIntSize(m_binary.getInt(m_fieldOffset + dataOffset())) == size(); break;
            }
        }
    }

    @Override
    public Integer getInt() {
        if(type() != FieldMap.FieldType.INT || !m_isValid) return null;

        switch(size()) {
            // The 1- and 2-byte forms are sign-extended, which is why they hold only non-negative
            // values.
            case 1: return (int)m_binary.get(m_fieldOffset + dataOffset());
            case 2: return (int)m_binary.getShort(m_fieldOffset + dataOffset());
            case 4: return m_binary.getInt(m_fieldOffset + dataOffset());
        }
        assert false : "Invalid data size for an integer in mInt message. Size is " + size();

        return null;
    }

    @Override
    public boolean updateInt(int data) {
        byte size = getCompressedIntSize(data);
        // Only a value with the same compressed width can be written in place; otherwise false
        // tells the message to rebuild the field.
        if(!m_isValid || size != size())
            return false;

        switch(size) {
            case 1: m_binary.set(m_fieldOffset + dataOffset(), (byte)data); break;
            case 2: m_binary.setShort(m_fieldOffset + dataOffset(), (short)data); break;
            case 4: m_binary.setInt(m_fieldOffset + dataOffset(), data); break;
            default: assert false : "Invalid data size for integer compression. Size is " + size;
                return false;
        }
        return true;
    }

    @Override
    protected boolean setFieldBuffer(short fieldId, FieldMap.FieldType type) {
        // A field can only be built at the very end of the binary.
        if(m_fieldOffset != m_binary.size())
            return false;
        if(!FieldMap.validate(fieldId, type))
            return false;
        m_binary.addShort(fieldId);
        m_binary.add((byte) type.size);
        m_binary.add(new byte[type.size]);
        return true;
    }

    @Override
    protected boolean setFieldBuffer(short fieldId, FieldMap.FieldType type, int dataSize) {
        if(m_fieldOffset != m_binary.size())
            return false;

        if(dataSize > maxDataSize())
            return false;

        if(!FieldMap.validate(fieldId, type))
            return false;

        // make sure that the data is either 1, 2, or 4 bytes if there's an expandable int type
        if(type == FieldMap.FieldType.INT && dataSize != 1 && dataSize != 2 && dataSize != 4)
            return false;

        // if the field's and the provided sizes match, then we're all good (account for pseudo-types)
        if(type.size != 0 && type != FieldMap.FieldType.INT && type.size != dataSize)
            return false;

        m_binary.addShort(fieldId);
        m_binary.add((byte)dataSize);
        if(dataSize > 0)
            m_binary.add(new byte[dataSize]);
        return true;
    }

    // if we're trying to set an int, here's where we do our thing
    // calculate the size and if it's ok, then we deal with the actual data
    @Override
    protected boolean setInt(short fieldId, int data) {
        boolean set = setFieldBuffer(fieldId, FieldMap.FieldType.INT, getCompressedIntSize(data));
        m_isValid = false;
        if(set) {
            // updateInt refuses to write unless the field is marked valid, so the flag must be set
            // before the call.
            m_isValid = true;
            return updateInt(data);
        }
        else return false;
    }
}

package com.telsaren.bdf.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Wrapper class for a buffet mechanism to quickly implement and manage
 *  methods of serializing and deserializing JSON objects
 */
public class JsonSerializer
{
    private static final Logger logger = LogManager.getLogger(JsonSerializer.class);

    /**
     * Fields are written and read in the order they were registered.
     */
    private ArrayList<Field> m_fields;

    /** Constructor starts with no registered fields */
    public JsonSerializer()
    {
        m_fields = new ArrayList<>();
    }


    /** Add a boolean field for inclusion in serialization and deserialization
     *
     * @param name field name to track
     * @param getter @FunctionalInterface used to fetch the current value
     * @param setter @FunctionalInterface used to update the value
     * @return constructed Field which can be used to set if the field is required or optional in deserialization
     */
    public Field addField(String name, BooleanGetter getter, BooleanSetter setter)
    {
        // Fields start optional. The returned Field lets the caller mark this one required.
        Field field = new Field(new BooleanConverter(name, getter, setter));
        m_fields.add(field);

        return field;
    }


    /** Add an integer field for inclusion in serialization and deserialization
     *
     * @param name field name to track
     * @param getter @FunctionalInterface used to fetch the current value
     * @param setter @FunctionalInterface used to update the value
     * @return constructed Field which can be used to set if the field is required or optional in deserialization
     */
    public Field addField(String name, IntGetter getter, IntSetter setter)
    {
        Field field = new Field(new IntConverter(name, getter, setter));
        m_fields.add(field);

        return field;
    }


    /** Add a string field for inclusion in serialization and deserialization
     *
     * @param name field name to track
     * @param getter @FunctionalInterface used to fetch the current value
     * @param setter @FunctionalInterface used to update the value
     * @return constructed Field which can be used to set if the field is required or optional in deserialization
     */
    public Field addField(String name, StringGetter getter, StringSetter setter)
    {
        Field field = new Field(new StringConverter(name, getter, setter));
        m_fields.add(field);

        return field;
    }


    /** Add a UUID field for inclusion in serialization and deserialization
     *
     * @param name field name to track
     * @param getter @FunctionalInterface used to fetch the current value
     * @param setter @FunctionalInterface used to update the value
     * @return constructed Field which can be used to set if the field is required or optional in deserialization
     */
    public Field addField(String name, UUIDGetter getter, UUIDSetter setter)
    {
        Field field = new Field(new UUIDConverter(name, getter, setter));
        m_fields.add(field);

        return field;
    }

    /** Add a Byte field for inclusion in serialization and deserialization
     *
     * @param name field name to track
     * @param getter @FunctionalInterface used to fetch the current value
     * @param setter @FunctionalInterface used to update the value
     * @return constructed Field which can be used to set if the field is required or optional in deserialization
     */
    public Field addByteField(String name, ByteGetter getter, ByteSetter setter)
    {
        Field field = new Field(new ByteConverter(name, getter, setter));
        m_fields.add(field);

        return field;
    }

    /** Add a Short field for inclusion in serialization and deserialization
     *
     * @param name field name to track
     * @param getter @FunctionalInterface used to fetch the current value
     * @param setter @FunctionalInterface used to update the value
     * @return constructed Field which can be used to set if the field is required or optional in deserialization
     */
    public Field addShortField(String name, ShortGetter getter, ShortSetter setter)
    {
        Field field = new Field(new ShortConverter(name, getter, setter));
        m_fields.add(field);

        return field;
    }

    /** Add a Long field for inclusion in serialization and deserialization
     *
     * @param name field name to track
     * @param getter @FunctionalInterface used to fetch the current value
     * @param setter @FunctionalInterface used to update the value
     * @return constructed Field which can be used to set if the field is required or optional in deserialization
     */
    public Field addLongField(String name, LongGetter getter, LongSetter setter)
    {
        Field field = new Field(new LongConverter(name, getter, setter));
        m_fields.add(field);

        return field;
    }

    /** Serialize all registered fields to the supplied JSON writer
     *
     * @param writer the JSON generator to which the serialized data should be written
     * @throws IOException all exception handling left to calling function
     */
    public void serialize(JsonGenerator writer) throws IOException
    {
        writer.writeStartObject();

        // Every registered field is written, whether required or optional.
        for (Field f : m_fields)
        {
            f.getConverter().writeJson(writer);
        }

        writer.writeEndObject();
    }


    /** Attempt to deserialize JSON data from a JsonNode, checking for all registered fields
     *
     * @param json data node from which to attempt to deserialize the registered fields
     * @return true if all required values were successfully deserialized from the fields parsed; false otherwise
     */
    public boolean deserialize(JsonNode json)
    {
        boolean valid = true;
        // Continues after a failure so every bad field gets logged. Setters of fields that parsed
        // have already run, so a false result can still leave the target partly updated.
        for (Field f : m_fields)
        {
            if(!f.getConverter().readJson(json))
            {
                logger.debug("JSON deserialization failed for field {}", f.getConverter().m_field);
                valid = false;
            }
        }

        return valid;
    }

    @Override
    public String toString()
    {
        // Output looks like "JsonSerializer [ a:required, b:optional ]".
        StringBuilder sb = new StringBuilder("JsonSerializer [");
        Iterator<Field> fields = m_fields.iterator();
        while (fields.hasNext())
        {
            Field f = fields.next();
            sb.append(" ")
                    .append(f.getConverter().toString())
                    .append(":")
                    .append(f.isRequired() ? "required" : "optional");
            if (fields.hasNext())
            {
                sb.append(",");
            }
        }
        sb.append(" ]");
        return sb.toString();

    }


    /** JSON Field wrapper class for easy identification if the field required
     *  for successful deserialization or not
     */
    public static class Field
    {
        private final JsonConverter m_converter;

        /** Define the current field as optional for deserialization purposes
         */
        public void optional()
        {
            m_converter.setRequired(false);
        }


        /** Define the current field as required for deserialization purposes
         */
        public void required()
        {
            m_converter.setRequired(true);
        }


        /** Is this field required for deserialization
         *
         * @return whether or not field is required
         */
        public boolean isRequired()
        {
            return m_converter.m_required;
        }

        public String getName() {
            return m_converter.m_field;
        }

        /**
         * Private so that Field objects are only created by the addField methods.
         */
        private Field(JsonConverter converter)
        {
            m_converter = converter;
        }

        private JsonConverter getConverter()
        {
            return m_converter;
        }
    }

    // Getter interfaces
    @FunctionalInterface public interface BooleanGetter   { boolean get(); }
    @FunctionalInterface public interface ByteGetter  { byte get(); }
    @FunctionalInterface public interface ShortGetter  { short get(); }
    @FunctionalInterface public interface IntGetter       { int get(); }
    @FunctionalInterface public interface LongGetter      { long get(); }
    @FunctionalInterface public interface StringGetter    { String get(); }
    @FunctionalInterface public interface UUIDGetter      { UUID get(); }

    // Setter interfaces
    @FunctionalInterface public interface BooleanSetter { void set(boolean v); }
    @FunctionalInterface public interface ByteSetter    { void set(byte v); }
    @FunctionalInterface public interface ShortSetter    { void set(short v); }
    @FunctionalInterface public interface IntSetter     { void set(int v); }
    @FunctionalInterface public interface LongSetter    { void set(long v); }
    @FunctionalInterface public interface StringSetter  { void set(String v); }
    @FunctionalInterface public interface UUIDSetter    { void set(UUID v); }


    /** JSON Field wrapper class to define conversions to and from JSON nodes
     *  and methods to toggle requirement for this field
     */
    private static abstract class JsonConverter
    {
        protected String  m_field;
        protected boolean  m_required;


        // Should be created with a field name; requirements off by default
        protected JsonConverter(String name)
        {
            m_field = name;
            // Every field is optional until Field.required() is called.
            m_required = false;
        }


        // Allow Toggling of the required flag
        public void setRequired(boolean required)
        {
            m_required = required;
        }


        @Override
        public String toString()
        {
            return m_field;
        }

        // Base conversion to JSON node
        public abstract void writeJson(JsonGenerator writer) throws IOException;


        // Base conversion from JSON node. A missing field fails only when it is required.
        public abstract boolean readJson(JsonNode json);
    }

    private static class BooleanConverter extends JsonConverter
    {
        private final BooleanGetter m_getter;
        private final BooleanSetter m_setter;

        public BooleanConverter(String name, BooleanGetter getter, BooleanSetter setter)
        {
            super(name);
            m_getter = getter;
            m_setter = setter;
        }

        @Override
        public void writeJson(JsonGenerator writer) throws IOException
        {
            writer.writeBooleanField(m_field, m_getter.get());
        }

        @Override
        public boolean readJson(JsonNode json)
        {
            JsonNode v = json.get(m_field);

            // A missing key fails only for a required field. A key that is present with the wrong
            // type fails even when the field is optional, and JSON null does not count as a
            // boolean.
            if (v == null)
                return !m_required;

            if (!v.isBoolean())
                return false;

            m_setter.set(v.booleanValue());
            return true;
        }
    }

    private static class ByteConverter extends JsonConverter
    {
        private final ByteGetter m_getter;
        private final ByteSetter m_setter;

        public ByteConverter(String name, ByteGetter getter, ByteSetter setter)
        {
            super(name);
            m_getter = getter;
            m_setter = setter;
        }

        @Override
        public void writeJson(JsonGenerator writer) throws IOException
        {
            // Written as a plain JSON number; -1 stays -1.
            writer.writeNumberField(m_field, m_getter.get());
        }

        @Override
        public boolean readJson(JsonNode json)
        {
            JsonNode v = json.get(m_field);

            if (v == null)
                return !m_required;

            // Any value in int range passes, including fractions: 2.7 reads as 2. The cast keeps
            // only the low 8 bits, so 300 is stored as 44.
            if (!v.canConvertToInt())
                return false;

            m_setter.set((byte) v.shortValue());
            return true;
        }
    }

    private static class ShortConverter extends JsonConverter
    {
        private final ShortGetter m_getter;
        private final ShortSetter m_setter;

        public ShortConverter(String name, ShortGetter getter, ShortSetter setter)
        {
            super(name);
            m_getter = getter;
            m_setter = setter;
        }

        @Override
        public void writeJson(JsonGenerator writer) throws IOException
        {
            writer.writeNumberField(m_field, m_getter.get());
        }

        @Override
        public boolean readJson(JsonNode json)
        {
            JsonNode v = json.get(m_field);

            if (v == null)
                return !m_required;

            // Any value in int range passes. shortValue keeps the low 16 bits, so 70000 is stored
            // as 4464.
            if (!v.canConvertToInt())
                return false;

            m_setter.set(v.shortValue());
            return true;
        }
    }

    private static class IntConverter extends JsonConverter
    {
        private final IntGetter m_getter;
        private final IntSetter m_setter;

        public IntConverter(String name, IntGetter getter, IntSetter setter)
        {
            super(name);
            m_getter = getter;
            m_setter = setter;
        }

        @Override
        public void writeJson(JsonGenerator writer) throws IOException
        {
            writer.writeNumberField(m_field, m_getter.get());
        }

        @Override
        public boolean readJson(JsonNode json)
        {
            JsonNode v = json.get(m_field);

            if (v == null)
                return !m_required;

            // Values beyond int range, such as 3000000000, fail. A fraction passes and is
            // truncated, so 2.7 reads as 2.
            if (!v.canConvertToInt())
                return false;

            m_setter.set(v.intValue());
            return true;
        }
    }

    private static class LongConverter extends JsonConverter
    {
        private final LongGetter m_getter;
        private final LongSetter m_setter;

        public LongConverter(String name, LongGetter getter, LongSetter setter)
        {
            super(name);
            m_getter = getter;
            m_setter = setter;
        }


        @Override
        public void writeJson(JsonGenerator writer) throws IOException
        {
            writer.writeNumberField(m_field, m_getter.get());
        }


        @Override
        public boolean readJson(JsonNode json)
        {
            JsonNode v = json.get(m_field);

            if (v == null)
                return !m_required;

            // Only numeric nodes convert, so a quoted number such as "5" fails here. The same
            // holds for the int-based converters.
            if (!v.canConvertToLong())
                return false;

            m_setter.set(v.longValue());
            return true;
        }
    }

    private static class StringConverter extends JsonConverter
    {
        private final StringGetter m_getter;
        private final StringSetter m_setter;

        public StringConverter(String name, StringGetter getter, StringSetter setter)
        {
            super(name);
            m_getter = getter;
            m_setter = setter;
        }


        @Override
        public void writeJson(JsonGenerator writer) throws IOException
        {
            // A null from the getter is written as JSON null, which readJson turns into "".
            writer.writeStringField(m_field, m_getter.get());
        }

        @Override
        public boolean readJson(JsonNode json)
        {
            JsonNode v = json.get(m_field);

            if (v == null)
                return !m_required;

            if (!v.isTextual())
            {
                // JSON null is accepted and stored as the empty string, not as null.
                if (v.isNull())
                {
                    m_setter.set("");
                    return true;
                }
                return false;
            }

            m_setter.set(v.textValue());
            return true;
        }
    }

    private static class UUIDConverter extends JsonConverter
    {
        private final UUIDGetter m_getter;
        private final UUIDSetter m_setter;

        public UUIDConverter(String name, UUIDGetter getter, UUIDSetter setter)
        {
            super(name);
            m_getter = getter;
            m_setter = setter;
        }


        @Override
        public void writeJson(JsonGenerator writer) throws IOException
        {
            writer.writeStringField(m_field, BinaryConverter.toHex(BinaryConverter.fromUUID(m_getter.get())));
        }


        @Override
        public boolean readJson(JsonNode json)
        {
            JsonNode v = json.get(m_field);

            if (v == null)
                return !m_required;

            if (!v.isTextual())
            {
                // JSON null is accepted and sets the value to null.
                if (v.isNull())
                {
                    m_setter.set(null);
                    return true;
                }
                return false;
            }

            m_setter.set(BinaryConverter.toUUID(BinaryConverter.fromHex(v.textValue())));
            return true;
        }
    }

}

package com.telsaren.message_lib.md;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Field mapping utility class. */
public class FieldMap {

    /**
     * Field types with their fixed data size in bytes.
     *
     * Variable-length types (STRING, BUFFER) have size 0.
     */
    public enum FieldType {
        /**
         * Sizes are data bytes, compared against a field's stored size in Field.validate().
         */
        CHAR(1),
        INT(4),
        SHORT(2),
        FLOAT(4),
        DOUBLE(8),
        STRING,
        BUFFER,
        INT64(8),
        DATETIME(8),
        EPOCH_NSEC(8);

        public final int size;

        private FieldType() {size=0;}
        private FieldType(int s) { size=s; }
    }

    /**
     * Get field name from field ID.
     *
     * @param tag Field ID
     * @return Name of the field with the @p tag
     */
    public static String getName(short tag) {
        if (!fieldMap.containsKey(tag))
            return null;
        return fieldMap.get(tag).name;
    }

    /**
     * Get field type from field ID.
     *
     * @param tag Field ID
     * @return Type of the field with the @p tag
     */
    public static FieldType getType(short tag) {
        if (!fieldMap.containsKey(tag))
            return null;

        return fieldMap.get(tag).type;
    }

    /**
     * Get field ID from field name.
     *
     * @param name Field name
     * @return ID of the field with the @p name
     */
    public static short getId(String name) {
        // Returns -1 for an unknown name.
        if (!fieldNameMap.containsKey(name))
            return -1;

        return fieldNameMap.get(name);
    }

    /**
     * Validate field ID.
     *
     * @param tag Field ID
     * @return True if valid field has the @p tag
     */
    public static boolean validate(short tag) {
        // An entry whose type text was not recognized has a null type and so fails here.
        return getType(tag) != null;
    }

    /**
     * Validate field ID and type match.
     *
     * @param tag Field ID
     * @param type Type of the field with the @p tag
     * @return True if valid field has the @p tag and @p type
     */
    public static boolean validate(short tag, FieldType type) {
        // A null type never matches, even for an ID that is absent.
        return type != null && getType(tag) == type;
    }


    // name and type of a field, stored per field ID
    private final static class FieldDefinition
    {
        public String name;
        public FieldType type;
    }

    // private exception class for initialization errors
    private final static class FieldMapInitializerException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Constructs an exception with string message.
         *
         * @param e Message for the exception
         */
        public FieldMapInitializerException(String e) {
            super(e);
        }
    }

    // Holds FieldDefinition objects indexed by fieldId
    private final static Map<Short, FieldDefinition> fieldMap;

    // Holds FieldId indexed by FieldName
    private final static Map<String, Short> fieldNameMap;

    // Private static method to convert type from xml into FieldType
    private static FieldType typeFromString(String type)
    {
        switch(type)
        {
        case "CHAR":
            return FieldType.CHAR;
        case "INT":
            return FieldType.INT;
        case "SHORT":
            return FieldType.SHORT;
        case "FLOAT":
            return FieldType.FLOAT;
        case "DOUBLE":
            return FieldType.DOUBLE;
        case "STRING":
            return FieldType.STRING;
        case "BUFFER":
            return FieldType.BUFFER;
        case "INT64":
            return FieldType.INT64;
        case "DATETIME":
            return FieldType.DATETIME;
        case "EPOCH_NSEC":
            return FieldType.EPOCH_NSEC;
        default:
            // invalid
            return null;
        }
    }


    // Initialize tables
    static {
        HashMap<Short, FieldDefinition> tmpField = new HashMap<Short, FieldDefinition>();
        HashMap<String, Short> tmpFieldName = new HashMap<String, Short>();

        // Load field definitions from field_map.txt
        String fieldMapPath = "etc/field_map.txt";
        // Load field definitions from FieldDefinition.xml
        String fieldDefPath = "etc/FieldDefinition.xml";

        // The text file wins whenever it exists, and the XML file is read only otherwise. Both
        // paths resolve against the working directory.
        if (new File(fieldMapPath).exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(fieldMapPath));) {
                String line;
                while ((line = br.readLine()) != null)
                {
                    // Each line is "name id type" split on single spaces. A missing column throws
                    // and fails class loading.
                    String field[] = line.split(" ");

                    FieldDefinition fd = new FieldDefinition();
                    fd.name = field[0];
                    // An unrecognized type string is stored as null, which Field treats as
                    // invalid.
                    fd.type = typeFromString(field[2]);

                    int fieldId = Integer.parseInt(field[1]);
                    // IDs are limited to 0..65535 so they fit the unsigned range of a short.
                    if (fieldId < 0 || fieldId > Short.toUnsignedInt((short) -1))
                    {
                        throw new FieldMapInitializerException(
                                "Field ID is out of range. ID: " + fieldId);
                    }

                    // The cast stores IDs above 32767 as negative shorts, so 40000 becomes -25536
                    // and callers must look up with the same cast. A repeated ID or name
                    // overwrites the earlier entry.
                    tmpField.put((short) fieldId, fd);
                    tmpFieldName.put(fd.name, (short) fieldId);
                }
            } catch (FieldMapInitializerException e) {
                // Any failure here aborts static initialization, so FieldMap becomes unusable for
                // the life of the JVM and later uses throw NoClassDefFoundError.
                throw new ExceptionInInitializerError(e.getMessage());
            } catch (Exception e) {
                throw new ExceptionInInitializerError(
                        "Failed to load field map.");
            }
        } else {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder builder = dbf.newDocumentBuilder();
                Document document = builder.parse(new File(fieldDefPath));

                NodeList fieldDefinitionLists = document.getElementsByTagName("FieldDefinition");
                // Only the first FieldDefinition element is read. Without one, the next line
                // throws and loading fails with the generic message.
                Element fieldRoot = (Element) fieldDefinitionLists.item(0);
                NodeList fields = fieldRoot.getElementsByTagName("Entry");

                for (int i = 0; i < fields.getLength(); i++) {
                    Element e = (Element) fields.item(i);

                    FieldDefinition fd = new FieldDefinition();
                    // Only the first Name, Type and Code child of each Entry is used, and a
                    // missing one throws and fails loading.
                    fd.name = e.getElementsByTagName("Name").item(0).getTextContent();
                    fd.type = typeFromString(e.getElementsByTagName("Type").item(0).getTextContent());

                    int fieldId = Integer.parseInt(e.getElementsByTagName("Code").item(0).getTextContent());

                    if (fieldId < 0 || fieldId > Short.toUnsignedInt((short) -1))
                    {
                        throw new FieldMapInitializerException(
                                "Field ID is out of range. ID: " + fieldId);
                    }

                    tmpField.put((short) fieldId, fd);
                    tmpFieldName.put(fd.name, (short) fieldId);
                }
            } catch (FieldMapInitializerException e) {
                throw new ExceptionInInitializerError(e.getMessage());
            } catch (Exception e) {
                throw new ExceptionInInitializerError(
                        "Failed to load field definitions.");
            }
        }

        //
        // Set the private, static final members
        //

        fieldMap = Collections.unmodifiableMap(tmpField);
        // The tables are read-only once built, so lookups need no locking.
        fieldNameMap = Collections.unmodifiableMap(tmpFieldName);
    }

    // private c'tor for static only class
    private FieldMap() {}
}

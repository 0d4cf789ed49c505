/*
 * Stand-in for the feed server's market data: the topics it knows, their current field values
 * and the updates it has published, kept for recovery. Loaded from a small data file.
 */
package com.telsaren.bdf.stubs;

import com.telsaren.message_lib.md.FieldMap;
import com.telsaren.message_lib.md.MDMessage;
import com.telsaren.message_lib.md.MintMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class TopicStore
{
    /** One published update: its topic, its time in nanoseconds since the epoch and its payload. */
    static class Update
    {
        final String topic;
        final long timeNs;
        final byte[] payload;

        Update(String topic, long timeNs, byte[] payload)
        {
            this.topic = topic;
            this.timeNs = timeNs;
            this.payload = payload;
        }
    }

    private static final int HISTORY_LIMIT = 100000;

    private final Map<String, Map<String, Object>> m_values = new LinkedHashMap<>();
    private final List<Update> m_history = new ArrayList<>();
    private final Random m_random = new Random();

    /**
     * Reads lines of the form {@code TOPIC NAME=VALUE ...}; each value is parsed by the type
     * its field has in the field map.
     */
    TopicStore(Path dataFile) throws IOException
    {
        for (String line : Files.readAllLines(dataFile))
        {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty())
                continue;
            Map<String, Object> fields = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++)
            {
                String[] pair = parts[i].split("=", 2);
                fields.put(pair[0], parse(pair[0], pair[1]));
            }
            m_values.put(parts[0], fields);
        }
    }

    private static Object parse(String name, String value)
    {
        FieldMap.FieldType type = FieldMap.getType(FieldMap.getId(name));
        if (type == null)
            throw new IllegalArgumentException("Field not in the field map: " + name);
        switch (type)
        {
            case INT:
                return Integer.valueOf(value);
            case INT64:
                return Long.valueOf(value);
            case DOUBLE:
                return Double.valueOf(value);
            case STRING:
                return value;
            default:
                throw new IllegalArgumentException("Unsupported field type " + type + " of " + name);
        }
    }

    /** Known topics at or below the given prefix, e.g. {@code 9001|} or {@code 9001|1|USA|FDS|}. */
    synchronized List<String> topicsUnder(String prefix)
    {
        List<String> topics = new ArrayList<>();
        for (String topic : m_values.keySet())
        {
            if (topic.startsWith(prefix))
                topics.add(topic);
        }
        return topics;
    }

    /** The current values of a topic, with MSG_GENESIS set to the given time. */
    synchronized byte[] snapshot(String topic, long timeNs)
    {
        MDMessage msg = new MintMessage();
        for (Map.Entry<String, Object> field : m_values.get(topic).entrySet())
            msg.add(FieldMap.getId(field.getKey()), field.getValue());
        msg.addInt64(FieldMap.getId("MSG_GENESIS"), timeNs);
        return msg.getBinary().toArray();
    }

    /**
     * Moves the topic's price by a small step and adds to its volume, records the change with its
     * time and returns it.
     */
    synchronized Update nextUpdate(String topic, long timeNs)
    {
        Map<String, Object> fields = m_values.get(topic);
        MDMessage msg = new MintMessage();
        Object price = fields.get("LAST_PRICE");
        if (price instanceof Double)
        {
            double moved = Math.max(0.01, Math.round(((Double) price + (m_random.nextInt(21) - 10) / 100.0) * 100) / 100.0);
            fields.put("LAST_PRICE", moved);
            msg.addDouble(FieldMap.getId("LAST_PRICE"), moved);
        }
        Object volume = fields.get("VOLUME");
        if (volume instanceof Integer)
        {
            int traded = (Integer) volume + 1 + m_random.nextInt(100);
            fields.put("VOLUME", traded);
            msg.addInt(FieldMap.getId("VOLUME"), traded);
        }
        Update update = new Update(topic, timeNs, msg.getBinary().toArray());
        if (m_history.size() == HISTORY_LIMIT)
            m_history.remove(0);
        m_history.add(update);
        return update;
    }

    /** Updates published for topics under the prefix, at or after start and at or before end (ns). */
    synchronized List<Update> history(String prefix, long startNs, long endNs)
    {
        List<Update> found = new ArrayList<>();
        for (Update update : m_history)
        {
            if (update.topic.startsWith(prefix) && update.timeNs >= startNs && update.timeNs <= endNs)
                found.add(update);
        }
        return found;
    }
}

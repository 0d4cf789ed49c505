package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.util.LatencyTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks the latency of all types of messages per processing stage. Latency is measured in milliseconds.
 */
class MessageLatencyTracker extends LatencyTracker {
    public enum Stage {
        Subscriber("Subscriber"),
        Worker("Worker"),
        Collector("Collector"),
        Dispatcher("Dispatcher"),
        ODSnapshot("On-Demand Snapshot"),
        Recovery("Recovery");

        public final String name;

        Stage(String n) {
            name = n;
        }
    }

    /**
     * One tracker per session id; the static methods are synchronized because this HashMap is not
     * thread safe.
     */
    private static final Map<UUID, MessageLatencyTracker> m_instances = new HashMap<>();

    public static synchronized MessageLatencyTracker getInstance(UUID id) {
        // Created lazily, so every caller with the same id shares one tracker.
        return m_instances.computeIfAbsent(id, key -> new MessageLatencyTracker());
    }

    public static synchronized void removeInstance(UUID id) {
        MessageLatencyTracker tracker = m_instances.remove(id);
        if (tracker != null) {
            // Stopped once removed; a later getInstance with the same id creates a fresh tracker.
            tracker.stop();
        }
    }

    private static final Logger logger = LogManager.getLogger(MessageLatencyTracker.class);
    public static final String MessageGenesisDescriptor = "Message Genesis";
    public static final String ToolkitGenesisDescriptor = "Toolkit Genesis";
    private volatile boolean m_negativeGenesisReceived;

    private MessageLatencyTracker() {
        for (Stage s : Stage.values()) {
            // Stages are registered under their display name, e.g. ODSnapshot as On-Demand
            // Snapshot, the same name used when registering and measuring.
            registerStage(s.name);
        }
        m_negativeGenesisReceived = false;
    }

    /**
     * Registers a latency for the given stage and message type
     * @param stage message stage
     * @param descriptor message type
     */
    public void registerLatency(Stage stage, String descriptor) {
        registerLatency(stage.name, descriptor);
    }

    /**
     * Registers latencies for both message and toolkit genesis
     * @param stage message stage
     */
    public void registerGenesisLatency(Stage stage) {
        registerLatency(stage.name, MessageGenesisDescriptor);
        registerLatency(stage.name, ToolkitGenesisDescriptor);
    }

    /**
     * Measures the latency for the given stage, message type, and starting epoch time
     * @param stage message stage
     * @param descriptor message type
     * @param start starting epoch time
     */
    public void measureLatency(Stage stage, String descriptor, long start) {
        if (!m_tracking) {
            return;
        }
        long now = System.currentTimeMillis();
        // A message genesis start in the future gives a negative latency, e.g. start 1005 and now
        // 1000 give -5. It is not recorded, and the warning is logged once per processing cycle.
        if (descriptor.equals(MessageGenesisDescriptor) && isFutureGenesis(start, now)) {
            return;
        }
        measureLatency(stage.name, descriptor, start, now);
    }

    /** True, with the once-per-cycle warning, for a message genesis start after now. */
    private boolean isFutureGenesis(long start, long now) {
        if (start > now && !m_negativeGenesisReceived) {
            logger.warn("Latency for message genesis is negative ({}). Time is not correctly synchronized with the server.", (now - start));
            m_negativeGenesisReceived = true;
        }
        return start > now;
    }

    /**
     * Measures the given starting epoch times and uses them to calculate the latency for message and toolkit genesis
     * @param stage message stage
     * @param sinceMessage starting epoch time for message
     * @param sinceToolkit starting epoch time for toolkit
     */
    public void measureGenesisLatency(Stage stage, long sinceMessage, long sinceToolkit) {
        if (!m_tracking) {
            return;
        }
        // One clock reading for both, so the two latencies share the same end time.
        long now = System.currentTimeMillis();
        // A message genesis in the future is dropped and warned about as in measureLatency.
        if (!isFutureGenesis(sinceMessage, now)) {
            measureLatency(stage.name, MessageGenesisDescriptor, sinceMessage, now);
        }
        measureLatency(stage.name, ToolkitGenesisDescriptor, sinceToolkit, now);
    }

    @Override
    protected void processLatencies() {
        super.processLatencies();
        // Reset so the negative genesis warning can appear again in the next cycle.
        m_negativeGenesisReceived = false;
    }
}

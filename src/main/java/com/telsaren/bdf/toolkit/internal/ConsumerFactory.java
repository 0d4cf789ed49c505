package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.zmq.ZSocketOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide registry. Every method is static synchronized, so the map is only used under the
 * class lock.
 */
public class ConsumerFactory {

    // Map of all "instantiated" consumers for this process, keyed by session ID
    private static final Map<UUID,BDFConsumer> m_instances = new HashMap<>();

    /**
     * Creates a consumer with a random ID and returns it
     *
     * @param numWorkers    Number of workers to use for asynchronous events
     * @return              Instance of BDFConsumer
     */
    public static synchronized BDFConsumer createConsumer(int numWorkers){
        return createConsumer(numWorkers, new ZSocketOptions());
    }

    /**
     * Creates a consumer with a random ID and returns it
     *
     * @param numWorkers    Number of workers to use for asynchronous events
     * @param socketOptions Set of ZMQ socket option settings to use
     * @return              Instance of BDFConsumer
     */
    public static synchronized BDFConsumer createConsumer(int numWorkers, ZSocketOptions socketOptions){
        // Rejected before any consumer is built or registered.
        if (numWorkers < 1)
            throw new IllegalArgumentException("There must be at least one worker thread. Workers: "
                    + Integer.toString(numWorkers));

        // Get a random ID, ensuring that it isn't already used
        UUID id = UUID.randomUUID();
        // Repeats until the ID is absent from the map, so IDs are unique among live consumers.
        while(m_instances.containsKey(id))
            id = UUID.randomUUID();

        BDFConsumer consumer = new BDFConsumer(id, numWorkers, socketOptions);

        // Registered only after construction succeeds; a throwing constructor leaves nothing in
        // the map.
        m_instances.put(id, consumer);

        return consumer;
    }

    /**
     * Removes the consumer with the given ID
     *
     * @param id UUID of consumer instance to remove
     */
    public static synchronized void removeConsumer(UUID id) {
        // Unregistered before stopping. An unknown or already removed ID does nothing.
        BDFConsumer consumer = m_instances.remove(id);

        if (consumer != null)
            consumer.stop();
    }

    /**
     * Removes the consumer with the specified ID and stops it without waiting
     * for its resources to be deallocated.
     *
     * @param id UUID of consumer instance to remove
     */
    public static synchronized void removeConsumerAsync(UUID id) {
        // Same as removeConsumer, but uses stopAsync instead of stop.
        BDFConsumer consumer = m_instances.remove(id);

        if (consumer != null)
            consumer.stopAsync();
    }

    private ConsumerFactory(){}
}

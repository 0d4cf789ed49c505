package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.DispatchMessageQueue.DataSource;
import com.telsaren.bdf.toolkit.internal.errors.InvalidTopicException;
import com.telsaren.bdf.util.NotifyQueue;
import com.telsaren.message_lib.md.MDMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The collector thread routes incoming messages into buckets keyed by topic prefix. Callbacks run
 * only inside dispatch, on the calling thread.
 */
class Dispatcher {
	private static final Logger logger = LogManager.getLogger(Dispatcher.class);
	private BlockingQueue<DispatchMessageQueue> m_dispatchMessageQueue;
    /**
     * Prefixes whose buckets hold messages. The TopicBuckets ready flag keeps each prefix in here
     * at most once until it is drained.
     */
    private BlockingQueue<String> m_readyForDispatch;
    private ConcurrentHashMap<String, TopicBuckets> m_messagesBuckets;
	private Thread m_collectorThread;
	private final MessageLatencyTracker m_latencyTracker;
	
	/*
	 * Public methods
	 */
	/**
	 * Initialize a Dispatcher. The dispatcher manage sorting received messages by topics, and calls
	 * registered callback on messages. This is a blocking implementation.
	 */
    public Dispatcher(UUID sessionId) {
    	m_dispatchMessageQueue = new LinkedBlockingQueue<>();
        m_readyForDispatch = new LinkedBlockingQueue<>();
        m_messagesBuckets = new ConcurrentHashMap<>();

        // Collector is used only as a Runnable. m_collectorThread is the thread that is started,
        // interrupted by stop, and checked by the loop.
        m_collectorThread = new Thread(new Collector(1000), "CollectorThread"); //TODO make this configurable
        m_collectorThread.start();

        // Start latency tracking
        m_latencyTracker = MessageLatencyTracker.getInstance(sessionId);
        m_latencyTracker.registerGenesisLatency(MessageLatencyTracker.Stage.Collector);
        m_latencyTracker.registerGenesisLatency(MessageLatencyTracker.Stage.Dispatcher);
        m_latencyTracker.registerLatency("Callback", "Callback Queue Dispatch Time");
    }

    /**
     * Calls the registered callbacks. If the optional parameters are missing, the standard dispatch
     * function will be used to determine which topic to dispatch. However, if the optional parameters are
     * entered, the dispatch function will only dispatch on the provided topics and only for the specified sources.
     *
     * @param timeout Time to wait for new messages (0 for immediate return)
     * @param topics  Topics to dispatch.  Null implies choose what topic to dispatch.
     * @param sources Data sources to dispatch. Null implies use all sources.
     */
    public void dispatch(long timeout, Set<String> topics, Set<DataSource> sources) {
        // If there are no parameters, order the standard dispatch function.
    	if (topics == null && sources == null) {
    		dispatch(timeout);
    	} else {
    		dispatch(topics, sources);
    	}
    }
    
    /**
     * Put a queue in the ready for process queue, to be processed when dispatching.
     *
     * @param queue the queue ready to be processed
     */
    public void readyToProcess(DispatchMessageQueue queue) {
        m_dispatchMessageQueue.offer(queue);
    }

    /**
     * 
     * @return size of messages waiting for dispatch
     */
    public int getQueueSize() {
    	int totalSize = 0;
    	synchronized (m_messagesBuckets) {
			for (TopicBuckets bucketMap : m_messagesBuckets.values()) {
				// Its buckets change only under its own lock.
				synchronized (bucketMap) {
					for (Bucket bucket : bucketMap.values()) {
						totalSize += bucket.getSize();
					}
				}
			}
		}
    	return totalSize;
    }
    
    public void stop() {
    	// Queued messages are cleared, not dispatched.
    	if (m_collectorThread.isAlive()) {
    		m_collectorThread.interrupt();
    	}
    	for (TopicBuckets tb : m_messagesBuckets.values()) {
    		tb.close();
    	}
    }

    public boolean registerCallback(Topic topicPrefix, DataSource source, BiConsumer<Topic, MDMessage> callback) {
    	Objects.requireNonNull(callback, "Callback cannot be null");
    	// A null prefix is stored as "", and bestMatch matches "" against every topic.
    	final String topicToRegister = topicPrefix == null ? "" : topicPrefix.toString();
    	// compute creates the entry atomically, so concurrent registrations on one prefix share a
    	// single TopicBuckets.
    	TopicBuckets bucketMap = m_messagesBuckets.compute(topicToRegister, (key,value) -> {
    		if (value == null) {
    			return new TopicBuckets(topicToRegister);
    		} else {
    			return value;
    		}
    	});   
    	if (source == null) {
    		// A null source registers all sources. The result is true if at least one source was
    		// newly registered.
    		return bucketMap.registerCallback(callback, DataSource.values());
    	} else {
    		return bucketMap.registerCallback(callback, source);
    	}
    }
    
    public boolean unregisterCallback(Topic topicPrefix, DataSource source) {
    	final String topicToUnregister = (topicPrefix == null) ? "" : topicPrefix.toString();
    	TopicBuckets bucketMap = m_messagesBuckets.get(topicToUnregister);
    	// Returns false if the prefix is unknown or a given source is unregistered. With a null
    	// source it returns true even if some sources were already absent.
    	if (bucketMap != null && (source == null || bucketMap.containsKey(source))) {
    		// When the remapping returns null, the prefix is removed, so bestMatch stops routing
    		// to it.
    		m_messagesBuckets.computeIfPresent(topicToUnregister, (key,value) -> {
        		if (source == null) {
        			return value.unregisterCallback(DataSource.values());
        		} else {
        			return value.unregisterCallback(source);
        		}
        	});
    		return true;
    	} else {
    		return false;
    	}
    }
    
    
    /*
     * Private methods
     */
    
    /**
     * Calls the registered callbacks with their messages
     * 
     * @param timeout  Time in milliseconds to wait before returning if no messages received (0 = return immediately even if nothing to dispatch)
     */
    private void dispatch(long timeout) {
    	String topicPrefix = waitForMessages(timeout);
        if (topicPrefix == null) {
        	return;
        }
        
        dispatchTopic(topicPrefix, null);
        // After the awaited topic, drains every other topic that is ready now, without waiting
        // again.
        dispatch(null, null);
    }

    /**
     * Call the registered callback of a given topic with its data sources.
     * 
     * @param topics null means dispatch on all waiting messages
     * @param sources null means dispatch all waiting messages from all sources
     */
    private void dispatch(Set<String> topics, Set<DataSource> sources) {
    	Set<String> topicsToDispatch;
    	if (topics == null) {
    		// A snapshot is needed because draining removes topics from m_readyForDispatch during
    		// the loop. LinkedHashSet keeps queue order.
    		topicsToDispatch = new LinkedHashSet<String>(m_readyForDispatch);
    	} else {
    		topicsToDispatch = topics;
    	}
    	
    	/* Let's dispatch each bucket from all topics, and for each sources. */
    	for (String topic : topicsToDispatch) {
    		dispatchTopic(topic, sources);
    	}
    }

    /**
     * Dispatch a single topic.
     * 
     * @param topicPrefix the topic to dispatch
     * @param sources the sources of message to dispatch
     * 
     * @return whether the dispatch was done or bypassed for any reason.
     */
    private boolean dispatchTopic(String topicPrefix, Set<DataSource> sources) {
    	if (topicPrefix == null) {
    		throw new InvalidTopicException("Topic cannot be null");
    	}

		TopicBuckets bucketMap = m_messagesBuckets.get(topicPrefix);
		if (bucketMap == null) {
			logger.warn("Cannot dispatch on a topic with no registered callback: {}", topicPrefix);
			return false;
		}
		
		/* Dispatch specific sources on a topic. */
		if (sources != null && sources.size() != DataSource.values().length) {
			for (DataSource source : sources) {
				Queue<MarketDataMessage> messages = new LinkedList<MarketDataMessage>();
				BiConsumer<Topic, MDMessage> callback = bucketMap.drainBucket(source, messages);
				if (callback == null) {
					logger.warn("Cannot dispatch on a source with no registered callback: [Topic: {}, Source: {}]", topicPrefix, source);
				} else {
					dispatchMessages(callback, messages);
				}
			}
		/* Dispatch all sources on a topic */
		} else {
			/* Let's gather all messages for the same callback before dispatching */
			/* Drain each bucket and group their messages by the callback associated to the bucket. */
			for (Map.Entry<BiConsumer<Topic, MDMessage>, Queue<MarketDataMessage>> entry : bucketMap.drainAllBuckets().entrySet()) {
				dispatchMessages(entry.getKey(), entry.getValue());
			}
		}
		
		return true;
    }

    /**
     * Dispatch a given queue to its associated callback.
     * 
     * @param callback the callback to dispatch messages to
     * @param messageQueue the messages to dispatch
     */
	private void dispatchMessages(BiConsumer<Topic, MDMessage> callback, Queue<MarketDataMessage> messageQueue) {
		if (callback == null) {
			return;
		}
		
		// One measurement covers the whole queue, not each callback.
		long callbackStart = System.currentTimeMillis();
        while (!messageQueue.isEmpty()) {
        	MarketDataMessage message = messageQueue.poll();
            m_latencyTracker.measureGenesisLatency(MessageLatencyTracker.Stage.Dispatcher, message.getMessageGenesis(), message.getToolkitGenesis());
            callback.accept(message.getTopic(), message.getMessage());
        }
        m_latencyTracker.measureLatency("Callback", "Callback Queue Dispatch Time", callbackStart);
	}
	
    /**
     * Wait for messages, until the timeout. 
     * A negative timeout waits without limit.
     *
     * @param timeout how long to wait for, in milliseconds.
     * @returns the topic containing messages to be dispatched, or null
     */
    private String waitForMessages(long timeout) {
    	try {
    		if (timeout < 0) {
    			return m_readyForDispatch.take();
    		} else if (timeout == 0) {
    			return m_readyForDispatch.poll();
    		} else {
    			return m_readyForDispatch.poll(timeout, TimeUnit.MILLISECONDS);
    		}
    	} catch (InterruptedException e) {
    		logger.debug("Dispatcher interrupted while waiting for messages");
    		// The interrupt flag is restored for the caller. The null return makes dispatch return
    		// without dispatching.
    		Thread.currentThread().interrupt();
    		return null;
    	}
    }


    /**
     * Get most specific topicPrefix that matched the MD topic
     *
     * @param topicPrefixes the prefixes to match
     * @param topic the topic to match
     * @return the longest prefix that match, or null
     */
    private String bestMatch(Set<String> topicPrefixes, String topic) {
    	String best = null;
    	if (topic == null) {
    		return best;
    	}
    	
    	// Keeps the longest matching prefix. For example, with prefixes "", "A" and "AB", topic
    	// "ABC" gives "AB"; a null topic gives null.
    	int max = Integer.MIN_VALUE;
    	for (String prefix : topicPrefixes) {
    		if (prefix.length() < max) {
    			continue;
    		}
    		if (topic.startsWith(prefix)) {
    			best = prefix;
    			max = best.length();
    		}
    	}
    	return best;
    }

    private void collectorMainLoop(long timeout) {
    	while (!m_collectorThread.isInterrupted()) {
    		DispatchMessageQueue messageQueue = null;
    		try {
    			// The timed poll lets the interrupt check in the loop run at least once per
    			// timeout, which is 1000 ms here.
    			messageQueue = m_dispatchMessageQueue.poll(timeout, TimeUnit.MILLISECONDS);
    		} catch (InterruptedException e) {
    			logger.debug("Collector thread interrupted while waiting for messages");
    			// This runs on m_collectorThread, so restoring the flag also satisfies the loop's
    			// isInterrupted check.
    			Thread.currentThread().interrupt();
    			return;
    		}
    		if (messageQueue == null) {
    			continue;
    		}

    		Queue<MarketDataMessage> localQueue = new LinkedList<MarketDataMessage>();
    		messageQueue.drainTo(localQueue);

    		DataSource source = messageQueue.getDataSource();
    		assert source != null;

    		// On interrupt, the messages still in localQueue are dropped.
    		while (!localQueue.isEmpty() && !m_collectorThread.isInterrupted()) {
    			MarketDataMessage message = localQueue.poll();

    			final String topicPrefix = bestMatch(m_messagesBuckets.keySet(), message.getTopic().toString());
    			// A message that matches no registered prefix is dropped.
    			if (topicPrefix == null) {
    				continue;
    			}
    			m_latencyTracker.measureGenesisLatency(MessageLatencyTracker.Stage.Collector, message.getMessageGenesis(), message.getToolkitGenesis());
    			// The prefix may have been unregistered after bestMatch. computeIfPresent then
    			// skips the message.
    			m_messagesBuckets.computeIfPresent(topicPrefix, (key,value) -> value.addMessage(source, message));
    		}
    	}
    }
    
    /*
     * Inner Classes 
     */
	private class Collector extends Thread {
		private long pollTimeout;

		public Collector(long timeout) {
			pollTimeout = timeout;
		}

		@Override
		public void run() {
			collectorMainLoop(pollTimeout);
		}
	}

	/**
	 * Holds one Bucket per DataSource for a prefix. currentTotalMessages counts messages across
	 * all of them, and ready tracks membership in m_readyForDispatch.
	 */
	private class TopicBuckets extends HashMap<DataSource, Bucket> {
		private static final long serialVersionUID = 1L;

		private int currentTotalMessages;
		private final String topicPrefix;

		private AtomicBoolean ready;

		public TopicBuckets(String topicPrefix) {
			this.topicPrefix = topicPrefix;
			this.currentTotalMessages = 0;
			this.ready = new AtomicBoolean(false);
		}

		public synchronized boolean registerCallback(BiConsumer<Topic, MDMessage> callback, DataSource... sources) {
			int failed = 0;
			for (DataSource source : sources) {
				Bucket element = new Bucket(topicPrefix, source, callback);
				Bucket previous = putIfAbsent(source, element);
				if (previous != null) {
					logger.warn("Cannot register a new callback for [Topic: {}, Source: {}] until the current one is unregistered", topicPrefix, source);
					failed++;
				}
			}
			// Returns false only when every requested source already had a callback.
			return (failed != sources.length);
		}

		public synchronized TopicBuckets unregisterCallback(DataSource... sources) {
			for (DataSource source : sources) {
				Bucket removed = remove(source);
				if (removed == null) {
					logger.warn("Cannot unregister a callback for [Topic: {}, Source: {}] because none are currently registered", topicPrefix, source);
				} else {
					// Its queued messages are dropped with it, so they leave the total too.
					currentTotalMessages -= removed.getSize();
				}
			}

			if (isEmpty()) {
				// null lets computeIfPresent remove the prefix entry.
				return null;
			} else {
				return this;
			}
		}

		public synchronized TopicBuckets addMessage(DataSource source, MarketDataMessage message) {
			Bucket bucket = get(source);
			if (bucket == null) {
				// If no callback is registered for this source, the message is dropped and not
				// counted.
				return this;
			}
			
			bucket.add(message);
			currentTotalMessages++;

			// Compares the total across all sources with this bucket's limit.
			if (currentTotalMessages >= bucket.getNotifySizeLimit()) {
				bucketReadyToProcess();
			}
			
			put(source,bucket);
			return this;
		}

		public void bucketReadyToProcess() {
			// Only the first caller adds the prefix; later calls return until a full drain clears
			// the flag.
			if (ready.getAndSet(true)) {
				return;
			}
			m_readyForDispatch.add(topicPrefix);
		}

		public synchronized BiConsumer<Topic,MDMessage> drainBucket(DataSource source, Collection<MarketDataMessage> acceptingQueue) {
			Bucket bucket = get(source);
			if (bucket == null) {
				return null;
			}

			drainBucket(bucket, acceptingQueue);
			return bucket.callback;
		}

		public synchronized Map<BiConsumer<Topic, MDMessage>, Queue<MarketDataMessage>> drainAllBuckets() {
			Map<BiConsumer<Topic, MDMessage>, Queue<MarketDataMessage>> messagesMap = new HashMap<>();

			for (Bucket bucket : this.values()) {
				// Buckets sharing a callback append to the same queue, so that callback gets a
				// single batch.
				Queue<MarketDataMessage> acceptingQueue = messagesMap.getOrDefault(bucket.callback, new LinkedList<MarketDataMessage>());
				drainBucket(bucket, acceptingQueue);
				messagesMap.put(bucket.callback, acceptingQueue);
			}

			return messagesMap;
		}
		
		public synchronized void close() {
			for (Bucket b : this.values()) {
				b.clear();
			}
		}
		
		private void drainBucket(Bucket bucket, Collection<MarketDataMessage> acceptingQueue) {
			assert(bucket != null);
			assert(acceptingQueue != null);
			
			currentTotalMessages -= bucket.getSize();
			assert (currentTotalMessages >= 0);
			bucket.drainTo(acceptingQueue);
			// The flag clears only when all buckets are empty, so a partial drain leaves the
			// prefix ready.
			if (currentTotalMessages == 0 && ready.getAndSet(false)) {
				m_readyForDispatch.remove(topicPrefix);
			}

		}
	}

	private class Bucket extends NotifyQueue<MarketDataMessage> {
		private final String topicPrefix;
		private final BiConsumer<Topic, MDMessage> callback;

		public Bucket(String topicPrefix, DataSource source, BiConsumer<Topic, MDMessage> callback) {
			this.topicPrefix = topicPrefix;
			this.callback = callback;
		}
		
		/**
		 * If the prefix has been unregistered, the notification is ignored.
		 */
		protected void readyToProcess() {
			TopicBuckets handler = m_messagesBuckets.get(topicPrefix);
			if (handler != null) {
				handler.bucketReadyToProcess();
			}
		}
	}
	
}

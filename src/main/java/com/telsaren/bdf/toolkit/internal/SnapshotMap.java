/*
 * Buffers streaming market data per worker while a snapshot request for a one-time topic is
 * pending, then releases only messages no older than the snapshot. Workers report snapshot
 * updates, streaming messages and completions here, and each request counts the workers registered
 * when it is made, so addWorker must precede addTopic. A request finishes when every worker has
 * completed or timed out, and the callback then gets the topic, update count and joined errors. A
 * Timer per request drives timeouts by asking each worker to complete on its own thread.
 */
package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.messages.zmq.StreamingMessage;
import com.telsaren.bdf.util.NotifyQueue;
import com.telsaren.message_lib.md.FieldMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SnapshotMap {
	private static final Logger logger = LogManager.getLogger(SnapshotMap.class);
	private static final short GenesisFieldId = FieldMap.getId("MSG_GENESIS");
	
	/**
	 * Per worker, a snapshot topic (possibly a prefix ending in the delimiter) maps to its buffer;
	 * keys of this plain HashMap are added only by addWorker.
	 */
	private HashMap<Worker, ConcurrentHashMap<String, SnapshotQueue>> m_workerSnapshotMap;
	/**
	 * Keyed by one-time topic; an entry lives from addTopic until the request completes or
	 * removeTopic cancels it.
	 */
	private ConcurrentHashMap<String, SnapshotRequest> m_ottToRequest;
	private RequestCompleteCallback m_onSnapshotComplete;
	private volatile long m_snapshotTimeout;
	private volatile int m_snapshotMaximumQueueSize;

	public SnapshotMap() {
		m_workerSnapshotMap = new HashMap<Worker, ConcurrentHashMap<String, SnapshotQueue>>();
		m_ottToRequest = new ConcurrentHashMap<String, SnapshotRequest>();
		// The setters accept zero, which disables the timer or buffering respectively.
		m_snapshotTimeout = 60000;
		m_snapshotMaximumQueueSize = 100000;
	}

	public void addWorker(Worker worker) {
		m_workerSnapshotMap.put(worker, new ConcurrentHashMap<String, SnapshotQueue>());
	}

	public void addTopic(String ott, String topic) {
		if ((topic == null) || (ott == null))
			return;
		
		for (ConcurrentHashMap<String, SnapshotQueue> value : m_workerSnapshotMap.values()) {
			// put replaces any existing queue for the same topic, discarding whatever it had
			// buffered.
			value.put(topic, new SnapshotQueue());
		}
		// If the one-time topic is already registered, the earlier request is kept.
		m_ottToRequest.putIfAbsent(ott, new SnapshotRequest(ott, topic));
	}

	public void removeTopic(String ott) {
		if (ott == null)
			return;
		
		SnapshotRequest snapshotRequest = m_ottToRequest.remove(ott);

		if (snapshotRequest == null)
			return;

		// Cancelling first stops the timer and turns later worker completions into no-ops before
		// the queues are removed.
		snapshotRequest.cancel();

		for (ConcurrentHashMap<String, SnapshotQueue> value : m_workerSnapshotMap.values()) {
			value.remove(snapshotRequest.getTopic());
		}
	}

	public boolean snapshotUpdate(Worker worker, String ott, MarketDataMessage message) {
		String topic = message.getTopic().toString();
		SnapshotRequest request = m_ottToRequest.get(ott);

		if (request == null)
			return false;
		
		// Counted even when this worker has no queue for the topic, so the total covers every
		// worker's updates.
		request.updateCount();

		SnapshotQueue previous = m_workerSnapshotMap.get(worker).computeIfPresent(request.getTopic(), (t, queue) -> {
			// Stored under the message's own topic, which may be longer than the request topic;
			// drainTo looks timestamps up by that exact topic.
			queue.processSnapshotUpdate(topic, message.getMessage().getInt64(GenesisFieldId));
			return queue;
		});
		// True tells the worker to forward the snapshot update; false means this worker holds no
		// queue for it.
		return previous != null;
	}

	public boolean addMessage(Worker worker, MarketDataMessage message) {
		// With no pending snapshots on this worker, every streaming message goes straight through.
		if (m_workerSnapshotMap.get(worker).isEmpty())
			return false;

		String snapTopic = getTopicKey(worker, message.getTopic().toString());
		if (snapTopic == null)
			return false;

		// Yields true whenever the queue exists, whatever the queue's add returns.
		SnapshotQueue previous = m_workerSnapshotMap.get(worker).computeIfPresent(snapTopic, (t, queue) -> {
			queue.add(message);
			return queue;
		});
		return previous != null;
	}

	public void handleSnapshotComplete(Worker worker, String ott, StreamingMessage message, NotifyQueue<MarketDataMessage> acceptingQueue) {

		if (ott == null)
			return;
		
		SnapshotRequest request = m_ottToRequest.get(ott);
		if (request == null)
			return;
		
		// Returning null deletes this worker's queue, so later streaming messages for the topic
		// bypass buffering and a repeated completion from the same worker cannot decrement the
		// counter twice.
		m_workerSnapshotMap.get(worker).computeIfPresent(request.getTopic(), (t, queue) -> {
			queue.drainTo(acceptingQueue);
			
			String error = null;
			// A null message comes from a timeout; -1 never equals the non-negative total, so a
			// mismatch error is recorded if this is the last worker.
			int expectedCount = -1;
			if (message != null) {
				error = message.getError();
				expectedCount = message.getMessageCount();
			}
			request.workerCompleted(expectedCount, error);
			
			return null;
		});

		if (!request.isCompleted())
			return;

		// Several workers may see completion; only the one whose remove succeeds fires the
		// callback, so it runs at most once.
		SnapshotRequest removed = m_ottToRequest.remove(ott);
		if ((removed != null) && (m_onSnapshotComplete != null))
			m_onSnapshotComplete.handleRequestComplete(request.getTopic(), request.getTotalCount(), request.getError());

	}

	public void setSnapshotCallback(RequestCompleteCallback snapshotComplete) {
		m_onSnapshotComplete = Objects.requireNonNull(snapshotComplete, "Snapshot complete callback can't be null");
	}

	public void setSnapshotTimeout(long timeout) {
		if (timeout < 0) {
			throw new IllegalArgumentException("Snapshot timeout cannot be negative: " + Long.toString(timeout));
		}
		m_snapshotTimeout = timeout;
	}

	public void setMaximumSnapshotQueueSize(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("Snapshot queue size cannot be negative: " + Integer.toString(size));
		}
		m_snapshotMaximumQueueSize = size;
	}

	public long getSnapshotTimeout() {
		return m_snapshotTimeout;
	}

	public int getMaximumSnapshotQueueSize() {
		return m_snapshotMaximumQueueSize;
	}

	/**
	 * Returns the exact topic if queued, else the longest queued prefix ending in the delimiter;
	 * e.g. BDF.202000|EQ|USD|IBM| shrinks to BDF.202000|EQ|USD|, then BDF.202000|EQ|, and so on,
	 * giving null once no delimiter remains.
	 */
	private String getTopicKey(Worker worker, String topic) {
		if (topic == null)
			return null;

		boolean found = m_workerSnapshotMap.get(worker).containsKey(topic);
		int index = topic.length();
		while (!found && (index >= 0)) {
			// Searching from index - 1 skips the delimiter just kept; on a delimiter-terminated
			// topic the first pass rechecks the full string unchanged.
			index = topic.lastIndexOf(Topic.Delimiter, index - 1);
			if (index >= 0) {
				topic = topic.substring(0, index + 1);
				found = m_workerSnapshotMap.get(worker).containsKey(topic);
			}
		}

		return found ? topic : null;
	}

	private class SnapshotRequest {
		private String m_oneTimeTopic;
		private String m_topic;
		private AtomicLong m_totalSnapshotUpdate;
		private AtomicInteger m_waitingComplete;
		private Timer m_timer;
		private LinkedList<String> m_errors;
		private volatile boolean m_timeout;
		private volatile boolean m_isCompleted;

		SnapshotRequest(String ott, String topic) {
			m_oneTimeTopic = ott;
			m_topic = topic;
			m_totalSnapshotUpdate = new AtomicLong();
			// Workers added after this point are not waited for.
			m_waitingComplete = new AtomicInteger(m_workerSnapshotMap.size());
			m_timer = null;

			// A timeout of zero schedules no timer, so the request waits for every worker
			// indefinitely.
			if (m_snapshotTimeout > 0) {
				m_timer = new Timer();
				m_timer.schedule(new TimeoutTask(this), m_snapshotTimeout);
			}

			m_errors = new LinkedList<String>();
			m_timeout = false;
			m_isCompleted = false;
		}

		public void updateCount() {
			if (m_isCompleted)
				return;
			m_totalSnapshotUpdate.incrementAndGet();
		}

		public void workerCompleted(long expectedCount, String error) {
			if (m_isCompleted)
				return;

			// Only the call that brings the counter to zero records its error and compares its
			// expected count with the total.
			int waiting = m_waitingComplete.decrementAndGet();
			if (waiting == 0) { // all workers are complete
				if (!m_timeout && (m_timer != null)) {
					m_timer.cancel();
				}

				if ((error != null) && !error.trim().equals("")) {
					m_errors.add(error);
				}

				if (getTotalCount() != expectedCount)
					m_errors.offerFirst("Expected " + expectedCount + " snapshot messages but received " + getTotalCount());

				m_isCompleted = true;
			}
		}

		public void cancel() {
			m_isCompleted = true;
			// Setting -1 makes any racing decrement go negative rather than reach zero.
			int waiting = m_waitingComplete.getAndSet(-1);
			if ((waiting > 0) && (m_timer != null)) {
				m_timer.cancel();
			}
		}

		public void timeout() {
			if (m_isCompleted)
				return;

			m_timeout = true;
			// Integer division: 1500 ms is reported as 1 second.
			m_errors.offerFirst("Snapshot request timed out: Did not receive SnapshotComplete after " + m_snapshotTimeout / 1000 + " seconds");
		}

		/**
		 * Errors are joined with "; " in list order, e.g. A; B; an empty list gives null rather
		 * than an empty string.
		 */
		public String getError() {
			StringBuilder sb = new StringBuilder();
			String separator = "";
			for (String error : m_errors) {
				sb.append(separator).append(error);
				separator = "; ";
			}
			return m_errors.isEmpty() ? null : sb.toString();
		}

		public long getTotalCount() {
			return m_totalSnapshotUpdate.get();
		}

		public boolean isCompleted() {
			return m_isCompleted;
		}

		public String getOneTimeTopic() {
			return m_oneTimeTopic;
		}

		public String getTopic() {
			return m_topic;
		}
	}

	/**
	 * Runs on the request's Timer thread and only flags the timeout and posts to each worker,
	 * leaving draining to the worker threads.
	 */
	private class TimeoutTask extends TimerTask {
		SnapshotRequest m_request;

		TimeoutTask(SnapshotRequest request) {
			m_request = request;
		}
		
		@Override
		public void run() {
			logger.warn("Snapshot timed out [Topic: {}, OTT: {}, Snapshot Count: {}]", m_request.getTopic(), m_request.getOneTimeTopic(), m_request.getTotalCount());
			m_request.timeout();
			for (Worker worker : m_workerSnapshotMap.keySet()) {
				worker.setSnapshotTimeout(m_request.getOneTimeTopic());
			}
		}
	}

	private class SnapshotQueue extends LinkedList<MarketDataMessage> {
		private static final long serialVersionUID = 1L;
		private HashMap<String, Long> m_snapshotTimeStamp;

		public SnapshotQueue() {
			m_snapshotTimeStamp = new HashMap<String, Long>();
		}

		public void processSnapshotUpdate(String topic, Long timestamp) {
			if (timestamp == null) {
				logger.warn("Received snapshot update with no genesis timestamp");
				return;
			} else {
				// A later update for the same topic overwrites the timestamp.
				m_snapshotTimeStamp.put(topic, timestamp);
			}
		}

		public boolean add(MarketDataMessage message) {
			if (m_snapshotMaximumQueueSize == 0)
				return false;

			// Once the size reaches the limit, the oldest message is dropped before appending.
			if (this.size() >= m_snapshotMaximumQueueSize) {
				this.poll();
			}
			this.addLast(message);
			return true;
		}

		public Long getTimeStamp(String topic) {
			return m_snapshotTimeStamp.get(topic);
		}

		public void drainTo(NotifyQueue<MarketDataMessage> acceptingQueue) {
			while (!this.isEmpty()) {
				MarketDataMessage message = this.poll();
				Long timestamp = getTimeStamp(message.getTopic().toString());
				// Messages whose topic saw no snapshot update are dropped.
				if (timestamp == null) {
					logger.warn("No snapshot updates were received for {} upon snapshot complete", message.getTopic());
					continue;
				} else if (message.getMessage().getInt64(GenesisFieldId) >= timestamp) {
					// Only messages stamped at or after the snapshot are kept; with snapshot
					// timestamp 1000, genesis 999 is dropped silently and 1000 passes.
					acceptingQueue.add(message);
				}
			}

			assert (this.size() == 0);
		}
	}
}

package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.util.NotifyQueue;

import java.util.Objects;

/**
 * Queue of market data that all comes from one DataSource. When NotifyQueue reports it is ready,
 * the queue hands itself to the dispatcher; it is not drained here.
 */
public class DispatchMessageQueue extends NotifyQueue<MarketDataMessage> {
	public static enum DataSource {
		Market,
		ODSnapshot,
		Recovery
	}

	private Dispatcher m_dispatcher;
	private final DataSource m_dataSource;
	
	/**
	 * Creates a new DispatchMessageQueue with no auto flush notification
	 *  
	 * @param dispatcher the dispatcher to use to dispatch the queue
	 * @param dataSource the source of the data in the queue
	 */
	protected DispatchMessageQueue(Dispatcher dispatcher, DataSource dataSource) {
		// Uses NotifyQueue's no-argument constructor, so no time or size limit triggers
		// readyToProcess.
		m_dispatcher = Objects.requireNonNull(dispatcher);
		m_dataSource = Objects.requireNonNull(dataSource);
	}

	/**
	 * Creates a new DispatchMessageQueue with auto flush notification
	 * 
	 * @param dispatcher the dispatcher to use to dispatch the queue
	 * @param dataSource the source of the data in the queue
	 * @param timeLimit the max age of the message in the queue to record 
	 * @param sizeLimit the max size of the queue before automatically dispatching
	 */
	protected DispatchMessageQueue(Dispatcher dispatcher, DataSource dataSource, int timeLimit, int sizeLimit) {
		super(timeLimit, sizeLimit);
		m_dispatcher = Objects.requireNonNull(dispatcher);
		m_dataSource = Objects.requireNonNull(dataSource);
	}
	
	/**
	 * Gets the dataSource of messages in this queue
	 * 
	 * @return the data source
	 */
	public final DataSource getDataSource() {
		return m_dataSource;
	}
	
	@Override
	protected void readyToProcess() {
		// Only enqueues this queue for the collector thread. Routing into topic buckets happens
		// there.
		m_dispatcher.readyToProcess(this);
	}

}

package com.telsaren.bdf.toolkit.internal.actions;

import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores meta data that was generated from completing or failing an action.
 */
public class Event{
	public enum Cause {
		Unknown,
		Stop,
		Authenticate,
		ConnectionChanged,
		ConnectionRecovery,
		Connect,
		Disconnect,	
		Login,
		Subscribe,
		Unsubscribe,
		RequestFile,
		RequestSnapshot,
		SnapshotComplete,
		Recovery,
		RecoveryComplete,
	};
	
	private final static Logger logger = LogManager.getLogger(Event.class);
	private final UUID m_id;
	private final Event.Cause m_cause;

	//No need to be thread safe as it should only be set in an executor method or by the ActionRunner
	private Consumer<Event> m_emitCallback;

	private ToolkitError m_error;
	/**
	 * Values are stored as strings; ID and Cause are added at construction.
	 */
	private Map<String,String> m_data;
	private boolean m_complete;
	private boolean m_timedOut;
	private boolean m_emitted;
	//Timeout task
	private Timer m_timer;
	private long m_timeout;
	//Timeout callback
	private final Consumer<Event> m_timeoutCallback;
	
	private final CountDownLatch m_completionLatch;
	
	public Event(UUID id, Event.Cause cause){
		this(id, cause, null);
	}
	
	public Event(UUID id, Event.Cause cause, Consumer<Event> cb){
		this(id,cause , cb, 0, null);
	}
	
	public Event(UUID id, Event.Cause cause, long timeout, Consumer<Event> timeoutCb){
		this(id, cause, null, timeout, timeoutCb);
	}
	
	/**
	 * A timeout of zero means the event never times out on its own; the unit is milliseconds, as
	 * passed to Timer.schedule.
	 */
	public Event(UUID id, Event.Cause cause, Consumer<Event> emitCb, long timeout, Consumer<Event> timeoutCb){
		if(timeout < 0){
			throw new IllegalArgumentException("Timeout cannot be negative: " + Long.toString(timeout));
		}
		m_id = id;
		m_cause = cause;
		m_emitCallback = emitCb;
		m_complete = false;
		m_timedOut = false;
		m_emitted = false;
		m_data = new HashMap<>();
		m_timer = null;
		m_timeout = timeout;
		m_timeoutCallback = timeoutCb;
		m_completionLatch = new CountDownLatch(1);
		addData("ID", m_id);
		addData("Cause", m_cause);
	}
	
	/**
	 * Gets the unique ID of the event.
	 * @return unique ID of the event.
	 */
	public UUID getId() {
		return m_id;
	}

	/**
	 * Gets the cause of the event
	 * @return cause of event
	 */
	public Cause getCause(){
		return m_cause;
	}
	
	/**
	 * Gets the error information of the resulting event
	 * @return error information if there was an error, otherwise null
	 */
	public ToolkitError getError(){
		return m_error;
	}
	
	/**
	 * Gets the value of the result field with the given key.
	 * @param key key associated with value to get from fields
	 * @return value of the data if it exists, otherwise null
	 */
	public String getData(String key){
		return m_data.get(key);
	}
	
	/**
	 * Gets the map of all of the key value pairs and results
	 * @return map of data
	 */
	public Map<String,String> getDataMap(){
		// Returns the backing map itself, so changes made through it bypass the completion check
		// in addData.
		return m_data;
	}
	/**
	 * Gets the callback that will be used to emit the event result.
	 * @return emit callback
	 */
	public Consumer<Event> getCallback(){
		return m_emitCallback;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Event [ ").append("ID: ").append(getId());
		sb.append(", Cause: ").append(getCause());
		sb.append(", Error: ");
		if(getError() == null){
			sb.append("null");
		} else {
			sb.append(getError().getCode());
			sb.append(", ");
			sb.append(getError().getDescription());			
		}
		sb.append(" ]");
		return sb.toString();
	}
	
	/**
	 * Sets the event's error and completes the event if event hasn't completed already.
	 * @param code of error
	 * @param description explaining error
	 */
	public void setError(ToolkitError.Code code, String description){
		setError(new ToolkitError(code, description));
	}
	
	/**
	 * Sets the event's error and completes the event if event hasn't completed already.
	 * @param error to add to the event
	 */
	public synchronized void setError(ToolkitError error){
		// The first error or completion wins; later errors are dropped.
		if(m_complete){
			return;
		}
		m_error = error;
		complete();
	}
	
	/**
	 * Adds the given result to the map with the given key as long as the event hasn't completed.
	 * @param key identifier for the field to add
	 * @param val field to be added only if it isn't null
	 */
	public synchronized void addData(String key, Object val){
		if(m_complete){
			return;
		}
		if(val == null){
			return;
		}
		m_data.put(key, val.toString());
	}
	
	/**
	 * Sets the callback that will be called when the event is emitted to the user application.
	 * Once an event has been completed, no callback will be able to be assigned to it.
	 * @param cb this will be the callback associated with the event.  
	 * If a previous callback was assigned, then it will be overwritten
	 */
	public synchronized void setCallback(Consumer<Event> cb){
		if(m_complete){
			return;
		}
		m_emitCallback = cb;
	}
	
	/**
	 * Sets the timeout that will be used once the event has started.  
	 * Calling this while the timeout task is scheduled will have no effect.
	 * @param timeout how long before the event times out and will be considered complete.
	 * If zero, then the event will not automatically timeout.
	 * @throws IllegalArgumentException if the value is negative
	 */
	public synchronized void setTimeout(long timeout){
		if(timeout < 0){
			throw new IllegalArgumentException("Timeout cannot be negative: " + Long.toString(timeout));
		}
		if(m_timer != null){
			return;
		}
		// Takes effect only before start schedules the timer.
		m_timeout = timeout;
	}	
	
	/**
	 * Waits for the event to complete or until the specified period of time has been reached.
	 * @param milliseconds maximum amount of time to wait for the event to complete; zero waits indefinitely
	 * @return true if the event was successfully completed; false otherwise
	 * @throws IllegalArgumentException if the timeout value is negative
	 */
	public boolean waitForCompletion(long milliseconds){
		if(milliseconds < 0){
			throw new IllegalArgumentException("Timeout cannot be negative: " + Long.toString(milliseconds));
		}
		try {
			if(milliseconds == 0){
				m_completionLatch.await();
				return true;
			}	
			// Returns false for both a timeout and an interrupt; an interrupt stays set on the thread.
			return m_completionLatch.await(milliseconds, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e){
			logger.debug("Interrupted while waiting for event completion");
			Thread.currentThread().interrupt();
			return false;
		}
	}
	
	/**
	 * Determines if the event has completed.  An event has completed if it has been configured to do so
	 * or has timed out.
	 * @return true if the event has completed; false otherwise
	 */
	public synchronized boolean isComplete(){
		return m_complete;
	}
	
	/**
	 * Signals that the event has completed, only if the event hasn't already completed.
	 */
	public synchronized void complete(){
		if(m_complete){
			return;
		}
		m_complete = true;
		// Cancelling ends the timer's thread; calling it from within TimeoutTask is allowed and
		// makes that the timer's last task.
		if(m_timer != null){
			m_timer.cancel();
		}
		m_timer = null;
		// Releases every thread blocked in waitForCompletion; the latch never resets, so
		// completion is permanent.
		m_completionLatch.countDown();
	}
	
	/**
	 * Runs on the Timer thread while holding the event's lock, so the timeout callback cannot
	 * interleave with other synchronized Event methods.
	 */
	private class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			synchronized (Event.this) {
				if (m_complete) {
					//will get kicked off even if the event has already been 
					//completed
					return;
				}
				// setError completes the event and cancels this timer before the timeout callback
				// runs.
				setError(new ToolkitError(ToolkitError.Code.Timeout, "Event timed out"));
				if (m_timeoutCallback != null) {
					m_timeoutCallback.accept(Event.this);
				}
				// From here on shouldEmit returns false for this event.
				m_timedOut = true;
			}	
		}
		
	}
	/**
	 * Starts the timeout task.  An event will not start if the event has already completed,
	 * has already started or has no timeout
	 */
	protected synchronized void start(){ 
		if(m_complete || m_timer != null || m_timeout == 0){
			//event has already started or is complete
			return;
		}
		// Each started event gets its own non-daemon Timer thread named after the event ID; it
		// lives until complete cancels it. E.g. a timeout of 3000 fires the task 3 seconds after
		// start.
		m_timer = new Timer(this.getClass().getSimpleName() + "-"+ m_id);
		m_timer.schedule(new TimeoutTask(), m_timeout);
	}
	
	/**
	 * Indicates if the event should be emitted.  An event can't be emitted if it hasn't yet completed,
	 * if it has completed but timed out, or is lacking a callback
	 */
	protected synchronized boolean shouldEmit(){
		if(!m_complete || m_timedOut){
			//Event can't be emitted if it hasn't completed or it has timed out
			return false;
		}
		// A completed event with no callback is never queued for emission.
		return (m_emitCallback != null);
	}
	
	/**
	 * Emits the event through its callback, at most once.
	 * @throws IllegalStateException if the event hasn't completed
	 */
	protected void emit(){
		//Only the state check is locked so that the callback runs outside the lock
		synchronized (this) {
			//Ensure the event is still in a valid state to emit
			if(!m_complete){
				// ActionRunner only queues events after shouldEmit, which requires completion, so
				// this guards direct callers.
				throw new IllegalStateException("Cannot emit an event that hasn't completed");
			}
			if(m_emitted){
				return;
			}
			// Set under the lock so two concurrent emit calls run the callback only once.
			m_emitted = true;
		}
		if(m_emitCallback != null){
			m_emitCallback.accept(this);
		}
			
	}
}

package com.telsaren.bdf.toolkit.internal.actions;

import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitException;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Abstraction of something that the ActionRunner thread should execute.
 * When ready for execution, a user of this class should at a minimum set the action's executor.
 */
public class Action {
	/**
	 * Receives the action's event, which is null when none has been set.
	 */
	@FunctionalInterface
	public interface Executor {
		public void execute(Event event) throws ToolkitException;
	}
	
	private final UUID m_id;
	private Event m_event;
	private final Event.Cause m_cause;
	private Executor m_executor;
	
	/**
	 * Creates an action and assigns it an automatically generated ID and the cause will be unknown
	 */
	public Action(){
		this(Event.Cause.Unknown);
	}
	/**
	 * Creates an action with an automatically generated ID and the given cause
	 * @param cause reason for creating the action
	 */
	public Action(Event.Cause cause){
		this(UUID.randomUUID(), cause);
	}
	/**
	 * Creates an action with the given ID and the cause for executing the action.
	 * @param id Action ID
	 * @param cause reason for creating the action
	 */
	public Action(UUID id, Event.Cause cause){
		// The event starts null; until setEvent attaches one, the event-based methods below do
		// nothing.
		m_id = id;
		m_cause = cause;
		m_executor = null;
	}
	/**
	 * Executes the action if and only if an executor has been assigned.
	 * @throws ToolkitException if the action throws an error upon execution
	 */
	public void execute() throws ToolkitException {
		// With no executor, execute does nothing and the event, if any, is left as it is.
		if(m_executor != null){
			 m_executor.execute(m_event);
		}
	}
	/**
	 * Gets the ID of the action 
	 * @return action ID 
	 */
	public UUID getId(){
		return m_id;
	}
	/**
	 * Gets the event response for the associated action. 
	 * This is equivalent to {@code getResponse(0)}.
	 * @return event response or null if the action has no event
	 */
	public Event getResponse(){
		// A zero timeout waits with no limit, so this blocks until the event completes or the
		// thread is interrupted.
		return getResponse(0);
	}
	/**
	 * Gets the event response for the associated action.
	 * @param timeoutMilliseconds how long to wait (in milliseconds) until the response event has completed.
	 * @return event response or null if the action has no event or it didn't complete in time
	 */
	public Event getResponse(long timeoutMilliseconds){
		if(m_event == null) {
			return null;
		}
		// Also returns null on timeout or interrupt, so null alone doesn't mean the action has no
		// event.
		return m_event.waitForCompletion(timeoutMilliseconds) ? 
				m_event : null;
	}
	/**
	 * Gets the reason for executing an action.
	 * @return cause of action.
	 */
	public Event.Cause getCause(){
		return m_cause;
	}
	/**
	 * Sets a callback that will be used when the event is delivered to the user application
	 * @param cb this will be the callback associated with the event.  
	 * If a previous callback was assigned, then it will be overwritten
	 */
	public void setEventCallback(Consumer<Event> cb){
		if(m_event == null){
			return;
		}
		m_event.setCallback(cb);
	}
	/**
	 * Gets the event that is associated with the action.  
	 * This should only be used in an executor or by the ActionRunner.
	 * @return event that is related to this action.
	 */
	public Event getEvent(){
		return m_event;
	}
	
	/**
	 * Sets the event that is associated with the response.
	 * This should only be used in an executor.
	 * @param e if the response has an event associated with it, then that event can be assigned.
	 */
	public void setEvent(Event e){
		m_event = e;
	}
	
	/**
	 * Sets the event (if any) as having an error.
	 * The use of this method signals that the action has completed.
	 * @param error the error to be assigned to the action's event
	 */
	public void setError(ToolkitError error){
		if(m_event == null){
			return;
		}
		// Ignored if the event has already completed, so the first error or completion wins.
		m_event.setError(error);
	}
	/**
	 * Sets the event (if any) as having an error.
	 * The use of this method signals that the action has completed.
	 * @param code code of the error
	 * @param description description of the error
	 */
	public void setError(ToolkitError.Code code, String description){
		setError(new ToolkitError(code, description));
	}
	/**
	 * Sets the function to be executed when the action is run.
	 * @param executor function to execute the action 
	 */
	public void setExecutor(Executor executor){
		m_executor = executor;
	}
	
	/**
	 * Adds meta data to the event (if any) that is associated with the action.
	 * This has no effect if the action has no event.
	 * Additionally if the event is complete no additional data can be added.
	 * @param key associated with value to be added to meta data
	 * @param val to be added only if it isn't null
	 */
	public void addData(String key, Object val){
		if(m_event == null){
			return;
		}
		m_event.addData(key, val);
	}
	
	/**
	 * Signals that the action has started.
	 * This has no effect if the action has no event or the event has completed.
	 * Once an action has started, it will be assigned a timeout task that will be triggered if the action doesn't
	 * signal completion before the specified timeout
	 */
	public void start(){
		if(m_event == null){
			return;
		}
		// ActionRunner calls this when queueing, so the timeout counts from enqueue and includes
		// time spent waiting behind other actions.
		m_event.start();
	}
	
	/**
	 * Signals that the action completed.
	 * This has no effect if the action has no event.
	 * If the action has already completed then this will have no effect.
	 */
	public void complete() {
		if(m_event == null){
			return;
		}
		m_event.complete();
	}
}

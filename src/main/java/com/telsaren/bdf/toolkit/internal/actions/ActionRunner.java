package com.telsaren.bdf.toolkit.internal.actions;

import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitException;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitRuntimeException;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for executing actions and emitting the resulting events in separate threads.
 * <br><br>
 * Add an action and optionally wait for its response if you need to wait for the completion
 * of the action.
 * <br><br>
 * Actions will initially be added to a queue to be executed in the order that they were received.
 * <br><br>
 * Similarly, events will be added to a queue for the event runner to emit as they become available.
 */
public class ActionRunner implements Runnable {
	private static enum State {
		Initialized,
		Running,
		Stopped,
	};
	
	private static final Logger logger = LogManager.getLogger(ActionRunner.class);
	private final BlockingQueue<Action> m_actions;
	private EventRunner m_eventRunner = new EventRunner();
	private Thread m_eventThread;
	private AtomicReference<State> m_state;

	public ActionRunner(){
		m_actions = new LinkedBlockingQueue<>();
		m_state = new AtomicReference<>(State.Initialized);
	}
	/**
	 * Continuously waits for an action to execute. On completion of the action,
	 * the resulting event (if any) will be added the event thread's queue.
	 * Can only be run once for every instance of this class and only by one thread.
	 * Any actions that are added before or after this is running will be added
	 * to a queue and will be run in FIFO order.
	 */
	public void run(){
		// Refused only while already Running; the event thread is started here, so nothing is
		// emitted before run begins.
		if(m_state.getAndSet(State.Running) == State.Running){
			logger.error("{} is already running. Unable to start", 
					getClass().getSimpleName());
			return;
		}
		m_eventThread = new Thread(m_eventRunner, "EventRunner");
		m_eventThread.start();
		try{
			while(!Thread.interrupted()){
				// The timed poll lets the loop recheck the interrupt flag at least every 5 seconds
				// while the queue is empty.
				Action a = m_actions.poll(5, TimeUnit.SECONDS);
				if(a == null){
					logger.trace("There are no actions in the queue");
					continue;
				}
				try {
					a.execute();
				} catch(ToolkitException e){
					// The failure goes onto the action's event; nothing happens if there is no
					// event or it already completed.
					a.setError(e.getError());
				} catch (ToolkitRuntimeException e){
						a.setError(e.getError());
				} catch (Exception e){
						a.setError(new ToolkitError(ToolkitError.Code.Unknown, 
								e.getMessage()));
						logger.debug("Unhandled exception when executing action", e);					
						logger.error("Unhandled exception when executing action [Cause: {}, Message: {}]",
								e.getCause(), e.getMessage());
				} 
				// addEvent checks shouldEmit, so events that are incomplete, timed out or lack a
				// callback are not queued.
				Event e = a.getEvent();
				if(e != null){
					addEvent(e);
				}
			}
			logger.trace("Action execution thread was gracefully stopped");
		} catch(InterruptedException e){
			logger.debug("Action execution thread interrupted while polling queue for an action");
		} finally {
			// Set however the loop ends, so addAction rejects new actions afterwards.
			m_state.set(State.Stopped);
		}
	}
	
	/**
	 * Adds an action to the queue to be executed.
	 * @param a action to be executed 
	 */
	public void addAction(Action a){
		if(m_state.get() == State.Stopped){
			//Don't accept any more actions
			return;
		}
		add(a);
	}
	/**
	 * Adds an event to the event runner thread.
	 * If the event is not configured to emit or doesn't have a callback nothing will happen.
	 * @param e event to be added to the event thread
	 */
	public void addEvent(Event e){
		Objects.requireNonNull(e,"Event cannot be null");
		if(e.shouldEmit()){
			m_eventRunner.addEvent(e); 
		}
	}
	
	/**
	 * Executes the given action and then triggers the executor thread to stop.
	 * After this has been called no new actions will be accepted by {@link #addAction(Action)}.
	 * @param action action to be performed before the runner is stopped
	 */
	public void doThenStop(Action action){
		Objects.requireNonNull(action, "Stop action can't be null");
		// Setting Stopped first makes repeated calls return at once and makes addAction drop new
		// work.
		if(m_state.getAndSet(State.Stopped) == State.Stopped){
			return;
		}
		// Pending actions and events are discarded without being executed, failed or emitted.
		m_actions.clear();
		m_eventRunner.clear();
		Action stop = getStopAction();
		// addAction would reject these now that the state is Stopped; FIFO order runs the given
		// action before the stop action.
		add(action);
		add(stop);
		// Waits for the given action's event, so the caller returns once it has run; the stop
		// action has no event to wait on.
		action.getResponse();
	}
	
	/**
	 * Gets an action that, when executed, stops the event thread and the action runner
	 * and fails any actions still left in the queue.
	 */
	public Action getStopAction(){
		Action stop = new Action();
		stop.setExecutor((event) -> {
					m_eventThread.interrupt();
					try {
						// Waits for the event thread to finish any emit in progress.
						m_eventThread.join();
					} catch (InterruptedException e){
						//This thread could be interrupted before the event thread has
						//completely exited
						logger.debug("Action thread interrupted before event thread could close");
					}
					// Interrupting only after the join keeps join from throwing at once; the run
					// loop then exits after this action.
					Thread.currentThread().interrupt();
					for(Action a : m_actions){
						a.setError(new ToolkitError(ToolkitError.Code.Timeout,"Consumer was closed"));
					}
					m_actions.clear();
					m_eventRunner.clear();
		});
		return stop;		
	}
	
	private void add(Action a){
		Objects.requireNonNull(a,"Action cannot be null");
		try{
			a.start();
			m_actions.put(a);
		}
		catch(InterruptedException e){
			// Restores the interrupt flag; the action was started but never queued.
			Thread.currentThread().interrupt();
			logger.debug("Action thread was interrupted while adding action to queue");
		}
	}

	/**
	 * Continuously polls for events that were added to the queue and emits them using the given 
	 * event callback.
	 */
	private class EventRunner implements Runnable {
		private final BlockingQueue<Event> m_events;
		
		/**
		 * Creates an instance of the event runner with an unbounded queue
		 */
		public EventRunner(){
			m_events = new LinkedBlockingQueue<Event>();
		}
		/**
		 * Continuously waits for an event to be added to the queue
		 */
		public void run(){
			try{
				while(!Thread.interrupted()){
					Event e = m_events.poll(5, TimeUnit.SECONDS);
					if(e == null){
						continue;
					}
					logger.trace("Emitting event {} ", e);
					try {
						e.emit();
					} catch (RuntimeException ex){
						// A failing callback must not end this thread, or no later event is emitted.
						logger.error("Unhandled exception when emitting event {}", e, ex);
					}
				}
				logger.trace("Event thread was interrupted gracefully");
			} catch(InterruptedException e){
				logger.debug("Event thread interrupted while polling queue for an event");
			}
		    m_events.clear();
		}
		/**
		 * Adds an event to the queue
		 * @param e event to be added to queue and will be emitted using the given callback
		 */
		public void addEvent(Event e){
			Objects.requireNonNull(e,"Event cannot be null");
			m_events.add(e);
		}		
		
		public void clear(){
			m_events.clear();
		}
	}
	
}

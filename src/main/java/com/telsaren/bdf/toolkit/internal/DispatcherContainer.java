package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.DispatchMessageQueue.DataSource;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitRuntimeException;
import com.telsaren.message_lib.md.MDMessage;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * DispatcherContainer is a container facade for the dispatcher module. 
 * This facade is used to hide the callback dispatcher and its related listener/collector classes from the internal consumer.
 */
public class DispatcherContainer {
	private final Dispatcher m_dispatcher;
	
	/**
	 * The Dispatcher constructor starts the collector thread; stop ends it.
	 */
	protected DispatcherContainer(UUID sessionId) {
		m_dispatcher = new Dispatcher(sessionId);
	}
	
    /**
     * Calls the registered callbacks with the messages waiting for dispatch.
     *
	 * @param timeout Time to wait for before returning. -1 = unlimited, 0 = return immediately.
     * @param topics  Topics to dispatch, or null.
     * @param sources Data sources to dispatch, or null.
     */
    public ToolkitError dispatch(long timeout, Set<String> topics, Set<DataSource> sources) {
    	// null means success. A ToolkitRuntimeException, including one thrown from a callback
    	// during dispatch, is returned as its error; other exceptions propagate.
    	try {
    		m_dispatcher.dispatch(timeout, topics, sources);
			return null;
		} catch (ToolkitRuntimeException e) {
			return e.getError();
		}    	 
    }
    
    public ToolkitError registerCallback(Topic topicPrefix, DataSource source, BiConsumer<Topic, MDMessage> callback) {
    	try {
    		boolean success = m_dispatcher.registerCallback(topicPrefix, source, callback);
    		if (success) {
    			return null;
    		} else {
    			// Reached only when every requested source already had a callback.
    			return new ToolkitError(ToolkitError.Code.DuplicateEntry, "This topic already has a registered callback");
    		}
    	} catch (ToolkitRuntimeException e) {
    		return e.getError();
    	}

    }
    
    public ToolkitError unregisterCallback(Topic topicPrefix, DataSource source) {
    	try {
    		boolean success = m_dispatcher.unregisterCallback(topicPrefix, source);
    		if (success) {
    			return null;
    		} else {
    			// Reached when no callback exists for the prefix or for the given source.
    			return new ToolkitError(ToolkitError.Code.NotFound, "This topic doesn't have a registered callback");
    		}
    	} catch(ToolkitRuntimeException e) {
    		return e.getError();
    	}
    }
    
    /*
     * For internal use only!
     */

	protected Dispatcher getDispatcher() {
		return m_dispatcher;
	}
	
	protected void stop() {
		m_dispatcher.stop();
	}
}

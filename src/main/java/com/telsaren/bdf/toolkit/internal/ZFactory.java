package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.zmq.ZMonitoredSocketOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Class responsible for managing instances of the various ZeroMQ components that will be needed to connect to the server
 */
class ZFactory {
	
	public static synchronized void initContext(UUID contextId){
		initContext(contextId, new ZMonitoredSocketOptions());
	}
	public static synchronized void initContext(UUID contextId, ZMonitoredSocketOptions socketOptions){
		// An existing entry for the ID is kept, so a later call cannot replace its options.
		m_components.putIfAbsent(contextId, new ZComponents(socketOptions));
	}
	
	public static synchronized void closeContext(UUID contextId){
		// close runs before remove, so if another thread owns the components and close throws, the
		// entry stays registered.
		ZComponents comp = m_components.get(contextId);
		if(comp != null){
			comp.close();
			m_components.remove(contextId);
		}
	}
	/**
	 * Gets the instance of ZContext for the given context ID.  If an instance doesn't exist, one will be created.
	 * @return ZContext
	 */	
	public static ZContext getContext(UUID contextId){
		return getComponents(contextId).getContext();
	}
	
	/**
	 * Gets the instance of ZMonitoredSocketOptions for the given context ID.  If an instance doesn't exist, one will be created.
	 * @return ZMonitoredSocketOptions
	 */		
	public static ZMonitoredSocketOptions getSocketOptions(UUID contextId){
		return getComponents(contextId).getSocketOptions();
	}
	
	/**
	 * Gets the instance of ZMQ.Socket (DEALER) for the given context ID.  If an instance doesn't exist, one will be created.
	 * @return ZMQ.Socket
	 */	
	public static ZMQ.Socket getDealer(UUID contextId){
		return getComponents(contextId).getDealer(); 
	}
	/**
	 * Provides the ZComponents instance for the given context ID.  If the instance doesn't exist, one will be created.
	 */
	private static synchronized ZComponents getComponents(UUID contextId) {
		// A missing entry is created here, making the calling thread its owner; getContext or
		// getDealer from any other thread then throws.
		ZComponents comp = m_components.get(contextId); //See if key UUID exists in hash map
		if(comp == null){
			initContext(contextId);
			comp = m_components.get(contextId);
		}
		return comp; 
	}
	
	/**
	 * Bundles one ZeroMQ context, its DEALER socket and the socket options, and pins the context
	 * and socket to the thread that built them; the options can be read from any thread.
	 */
	private static class ZComponents {
		private final ZContext m_context;
		private final ZMonitoredSocketOptions m_options;
		private final ZMQ.Socket m_dealer;
		private final long m_threadId;
		
		public ZComponents(ZMonitoredSocketOptions options) {
			Objects.requireNonNull(options, "Socket options cannot be null");
			m_context = new ZContext();
			m_dealer = m_context.createSocket(SocketType.DEALER);
			m_options = options;
			m_threadId = Thread.currentThread().getId();
		}
		public ZContext getContext() {
			checkThread();
			return m_context;
		}
		
		public ZMonitoredSocketOptions getSocketOptions(){
			return m_options;
		}
		
		public ZMQ.Socket getDealer() {
			checkThread();
			return m_dealer;
		}
		
		public void close() {
			checkThread();
			// The socket is closed before the context that created it.
			m_dealer.close();
			m_context.close();
		}
		
		private void checkThread() {
			if(Thread.currentThread().getId() != m_threadId){
				throw new InvalidThreadException("ZMQ components can only be accessed by the creating thread");
			}
		}
	}

	private static final Map<UUID,ZComponents> m_components = new HashMap<>();
    /**
     * Prevents instantiation of ZFactory.
     */
    private ZFactory() {
    }
    
    public static class InvalidThreadException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		InvalidThreadException(String description){
    		super(description);
    	}
    }
}

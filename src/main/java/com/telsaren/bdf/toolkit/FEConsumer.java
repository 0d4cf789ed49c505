package com.telsaren.bdf.toolkit;

import com.telsaren.bdf.toolkit.internal.BDFConsumer;
import com.telsaren.bdf.toolkit.internal.ConsumerFactory;
import com.telsaren.bdf.toolkit.internal.DispatchMessageQueue;
import com.telsaren.bdf.toolkit.internal.SubscriptionDataMode;
import com.telsaren.bdf.toolkit.internal.actions.Action;
import com.telsaren.bdf.util.JsonSerializer;
import com.telsaren.bdf.zmq.ZSocketOptions;
import com.telsaren.message_lib.md.MDMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.TriConsumer;

/**
 * Consumer implementation for the BDF Toolkit. Acts as the main interface for market data requests and responses, and
 * handles configuration settings and data dispatching to user callbacks.
 *
 */
public class FEConsumer implements AutoCloseable {

	/**
	 * Enum for data modes
	 *
	 */
	public enum DataMode {
		Canned(SubscriptionDataMode.Canned),
		Delayed(SubscriptionDataMode.Delayed),
		RealTime(SubscriptionDataMode.RealTime);

		/**
		 * Each public constant maps to the internal mode of the same name, and that internal mode
		 * is passed unchanged to the subscribe, recovery and snapshot actions.
		 */
		protected final SubscriptionDataMode mode;

		DataMode(SubscriptionDataMode m) {
			mode = m;
		}
	}

	/**
	 * Enum to represent the various data sources in the library.
	 * Used when registering callbacks to distinguish the source of the data received.
	 *
	 */
	public enum DataSource {
		/**
		 * Live market data.
		 */
		Market(DispatchMessageQueue.DataSource.Market),

		/**
		 * Data initiated from an OD snapshot request.
		 */
		ODSnapshot(DispatchMessageQueue.DataSource.ODSnapshot),

		/**
		 * Data initiated from a recovery request.
		 */
		Recovery(DispatchMessageQueue.DataSource.Recovery),

		/**
		 * Not valid for registerCallback(), but used for unregisterCallback() to remove registered callbacks on all data
		 * sources.
		 */
		All(null);

		/**
		 * Null only for All. Register and unregister calls pass that null through to the
		 * dispatcher as-is.
		 */
		protected final DispatchMessageQueue.DataSource dataSource;

		DataSource(DispatchMessageQueue.DataSource m) {
			dataSource = m;
		}
	}

	/**
	 * Returns a builder used to create an {@link FEConsumer} instance.
	 *
	 * @return Consumer builder
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Used only by Builder.applyConfig, to report a config file that cannot be read.
	 */
	private static final Logger logger = LogManager.getLogger(FEConsumer.class);

	/**
	 * Internal consumer object.
	 */
	private final BDFConsumer m_consumer;

	/**
	 * Whether or not the connection should be treated as an internal FDS server connection.
	 */
	private boolean m_inhouse;

	/**
	 * Private constructor for builder class.
	 *
	 * @param numWorkers Number of worker threads
	 * @param socketOptions ZeroMQ socket options
	 */
	private FEConsumer(int numWorkers, ZSocketOptions socketOptions) {
		// Rejected before ConsumerFactory is called, so no internal consumer is created for null
		// options.
		Objects.requireNonNull(socketOptions, "Socket options cannot be null");
		m_consumer = ConsumerFactory.createConsumer(numWorkers, socketOptions);
		// The real value is assigned by Builder.build after construction. It is read only when an
		// authentication action is built.
		m_inhouse = false;
	}

	/**
	 * Returns whether the consumer has a valid authentication token for the session.
	 *
	 * @return Authenticated status
	 */
	public boolean isAuthenticated() {
		return m_consumer.getState().getConnectionState().isAuthenticated();
	}

	/**
	 * Returns whether the consumer is connected to a host.
	 *
	 * @return Connection status
	 */
	public boolean isConnected() {
		return m_consumer.getState().getConnectionState().isConnected();
	}

	/**
	 * Returns whether the consumer has a valid login to a host.
	 *
	 * @return Login status
	 */
	public boolean isLoggedIn() {
		return m_consumer.getState().getConnectionState().isLoggedIn();
	}

	/**
	 * Checks to see if the user is subscribed to the given topic.
	 *
	 * @param topic FactSet topic
	 * @return Whether the user is subscribed to the topic
	 */
	public boolean isSubscribed(Topic topic) {
		Objects.requireNonNull(topic, "Topic cannot be null");
		return m_consumer.getMarketData().isSubscribed(topic.toString());
	}

	/**
	 * Performs authentication with a host.
	 * <p>
	 * Blocks until a response has been received from the host.
	 *
	 * @param host Host address
	 * @param otp OTP credentials
	 * @return Error of the authentication event
	 */
	public Error authenticate(InetSocketAddress host, FDSOTP otp) {
		// A null host or otp throws inside getAuthenticationAction, before anything is queued.
		return runAction(getAuthenticationAction(host, otp)).getError();
	}

	/**
	 * Performs authentication with a host.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback.
	 *
	 * @param host Host address
	 * @param otp OTP credentials
	 */
	public void authenticateAsync(InetSocketAddress host, FDSOTP otp) {
		runActionAsync(getAuthenticationAction(host, otp));
	}

	/**
	 * Connects to the host server.
	 * <p>
	 * Blocks until a response has been received from the host.
	 *
	 * @return Error of the connection event
	 */
	public Error connect() {
		return runAction(m_consumer.getConnectAction()).getError();
	}

	/**
	 * Connects to the host server.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback.
	 */
	public void connectAsync() {
		runActionAsync(m_consumer.getConnectAction());
	}

	/**
	 * Disconnects from the host server.
	 * <p>
	 * Blocks until a response has been received from the host.
	 *
	 * @return Error of the disconnection event
	 */
	public Error disconnect() {
		return runAction(m_consumer.getDisconnectAction()).getError();
	}

	/**
	 * Disconnects from the host server.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback.
	 */
	public void disconnectAsync() {
		runActionAsync(m_consumer.getDisconnectAction());
	}

	/**
	 * Logs in to connected server.
	 * <p>
	 * Blocks until a response has been received from the host.
	 *
	 * @param files Config files to send to host, default config used if none passed
	 * @return Error of the login event
	 */
	public Error login(String... files) {
		// default scenario
		if (files != null && files.length == 0) {
			// An empty varargs call is replaced by a single default file, so this recursion runs
			// exactly once. A null array skips this branch and is passed to getLoginAction
			// unchanged.
			return login("field_map.txt");
		}

		return runAction(m_consumer.getLoginAction(files)).getError();
	}

	/**
	 * Logs in to connected server.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback.
	 *
	 * @param files Config files to send to host, default config used if none passed
	 */
	public void loginAsync(String... files) {
		// default scenario
		if (files != null && files.length == 0) {
			// Same default as login(): an empty call becomes one file, while a null array falls
			// through to the else branch.
			loginAsync("field_map.txt");
		} else {
			runActionAsync(m_consumer.getLoginAction(files));
		}
	}

	/**
	 * Sends a subscription request for a topic.
	 * <p>
	 * Blocks until a response has been received from the host.
	 *
	 * @param topic FactSet topic
	 * @param dataMode Subscription mode
	 * @param snapshotRequired Whether an OD request for initial values should be sent
	 * @return Error of the subscription event
	 */
	public Error subscribe(Topic topic, DataMode dataMode, boolean snapshotRequired) {
		Objects.requireNonNull(topic, "Topic cannot be null");
		Objects.requireNonNull(dataMode, "Data mode cannot be null");
		// Internal actions are keyed by the topic's string form, not by the Topic object.
		return runAction(
				m_consumer.getMarketData().getSubscribeAction(topic.toString(), dataMode.mode, snapshotRequired)).getError();
	}

	/**
	 * Sends a subscription request for a topic.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback.
	 *
	 * @param topic FactSet topic
	 * @param dataMode Subscription mode
	 * @param snapshotRequired Whether an OD request for initial values should be sent
	 */
	public void subscribeAsync(Topic topic, DataMode dataMode, boolean snapshotRequired) {
		Objects.requireNonNull(topic, "Topic cannot be null");
		Objects.requireNonNull(dataMode, "Data mode cannot be null");
		runActionAsync(m_consumer.getMarketData().getSubscribeAction(topic.toString(), dataMode.mode, snapshotRequired));
	}

	/**
	 * Sends an unsubscribe request for a topic.
	 * <p>
	 * Blocks until a response has been received from the host.
	 *
	 * @param topic FactSet topic
	 * @return Error of the unsubscribe event
	 */
	public Error unsubscribe(Topic topic) {
		Objects.requireNonNull(topic, "Topic cannot be null");
		return runAction(m_consumer.getMarketData().getUnsubscribeAction(topic.toString())).getError();
	}

	/**
	 * Sends an unsubscribe request for a topic.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback.
	 *
	 * @param topic FactSet topic
	 */
	public void unsubscribeAsync(Topic topic) {
		Objects.requireNonNull(topic, "Topic cannot be null");
		runActionAsync(m_consumer.getMarketData().getUnsubscribeAction(topic.toString()));
	}

	/**
	 * Sends a recovery request.
	 * <p>
	 * Blocks until a response has been received from the host. Uses the default recovery timeout, specified by
	 * {@link #setRecoveryTimeout(int)}.
	 *
	 * @param topic FactSet topic
	 * @param startTime Start time
	 * @param endTime End time
	 * @param dataMode Subscription mode
	 * @return Error of the recovery event
	 */
	public Error recover(Topic topic, long startTime, long endTime, DataMode dataMode) {
		// The default timeout is stored in milliseconds because setRecoveryTimeout converts from
		// seconds. This matches the millisecond timeout of the five-argument overload; for
		// example, the builder default of 900 s arrives here as 900000.
		return recover(topic, startTime, endTime, dataMode, m_consumer.getRecovery().getDefaultTimeout());
	}

	/**
	 * Sends a recovery request.
	 * <p>
	 * Blocks until a response has been received from the host.
	 *
	 * @param topic FactSet topic
	 * @param startTime Start time
	 * @param endTime End time
	 * @param dataMode Subscription mode
	 * @param timeout Timeout, in milliseconds
	 * @return Error of the recovery event
	 */
	public Error recover(Topic topic, long startTime, long endTime, DataMode dataMode, long timeout) {
		// A null topic or dataMode throws NullPointerException from the dereference here, without
		// a message.
		return runAction(
				m_consumer.getRecovery().getRecoveryAction(topic.toString(), startTime, endTime, dataMode.mode, timeout))
				.getError();
	}

	/**
	 * Sends a recovery request.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback. Uses the default recovery timeout,
	 * specified by {@link #setRecoveryTimeout(int)}.
	 *
	 * @param topic FactSet topic
	 * @param startTime Start time
	 * @param endTime End time
	 * @param dataMode Subscription mode
	 */
	public void recoverAsync(Topic topic, long startTime, long endTime, DataMode dataMode) {
		recoverAsync(topic, startTime, endTime, dataMode, m_consumer.getRecovery().getDefaultTimeout());
	}

	/**
	 * Sends a recovery request.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback.
	 *
	 * @param topic FactSet topic
	 * @param startTime Start time
	 * @param endTime End time
	 * @param dataMode Subscription mode
	 * @param timeout Timeout, in milliseconds
	 */
	public void recoverAsync(Topic topic, long startTime, long endTime, DataMode dataMode, long timeout) {
		// The timeout is in milliseconds, unlike setRecoveryTimeout, which takes seconds.
		runActionAsync(
				m_consumer.getRecovery().getRecoveryAction(topic.toString(), startTime, endTime, dataMode.mode, timeout));
	}

	/**
	 * Sends an OD snapshot request.
	 * <p>
	 * Blocks until a response has been received from the host. Uses the snapshot timeout, which can be configured using
	 * {@link #setSnapshotTimeout(int)}.
	 *
	 * @param topic FactSet topic
	 * @param dataMode Subscription mode
	 * @return Error of the OD snapshot event
	 */
	public Error requestSnapshot(Topic topic, DataMode dataMode) {
		Objects.requireNonNull(topic, "Topic cannot be null");
		Objects.requireNonNull(dataMode, "Data mode cannot be null");
		// The snapshot timeout is read in milliseconds at call time, so setSnapshotTimeout affects
		// only requests made after it.
		return runAction(m_consumer.getODSnapshot()
				.getODSnapshotAction(topic.toString(), dataMode.mode, m_consumer.getMarketData().getSnapshotTimeout()))
				.getError();
	}

	/**
	 * Sends an OD snapshot request.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback.
	 *
	 * @param topic FactSet topic
	 * @param dataMode Subscription mode
	 */
	public void requestSnapshotAsync(Topic topic, DataMode dataMode) {
		Objects.requireNonNull(topic, "Topic cannot be null");
		Objects.requireNonNull(dataMode, "Data mode cannot be null");
		runActionAsync(m_consumer.getODSnapshot()
				.getODSnapshotAction(topic.toString(), dataMode.mode, m_consumer.getMarketData().getSnapshotTimeout()));
	}

	/**
	 * Sets the event callback for the session.
	 *
	 * @param cb Callback implementation
	 */
	public void setEventCallback(Consumer<Event> cb) {
		Objects.requireNonNull(cb, "Callback cannot be null");
		// Each internal event is wrapped in a new public Event before the user callback sees it.
		m_consumer.getState().setEventCallback((e) -> {
			cb.accept(new Event(e));
		});
	}

	/**
	 * Sets the event callback for the session, along with the arbitrary object that will be passed back when the event
	 * callback is triggered.
	 *
	 * @param closureCB Callback implementation
	 * @param closure Arbitrary object that the user wants passed back with the callback
	 */
	public void setEventCallback(BiConsumer<Event, Object> closureCB, Object closure) {
		Objects.requireNonNull(closureCB, "Callback cannot be null");
		// The closure is captured once and handed back unchanged on every event. It may be null.
		setEventCallback((e) -> {
			closureCB.accept(e, closure);
		});
	}

	/**
	 * Closes the consumer. The consumer must be closed when it is no longer needed to release thread and connection
	 * resources.
	 */
	@Override
	public void close() {
		// The internal consumer is removed through the same factory that created it, keyed by its
		// session id.
		ConsumerFactory.removeConsumer(m_consumer.getSessionId());
	}

	/**
	 * Closes the consumer. The consumer must be closed when it is no longer needed to release thread and connection
	 * resources.
	 * <p>
	 * This method will not block until the consumer threads have shut down.
	 */
	public void closeAsync() {
		ConsumerFactory.removeConsumerAsync(m_consumer.getSessionId());
	}

	/**
	 * Dispatches messages received to callbacks.
	 */
	public void dispatch() {
		dispatch(new DispatchOptions());
	}

	/**
	 * Dispatches messages received to callbacks.
	 * <p>
	 * Dispatching filters can be specified using a DispatchOptions object. Filters can be set for the following:
	 * <ul>
	 * <li>Topic
	 * <li>Data source
	 * <li>Dispatching timeout
	 * </ul>
	 *
	 * @param options {@link DispatchOptions} object containing filter settings
	 */
	public void dispatch(DispatchOptions options) {
		Objects.requireNonNull(options, "Dispatch options cannot be null");
		// The options are unpacked into a timeout, topic strings and internal data sources before
		// dispatching.
		m_consumer.getDispatcher().dispatch(options.getTimeout(), options.getTopicStrings(),
				options.getInternalDataSources());
	}

	/**
	 * Registers a default callback for any topic and data source.
	 *
	 * @param source Data source
	 * @param callback Callback implementation for the data source
	 * @return Null object if successful, {@link Error} object if unsuccessful
	 */
	public Error registerDefaultCallback(DataSource source, BiConsumer<Topic, MDMessage> callback) {
		Objects.requireNonNull(source, "Data source cannot be null");
		Objects.requireNonNull(callback, "Callback cannot be null");
		// A null topic prefix is how a default callback is registered. The topic handed to the
		// dispatcher callback is wrapped in a new public Topic on every call.
		Error error = new Error(m_consumer.getDispatcher().registerCallback(null, source.dataSource,
				(t, msg) -> callback.accept(new Topic(t), msg)));
		// Success comes back as a null-valued internal error, which is turned into a null return
		// rather than an empty Error.
		return error.isNull() ? null : error;
	}

	/**
	 * Registers a default callback for any topic and data source.
	 * <p>
	 * Also allows the user to pass an arbitrary object that will be passed back to the callback when it is triggered.
	 *
	 * @param source Data source
	 * @param callback Callback implementation for the data source
	 * @param closure Arbitrary object that the user wants passed back with the callback
	 * @return Null object if successful, {@link Error} object if unsuccessful
	 */
	public Error registerDefaultCallback(DataSource source, TriConsumer<Topic, MDMessage, Object> callback,
			Object closure) {
		// Only the callback is checked here. The source is checked by the overload this delegates
		// to.
		Objects.requireNonNull(callback, "Callback cannot be null");
		return registerDefaultCallback(source, (t, msg) -> callback.accept(t, msg, closure));
	}

	/**
	 * Registers a callback for a specific topic and data source.
	 *
	 * @param topicPrefix Topic prefix
	 * @param source Data source
	 * @param callback Callback implementation for the data source
	 * @return Null object if successful, {@link Error} object if unsuccessful
	 */
	public Error registerCallback(Topic topicPrefix, DataSource source, BiConsumer<Topic, MDMessage> callback) {
		Objects.requireNonNull(topicPrefix, "Topic prefix cannot be null");
		Objects.requireNonNull(source, "Data source cannot be null");
		Objects.requireNonNull(callback, "Callback cannot be null");
		// The internal topic object, not its string, is passed as the prefix.
		Error error = new Error(m_consumer.getDispatcher().registerCallback(topicPrefix.getTopic(), source.dataSource,
				(t, msg) -> callback.accept(new Topic(t), msg)));
		return error.isNull() ? null : error;
	}

	/**
	 * Registers a callback for a specific topic and data source.
	 * <p>
	 * Also allows the user to pass an arbitrary object that will be passed back to the callback when it is triggered.
	 *
	 * @param topicPrefix Topic prefix
	 * @param source Data source
	 * @param callback Callback implementation for the data source
	 * @param closure Arbitrary object that the user wants passed back with the callback
	 * @return Null object if successful, {@link Error} object if unsuccessful
	 */
	public Error registerCallback(Topic topicPrefix, DataSource source, TriConsumer<Topic, MDMessage, Object> callback,
			Object closure) {
		// Only the callback is checked here. The prefix and source are checked by the delegated
		// overload.
		Objects.requireNonNull(callback, "Callback cannot be null");
		return registerCallback(topicPrefix, source, (t, msg) -> callback.accept(t, msg, closure));
	}

	/**
	 * Unregisters the default callback for a data source.
	 *
	 * @param source Data source, {@link DataSource#All} can be used to unregister callbacks for all data sources
	 * @return Null object if successful, {@link Error} object if unsuccessful
	 */
	public Error unregisterDefaultCallback(DataSource source) {
		Objects.requireNonNull(source, "Data source cannot be null");
		// With DataSource.All, source.dataSource is null.
		Error error = new Error(m_consumer.getDispatcher().unregisterCallback(null, source.dataSource));
		return error.isNull() ? null : error;
	}

	/**
	 * Unregisters a topic callback for a data source.
	 *
	 * @param topicPrefix Topic prefix
	 * @param source Data source, {@link DataSource#All} can be used to unregister callbacks for all data sources
	 * @return Null object if successful, {@link Error} object if unsuccessful
	 */
	public Error unregisterCallback(Topic topicPrefix, DataSource source) {
		Objects.requireNonNull(topicPrefix, "Topic prefix cannot be null");
		Objects.requireNonNull(source, "Data source cannot be null");
		Error error = new Error(m_consumer.getDispatcher().unregisterCallback(topicPrefix.getTopic(), source.dataSource));
		return error.isNull() ? null : error;
	}

	/**
	 * Sets the timeout for non-market data events.
	 *
	 * @param timeout Timeout, in seconds
	 */
	public void setEventTimeout(int timeout) {
		// Stored in milliseconds: 5 s becomes 5000 ms.
		m_consumer.getState().setEventTimeout(TimeUnit.SECONDS.toMillis(timeout));
	}

	/**
	 * Returns the current event timeout in seconds.
	 *
	 * @return Event timeout
	 */
	public long getEventTimeout() {
		// Truncates to whole seconds, so 5500 ms reads back as 5.
		return TimeUnit.MILLISECONDS.toSeconds(m_consumer.getState().getEventTimeout());
	}

	/**
	 * Sets the timeout for heartbeat messages.
	 *
	 * @param timeout Timeout, in seconds
	 */
	public void setHeartbeatTimeout(int timeout) {
		// Passed through in seconds without conversion, unlike the event, snapshot and recovery
		// timeouts.
		m_consumer.getConnectionMonitor().setHeartbeatTimeout(timeout);
	}

	/**
	 * Returns the current heartbeat timeout in seconds.
	 *
	 * @return Heartbeat timeout
	 */
	public int getHeartbeatTimeout() {
		return m_consumer.getConnectionMonitor().getHeartbeatTimeout();
	}

	/**
	 * Sets the interval for heartbeat messages.
	 *
	 * @param interval Interval, in seconds
	 */
	public void setHeartbeatInterval(int interval) {
		m_consumer.getConnectionMonitor().setHeartbeatInterval(interval);
	}

	/**
	 * Returns the current heartbeat interval in seconds.
	 *
	 * @return Heartbeat interval
	 */
	public int getHeartbeatInterval() {
		return m_consumer.getConnectionMonitor().getHeartbeatInterval();
	}

	/**
	 * Sets the timeout for OD snapshot requests.
	 *
	 * @param timeout Timeout, in seconds
	 */
	public void setSnapshotTimeout(int timeout) {
		// Stored in milliseconds: the builder default of 10 s becomes 10000 ms.
		m_consumer.getMarketData().setSnapshotTimeout(TimeUnit.SECONDS.toMillis(timeout));
	}

	/**
	 * Returns the current OD snapshot timeout in seconds.
	 *
	 * @return OD snapshot timeout
	 */
	public int getSnapshotTimeout() {
		// Truncated to whole seconds and then cast to int.
		return (int) TimeUnit.MILLISECONDS.toSeconds(m_consumer.getMarketData().getSnapshotTimeout());
	}

	/**
	 * Sets the default timeout for recovery requests.
	 * <p>
	 * This timeout can be overriden on a per-request basis.
	 *
	 * @param timeout Timeout, in seconds
	 */
	public void setRecoveryTimeout(int timeout) {
		// Stored in milliseconds, which is the unit the recover overloads without a timeout pick
		// up.
		m_consumer.getRecovery().setDefaultTimeout(TimeUnit.SECONDS.toMillis(timeout));
	}

	/**
	 * Returns the current recovery timeout in seconds.
	 *
	 * @return Recovery timeout
	 */
	public int getRecoveryTimeout() {
		// Truncated to whole seconds and then cast to int, so 900000 ms reads back as 900.
		return (int) TimeUnit.MILLISECONDS.toSeconds(m_consumer.getRecovery().getDefaultTimeout());
	}

	/**
	 * Sets the maximum number of messages allowed in the snapshot queue.
	 *
	 * @param queueSize Maximum snapshot queue size
	 */
	public void setMaximumSnapshotQueueSize(int queueSize) {
		m_consumer.getMarketData().setMaximumSnapshotQueueSize(queueSize);
	}

	/**
	 * Returns the current maximum snapshot queue size.
	 *
	 * @return Maximum snapshot queue size
	 */
	public int getMaximumSnapshotQueueSize() {
		return m_consumer.getMarketData().getMaximumSnapshotQueueSize();
	}

	/**
	 * Enables latency tracking.
	 * <p>
	 * Latency statistics are emitted at a regular interval, specified by the given latency tracking interval.
	 *
	 * @param interval Latency tracking interval
	 */
	public void enableLatencyTracking(long interval) {
		m_consumer.enableLatencyTracking(interval);
	}

	/**
	 * Disables latency tracking.
	 */
	public void disableLatencyTracking() {
		m_consumer.disableLatencyTracking();
	}

	/**
	 * Sets the directory to store/retrieve config files.
	 *
	 * @param path Directory path
	 */
	public void setConfigFilesDirectory(Path path) {
		m_consumer.setConfigFilesDirectory(path);
	}

	/**
	 * Gets the directory to store/retrieve config files.
	 *
	 * @return Directory path
	 */
	public Path getConfigFilesDirectory() {
		return m_consumer.getConfigFilesDirectory();
	}

	/**
	 * Sends a REQUEST_FILE message to the host.
	 * <p>
	 * Blocks until a response has been received from the host.
	 *
	 * @param filename File name
	 * @return Contents of the requested file
	 */
	public String requestFile(String filename) {
		return requestFile(filename, false);
	}

	/**
	 * Sends a REQUEST_FILE message to the host.
	 * <p>
	 * Blocks until a response has been received from the host.
	 *
	 * @param filename File name
	 * @param download Whether the file should be downloaded from the server
	 * @return Contents of the requested file
	 */
	public String requestFile(String filename, boolean download) {
		Objects.requireNonNull(filename, "File name cannot be null");
		// Only the Contents field of the response event is returned.
		return runAction(m_consumer.getRequestFileAction(filename, download)).getData("Contents");
	}

	/**
	 * Sends a REQUEST_FILE message to the host.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback.
	 *
	 * @param filename File name
	 */
	public void requestFileAsync(String filename) {
		requestFileAsync(filename, false);
	}

	/**
	 * Sends a REQUEST_FILE message to the host.
	 * <p>
	 * Returns immediately, and responses will be delivered via event callback.
	 *
	 * @param filename File name
	 * @param download Whether the file should be downloaded from the server
	 */
	public void requestFileAsync(String filename, boolean download) {
		Objects.requireNonNull(filename, "File name cannot be null");
		runActionAsync(m_consumer.getRequestFileAction(filename, download));
	}

	/**
	 * Runs an action synchronously.
	 *
	 * @param a Action to run
	 * @return Resulting event
	 */
	private Event runAction(Action a) {
		// The blocking path clears the action's callback and takes its result from getResponse.
		// runActionAsync leaves the callback as it was.
		a.setEventCallback(null);
		// The action must be queued before getResponse is read, because getResponse is where the
		// blocking methods wait.
		m_consumer.getState().addAction(a);
		return new Event(a.getResponse());
	}

	/**
	 * Runs an action asynchronously.
	 *
	 * @param a Action to run
	 */
	private void runActionAsync(Action a) {
		m_consumer.getState().addAction(a);
	}

	private Action getAuthenticationAction(InetSocketAddress host, FDSOTP otp) {
		Objects.requireNonNull(host, "Host cannot be null");
		Objects.requireNonNull(otp, "FDSOTP instance cannot be null");
		// A null OTP path is sent as an empty string. m_inhouse is read at this moment, so it
		// carries the value set by the builder.
		return m_consumer.getAuthenticateAction(host, otp.getUser().getUser(), otp.getUser().getSerial(), otp.getKeyId(),
				otp.getKey(), otp.getCounter(), otp.getPath() == null ? "" : otp.getPath().toString(),
				otp.shouldOverwriteCounterFile(), m_inhouse);
	}

	/**
	 * Builder class to configure and build a consumer instance.
	 *
	 */
	public static class Builder {
		/**
		 * Shared by every builder instance and used only to read config trees.
		 */
		private static final ObjectMapper jsonMapper = new ObjectMapper();

		private int m_numWorkers;
		private ZSocketOptions m_sockOpts;
		private Consumer<Event> m_eventCb;
		private int m_snapshotTimeout;
		private int m_snapshotQueueSize;
		private int m_recoveryTimeout;
		private int m_eventTimeout;
		private int m_heartbeatTimeout;
		private int m_heartbeatInterval;
		private boolean m_inhouse;
		/**
		 * Empty means latency tracking stays off. Only a present value makes build() call
		 * enableLatencyTracking.
		 */
		private Optional<Long> m_latencyInterval;
		private Path m_configFilesDirectory;

		// builder defaults
		protected Builder() {
			m_numWorkers = 1;

			m_sockOpts = new ZSocketOptions();
			m_eventCb = (e) -> {
			};
			m_snapshotTimeout = 10;
			m_snapshotQueueSize = 1000;
			// Fifteen minutes expressed in seconds, that is 900.
			m_recoveryTimeout = (int) TimeUnit.MINUTES.toSeconds(15L);
			m_eventTimeout = 5;
			m_heartbeatTimeout = 10;
			m_heartbeatInterval = 5;
			m_inhouse = false;
			m_latencyInterval = Optional.empty();
			// A relative path, resolved against the process working directory when it is used.
			m_configFilesDirectory = Path.of("etc");
		}

		public FEConsumer build() {
			// Every build() call passes this builder's same ZSocketOptions instance.
			FEConsumer consumer = new FEConsumer(m_numWorkers, m_sockOpts);
			// Settings are applied after construction through the public setters, so they get the
			// same unit conversions as calls made at runtime.
			consumer.setEventCallback(m_eventCb);
			consumer.setSnapshotTimeout(m_snapshotTimeout);
			consumer.setMaximumSnapshotQueueSize(m_snapshotQueueSize);
			consumer.setRecoveryTimeout(m_recoveryTimeout);
			consumer.setEventTimeout(m_eventTimeout);
			consumer.setHeartbeatTimeout(m_heartbeatTimeout);
			consumer.setHeartbeatInterval(m_heartbeatInterval);
			if (m_latencyInterval.isPresent()) {
				consumer.enableLatencyTracking(m_latencyInterval.get());
			}
			consumer.setConfigFilesDirectory(m_configFilesDirectory);
			// Assigned directly because FEConsumer has no setter for it. It affects only
			// authentication.
			consumer.m_inhouse = m_inhouse;
			return consumer;
		}

		public Builder applyConfig(Path config) {
			Objects.requireNonNull(config, "Config path cannot be null");

			JsonNode root = null;
			try {
				// A missing file, an unreadable file and malformed JSON all surface as
				// IOException.
				root = jsonMapper.readTree(config.toFile());
			} catch (IOException e) {
				// The failure is logged and the builder is returned unchanged instead of throwing.
				logger.warn("Unable to process JSON config file {} - {}", config, e);
			}
			if (root == null) {
				return this;
			}

			// A missing section comes back as null from get, which both apply methods treat as
			// nothing to apply.
			applyConsumerConfig(root.get("feconsumer"));
			applyZmqConfig(root.get("zmq"));

			return this;
		}

		public Builder workers(int numWorkers) {
			m_numWorkers = numWorkers;
			return this;
		}

		public Builder eventCallback(Consumer<Event> cb) {
			m_eventCb = cb;
			return this;
		}

		public Builder snapshotTimeout(int timeout) {
			m_snapshotTimeout = timeout;
			return this;
		}

		public Builder snapshotQueueSize(int size) {
			m_snapshotQueueSize = size;
			return this;
		}

		public Builder recoveryTimeout(int timeout) {
			m_recoveryTimeout = timeout;
			return this;
		}

		public Builder eventTimeout(int timeout) {
			m_eventTimeout = timeout;
			return this;
		}

		public Builder heartbeatTimeout(int timeout) {
			m_heartbeatTimeout = timeout;
			return this;
		}

		public Builder heartbeatInterval(int interval) {
			m_heartbeatInterval = interval;
			return this;
		}

		public Builder withLatencyTracking(long interval) {
			// Once set, no builder method makes this empty again.
			m_latencyInterval = Optional.of(interval);
			return this;
		}

		public Builder configurationFilesDirectory(Path path) {
			m_configFilesDirectory = path;
			return this;
		}

		public Builder zmqHighWatermark(int hwm) {
			m_sockOpts.setHwm(hwm);
			return this;
		}

		public Builder zmqHeartbeatInterval(int hbInterval) {
			m_sockOpts.setHeartbeatInterval(hbInterval);
			return this;
		}

		public Builder zmqHeartbeatTimeout(int hbTimeout) {
			m_sockOpts.setHeartbeatTimeout(hbTimeout);
			return this;
		}

		public Builder zmqHeartbeatTtl(int hbTtl) {
			m_sockOpts.setHeartbeatTtl(hbTtl);
			return this;
		}

		private void applyConsumerConfig(JsonNode root) {
			if (root == null) {
				return;
			}

			JsonSerializer serializer = new JsonSerializer();

			// @formatter:off
			serializer.addField("workers", () -> m_numWorkers, (v) -> workers(v));
			// Each setter goes through the fluent builder method, so config values land in the
			// same fields as direct calls.
			serializer.addField("snapshotTimeout", () -> m_snapshotTimeout, (v) -> snapshotTimeout(v));
			serializer.addField("snapshotQueueSize", () -> m_snapshotQueueSize, (v) -> snapshotQueueSize(v));
			serializer.addField("recoveryTimeout", () -> m_recoveryTimeout, (v) -> recoveryTimeout(v));
			serializer.addField("eventTimeout", () -> m_eventTimeout, (v) -> eventTimeout(v));
			serializer.addField("heartbeatInterval", () -> m_heartbeatInterval, (v) -> heartbeatInterval(v));
			serializer.addField("heartbeatTimeout", () -> m_heartbeatTimeout, (v) -> heartbeatTimeout(v));
			// An absent interval is written out as 0. Any value read from the config, including 0,
			// makes the interval present and enables tracking at build.
			serializer.addLongField("latencyInterval", () -> m_latencyInterval.isPresent() ? m_latencyInterval.get() : 0L, (v) -> withLatencyTracking(v));
			serializer.addField("configFilesDirectory", () -> m_configFilesDirectory.toString(), (v) -> configurationFilesDirectory(Path.of(v)));
			// There is no builder method for this flag, so the field is set directly.
			serializer.addField("fdsInHouse", () -> m_inhouse, (v) -> m_inhouse = v);
			// @formatter:on

			serializer.deserialize(root);
		}

		private void applyZmqConfig(JsonNode root) {
			if (root == null) {
				return;
			}

			JsonSerializer serializer = new JsonSerializer();

			// @formatter:off
			serializer.addField("highWatermark", () -> m_sockOpts.getHwm(), (v) -> zmqHighWatermark(v));
			// These share key names with the feconsumer section but set the socket options, not
			// the connection monitor settings.
			serializer.addField("heartbeatInterval", () -> m_sockOpts.getHeartbeatInterval(), (v) -> zmqHeartbeatInterval(v));
			serializer.addField("heartbeatTimeout", () -> m_sockOpts.getHeartbeatTimeout(), (v) -> zmqHeartbeatTimeout(v));
			serializer.addField("heartbeatTtl", () -> m_sockOpts.getHeartbeatTtl(), (v) -> zmqHeartbeatTtl(v));
			// @formatter:on

			serializer.deserialize(root);
		}
	}
}

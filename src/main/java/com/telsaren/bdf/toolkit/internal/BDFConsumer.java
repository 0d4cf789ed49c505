package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.actions.Action;
import com.telsaren.bdf.toolkit.internal.actions.Event;
import com.telsaren.bdf.toolkit.internal.errors.ToolkitError;
import com.telsaren.bdf.toolkit.internal.messages.json.ConfigurationRequest;
import com.telsaren.bdf.toolkit.internal.messages.json.LoginRequest;
import com.telsaren.bdf.toolkit.internal.messages.zmq.ControlMessage;
import com.telsaren.bdf.util.OTPAuthenticator;
import com.telsaren.bdf.zmq.ZMonitoredSocketOptions;
import com.telsaren.bdf.zmq.ZSocketOptions;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BDFConsumer {
	private static final Logger logger = LogManager.getLogger(BDFConsumer.class);

	/**
	 * volatile so that a directory set on one thread is seen by actions built on another.
	 */
	private volatile Path m_configFilesDirectory;

	private final UUID m_sessionId;

	private final ConsumerState m_state;
	private ODSnapshot m_odSnapshot;
	private Recovery m_recovery;
	private MarketData m_marketData;
	private ConnectionMonitor m_connMonitor;
	private DispatcherContainer m_dispatcher;
	private ConnectionRecoverer m_connectionRecoverer;
	private ControlChannel m_control;
	/**
	 * Holds ids of sockets currently reported down; accessed only while synchronized on this set.
	 */
	private HashSet<UUID> m_disconnectedSockets;

	/**
	 * Creates a new consumer.
	 * 
	 * @throws RuntimeException if unable to initialize the consumer
	 */
	protected BDFConsumer(UUID sessionId, int numWorkers, ZSocketOptions socketOptions) {
		m_sessionId = sessionId;
		m_state = new ConsumerState();
		m_disconnectedSockets = new HashSet<UUID>();
		m_configFilesDirectory = Path.of(".");

		init(numWorkers, socketOptions);

		logger.info("Created consumer with ID {} and {} workers", sessionId, numWorkers);
	}

	/**
	 * Gets the consumer's session id.
	 * 
	 * @return The session id.
	 */
	public UUID getSessionId() {
		return m_sessionId;
	}

	/**
	 * Enables message latency tracking, restarting it if it is already running.
	 * 
	 * @param interval The interval for publishing latency messages.
	 */
	public void enableLatencyTracking(long interval) {
		// Stopping first makes this a restart: calling again with a new interval replaces the old
		// schedule.
		MessageLatencyTracker latTracker = MessageLatencyTracker.getInstance(m_sessionId);
		latTracker.stop();
		latTracker.start(interval);
	}

	/** Disables the latency message tracking. */
	public void disableLatencyTracking() {
		MessageLatencyTracker.getInstance(m_sessionId).stop();
	}

	/**
	 * Gets the consumer's internal state.
	 * 
	 * @return The ConsumerState.
	 */
	public ConsumerState getState() {
		return m_state;
	}

	/**
	 * Gets the market data extending class.
	 * 
	 * @return The market data extending class.
	 */
	public MarketData getMarketData() {
		return m_marketData;
	}

	/**
	 * Gets the on demand snapshot extending class.
	 * 
	 * @return The on demand snapshot extending class.
	 */
	public ODSnapshot getODSnapshot() {
		return m_odSnapshot;
	}

	/**
	 * Gets the recovery extending class.
	 * 
	 * @return The recovery extending class.
	 */
	public Recovery getRecovery() {
		return m_recovery;
	}

	/**
	 * Gets the connection monitor extending class.
	 * 
	 * @return The connection monitor extending class.
	 */
	public ConnectionMonitor getConnectionMonitor() {
		return m_connMonitor;
	}

	/**
	 * Gets the dispatcher container.
	 * 
	 * @return The dispatcher container.
	 */
	public DispatcherContainer getDispatcher() {
		return m_dispatcher;
	}

	/**
	 * Gets the directory where config files from the server are stored.
	 * 
	 * @return The config files directory.
	 */
	public Path getConfigFilesDirectory() {
		return m_configFilesDirectory;
	}

	/**
	 * Updates the directory where config files from the server are stored.
	 * 
	 * @param path A non null path where to store config files from the server.
	 */
	public void setConfigFilesDirectory(Path path) {
		// createDirectories succeeds when the directory already exists. Any failure becomes
		// IllegalArgumentException and leaves the current directory unchanged.
		Objects.requireNonNull(path);
		try {
			Files.createDirectories(path);
			m_configFilesDirectory = path;
		} catch (Exception e) {
			logger.debug("Failed to set config directory at {} - {}", path, e.getMessage());
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Gets an action that specifies what the consumer should do to authenticate.
	 * 
	 * @param host       An IP address and port combination which represents the
	 *                   host and port for which the TOTP is to be authenticated.
	 * @param user       The user name associated with the TOTP.
	 * @param serial     An optional serial value associated with the TOTP.
	 * @param keyId      The unique identification string of client-secret used to
	 *                   generate the TOTP.
	 * @param key        The site-specific client-secret used to generate the TOTP.
	 * @param counter    The site-specific counter to be used to increment the
	 *                   implicit factor during TOTP generation.
	 * @param path       An absolute file path of a configuration file which
	 *                   contains the specified TOTP credentials.
	 * @param forceInput Whether the given key and counter overwrite the
	 *                   counter file instead of serving only as its fallback.
	 * @param inhouse    Whether or not this is an in-house account.
	 * @return The action for authentication.
	 */
	public Action getAuthenticateAction(InetSocketAddress host, String user, String serial, String keyId, String key,
			String counter, String path, boolean forceInput, boolean inhouse) {
		return getAuthenticateAction(new AuthArguments(host, user, serial, keyId, key, counter, path, forceInput,
				inhouse, error -> {
					// Called when OTP renewal fails; reports the failure as an Authenticate event
					// with an Access error.
					Action a = new Action(Event.Cause.Authenticate);
					a.setEvent(m_state.createEvent(a, true));
					a.setError(ToolkitError.Code.Access, error);
					m_state.addEvent(a.getEvent());
				}));
	}

	/**
	 * Gets an action that specifies what events the consumer should process to
	 * connect to Broadcast Server.
	 * 
	 * @return The action for the connect() call.
	 */
	public Action getConnectAction() {
		final Action connect = new Action(Event.Cause.Connect);
		connect.setEvent(m_state.createEvent(connect, true));

		connect.setExecutor(event -> {
			// Connect is only valid from Authenticated: a closed state needs authentication first,
			// and any later state is already connected.
			if (m_state.getConnectionState() != ConsumerState.ConnectionState.Authenticated) {
				String error = m_state.getConnectionState().isClosed() ? "Must authenticate before connecting"
						: "Connection is already established";
				event.setError(ToolkitError.Code.InvalidOperation, error);
				return;
			}

			if (!m_control.connect(m_state.getConnectionId(), m_state.getControlHost())) {
				logger.error("Unable to connect to Broadcast Server at {}", m_state.getControlHost());
				event.setError(ToolkitError.Code.Connection, "Unable to connect to broadcast server");
				return;
			}

			// The state is marked connected before the sub-channels connect. A sub-channel that
			// fails to connect is logged as "Unavailable" but does not fail the connect event.
			m_state.connect();

			String recoveryAvailable = m_recovery.connect() ? m_state.getRecoveryHost() : "Unavailable";
			String snapshotAvailable = m_odSnapshot.connect() ? m_state.getODSnapshotHost() : "Unavailable";
			String marketDataAvailable = m_marketData.connect() ? m_state.getMarketDataHost() : "Unavailable";
			m_connMonitor.start();
			logger.info("Connected to Broadcast Server {Market Data: {}, Recovery: {}, On-Demand Snapshot: {}}",
					marketDataAvailable, recoveryAvailable, snapshotAvailable);
			event.complete();
		});

		return connect;
	}

	/**
	 * Gets an action that specifies what the consumer should do during the login()
	 * call.
	 * 
	 * @param fileList File names for consumer configuration files to request.
	 * @return The action for the login() call.
	 */
	public Action getLoginAction(String... fileList) {
		final Action login = new Action(Event.Cause.Login);
		// Only null input or a single empty string means "no files"; ["a", ""] passes through
		// unchanged. This lets callers pass through an empty option value without a request being
		// made for "".
		final String[] files = (fileList != null && (fileList.length != 1 || !fileList[0].isEmpty()))
				? fileList
				: new String[0];
		login.setEvent(m_state.createEvent(login, true));
		if (files.length != 0) {
			login.addData("RequestFiles", String.join(",", files));
		}

		login.setExecutor(event -> {
			// Login needs a connected state that is not yet logged in.
			if (!m_state.getConnectionState().isConnected() || m_state.getConnectionState().isLoggedIn()) {
				String error = m_state.getConnectionState().isLoggedIn() ? "Already logged in"
						: "Must connect before logging in";
				event.setError(ToolkitError.Code.InvalidOperation, error);
				return;
			}

			final Consumer<Event> eventCB = event.getCallback();
			// The wrapper runs before the caller's callback and queues one RequestFile action per
			// name only when login succeeded. On error, the caller's callback still runs, but no
			// files are requested.
			event.setCallback(innerEvent -> {
				if (innerEvent.getError() == null) {
					for (String filename : files) {
						m_state.addAction(getRequestFileAction(filename, true));
					}
				}

				if (eventCB != null) {
					eventCB.accept(innerEvent);
				}
			});
			m_state.setLoginArguments(fileList);
			m_state.sendControlMessage(event.getId(), new LoginRequest());
			// The event stays pending until handleControlMessage matches its LoginResponse by id.
			m_state.addPendingEvent(event);
		});

		return login;
	}

	/**
	 * Gets an action that specifies what the consumer should do during the
	 * requestFile() call.
	 * 
	 * @param filename The name of the configuration file that is to be retrieved
	 *                 from the server. If null or all blank spaces, the action
	 *                 fails with a NotFound error. All file names should include
	 *                 their extension, if any.
	 * @param download Whether or not to download the file with the given file name
	 *                 and store it on disk.
	 * @return The action for the requestFile() call.
	 */
	public Action getRequestFileAction(String filename, boolean download) {
		final Action requestFile = new Action(Event.Cause.RequestFile);
		requestFile.setEvent(m_state.createEvent(requestFile, true));
		requestFile.addData("Filename", filename);

		// A null name becomes "" and a name of blanks trims to "". Both fail in the executor with
		// NotFound, not when the action is built.
		final String file = filename == null ? "" : filename.trim();
		// The directory is captured when the action is built. A later setConfigFilesDirectory call
		// does not redirect actions already created.
		final String directory = getConfigFilesDirectory().toString();

		requestFile.setExecutor(event -> {
			if (!m_state.getConnectionState().isLoggedIn()) {
				event.setError(ToolkitError.Code.InvalidOperation, "Must be logged in before requesting file");
				return;
			}

			if (file.isEmpty()) {
				event.setError(ToolkitError.Code.NotFound, "A file name must be provided");
				return;
			}

			if (download) {
				final Consumer<Event> eventCB = event.getCallback();
				// On a response error, the caller's callback gets the error and nothing is
				// written. A failed write is only logged: the callback still sees a successful
				// event.
				event.setCallback(innerEvent -> {
					if (innerEvent.getError() != null) {
						logger.error("Unable to request file {} - {}", file, innerEvent.getError());
						if (eventCB != null) {
							eventCB.accept(innerEvent);
						}
						return;
					}

					final var path = Paths.get(directory, file);
					try {
						// Files.writeString creates or truncates the target, so a repeated request
						// overwrites the earlier copy.
						Files.writeString(path, innerEvent.getData("Contents"));
					} catch (Exception e) {
						logger.error("Unable to write content to file - {}", e.getMessage());
					}

					if (eventCB != null) {
						eventCB.accept(innerEvent);
					}
				});
			}

			m_state.sendControlMessage(event.getId(), new ConfigurationRequest(file));
			m_state.addPendingEvent(event);
		});

		return requestFile;
	}

	/**
	 * Gets an action that specifies what events the consumer should process to
	 * disconnect from Broadcast Server.
	 * 
	 * @return The action for the disconnect() call.
	 */
	public Action getDisconnectAction() {
		final Action disconnect = new Action(Event.Cause.Disconnect);
		disconnect.setEvent(m_state.createEvent(disconnect, true));

		disconnect.setExecutor(event -> {
			if (m_state.getConnectionState().isClosed()) {
				event.setError(ToolkitError.Code.InvalidOperation,
						"Connection must have been established before disconnecting");
				return;
			}

			closeConnection(false);
			event.complete();
		});

		return disconnect;
	}

	/** Stops the consumer. */
	public void stop() {
		final Action stopAction = getStopAction();
		// The callback is cleared so no user callback runs for the stop event.
		stopAction.setEventCallback(null);
		m_state.doThenStop(stopAction);
	}

	/** Stops the consumer asynchronously. */
	public void stopAsync() {
		final Action stopAction = getStopAction();
		// The stop action is queued before the asynchronous stop so it is processed with the
		// remaining actions.
		m_state.addAction(stopAction);
		m_state.stopAsync();
	}

	/*############### Internal Functionality ###############*/

	protected Action getAuthenticateAction(AuthArguments args) {
		Objects.requireNonNull(args, "Authentication arguments cannot be null");

		final Action authenticate = new Action(Event.Cause.Authenticate);
		authenticate.setEvent(m_state.createEvent(authenticate, true));

		authenticate.addData("Host", args.host);
		authenticate.addData("User", args.user);
		authenticate.addData("Serial", args.serial);
		authenticate.addData("KeyId", args.keyId);
		authenticate.addData("Key", args.key);
		authenticate.addData("Counter", args.counter);
		authenticate.addData("Path", args.path);
		authenticate.addData("ForceInput", args.forceInput);

		authenticate.setExecutor(event -> {
			// Authentication is only allowed while the connection state is closed.
			if (!m_state.getConnectionState().isClosed()) {
				event.setError(ToolkitError.Code.InvalidOperation, "Already authenticated");
				return;
			}
			if (!m_state.authenticate(args)) {
				event.setError(ToolkitError.Code.Access, "Unable to authenticate");
				return;
			}

			event.complete();
		});

		return authenticate;
	}

	/**
	 * Gets an action that specifies what the consumer should do during the stop()
	 * call.
	 * 
	 * @return The action for the stop() call.
	 */
	private Action getStopAction() {
		final Action stopAction = new Action(Event.Cause.Stop);
		stopAction.setEvent(m_state.createEvent(stopAction, true));
		// Every component created in init is stopped before the control channel. The socket
		// context is closed only after all of them have stopped.
		stopAction.setExecutor(event -> {
			m_marketData.stop();
			m_recovery.stop();
			m_odSnapshot.stop();
			m_dispatcher.stop();
			m_connMonitor.stop();
			m_connectionRecoverer.stop();

			m_control.stop();
			// Closing the state is skipped when it is already closed.
			if (!m_state.getConnectionState().isClosed()) {
				m_state.close();
			}
			ZFactory.closeContext(m_sessionId);

			MessageLatencyTracker.removeInstance(m_sessionId);
			event.complete();
		});
		return stopAction;
	}

	private void init(int numWorkers, ZSocketOptions socketOptions) {
		final Action initAction = new Action();
		initAction.setEvent(m_state.createEvent(initAction, false));

		initAction.setExecutor(event -> {
			var monitoredSocketOptions = new ZMonitoredSocketOptions(socketOptions);
			monitoredSocketOptions
					.setOnConnectionChangeCallback((id, connected, reason) -> handleSocketConnectionChange(id, connected,
							reason));
			ZFactory.initContext(m_sessionId, monitoredSocketOptions);

			// Incoming control messages become actions on the state's queue, so they are handled
			// in order with user actions, never directly on the receiving thread.
			m_control = new ControlChannel(m_sessionId, msg -> m_state.addAction(getControlAction(msg)));

			// State uses the control to make requests
			m_state.setControl(m_control);

			m_connectionRecoverer = new ConnectionRecoverer(this);

			// On a monitor failure the connection is closed with subscriptions kept, and only then
			// is recovery started.
			m_connMonitor = new ConnectionMonitor(m_sessionId, m_state, () -> {
				closeConnection(true);
				m_connectionRecoverer.recoverConnection();
			});

			m_dispatcher = new DispatcherContainer(m_sessionId);

			// The On Demand needs the dispatcher
			m_odSnapshot = new ODSnapshot(m_sessionId, m_state, m_dispatcher.getDispatcher());

			// The Recovery needs the dispatcher
			m_recovery = new Recovery(m_sessionId, m_state, m_dispatcher.getDispatcher());

			m_marketData = new MarketData(m_sessionId, m_state, m_dispatcher.getDispatcher(), numWorkers);

			event.complete();
		});

		// The response is read right after queuing. A null response or any error makes the
		// constructor throw RuntimeException.
		m_state.addAction(initAction);
		final var response = initAction.getResponse();
		if (response == null || response.getError() != null) {
			throw new RuntimeException("Failed to initialize BDFConsumer");
		}
	}

	/**
	 * Shared teardown for disconnect, logout responses and monitor failures. The monitor stop and
	 * the optional subscription clearing always run, even when the connection is already closed.
	 */
	private void closeConnection(boolean keepRecoverySubscriptions) {
		logger.info("Closing connection and {}",
				keepRecoverySubscriptions ? "keeping subscriptions for recovery" : "clearing out recovery subscriptions");

		// Stop tracking connection health but only clear out subscriptions when
		// instructed
		m_connMonitor.stop();
		// True keeps active subscriptions so the recoverer can restore them. False, used by the
		// disconnect action, drops them.
		if (!keepRecoverySubscriptions) {
			m_marketData.clearActiveSubscriptions();
		}

		if (m_state.getConnectionState().isClosed()) {
			logger.warn("Called to close connection but connection was not open. Ignoring the call");
			return;
		}

		// Teardown order is logout, then the channel disconnects, then the state's disconnect and
		// close, each step only if the state is still at that level.
		m_marketData.clearSubscriptions();

		if (m_state.getConnectionState().isLoggedIn()) {
			m_state.logout();
		}

		if (m_state.getConnectionState().isConnected()) {
			m_control.disconnect(m_state.getControlHost());
			m_recovery.disconnect();
			m_odSnapshot.disconnect();
			m_marketData.disconnect();

			m_state.disconnect();
		}

		m_state.close();
	}

	private void handleSocketConnectionChange(UUID socketId, boolean connected, String info) {
		Objects.requireNonNull(socketId, "Socket id can't be null");
		// The set is guarded by its own monitor so that concurrent reports see a consistent count.
		// Example with sockets A and B: A down reports, B down is silent, A up is silent, B up
		// reports. An "up" for a socket never marked down reports nothing.
		synchronized (m_disconnectedSockets) {
			var report = true;

			// A lost connection is reported only for the first socket that goes down;
			// a restored connection is reported only once all sockets are back up.
			if (!connected) {
				report = m_disconnectedSockets.isEmpty();
				m_disconnectedSockets.add(socketId);
			} else {
				// Only sockets previously marked as disconnected can trigger a report.
				report = m_disconnectedSockets.remove(socketId);
				// Report only if all the sockets are back up.
				report = report && m_disconnectedSockets.isEmpty();
			}
			if (!report) {
				return;
			}
		}
		// Logging and event creation happen outside the lock; only the decision to report needs
		// it.
		var message = new StringBuilder();
		if (connected) {
			message.append("Connection to broadcast server at ").append(m_state.getControlHost())
					.append(" has been established");
			logger.info(message);
		} else {
			message.append("Connection to broadcast server at ").append(m_state.getControlHost())
					.append(" has been lost on one or more sockets. Reason: ").append(info);
			logger.warn(message);
		}

		m_state.addEvent(getConnectionChangedEvent(connected, message.toString()));
	}

	private Event getConnectionChangedEvent(boolean connected, String info) {
		// The event is complete when created. A lost connection carries a Connection error whose
		// text is the logged message.
		final Event connectionChanged = m_state.createEvent(new Action(Event.Cause.ConnectionChanged), true);
		connectionChanged.addData("Connected", String.valueOf(connected));
		if (!connected) {
			connectionChanged.setError(ToolkitError.Code.Connection, info);
		}
		connectionChanged.complete();

		return connectionChanged;
	}

	/**
	 * This action has no event of its own. handleControlMessage assigns the matched pending event,
	 * or leaves it null.
	 */
	private Action getControlAction(ControlMessage msg) {
		final Action control = new Action();
		control.setExecutor(event -> handleControlMessage(control, msg));
		return control;
	}

	private void handleControlMessage(Action action, ControlMessage msg) {
		logger.trace("Received control message: {}", msg);

		Event pendingEvent = null;

		switch (msg.getType()) {
		case ConfigurationResponse:
			// A response with no pending event of matching type and id is dropped without
			// assigning any event.
			pendingEvent = m_state.removePendingEvent(msg.getType(), msg.getId());
			if (pendingEvent != null) {
				handleConfigurationResponse(msg, pendingEvent);
			} else {
				return;
			}
			break;
		case LogLineResponse:
			handleLogLineResponse();
			break;
		case LoginResponse:
			pendingEvent = m_state.removePendingEvent(msg.getType(), msg.getId());
			if (pendingEvent != null) {
				handleLoginResponse(msg, pendingEvent);
			} else {
				return;
			}
			break;
		case LogoutResponse:
			pendingEvent = m_state.removePendingEvent(msg.getType(), msg.getId());
			if (pendingEvent != null) {
				handleLogoutResponse(pendingEvent);
			} else {
				return;
			}
			break;
		case RequestResponse:
			handleRequestResponse(msg);
			break;

		// Messages for the connection monitor
		case ForceDisconnect:
		case Heartbeat:
			pendingEvent = m_connMonitor.handleControlMessage(msg);
			break;

		// Recovery messages
		case RecoveryPermissionResponse:
		case RecoveryResponse:
			pendingEvent = m_recovery.handleControlMessage(msg);
			break;

		// On Demand Snapshot messages
		case SnapshotPermissionResponse:
		case SnapshotResponse:
			pendingEvent = m_odSnapshot.handleControlMessage(msg);
			break;

		// Market data messages
		case SubscribePermissionResponse:
		case SubscribeResponse:
		case UnsubscribeResponse:
			pendingEvent = m_marketData.handleControlMessage(msg);
			break;

		case Invalid:
			logger.warn("Received unexpected control message with type {}. Message: {}", msg.getType(), msg);
			break;
		default:
			break;
		}

		// pendingEvent stays null for log-line, request, invalid and unlisted types.
		action.setEvent(pendingEvent);
	}

	private void handleConfigurationResponse(ControlMessage msg, Event event) {
		/**
		 * The contents of the file are stored in the ResponseText field of the control
		 * message and are set as the 'Contents' of the event.
		 */
		if (msg.isSuccess()) {
			event.addData("Contents", msg.getResponseText());
		} else {
			event.setError(ToolkitError.Code.NotFound,
					"Unable to get " + msg.getDescription() + " content with error code " + msg.getResponseCode());
		}
		event.complete();
	}

	private void handleLogLineResponse() {
		logger.error("Log line responses are not supported");
	}

	private void handleLoginResponse(ControlMessage msg, Event event) {
		// A failed login leaves the state not logged in, so login can be retried.
		if (!msg.isSuccess()) {
			event.setError(ToolkitError.Code.Access, "Unable to log into broadcast server");
			return;
		}
		m_state.login();
		event.complete();
	}

	private void handleLogoutResponse(Event event) {
		// A logout response closes the connection but keeps subscriptions for recovery.
		closeConnection(true);
		event.complete();
	}

	private void handleRequestResponse(ControlMessage msg) {
		if (msg.getResponseCode().equals("REQUEST_FAIL_NO_CONNECTION")) {
			m_state.addAction(m_connMonitor.getConnectionAlertAction());
		}
	}

	/**
	 * Arguments containing the authentication information. These arguments are
	 * required to generate a TOTP used for authentication.
	 */
	protected class AuthArguments {
		public final InetSocketAddress host;
		public final String user;
		public final String serial;
		public final String keyId;
		public final String key;
		public final String counter;
		public final String path;
		public final boolean forceInput;
		public final boolean inhouse;
		public final OTPAuthenticator.RenewFailedCallback onOTPRenewFailure;

		public AuthArguments(InetSocketAddress host, String user, String serial, String keyId, String key,
				String counter, String path, boolean forceInput, boolean inhouse,
				OTPAuthenticator.RenewFailedCallback onOTPRenewFailure) {
			this.host = host;
			this.user = user;
			this.serial = serial;
			this.keyId = keyId;
			this.key = key;
			this.counter = counter;
			this.path = path;
			this.forceInput = forceInput;
			this.inhouse = inhouse;
			this.onOTPRenewFailure = onOTPRenewFailure;
		}
	}
}

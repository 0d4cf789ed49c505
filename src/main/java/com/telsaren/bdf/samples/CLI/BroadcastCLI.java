/*
 * Reads commands from standard input in a loop and turns each one into an operation on a single
 * shared feed consumer: authentication, connect, login, subscribe, snapshot, recovery, file
 * content requests and connection settings. Each input line is split into a command word and an
 * argument string. For commands that have an options set, the arguments are parsed into that enum
 * constant's options object before the switch dispatches. Subscribe, snapshot and recovery briefly
 * route the consumer's event callback to a helper CLI, block until that helper finishes, then
 * restore the logging callback. The CLOSE command, end of input or any exception ends the loop and
 * closes the consumer.
 */
package com.telsaren.bdf.samples.CLI;

import com.telsaren.bdf.toolkit.Event;
import com.telsaren.bdf.toolkit.FDSOTP;
import com.telsaren.bdf.toolkit.FDSUser;
import com.telsaren.bdf.toolkit.FEConsumer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * BroadcastCLI: command line tool that connects to FactSet Broadcast Direct Feed
 * providing commands for request snapshot, recoveries,
 * connect, subscribe, requestContent and set connection's options like heartbeat.
 * When a request doesn't require dispatch loop, the result is printed on the command line.
 * This is an example about how use the toolkit in order to build your desktop application.
 * All the classes used in this example are in the same directory of this file.
 */
public class BroadcastCLI
{
    /**
     * Used by the default event callback and by the startup message in main.
     */
    private static final Logger logger = LogManager.getLogger(BroadcastCLI.class);

    /**
     * The three helper CLIs are built on m_consumer in the constructor, so every command acts on
     * one connection.
     */
    private MarketCLI m_marketCLI;
    private onDemandSnapshotCLI m_odsCLI;
    private RecoveryCLI m_recoveryCLI;
    private FEConsumer m_consumer;


    /**
     * Each constant carries help text and, for commands that take arguments, one options object.
     * That object is created once when the enum is initialized and is reused each time the command
     * is parsed.
     */
    private enum Command
    {
        CLOSE("Closes the connection and stop the client."),
        HELP("Print this message."),
        ENDPOINT("Updates endpoint used for connection.", SampleOptionsParser.createHostOptions()),
        STATUS("Prints the status of this connection."),
        AUTHENTICATE("Authenticate with the given credentials.", SampleOptionsParser.createAuthOptions()),
        CONNECT("Connects to the server. Authenticate must have been successful."),
        LOGIN("Login command. Connect must have been successful."),
        DISCONNECT("Disconnect from the server."),
        SUBSCRIBE("Subscribe to the given topics.", SampleOptionsParser.createRequestOptions()),
        UNSUBSCRIBE("Unsubscribe from the given topics.", SampleOptionsParser.createRequestOptions()),
        SNAPSHOT("Request snapshots for given topics.", SampleOptionsParser.createRequestOptions()),
        RECOVER("Request recovery for the given topics.", SampleOptionsParser.createRecoveryOptions()),
        CONNECTION("Update connection settings.", SampleOptionsParser.createConnectionOptions()),
        REQUESTFILE("Request content for the given file name."),
        INVALID("Invalid command.") ;

        /**
         * Keys are the constant names, because toString is not overridden. The map is filled in
         * the static block, which runs after all constants exist.
         */
        private static final HashMap<String, Command> m_commandsMap = new HashMap<>();

        static
        {
            for (final Command command : values())
                m_commandsMap.put(command.toString(), command);
        }

        private final SampleOptionsParser.SampleOptions m_commandOptions;
        private final String m_description;

        /**
         * Never returns null: a null or unknown word yields INVALID. Example: "  login " is
         * trimmed and upper-cased to "LOGIN" and maps to LOGIN, which makes commands case
         * insensitive.
         */
        public static Command fromString(final String commandString)
        {
            if (commandString == null)
                return Command.INVALID;
            final Command command = m_commandsMap.get(commandString.trim().toUpperCase());
            return (command == null ? Command.INVALID : command);
        }

        Command(final String description)
        {
            this(description, null);
        }

        Command(final String description, final SampleOptionsParser.SampleOptions options)
        {
            m_commandOptions = options;
            m_description = description;
        }

        public SampleOptionsParser.SampleOptions getOptions()
        {
            return m_commandOptions;
        }

        public String getDescription()
        {
            return m_description;
        }

        /**
         * Returns true only when the command has options and they parse. A bare command (args
         * null) prints its option list and returns false, so it shows usage instead of running.
         * Commands without options also return false, but onCLICommand calls this only when
         * options exist.
         */
        public boolean parseArguments(final String[] args)
        {
            if (m_commandOptions != null)
            {
                if (args == null)
                {
                    SampleOptionsParser.printOptions(toString(), SampleOptionsParser.getOptions(m_commandOptions));
                    return false;
                }
                return SampleOptionsParser.parseOptions(toString(), args, m_commandOptions);
            }
            return false;
        }


    }

    /**
     * The endpoint starts as an empty host and port 0 until main or ENDPOINT sets it. It is read
     * only by authenticate and printStatus.
     */
    private String m_bdfHost = "";
    private int m_bdfPort = 0;

    /**
     * The sample CLIs share this one consumer. The default callback only logs; request commands
     * swap it in for their own handler while they run.
     */
    public BroadcastCLI(final FEConsumer consumer)
    {
        m_consumer = consumer;
        m_marketCLI = new MarketCLI(m_consumer);
        m_odsCLI = new onDemandSnapshotCLI(m_consumer);
        m_recoveryCLI = new RecoveryCLI(m_consumer);
        // Registered after the helpers are built, this logging callback is the default that the
        // request commands restore when they finish.
        m_consumer.setEventCallback(e -> onEvent(e));
    }

    /**
     * Splits at the first space. Example: "subscribe --topics=A,B" gives commandEndIndex 9,
     * command "subscribe" and args "--topics=A,B".
     */
    public void onCLICommand(String args) throws InterruptedException
    {
        args = args.trim();
        int commandEndIndex = args.indexOf(' ');
        commandEndIndex = commandEndIndex == -1 ? args.length() : commandEndIndex;
        final String commandString = args.substring(0, commandEndIndex);
        final Command command = Command.fromString(commandString);
        // Because the line was trimmed, args becomes null only when the line is the command word
        // alone. That null triggers usage output in parseArguments and in REQUESTFILE.
        if (commandEndIndex + 1 < args.length())
            args = args.substring(commandEndIndex + 1);
        else
            args = null;

        if (command.getOptions() != null)
        {
            final String[] arguments = args != null ? args.split(" ") : null;
            // A failed parse, including a bare call, ends the command here without touching the
            // consumer.
            if (!command.parseArguments(arguments))
                return;
        }
        com.telsaren.bdf.toolkit.Error error = null;
        switch (command)
        {
            // INVALID prints an error and falls through to HELP's break, so both reach the help
            // listing after the switch.
            case INVALID:
                System.err.println("Invalid command");
                // fall-through
            case HELP:
                break;
            case CLOSE :
                // Only sets the interrupt flag. run checks it before the next prompt, then closes
                // the scanner and consumer.
                Thread.currentThread().interrupt();
                return;
            case CONNECT :
                // connect, login and disconnect return a toolkit Error, where null means success.
                // Each outcome is printed and the method returns.
                error = m_consumer.connect();
                if (error != null)
                    System.err.println("Couldn't " + command + " error " + error.getDescription());
                else
                    System.out.println("Connected! You can now login.");
                return;
            case LOGIN :
                error = m_consumer.login();
                if (error != null)
                    System.err.println("Couldn't " + command + " error " + error.getDescription());
                else
                    System.out.println("LoggedIn!");
                return;
            case DISCONNECT :
                error = m_consumer.disconnect();
                if (error != null)
                    System.err.println("Couldn't " + command + " error " + error.getDescription());
                else
                    System.out.println("Disconnected!");
                return;
            case STATUS:
                printStatus();
                return;
            case AUTHENTICATE:
                // These casts hold because each constant's options come from the matching factory,
                // for example AUTHENTICATE uses createAuthOptions.
                authenticate((SampleOptionsParser.SampleAuthOptions)command.getOptions());
                return;
            case SUBSCRIBE:
                subscribe((SampleOptionsParser.SampleRequestOptions)command.getOptions());
                return;
            case SNAPSHOT:
                odsnapshot((SampleOptionsParser.SampleRequestOptions)command.getOptions());
                return;
            case RECOVER:
                recover((SampleOptionsParser.SampleRecoveryOptions)command.getOptions());
                return;
            case UNSUBSCRIBE :
                final SampleOptionsParser.SampleRequestOptions unsubscribeOption = (SampleOptionsParser.SampleRequestOptions)command.getOptions();
                // Unsubscribe needs no dispatch loop, so the event callback is not swapped.
                m_marketCLI.unsubscribe(unsubscribeOption.getTopics());
                return;
            case REQUESTFILE :
                if (args == null)
                {
                    System.err.println("usage: REQUESTFILE filename");
                    return;
                }
                // The whole rest of the line, spaces included, is passed as the file name. A null
                // result is reported as an error.
                final String content = m_consumer.requestFile(args);
                if (content == null)
                {
                    System.err.println("Error on requesting content of " + args);
                    return;
                }
                System.out.println(content);
                return;
            case CONNECTION:
                final SampleOptionsParser.SampleConnectionOptions connectionOptions = (SampleOptionsParser.SampleConnectionOptions)command.getOptions();
                // All three timings are applied on every CONNECTION call. A latency interval above
                // 0 enables tracking, and 0 or less disables it.
                m_consumer.setHeartbeatInterval(connectionOptions.getHeartbeatInterval());
                m_consumer.setHeartbeatTimeout(connectionOptions.getHeartbeatTimeout());
                m_consumer.setEventTimeout(connectionOptions.getEventTimeout());
                if (connectionOptions.getLatencyInterval() > 0)
                    m_consumer.enableLatencyTracking(connectionOptions.getLatencyInterval());
                else
                    m_consumer.disableLatencyTracking();
                System.out.println("Connection updated!");
                return;
            case ENDPOINT:
                // Endpoint changes are refused once the consumer reports it is authenticated. The
                // stored host and port are read only when AUTHENTICATE builds the socket address,
                // so a later change would not reach the existing session.
                if (m_consumer.isAuthenticated())
                {
                    System.err.println("Already connected: disconnect before changing host");
                    printStatus();
                    return;
                }
                final SampleOptionsParser.SampleHostOptions hostOptions = (SampleOptionsParser.SampleHostOptions)command.getOptions();
                updateEndPoint(hostOptions.getHost(), hostOptions.getPort());
                printStatus();
                return;
            default:
                return;
        }
        // Only INVALID and HELP reach this point. Every other case returns inside the switch.
        printHelpCommands();
    }

    /**
     * Runs until the thread is interrupted, normally by CLOSE. Commands execute on this thread, so
     * a blocking request holds the prompt until it completes.
     */
    public void run() throws InterruptedException
    {
        final Scanner scanner = new Scanner(System.in);
        while (!Thread.currentThread().isInterrupted())
        {
            System.out.print(getClass().getSimpleName() + ">");
            try
            {
                // At end of input, nextLine throws NoSuchElementException, which the catch below
                // handles as shutdown.
                final String input = scanner.nextLine();
                onCLICommand(input);
            }
            catch (final Exception e) // NoSuchElementException or IllegalStateException or Interrupt
            {
                scanner.close();
                m_consumer.close();
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Reached after CLOSE: the loop saw the interrupt flag.
        scanner.close();
        m_consumer.close();
    }

    public String getHost()
    {
        return m_bdfHost;
    }

    public int getPort()
    {
        return m_bdfPort;
    }

    /**
     * Called by the shutdown hook registered in main.
     */
    public void close()
    {
        m_consumer.close();
    }

    private void updateEndPoint(final String host, final int port)
    {
        m_bdfHost = host;
        m_bdfPort = port;
    }

    /**
     * Default callback used while no request command is running. Events with an error are logged
     * at error level; all others log their cause at info level.
     */
    private void onEvent(final Event event)
    {
        if (event.getError() != null)
        {
            logger.error("Received event with error {}", event.getError());
        }
        else
        {
            logger.info("Received {}", event.getCause());
        }
    }


    /**
     * The suffix depends on the command: commands with options point to --help, REQUESTFILE shows
     * its single positional argument, and the rest say they take none.
     */
    private void printHelpCommands()
    {
        System.out.println(this.getClass().getSimpleName() + " VALID COMMANDS. CASE INSENSITIVE.");
        System.out.println("-----------------------------------------");
        for (final Command command : Command.values())
        {
            if (command == Command.INVALID)
                continue;
            System.out.print(command.toString() + ": " + command.getDescription());
            if (command.getOptions() != null)
                System.out.print(" (--help for arguments)");
            else if (command == Command.REQUESTFILE)
                System.out.print(" (usage: RequestFile filename)");
            else
                System.out.print(" (has no arguments)");
            System.out.println();
        }
    }

    private void printStatus()
    {
        System.out.println("Endpoint [host:" +  m_bdfHost + ", port:" + m_bdfPort + "]");
        System.out.println("Authenticated? " + m_consumer.isAuthenticated());
        System.out.println("Connected? " + m_consumer.isConnected());
        System.out.println("Login? " + m_consumer.isLoggedIn());
    }

    private void authenticate(final SampleOptionsParser.SampleAuthOptions authOptions)
    {
        // Built from the stored endpoint, so ENDPOINT or the startup arguments must already have
        // set the host and port.
        final InetSocketAddress socket = new InetSocketAddress(m_bdfHost, m_bdfPort);
        final FDSOTP otp = new FDSOTP(new FDSUser(authOptions.getUsername()), authOptions.getKeyId(), authOptions.getKeyPath());
        // On success the consumer reports authenticated, which from then on blocks ENDPOINT.
        final com.telsaren.bdf.toolkit.Error error = m_consumer.authenticate(socket, otp);
        if (error != null)
            System.err.println("Couldn't authenticate error " + error.getDescription());
        else
            System.out.println("Authenticated! You can now connect.");

    }

    private void subscribe(final SampleOptionsParser.SampleRequestOptions subscribeOption)
    {
        // Events go to the market CLI while its dispatch loop runs on this thread. If no topic was
        // subscribed, no loop runs and the callback is restored at once.
        m_consumer.setEventCallback(event -> m_marketCLI.onEvent(event));
        final boolean subscribed = m_marketCLI.subscribe(subscribeOption.getTopics(), subscribeOption.getDataMode(), subscribeOption.isSnapshotRequired());
        if (subscribed)
            m_marketCLI.blockingDispatchLoop();
        else
            System.err.println("Couldn't subscribe to any topic");
        m_consumer.setEventCallback(event -> onEvent(event));
    }

    private void odsnapshot(final SampleOptionsParser.SampleRequestOptions snapshotOption) throws InterruptedException
    {
        // Same pattern as subscribe: the snapshot CLI receives events until all messages are
        // in, then logging resumes.
        m_consumer.setEventCallback(event -> m_odsCLI.onEvent(event));
        // If waitForAllMessages throws InterruptedException, the line that restores the callback
        // is skipped. The exception then reaches run's catch, which closes the consumer.
        final boolean requested = m_odsCLI.requestSnapshot(snapshotOption.getTopics(), snapshotOption.getDataMode());
        if (requested)
            m_odsCLI.waitForAllMessages();
        else
            System.err.println("Couldn't request snapshot on any given topic");
        m_consumer.setEventCallback(event -> onEvent(event));
    }

    private void recover(final SampleOptionsParser.SampleRecoveryOptions recoveryOption) throws InterruptedException
    {
        // The recovery options wrap ordinary request options (topics and data mode) and add the
        // start and end of the time window.
        final SampleOptionsParser.SampleRequestOptions requestOptions = recoveryOption.getRequestOptions();
        m_consumer.setEventCallback(event -> m_recoveryCLI.onEvent(event));
        final boolean requested = m_recoveryCLI.requestRecovery(requestOptions.getTopics(), recoveryOption.getStartTime(), recoveryOption.getEndTime(), requestOptions.getDataMode());
        if (requested)
            m_recoveryCLI.waitForAllMessages();
        else
            System.err.println("Couldn't request recovery on any given topic");
        m_consumer.setEventCallback(event -> onEvent(event));
    }


    // MAIN
    public static void main(final String[] args) throws InterruptedException
    {
        // The host, connection and ZMQ options are parsed together from the program arguments.
        // Their values seed the consumer builder and the initial endpoint.
        final SampleOptionsParser.SampleHostOptions hostOptions = SampleOptionsParser.createHostOptions();
        final SampleOptionsParser.SampleConnectionOptions connectionOptions = SampleOptionsParser.createConnectionOptions();
        final SampleOptionsParser.SampleZMQOptions zmqOptions = SampleOptionsParser.createZMQOptions();

        SampleOptionsParser.parseOptions("BroadcastCLI", args, hostOptions, connectionOptions, zmqOptions);

        final FEConsumer.Builder builder = FEConsumer.newBuilder()
                .workers(connectionOptions.getNoWorkers())
                .eventTimeout(connectionOptions.getEventTimeout())
                .heartbeatTimeout(connectionOptions.getHeartbeatTimeout())
                .heartbeatInterval(connectionOptions.getHeartbeatInterval())
                .zmqHighWatermark(zmqOptions.getZmqHighWatermark())
                .zmqHeartbeatTimeout(zmqOptions.getZmqHeartbeatTimeout())
                .zmqHeartbeatTtl(zmqOptions.getZmqHeartbeatTtl())
                .zmqHeartbeatInterval(zmqOptions.getZmqHeartbeatInterval());

        // Latency tracking is added only for a positive interval. Otherwise the builder's default
        // is left as is.
        if (connectionOptions.getLatencyInterval() > 0)
            builder.withLatencyTracking(connectionOptions.getLatencyInterval());

        logger.info("Starting BroadcastCLI on host {} and port {} you can update this on cli.", hostOptions.getHost(), hostOptions.getPort());
        final FEConsumer consumer = builder.build();
        final BroadcastCLI broadcastCLI = new BroadcastCLI(consumer);

        // Storing the endpoint before run lets AUTHENTICATE work with the command-line host
        // without an ENDPOINT command.
        broadcastCLI.updateEndPoint(hostOptions.getHost(), hostOptions.getPort());

        // Closes the consumer when the process ends, for example on Ctrl-C, even while a dispatch
        // loop is blocking the main thread.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                System.err.println("Shutting down!");
                broadcastCLI.close();
            }
        });
        broadcastCLI.run();
        // Ends the process once run returns, even if consumer threads remain, and triggers the
        // shutdown hook.
        System.exit(0);
    }

}

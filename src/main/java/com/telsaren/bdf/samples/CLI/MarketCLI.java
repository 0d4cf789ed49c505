package com.telsaren.bdf.samples.CLI;

import com.telsaren.bdf.samples.SimpleExamples.MarketExample;
import com.telsaren.bdf.toolkit.FEConsumer;

import javax.security.auth.login.LoginException;

/**
 * MarketCLI: command line tool that connects to FactSet Broadcast Direct Feed
 * for requesting FactSet Feed (Market data) and receive continuous updates. The dispatch loop uses the main thread of execution.
 * Type ctrl-c to stop it. Available options are shown by the MarketCLI --help option.
 *
 * Example: MarketCLI --host localhost <username> <key-id> --topics=FactSet_Price_v1,FactSet_OwnershipEquity_v1
 */
public class MarketCLI extends MarketExample
{
    /**
     * Reuses a consumer owned by the caller, as BroadcastCLI does.
     */
    public MarketCLI(final FEConsumer consumer)
    {
        super(consumer);
    }

    /**
     * For standalone use: main supplies host and credentials through connect.
     */
    public MarketCLI()
    {
        // Empty
    }

    public static void main(final String[] args) throws LoginException
    {
        final SampleOptionsParser options = new SampleOptionsParser();
        // A false parse ends the process with status 0 before any connection is made.
        if (!options.parse("MarketExample", args))
            System.exit(0);

        final MarketCLI cli = new MarketCLI();
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                System.err.println("Shutting down!");
                cli.close();
            }
        });
        try {
            cli.connect(options.getHostOptions().getHost(), options.getHostOptions().getPort(),
                    options.getAuthOptions().getUsername(), options.getAuthOptions().getKeyId(), options.getAuthOptions().getKeyPath());
        } catch (LoginException e) {
            // The consumer's threads would keep the process alive; exiting runs the hook that closes it.
            System.err.println(e.getMessage());
            System.exit(1);
        }
        final boolean subscribed = cli.subscribe(options.getRequestOptions().getTopics(), options.getRequestOptions().getDataMode(), options.getRequestOptions().isSnapshotRequired());
        // Dispatches only if at least one topic was subscribed. The loop runs on the main thread
        // until stopped, and ctrl-c triggers the shutdown hook.
        if (subscribed)
            cli.blockingDispatchLoop();
        System.exit(0);
    }
}

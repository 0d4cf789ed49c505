package com.telsaren.bdf.samples.CLI;

import com.telsaren.bdf.samples.SimpleExamples.RecoveryExample;
import com.telsaren.bdf.toolkit.FEConsumer;

import javax.security.auth.login.LoginException;

/**
 * RecoveryCLI: command line tool that connects to FactSet Broadcast Direct Feed for requesting FactSet Recovery and limiting the UTC time window.
 * Dispatch loop happen on the main thread of execution.
 *
 * Example: RecoveryCLI --host localhost <username> <key-id> --topics=FactSet_Price_v1,FactSet_OwnershipEquity_v1 --start=2019-06-20 T;10:10:00Z --end=2019-06-25 T;11:00:00Z
 */
public class RecoveryCLI extends RecoveryExample
{
    /**
     * Reuses a consumer owned by the caller, as BroadcastCLI does.
     */
    public RecoveryCLI(final FEConsumer consumer)
    {
        super(consumer);
    }

    /**
     * For standalone use: main supplies host and credentials through connect.
     */
    public RecoveryCLI()
    {
        // Empty
    }

    public static void main(final String[] args) throws LoginException, InterruptedException
    {
        final SampleOptionsParser options = new SampleOptionsParser();
        final SampleOptionsParser.SampleRecoveryOptions recoveryOptions = options.new SampleRecoveryOptions();
        // A false parse ends the process with status 0 before any connection is made.
        if (!options.parse("RecoveryExample", args, recoveryOptions))
            System.exit(0);

        final RecoveryCLI cli = new RecoveryCLI();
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
        // Start and end times bound the UTC recovery window.
        cli.requestRecovery(options.getRequestOptions().getTopics(), recoveryOptions.getStartTime(), recoveryOptions.getEndTime(), options.getRequestOptions().getDataMode());
        // Blocks the main thread until this CLI has received the recovery messages; the process
        // then exits, running the shutdown hook.
        cli.waitForAllMessages();
        System.exit(0);
    }
}

/*
 * Parses the host, auth and request options, connects with them, and requests a snapshot of the
 * chosen topics in the chosen data mode. It then waits for all messages and exits.
 */
package com.telsaren.bdf.samples.CLI;

import com.telsaren.bdf.samples.SimpleExamples.OnDemandSnapshotExample;
import com.telsaren.bdf.toolkit.FEConsumer;

import javax.security.auth.login.LoginException;

public class onDemandSnapshotCLI extends OnDemandSnapshotExample{

    public onDemandSnapshotCLI(FEConsumer consumer){
        super(consumer);
    }
    
    public onDemandSnapshotCLI(){
    }
    
    public static void main(String[] args) throws LoginException, InterruptedException {
        SampleOptionsParser options = new SampleOptionsParser();
        // Bad arguments and -h both print usage and end the program here with status 0, before any
        // connection is tried.
        if(!options.parse("OnDemandSnapshotExample", args)){
            System.exit(0);
        }
        
        onDemandSnapshotCLI cli = new onDemandSnapshotCLI();
        
        
        // The hook runs on every System.exit below, so the consumer is closed both after normal
        // completion and after a login failure.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                System.err.println("Shutting down!");
                cli.close();
            }
        });
        
        try {
            cli.connect(options.getHostOptions().getHost(), options.getHostOptions().getPort(),
                    options.getAuthOptions().getUsername(),
                    options.getAuthOptions().getKeyId(),
                    options.getAuthOptions().getKeyPath());
        } catch (LoginException e) {
            // The consumer's threads would keep the process alive; exiting runs the hook that closes it.
            System.err.println(e.getMessage());
            System.exit(1);
        }
        
        // Passes the live topic set and the parsed data mode.
        cli.requestSnapshot(options.getRequestOptions().getTopics(), options.getRequestOptions().getDataMode());
        cli.waitForAllMessages();
        System.exit(0);
    }
}

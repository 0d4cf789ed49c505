/*
 * Turns command-line arguments into typed settings for the sample programs, using Apache Commons
 * CLI. Each settings group implements SampleOptions: it first contributes its Option definitions,
 * which parseOptions merges with a -h/--help flag into one Options set. After a single parse, each
 * group reads its own values back from the shared CommandLine and keeps its defaults for anything
 * absent. A parser instance owns the host, auth and request groups, and parse runs them ahead of
 * any extra groups the caller passes. The getters hold only defaults until parse has returned
 * true.
 */
package com.telsaren.bdf.samples.CLI;

import com.telsaren.bdf.toolkit.FEConsumer;
import com.telsaren.bdf.toolkit.Topic;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class SampleOptionsParser {
    /**
     * These three groups are created once in the constructor and filled in place by parse; the
     * getters hand out these same objects.
     */
    SampleHostOptions m_hostOptions;
    SampleAuthOptions m_authOptions;
    SampleRequestOptions m_requestOptions;   

    /**
     * Returns false after printing usage in three cases: the arguments fail to parse, help was
     * asked for, or a group's applyOptions throws. It returns true only when every group was
     * applied, so callers treat false as a signal to stop.
     */
    public static boolean parseOptions(String appName, String[] args, SampleOptions... sampleOptionsList) {           
        Options options = new Options();
        
        // Definitions from every group go into one set so that one parse sees them all; each group
        // builds fresh Option objects on every call to getCommandLineOptions.
        for(SampleOptions sampleOptions : sampleOptionsList){
            sampleOptions.getCommandLineOptions()
                .getOptions()
                .stream()
                .forEach(option -> options.addOption(option));
        }

        // The help flag is added after the groups' options, so it is recognised whatever groups
        // are passed in.
        Option help = Option.builder("h")
            .argName("h")
            .type(String.class)
            .longOpt("help")
            .desc("print this message.")
            .build();
        options.addOption(help);
        
        CommandLineParser parser = new DefaultParser();
        CommandLine commandLine = null;
        
        try {
            // Parsing happens before any group is touched, so an unknown option, a missing
            // argument or a missing required option leaves every group at its defaults.
            commandLine = parser.parse(options, args);
        } catch (ParseException ex) {
            System.err.println(ex);
            printOptions(appName, options);
            return false;
        }
        
        
        // Help is checked before values are applied, so -h with otherwise valid arguments changes
        // nothing and still returns false.
        if(commandLine.hasOption("help")){
            printOptions(appName, options);
            return false;
        }
        
        // Groups are applied in array order, and the first one that throws ends the loop. Groups
        // before it keep the values already applied, while later groups keep their defaults; for
        // example, an unreadable -topicsFile raises IOException in the request group after host
        // and auth have been filled.
        for (SampleOptions sampleOptions : sampleOptionsList){
            try {
                sampleOptions.applyOptions(commandLine);
            } catch (ParseException | IOException ex) {
                System.err.println(ex);
                printOptions(appName, options);
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Builds the same merged set as parseOptions, help flag included, but does no parsing, so the
     * set can be printed or inspected on its own.
     */
    public static Options getOptions(SampleOptions... sampleOptionsList){           
        Options options = new Options();
        
        for(SampleOptions sampleOptions : sampleOptionsList){
            sampleOptions.getCommandLineOptions()
                .getOptions()
                .stream()
                .forEach(option -> options.addOption(option));
        }

        Option help = Option.builder("h")
            .argName("h")
            .type(String.class)
            .longOpt("help")
            .desc("print this message.")
            .build();
        options.addOption(help);
        return options;
    }
    
    public static void printOptions(String appName, Options options){
        // HelpFormatter prints appName as the usage line, followed by each option with its
        // description.
        HelpFormatter formater = new HelpFormatter();
        formater.printHelp(appName, options);
    }
    
    public SampleOptionsParser() {
        m_hostOptions = new SampleHostOptions();
        m_authOptions = new SampleAuthOptions();
        m_requestOptions = new SampleRequestOptions();
    }
    
    public boolean parse(String appName, String[] args, SampleOptions... otherOptions){
        // The fixed groups go first so they are applied before the caller's extras. copyOf sizes
        // the array for both and pads the tail with nulls, which arraycopy then overwrites; two
        // extras give a length-5 array of host, auth, request, extra0, extra1.
        SampleOptions[] internalList = {m_hostOptions, m_authOptions, m_requestOptions};
        SampleOptions[] combined = Arrays.copyOf(internalList, otherOptions.length + internalList.length);
        System.arraycopy(otherOptions, 0, combined, internalList.length, otherOptions.length);
        return parseOptions(appName, args, combined);
    }
    
    public SampleHostOptions getHostOptions(){
        return m_hostOptions;
    }
    
    public SampleAuthOptions getAuthOptions(){
        return m_authOptions;
    }
    
    public SampleRequestOptions getRequestOptions(){
        return m_requestOptions;
    }  
    
    public static SampleHostOptions createHostOptions() {
        // The groups are non-static inner classes and need an enclosing instance. Each factory
        // therefore builds a throwaway SampleOptionsParser, which also makes its own three groups,
        // only to host the returned group; that group is not shared with any other parser.
        return new SampleOptionsParser().new SampleHostOptions();
    }    

public static SampleAuthOptions createAuthOptions() {
        return new SampleOptionsParser().new SampleAuthOptions();
    }  

public static SampleRequestOptions createRequestOptions() {
        return new SampleOptionsParser().new SampleRequestOptions();
    } 

public static SampleRecoveryOptions createRecoveryOptions() {
        return new SampleOptionsParser().new SampleRecoveryOptions();
    } 

public static SampleConnectionOptions createConnectionOptions() {
        return new SampleOptionsParser().new SampleConnectionOptions();
    }

public static SampleZMQOptions createZMQOptions() {
        return new SampleOptionsParser().new SampleZMQOptions();
    }
    
    /**
     * getCommandLineOptions supplies definitions to be merged before parsing. applyOptions copies
     * whatever it finds in the parsed CommandLine into the group and returns the group.
     */
    public interface SampleOptions{
        public Options getCommandLineOptions();
        public SampleOptions applyOptions(CommandLine commandLine) throws ParseException, IOException;
    }
    
    public class SampleHostOptions implements SampleOptions{
        
        /**
         * These values stay in place when -host or -port is absent.
         */
        private String host = "data-host.example";
        private int port = 6676;
        
        public String getHost(){
            return host;
        }
        
        public void setHost(String host){
            this.host = host;
        }
        
        public int getPort(){
            return port;
        }
        
        public void setPort(int port){
            this.port = port;
        }
        
        @Override
        public Options getCommandLineOptions(){
           
            Option host = Option.builder("host")
                .argName("host")
                .hasArg()
                .type(String.class)
                .desc("Broadcast Host to connect.")
                .build();
            
            // Typing the option as Number makes getParsedOptionValue convert the text: Commons CLI
            // yields a Long for whole numbers and a Double when a decimal point is present.
            Option port = Option.builder("port")
                .argName("port")
                .hasArg()
                .type(Number.class)
                .desc("Broadcast Host to connect.")
                .build();
            
            Options options = new Options();
            options.addOption(host);
            options.addOption(port);
            return options;
        }
        
        @Override
        public SampleHostOptions applyOptions(CommandLine commandLine) throws ParseException{
            if(commandLine.hasOption("host"))
                setHost(commandLine.getOptionValue("host"));
            
            if(commandLine.hasOption("port"))
                setPort(((Number)commandLine.getParsedOptionValue("port")).intValue());
            
            return this;
        }
    }
    
    public class SampleAuthOptions implements SampleOptions{
        private String m_username;
        private String m_keyId;
        private Path m_keyPath;
        
        /**
         * These defaults remain for any of -username, -keyId or -keyPath that is not given.
         */
        public SampleAuthOptions(){
            m_username = "USER-SERIAL";
            m_keyId = "AAAA";
            m_keyPath =Path.of("");
        }
        
        public String getUsername(){
            return m_username;
        }
        
        public void setUsername(String username){
            m_username = username;
        }
        
        public String getKeyId(){
            return m_keyId;
        }
        
        public void setKeyId(String keyId){
            m_keyId = keyId;
        }
        
        public Path getKeyPath(){
            return m_keyPath;
        }
        
        public void setKeyPath(Path keyPath){
            m_keyPath = keyPath;
        }
        
        public Options getCommandLineOptions(){
            Option username = Option.builder("username")
                .argName("username")
                .hasArg()
                .desc("User and serial in a form user-serial.")
                .build();
            
            Option keyId = Option.builder("keyId")
                .argName("keyId")
                .hasArg()
                .desc("Key id for otp authentication.")
                .build();
            
            Option keyPath = Option.builder("keyPath")
                .argName("keyPath")
                .hasArg()
                .desc("Key path for otp authentication.")
                .build();
            
            Options options = new Options();
            options.addOption(username);
            options.addOption(keyId);
            options.addOption(keyPath);
            
            return options;
        }
        
        public SampleAuthOptions applyOptions(CommandLine commandLine){           
            if(commandLine.hasOption("username"))
                setUsername(commandLine.getOptionValue("username"));
            
            if(commandLine.hasOption("keyId"))
                setKeyId(commandLine.getOptionValue("keyId"));
            
            if(commandLine.hasOption("keyPath"))
                setKeyPath(Path.of(commandLine.getOptionValue("keyPath")));
            return this;
        }
    }
    
    public class SampleRequestOptions implements SampleOptions{
        /**
         * m_path stays null until -topicsFile is given; readTopicsFromFile relies on that null
         * check.
         */
        private Path m_path ;
        /**
         * getTopics returns this same set, so callers see, and can change, the live collection.
         */
        private Set<Topic> m_topics;
        private FEConsumer.DataMode m_dataMode;
        /**
         * True unless the -Nosnapshot flag appears.
         */
        private boolean  m_snapshotRequired;
        
        public SampleRequestOptions(){
           m_path = null;
           m_topics = new HashSet<>();
           m_dataMode = FEConsumer.DataMode.RealTime;
           m_snapshotRequired = true;
        }
        
        public Path getPath(){
            return m_path;
        }
        
        public void setPath(Path path){
            m_path = path;
        }
        
        public Set<Topic> getTopics(){
            return m_topics;
        }
        
        public FEConsumer.DataMode getDataMode(){
            return m_dataMode;
        }
        
        public void setDataMode(FEConsumer.DataMode dataMode){
            m_dataMode = dataMode;
        }
        
        public boolean isSnapshotRequired(){
            return m_snapshotRequired;
        }
        
        public void setSnapshotRequired(boolean snapshotRequired){
            m_snapshotRequired = snapshotRequired;
        }
        
        /**
         * Replaces the whole set, clearing any topics loaded from a file first. Each
         * comma-separated piece is passed to Topic as written, without trimming. A piece that
         * Topic rejects with IllegalArgumentException is dropped silently, so "A,bad,B" keeps only
         * the pieces Topic accepts.
         */
        public void processTopics(String topicsString){
            m_topics.clear();
            for(String s : topicsString.split(",")){
                try {
                    Topic topic = new Topic(s);
                    m_topics.add(topic);
                } catch (IllegalArgumentException e) {}
            }
        }
        
        /**
         * Adds each line of the file as a topic without clearing the set, and does nothing when no
         * path is set. The file is read with the platform default charset; an unreadable file
         * raises IOException, and lines that Topic rejects are skipped.
         */
        public void readTopicsFromFile() throws IOException{
            if(m_path != null){
                List<String> lines = Files.readAllLines(m_path, Charset.defaultCharset());
                for (String line : lines){
                    try {
                        Topic topic = new Topic(line);
                        m_topics.add(topic);
                    } catch (IllegalArgumentException e) {}
                }
            }
        }
        
        public Options getCommandLineOptions(){

            Option topicFile = Option.builder("topicsFile")
                .argName("topicFile")
                .hasArg()
                .desc("File to topics. The file should have topics separated by new line.")
                .build();
            
            Option topics = Option.builder("topics")
                .argName("topics")
                .type(Boolean.class)
                .hasArg()
                .desc("Topics to subscribe, separated by comma")
                .build();
            
            // The help text embeds m_dataMode as it is when the options are built, so it shows
            // this instance's current mode.
            Option dataModeOption = Option.builder("mode")
                .argName("mode")
                .hasArg()
                .longOpt("dataMode")
                .desc("Datamode to use for subscription (delayed|realtime|canned). Default is "+m_dataMode)
                .build();
            
            // Has no argument: its presence alone turns snapshots off.
            Option noSnapshotOption = Option.builder("Nosnapshot")
                .argName("Nosnapshot")
                .desc("If snapshot shouldn't be requested. Applicable only for market data.")
                .build();            
            
            Options options = new Options();
            options.addOption(topicFile);
            options.addOption(topics);
            options.addOption(dataModeOption);
            options.addOption(noSnapshotOption);
            return options;
        }
        
        public SampleRequestOptions applyOptions(CommandLine commandLine) throws IOException{           
            // The file is read before -topics is handled. Because processTopics clears the set,
            // only the -topics list survives when both options are given.
            if(commandLine.hasOption("topicsFile")){
                setPath(Path.of(commandLine.getOptionValue("topicsFile")));
                readTopicsFromFile();
            }
            
            if(commandLine.hasOption("topics")){
                processTopics(commandLine.getOptionValue("topics"));
            }
            
            if(commandLine.hasOption("mode")){
                String mode = commandLine.getOptionValue("mode");
                // Matching is a case-insensitive substring test: "-mode real" matches RealTime
                // because "REALTIME" contains "REAL". Each matching constant is set in turn, so
                // the last match in declaration order wins. If none match, the mode is left
                // unchanged and no error is raised.
                for (FEConsumer.DataMode dataMode : FEConsumer.DataMode.values()){                    
                  if(dataMode.toString().toUpperCase().contains(mode.toUpperCase())){
                      setDataMode(dataMode);
                  }
                }
            }
            
            if(commandLine.hasOption("Nosnapshot")){
                setSnapshotRequired(false);
            }
            
            return this;
        }
    }
    
    
    /**
     * Bundles a required time range with its own nested request group, whose options are merged
     * into this group's set and read from the same CommandLine.
     */
    public class SampleRecoveryOptions implements SampleOptions {
        private long m_startTime;
        private long m_endTime;
        private SampleRequestOptions m_requestOptions;
        public SampleRecoveryOptions(){
            m_requestOptions = new SampleRequestOptions();
        }
        public long getStartTime() {
            return m_startTime;
        }

        public void setStartTime(long startTime) {
            this.m_startTime = startTime;
        }

        public long getEndTime() {
            return m_endTime;
        }

        public void setEndTime(long endTime) {
            this.m_endTime = endTime;
        }

        public SampleRequestOptions getRequestOptions() {
            return m_requestOptions;
        }

        @Override
        public Options getCommandLineOptions() {
            // required() makes DefaultParser throw MissingOptionException, a ParseException, when
            // the option is absent. parseOptions then returns false before applyOptions can run,
            // which is why applyOptions reads the value without checking hasOption.
            Option startTimeOption = Option.builder("startTime")
                .type(Number.class)
                .argName("startTime")
                .hasArg()
                .required()
                .desc("Start time for recovery option.")
                .build();

            Option endTimeOption = Option.builder("endTime")
                    .type(Number.class)
                    .argName("endTime")
                    .hasArg()
                    .required()
                    .desc("End time for recovery options=.")
                    .build();

            Options options = new Options();
            options.addOption(startTimeOption);
            options.addOption(endTimeOption);
            // The nested request group's definitions are copied in, so passing this group alone
            // still accepts -topics, -topicsFile, -mode and -Nosnapshot.
            m_requestOptions.getCommandLineOptions().getOptions().stream().forEach(option -> options.addOption(option));
            return options;
        }

        @Override
        public SampleOptions applyOptions(CommandLine commandLine) throws ParseException, IOException {
            // longValue truncates a decimal value, so a parsed 1700.5 becomes 1700.
            setStartTime(((Number)commandLine.getParsedOptionValue("startTime")).longValue());
            setEndTime(((Number)commandLine.getParsedOptionValue("endTime")).longValue());
            m_requestOptions.applyOptions(commandLine);
            return this;
        }
    }
    
    public class SampleConnectionOptions implements SampleOptions {
        private int m_numWorkers;
        private int m_eventTimeout;
        private int m_heartbeatInterval;
        private int m_heartbeatTimeout;
        private long m_latencyInterval;

        /**
         * Each default holds until the matching option is given.
         */
        public SampleConnectionOptions() {
            m_numWorkers = 1;
            m_eventTimeout = 5;
            m_heartbeatInterval = 5;
            m_heartbeatTimeout = 15;
            m_latencyInterval = 0;
        }

        public int getNoWorkers() {
            return m_numWorkers;
        }

        public void setNoWorkers(int numWorkers) {
            m_numWorkers = numWorkers;
        }

        public int getEventTimeout() {
            return m_eventTimeout;
        }

        public void setEventTimeout(int eventTimeout) {
            this.m_eventTimeout = eventTimeout;
        }

        public int getHeartbeatInterval() {
            return m_heartbeatInterval;
        }

        public void setHeartbeatInterval(int heartbeatInterval) {
            this.m_heartbeatInterval = heartbeatInterval;
        }

        public int getHeartbeatTimeout() {
            return m_heartbeatTimeout;
        }

        public void setHeartbeatTimeout(int heartbeatTimeout) {
            this.m_heartbeatTimeout = heartbeatTimeout;
        }

        public long getLatencyInterval() {
            return m_latencyInterval;
        }
        public void setLatencyInterval(long time) {
            this.m_latencyInterval = time;
        }

        @Override
        public Options getCommandLineOptions() {
            Option workersOption = Option.builder("noWorkers")
                .type(Number.class)
                .argName("noWorkers")
                .hasArg()
                .desc("Number of workers option")
                .build();

            Option eventTimeoutOption = Option.builder("eventTimeout")
                .type(Number.class)
                .argName("eventTimeout")
                .hasArg()
                .desc("Event timeout")
                .build();

            Option heartBeatIntervalOption = Option.builder("hbInterval")
                .type(Number.class)
                .argName("hbInterval")
                .hasArg()
                .longOpt("heartbeatInterval")
                .desc("Heartbeat interval.")
                .build();

            Option heartBeatTimeoutOption = Option.builder("hbTimeout")
                .type(Number.class)
                .argName("hbTimeout")
                .hasArg()
                .longOpt("heartbeatTimeout")
                .desc("Heartbeat Timeout")
                .build();

            Option latencyEnabledOption = Option.builder("latencyInterval")
                .type(Number.class)
                .argName("latencyInterval")
                .hasArg()
                .desc("Specifies whether latency should be enabled")
                .build();

            Options options = new Options();
            options.addOption(workersOption);
            options.addOption(eventTimeoutOption);
            options.addOption(heartBeatIntervalOption);
            options.addOption(heartBeatTimeoutOption);
            options.addOption(latencyEnabledOption);

            return options;
        }

        @Override
        public SampleOptions applyOptions(CommandLine commandLine) throws ParseException, IOException {
            // Every option here is optional. intValue narrows the parsed Long, so 2147483648 wraps
            // to -2147483648.
            if (commandLine.hasOption("noWorkers"))
                setNoWorkers(((Number)commandLine.getParsedOptionValue("noWorkers")).intValue());
            if (commandLine.hasOption("eventTimeout"))
                setEventTimeout(((Number)commandLine.getParsedOptionValue("eventTimeout")).intValue());
            if (commandLine.hasOption("hbInterval"))
                setHeartbeatInterval(((Number)commandLine.getParsedOptionValue("hbInterval")).intValue());
            if (commandLine.hasOption("hbTimeout"))
                setHeartbeatTimeout(((Number)commandLine.getParsedOptionValue("hbTimeout")).intValue());
            if (commandLine.hasOption("latencyInterval"))
                setLatencyInterval(((Number)commandLine.getParsedOptionValue("latencyInterval")).longValue());
            return this;
        }
    }
    
     public class SampleZMQOptions implements SampleOptions {
        private int m_zmqHighWatermark;
        private int m_zmqHeartbeatInterval;
        private int m_zmqHeartbeatTimeout;
        private int m_zmqHeartbeatTtl;

        /**
         * Each default holds until the matching option is given.
         */
        public SampleZMQOptions() {
            m_zmqHighWatermark = 10000;
            m_zmqHeartbeatInterval = 5000;
            m_zmqHeartbeatTimeout = 15000;
            m_zmqHeartbeatTtl = 0;
        }

        public int getZmqHighWatermark() {
            return m_zmqHighWatermark;
        }

        public void setZmqHighWatermark(int zmqHighWatermark) {
            this.m_zmqHighWatermark = zmqHighWatermark;
        }

        public int getZmqHeartbeatInterval() {
            return m_zmqHeartbeatInterval;
        }

        public void setZmqHeartbeatInterval(int zmqHeartbeatInterval) {
            this.m_zmqHeartbeatInterval = zmqHeartbeatInterval;
        }

        public int getZmqHeartbeatTimeout() {
            return m_zmqHeartbeatTimeout;
        }

        public void setZmqHeartbeatTimeout(int zmqHeartbeatTimeout) {
            this.m_zmqHeartbeatTimeout = zmqHeartbeatTimeout;
        }

        public int getZmqHeartbeatTtl() {
            return m_zmqHeartbeatTtl;
        }

        public void setZmqHeartbeatTtl(int zmqHeartbeatTtl) {
            this.m_zmqHeartbeatTtl = zmqHeartbeatTtl;
        }

        @Override
        public Options getCommandLineOptions() {
            // Each option here can be given by its short name or its longOpt, for example
            // -zmqHWatermark or --zmqHighWatermark. hasOption and getParsedOptionValue, called
            // with the short name, find the option either way.
            Option zmqHWatermarkOption = Option.builder("zmqHWatermark")
                    .type(Number.class)
                    .argName("zmqHWatermark")
                    .hasArg()
                    .longOpt("zmqHighWatermark")
                    .desc("ZMQ highwater mark")
                    .build();

            Option zmqHbIntervalOption = Option.builder("zmqHbInterval")
                    .type(Number.class)
                    .argName("zmqHbInterval")
                    .hasArg()
                    .longOpt("zmqHeartbeatInterval")
                    .desc("ZMQ heartbeat interval")
                    .build();

            Option zmqHbTimeoutOption = Option.builder("zmqHbTimeout")
                    .type(Number.class)
                    .argName("zmqHbTimeout")
                    .hasArg()
                    .longOpt("zmqHeartbeatTimeout")
                    .desc("ZMQ heartbeat timeout")
                    .build();

            Option zmqHbTtlOption = Option.builder("zmqHbTtl")
                    .type(Number.class)
                    .argName("zmqHbTtl")
                    .hasArg()
                    .longOpt("zmqHeartbeatTtl")
                    .desc("ZMQ heartbeat Ttl")
                    .build();

            Options options = new Options();
            options.addOption(zmqHWatermarkOption);
            options.addOption(zmqHbIntervalOption);
            options.addOption(zmqHbTimeoutOption);
            options.addOption(zmqHbTtlOption);

            return options;
        }

        @Override
        public SampleOptions applyOptions(CommandLine commandLine) throws ParseException, IOException {
            // Every option is optional, and intValue narrows each parsed value just as in the
            // connection group.
            if (commandLine.hasOption("zmqHWatermark"))
                setZmqHighWatermark(((Number)commandLine.getParsedOptionValue("zmqHWatermark")).intValue());

            if (commandLine.hasOption("zmqHbInterval"))
                setZmqHeartbeatInterval(((Number)commandLine.getParsedOptionValue("zmqHbInterval")).intValue());

            if (commandLine.hasOption("zmqHbTimeout"))
                setZmqHeartbeatTimeout(((Number)commandLine.getParsedOptionValue("zmqHbTimeout")).intValue());

            if (commandLine.hasOption("zmqHbTtl"))
                setZmqHeartbeatTtl(((Number)commandLine.getParsedOptionValue("zmqHbTtl")).intValue());

            return this;
        }
    }
}

package com.telsaren.bdf.samples.SimpleExamples;

import com.telsaren.bdf.toolkit.Error;
import com.telsaren.bdf.toolkit.Event;
import com.telsaren.bdf.toolkit.FDSOTP;
import com.telsaren.bdf.toolkit.FDSUser;
import com.telsaren.bdf.toolkit.FEConsumer;
import com.telsaren.bdf.toolkit.FEConsumer.DataMode;
import com.telsaren.bdf.toolkit.Topic;
import com.telsaren.message_lib.md.MDMessage;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sample consumer that subscribes to Market topics and logs every message and event until the
 * dispatching thread is interrupted.
 */
public class MarketExample
{
  // Log4j
  private static final Logger logger = LogManager.getLogger(MarketExample.class);

  // Consumer object used for requesting the data
  private FEConsumer m_consumer;

  public MarketExample()
  {
    // Initialized using the builder pattern
    m_consumer = FEConsumer.newBuilder()
         // Event callback, handles events of type Event
        .eventCallback((event) -> onEvent(event))
        .build();

    // Register the default callback for Market data
    m_consumer.registerDefaultCallback(FEConsumer.DataSource.Market,(topic, message) -> onMessage(topic, message));
  }

  public MarketExample(FEConsumer consumer)
  {
    // A supplied consumer gets the same Market default callback as the built one, so its messages
    // still reach onMessage.
    m_consumer = consumer;

    // Register the default callback for Market data
    m_consumer.registerDefaultCallback(FEConsumer.DataSource.Market,(topic, message) -> onMessage(topic, message));
  }


// The onMessage callback will be called for every new message received
  // on any Market topic.
  public void onMessage(Topic topic, MDMessage message)
  {
    logger.info("Topic: {}\nMessage {}", topic, message);
  }

  // The onEvent callback will be called for every new event received
  // from the connected consumer object
  public void onEvent(Event event)
  {

    if (event.getError() != null) {
      logger.error("Received event with error {}", event.getError());
    } else {
      logger.info("Received {}", event.toString());
    }
  }

  /**
   * The steps run in the order authenticate, connect, login. The first non-null Error stops the
   * sequence and is rethrown as a LoginException carrying its description.
   */
  public void connect(String host, int port, String username, String keyId, Path keyPath) throws LoginException {
    // Create an authentication object, which will be used for one
    // login session.
    InetSocketAddress socket = new InetSocketAddress(host, port);
    FDSUser user = new FDSUser(username);
    FDSOTP otp = new FDSOTP(user, keyId, keyPath);

    // Authenticate using OTP
    Error error = m_consumer.authenticate(socket, otp);
    if (error != null) {
      throw new LoginException("Authentication failed: " + error.getDescription());
    }
    error = m_consumer.connect();
    if (error != null) {
      throw new LoginException("Connection failed: " + error.getDescription());
    }
    error = m_consumer.login();
    if (error != null) {
      throw new LoginException("Login failed: " + error.getDescription());
    }

  }

  public boolean subscribe(Set<Topic> topics, DataMode dataMode, boolean snapshotRequired)
  {
    // Starts at the set size and subtracts one per failed subscribe, so 2 topics with 1 failure
    // logs "Subscribed to 1 of 2". An empty set gives 0 and returns false without any subscribe
    // call.
    int subscribed = topics.size();
    for (Topic topic : topics) {
      Error subscriptionError = m_consumer.subscribe(topic, dataMode, snapshotRequired);
      if (subscriptionError != null) {
        logger.error("Failed to subscribe topic {} with error {}", topic, subscriptionError);
        subscribed--;
      }
    }

    if (subscribed == 0) {
      logger.error("No topics were succefully subscribed");
      return false;
    }
    logger.info("Subscribed to {} of {}", subscribed, topics.size());
    return true;
  }

  public void unsubscribe(Set<Topic> topics) {
    for (Topic topic : topics) {
      Error unsubError = m_consumer.unsubscribe(topic);
      if (unsubError != null) {
        logger.error("Failed to unsubscribe topic {} with error {}", topic, unsubError);
      }
    }
  }

  /**
   * Dispatches on the calling thread. The call returns only once that thread is interrupted.
   */
  public void blockingDispatchLoop() {
    while (!Thread.currentThread().isInterrupted()) {
      m_consumer.dispatch();
    }
  }

  public void close() {
    m_consumer.close();
  }

  public static void main(String[] args) throws LoginException {
    String host = "";
    int port = 0;
    String username = "";
    String keyId = "";
    Path keyPath = Path.of(""); // Absolute or relative path to the private key file

    // Example topic request
    String topics = "9001|1|USA|FDS, 9002|1|USA|MSFT";
    DataMode mode = DataMode.Delayed;
    boolean requireSnapshot = true;

    MarketExample example = new MarketExample();

    // Use a shutdown hook to close the consumer object
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        // Runs on JVM shutdown, including the System.exit(0) at the end of main and an exception
        // thrown out of main, so the consumer is closed on those paths.
        System.err.println("Shutting down!");
        example.close();
      }
    });


    Set<Topic> parsedTopics = new HashSet<>();
    // Entries that Topic rejects with IllegalArgumentException are logged and skipped, so the set
    // may hold fewer topics than the string lists.
    for (String topic : topics.split(",")) {
      try {
        parsedTopics.add(new Topic(topic));
      } catch (IllegalArgumentException ex) {
        logger.error("Couldn't parse {} with error {}", topic, ex.getMessage());
      }
    }

    try {
      example.connect(host, port, username, keyId, keyPath);
    } catch (LoginException e) {
      // The consumer's threads would keep the process alive; exiting runs the hook that closes it.
      System.err.println(e.getMessage());
      System.exit(1);
    }
    boolean subscribed = example.subscribe(parsedTopics,mode, requireSnapshot);
    if (subscribed) {
      example.blockingDispatchLoop();
    }
    System.exit(0);
  }

}

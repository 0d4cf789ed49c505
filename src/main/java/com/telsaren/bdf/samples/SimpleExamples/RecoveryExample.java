package com.telsaren.bdf.samples.SimpleExamples;

import com.telsaren.bdf.toolkit.Error;
import com.telsaren.bdf.toolkit.Event;
import com.telsaren.bdf.toolkit.FDSOTP;
import com.telsaren.bdf.toolkit.FDSUser;
import com.telsaren.bdf.toolkit.FEConsumer;
import com.telsaren.bdf.toolkit.FEConsumer.DataMode;
import com.telsaren.bdf.toolkit.FEConsumer.DataSource;
import com.telsaren.bdf.toolkit.Topic;
import com.telsaren.message_lib.md.MDMessage;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Recovers past messages for a set of topics between two times, then dispatches until every
 * recovery has completed and all announced messages have arrived.
 */
public class RecoveryExample
{
  // Log4j
  private static final Logger logger = LogManager.getLogger(RecoveryExample.class);


  private FEConsumer m_consumer;

  // Countdown latch, used for tracking how many recoveries are yet to be completed
  private CountDownLatch m_requestCountLatch;

  /**
   * The expected count grows by each error-free MessageCount. The received count grows by one per
   * Recovery message.
   */
  private int m_messageExpectedCount;
  private int m_messageReceivedCount;

  public RecoveryExample() {
    m_consumer = FEConsumer
        .newBuilder()
        .eventCallback((event) -> onEvent(event))
        .build();
    m_consumer.registerDefaultCallback(DataSource.Recovery,(topic,message) -> onMessage(topic, message));

    reset();
  }

  public RecoveryExample(FEConsumer consumer)
  {
    m_consumer = consumer;
    m_consumer.registerDefaultCallback(DataSource.Recovery,
       ( topic, message) -> onMessage(topic, message));
    reset();
  }
  // The onMessage callback will be called for every new message received
  // on any Recovery topic.
  public void onMessage(Topic topic, MDMessage message)
  {
    m_messageReceivedCount++;
    logger.info("Topic: {}\nMessage {}", topic, message);
  }

  // The onEvent callback will be called for every new event received
  // from the connected consumer object
  public void onEvent(Event event) {

    if (event.getError() != null) {
      logger.error("Received event with error {}", event.getError());
    } else {
      logger.info("Received {}", event.toString());
    }

    // Recovery Complete event means that the specific Recovery has finished
    if (event.getCause() == Event.Cause.RecoveryComplete) {
      String topic = event.getData("Topic");
      if (event.getError() == null) {
        // Only error-free RecoveryComplete events add to the expected count, but every
        // RecoveryComplete counts the latch down below.
        m_messageExpectedCount += Integer.valueOf(event.getData("MessageCount"));
        logger.info("Recovery complete for {} with a total of {} messages", topic, event.getData("MessageCount"));
      } else {
        logger.error("Recovery complete error for {} error {}",
            topic, event.getError().getDescription());
      }
      m_requestCountLatch.countDown();
    }
  }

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

  public boolean requestRecovery(Set<Topic> topics,long startTime,long endTime, DataMode dataMode)
  {
    // The latch starts at the set size, and each failed recover call counts it down at once, so
    // only successful requests must complete. An empty set leaves it at 0 and returns false.
    int requested = topics.size();
    // Initializing the countdown latch to the number of topics we want to recover
    m_requestCountLatch = new CountDownLatch(topics.size());

    for (Topic topic : topics) {
      // startTime and endTime are passed to recover unchanged for every topic.
      Error requestError = m_consumer.recover(topic,startTime,endTime,dataMode);
      if (requestError != null) {
        logger.error("Failed to request topic {} with error {}", topic, requestError);

        requested--;
        m_requestCountLatch.countDown();
      }
    }

    if (requested == 0) {
      logger.error("No topics were succefully requested");
      return false;
    }

    logger.info("Succefully requested {} of {}", requested, topics.size());
    return true;
  }

  public void waitForAllMessages() throws InterruptedException
  {
    Thread thread = new Thread(() -> {
      // Messages from one topic can arrive before another topic's RecoveryComplete. For example,
      // topic A completes with 3 and 1 message from B is already in, giving 3 expected and 4
      // received. B then completes with 2, making both 5, and the loop stops.
      while (!Thread.currentThread().isInterrupted()) {
        // Block until all recoveries are complete and all messages are received and processed
        if (m_messageExpectedCount != 0) {
          if (m_requestCountLatch.getCount() == 0 && m_messageExpectedCount == m_messageReceivedCount) {
            break;
          }
        }
        m_consumer.dispatch();
      }
    });
    thread.start();
    m_requestCountLatch.await();
    // If every recovery failed or reported zero messages, the counts can never stop the loop, so
    // the dispatch thread is interrupted.
    if (m_messageExpectedCount == 0) {
      thread.interrupt();
    }
    thread.join();
    logger.info("Stopped dispatching with {} messages received", m_messageReceivedCount);
    // Clears the counters and the latch so the instance can serve another request.
    reset();
  }


  public void close()
  {
    m_consumer.close();
  }
  public void reset()
  {
    m_requestCountLatch = new CountDownLatch(0);
    m_messageExpectedCount = 0;
    m_messageReceivedCount = 0;
  }


  public static void main(String[] args) throws LoginException, InterruptedException
  {
    String host = "";
    int port = 0;
    String username = "";
    String keyId = "";
    Path keyPath = Path.of("");// Absolute or relative path to the private key file

    String topics = "9001|1|USA|FDS, 9002|1|USA|MSFT";
    DataMode mode = DataMode.Delayed;
    // Both values are passed to recover as they are.
    long startTime = 0L; // set prior time
    long endTime = 0L;

    RecoveryExample example = new RecoveryExample();

    // Use a shutdown hook to close the consumer object
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        System.err.println("Shutting down!");
        example.close();
      }
    });

    // Put the topics to request inside a set using the Topic Object
    Set<Topic> parsedTopics = new HashSet<>();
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

    // If every request failed, the latch is already at zero, so waitForAllMessages interrupts its
    // dispatch thread and returns.
    example.requestRecovery(parsedTopics, startTime, endTime, mode);
    example.waitForAllMessages();


    System.exit(0);
  }


}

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
 * Requests one-off snapshots for a set of topics, then dispatches until every snapshot has
 * completed and all the messages those completions announced have arrived.
 */
public class OnDemandSnapshotExample
{
  // Log4j
  private static final Logger logger = LogManager.getLogger(OnDemandSnapshotExample.class);

  private FEConsumer m_consumer;

  // Countdown latch, used for tracking how many snapshots are yet to be completed
  private CountDownLatch m_requestCountLatch;

  /**
   * The expected count grows by each error-free SnapshotCount. The received count grows by one per
   * ODSnapshot message. Dispatching stops when they are equal and the expected count is non-zero.
   */
  private int m_messageExpectedCount;
  private int m_messageReceivedCount;


  public OnDemandSnapshotExample() {
    m_consumer = FEConsumer
        .newBuilder()
        .eventCallback((event) -> onEvent(event))
        .build();

    // Register the onMessage callback, which is used to log the messages
    // This function will get called for every message on a subscribed source
    m_consumer.registerDefaultCallback(DataSource.ODSnapshot, (topic, message) -> onMessage(topic, message));

    // Starts with a zero-count latch, so awaiting it before any request does not block.
    reset();
  }

  public OnDemandSnapshotExample(FEConsumer consumer)
  {
    m_consumer = consumer;
    m_consumer.registerDefaultCallback(DataSource.ODSnapshot, (topic, message) -> onMessage(topic, message));

    reset();
  }

  // The onMessage callback will be called for every new message received
  // on any ODSnapshot topic.
  public void onMessage(Topic topic, MDMessage message)
  {
    m_messageReceivedCount++;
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

    // Every SnapshotComplete counts the latch down once, whether or not it carries an error. Only
    // error-free completions add to the expected count, so counts of 3 and 5 give 8.
    if (event.getCause() == Event.Cause.SnapshotComplete) {
      String topic = event.getData("Topic");
      if (event.getError() == null) {
        // Integer.valueOf throws NumberFormatException if SnapshotCount is null or not a decimal
        // integer.
        m_messageExpectedCount += Integer.valueOf(event.getData("SnapshotCount"));
        logger.info("Snapshot complete for {} with a total of {} messages", topic, event.getData("SnapshotCount"));
      } else {
        logger.error("Snapshot complete error for {} error {}", topic, event.getError().getDescription());
      }
      m_requestCountLatch.countDown();
    }
  }

  public void connect(String host, int port, String username, String keyId, Path keyPath) throws LoginException
  {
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

  public boolean requestSnapshot(Set<Topic> topics, DataMode dataMode)
  {
    // The latch starts at the set size, and each failed request counts it down at once. With 2
    // topics and 1 failure, a single SnapshotComplete releases it. An empty set leaves the latch
    // at 0 and returns false.
    int requested = topics.size();

    // Initializing the countdown latch to the number of snapshots we expect
    m_requestCountLatch = new CountDownLatch(topics.size());

    for (Topic topic : topics) {

      Error requestError = m_consumer.requestSnapshot(topic, dataMode);
      if (requestError != null) {
        logger.error("Failed to request topic {} with error {}", topic, requestError);

        requested--;
        // Failed to request, decrement the latch
        m_requestCountLatch.countDown();
      }
    }

    if (requested == 0) {
      // Nothing was requested
      logger.error("No topics were succefully requested");
      return false;
    }
    logger.info("Succefully requested {} of {}", requested, topics.size());
    return true;
  }

  public void waitForAllMessages() throws InterruptedException
  {

    // Waiting only for the countdown latch to complete will not work in this case.

    // While the countdown latch will be released when all of the snapshots are completed,
    // the consumer may still have snapshot messages to deliver after the fact.
    // This could cause a scenario where some of the messages are only delivered after the dispatch thread has been stopped.

    // To handle this the events are dispatched on a different thread that keeps running after the countdown latch completes.

    Thread thread = new Thread(() -> {
      // Counts are checked before each dispatch so the loop exits as soon as every snapshot has
      // completed and they match. While the expected count is 0, no completion has reported a
      // count yet, so dispatching continues.
      while (!Thread.currentThread().isInterrupted()) {
        // Stop once every snapshot has completed and the expected number of messages has been received.
        // The expected count grows with each snapshot complete event reaching the consumer.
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
    // If every completion failed or reported zero messages, the counts can never stop the loop, so
    // the thread is interrupted instead.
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

    OnDemandSnapshotExample example = new OnDemandSnapshotExample();

    // Use a shutdown hook to close the consumer object
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        System.err.println("Shutting down!");
        example.close();
      }
    });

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
    example.requestSnapshot(parsedTopics, mode);
    example.waitForAllMessages();

    System.exit(0);
  }


}

package com.telsaren.bdf.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Class used to track latencies across the handler, separated into buckets identified by stage and
 *  descriptor which both must be explicitly registered (to ensure thread safety and improve consistency
 *  both during a run and across runs).  Latencies tracked can be of any form, but it is strongly advised
 *  that latencies explicitly measure intervals in milliseconds if possible, and at the least, use an
 *  integral quantity to ensure presence of both sides of the interval and that the intervals are
 *  appropriately comparable.
 * 
 *  The tracker can be started with an interval and the latencies will be processed on that interval (in msec).
 *  Additionally, at any point the latency data can be manually processed as well.
 */
public class LatencyTracker
{
    private static final Logger logger = LogManager.getLogger(LatencyTracker.class);

    /**
     * Maps stage to descriptor to the largest latency seen in the current interval. LinkedHashMap
     * keeps registration order in the log line.
     */
    protected final Map<String, Map<String, AtomicLong>> m_latencies;
    protected volatile boolean m_tracking;
    private Timer m_timer = null;


    public LatencyTracker()
    {
        m_latencies = new LinkedHashMap<>();
        m_tracking = false;
    }


    /** Start tracking process, which will periodic call processing of latencies on a given timer interval
     *
     *  This functionality can also be triggered manually by calling processLatencies() (at which point it is
     *  up to the consumer to wrap these calls with appropriate synchronization to ensure expected behavior)
     *
     * @param interval interval at which in milliseconds to automatically process the latencies
     */
    public synchronized void start(long interval)
    {
        // Checked first so that a bad interval fails before the tracking flag is set.
        if (interval < 1)
            throw new IllegalArgumentException("Interval must be positive: " + Long.toString(interval));

        if (m_tracking)
        {
            logger.debug("Latency tracking cannot be started when it is already in progress");
            return;
        }

        logger.debug("Starting latency tracking with an interval of {} milliseconds", interval);
        m_tracking = true;
        // Clears values left from an earlier run, so the first report covers only the first
        // interval.
        resetLatencies();
        // new Timer() runs on a non-daemon thread, which keeps the JVM alive until stop() is
        // called.
        m_timer = new Timer();
        m_timer.schedule(new ProcessLatencyTask(), interval, interval);
    }


    /** Stop latency tracking, no-op if tracking is not already in progress */
    public synchronized void stop()
    {
        if (!m_tracking)
            return;

        logger.debug("Stopping latency tracking");

        // Values gathered since the last tick are not logged. Measurements made after this point
        // are dropped by the tracking check.
        m_timer.cancel();
        m_timer = null;
        m_tracking = false;
    }


    /** Register a stage to track, if it already exists, this is a no-op
     *
     * @param stage the stage to track latencies for
     */
    public synchronized void registerStage(String stage)
    {
        m_latencies.putIfAbsent(stage, new LinkedHashMap<>());
    }


    /** Register a latency to track for a given stage, if already tracked this is a no-op
     *
     * @param stage the stage with which to associate the descriptor
     * @param descriptor the lateny to track
     */
    public synchronized void registerLatency(String stage, String descriptor)
    {
        registerStage(stage);
        // A descriptor is only counted after it is registered here; measureLatency drops any stage
        // and descriptor pair it does not know.
        m_latencies.get(stage).putIfAbsent(descriptor, new AtomicLong(0L));
    }


    /** Add a latency to the tracker using the given start time and the current system time as end time
     *  Ignored while tracking is not in progress
     *
     * @param stage the stage with which to associate the descriptor
     * @param descriptor the latency descriptor
     * @param start the start time/latency
     */
    public void measureLatency(String stage, String descriptor, long start)
    {
        // Only this overload checks the flag. The protected overload records even while tracking
        // is stopped.
        if (!m_tracking)
            return;

        measureLatency(stage, descriptor, start, System.currentTimeMillis());
    }


    /** Add a latency to the tracker using the given start and end time
     *  This method will ignore any latencies where the end time is before the start time
     *
     * @param stage the stage with which to associate the descriptor
     * @param descriptor the latency descriptor
     * @param start the start time/latency
     * @param end the end time/latency
     */
    protected void measureLatency(String stage, String descriptor, long start, long end)
    {
        if (end < start)
        {
            logger.debug("Received a negative latency for {} at {} - Start: {}, End: {}", descriptor, stage, start, end);
            return;
        }

        // Start 1000 and end 1250 give 250. An end equal to the start records 0.
        long latency = end - start;

        Map<String, AtomicLong> stageLatencies = m_latencies.get(stage);
        if (stageLatencies == null)
        {
            logger.debug("Received latency for unregistered stage {}", stage);
            return;
        }

        AtomicLong currentMaxLatency = stageLatencies.get(descriptor);
        if (currentMaxLatency == null)
        {
            logger.debug("Received latency for unregistered descriptor {} in stage {}", descriptor, stage);
            return;
        }

        // Keeps the maximum: measuring 250 and then 100 leaves 250.
        currentMaxLatency.updateAndGet(current -> latency > current ? latency : current);
    }


    /** Log current latency data and reset it to zero
     */
    protected synchronized void processLatencies()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Latencies (ms): ");
        for (Map.Entry<String, Map<String, AtomicLong>> stageLatencies : m_latencies.entrySet())
        {
            sb.append(" [ ").append(stageLatencies.getKey()).append(" - ");
            for (Map.Entry<String, AtomicLong> latency : stageLatencies.getValue().entrySet())
            {
                AtomicLong val = latency.getValue();
                // Each value is read and cleared in one step, so every report shows the maximum
                // since the previous report.
                sb.append(latency.getKey()).append(": ").append(val.getAndSet(0)).append(", ");
            }

            // Remove last comma
            sb.deleteCharAt(sb.length() - 2);
            // The deletion above removes the comma of the trailing ", ", so "x: 5, " becomes "x: 5
            // " before the bracket. A stage with no descriptors loses its dash instead.
            sb.append("]");
        }


        logger.info(sb);
    }


    /** Reset all tracked latencies to zero
     */
    private void resetLatencies()
    {
        for (Map.Entry<String, Map<String, AtomicLong>> latencies : m_latencies.entrySet())
        {
            for (Map.Entry<String, AtomicLong> latency : latencies.getValue().entrySet())
            {
                latency.getValue().set(0);
            }
        }
    }

    /** Timer task to publish current latency information*/
    private class ProcessLatencyTask extends TimerTask
    {
        @Override
        public void run()
        {
            processLatencies();
        }
    }

}

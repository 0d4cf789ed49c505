package com.telsaren.bdf.util;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/** Class to provide threadsafe notification capabiltiies when an internal
 *  queue achieves a given size or time since first addition
 */
public abstract class NotifyQueue <T>
{
    
    protected LinkedBlockingQueue<T> m_queue;
    private Timer m_queueTimer;
    private volatile long m_timeLimit;
    private volatile int m_sizeLimit;
    /**
     * Set once readyToProcess has run, so the notification fires at most once until drainTo resets
     * the flag. It is only read or written while holding this object's lock.
     */
    private boolean m_notified;


    /** Default constructor; default time and size limits will be 10 milliseconds and 100 elements
     *
     */
    public NotifyQueue()
    {
        // 10 milliseconds and 100 elements.
        this(10, 100);
    }


    /** Constructor with non-default limits
     *
     * @param timeLimit the notification msec. interval from first add to the queue
     * @param sizeLimit the notification number of elements required to be in queue to trigger notify
     */
    public NotifyQueue(long timeLimit, int sizeLimit)
    {
        m_timeLimit = timeLimit;
        m_sizeLimit = sizeLimit;
        m_queue = new LinkedBlockingQueue<>();
        m_queueTimer = new Timer(true);
        m_notified = false;
    }


    /** Add an element to the queue. This has no bound concerns, and will effectively never block
     *
     * @param element the element of type T to add to the queue
     * @return  true if and only if the element was added to this queue, else false
     */
    public synchronized boolean add(T element)
    {
        // The timer starts only when the first element goes into an empty queue. The time limit
        // therefore runs from the oldest waiting element, not the newest.
        if (m_queue.isEmpty())
        {
            resetTimer();
        }

        boolean added = m_queue.offer(element);

        // Checked after the offer, so with a limit of 100 the 100th element triggers the
        // notification.
        if (m_queue.size() >= m_sizeLimit)
        {
            notifyHandler();
        }

        return added;
    }

    
    /** Drains elements from the internal queue into the passed in queue and notification stale data
     *
     * @param receiver the collection receiving the data from the internal queue
     */
    public synchronized void drainTo(Collection<T> receiver)
    {
        m_queue.drainTo(receiver);
        m_notified = false;
        // Cancels the pending timeout. The next add into the empty queue starts a new timer.
        m_queueTimer.cancel();
    }


    /** Get the current time limit before automatically notifying the subscribers
     *
     */
    public long getNotifyTimeLimit()
    {
        return m_timeLimit;
    }


    /** Set the current time limit before automatically notifying the subscribers
     *
     * @param limit the limit (milliseconds) since first add to the queue before notifying
     */
    public void setNotifyTimeLimit(long limit)
    {
        // Applies to the next timer started. A timer that is already running keeps its old delay.
        m_timeLimit = limit;
    }


    /** Get the current size limit before automatically notifying the subscribers
     *
     */
    public int getNotifySizeLimit()
    {
        return m_sizeLimit;
    }


    /** Set the current size limit before automatically notifying the subscribers
     *
     * @param limit the limit (number of elements) since first add to the queue before notifying
     */
    public void setNotifySizeLimit(int limit)
    {
        // Checked on the next add only. Lowering the limit does not notify by itself.
        m_sizeLimit = limit;
    }
    
    
    /** Get queue size
     * @return queue size
     */
    public synchronized int getSize() {
        return m_queue.size();
    }

    
    /** Clear queue */
    public synchronized void clear() {
        m_queue.clear();
        m_queueTimer.cancel();
    }
    
    
    /** Drain the passed notification queue into this queue
     * @param from notification queue providing the data
     */
    public synchronized void drainFrom(NotifyQueue<T> from) {
        // Elements go straight into the internal queue and bypass add's size check. As in add, a
        // queue that was empty starts the timer.
        if (m_queue.isEmpty())
        {
            resetTimer();
        }

        from.drainTo(m_queue);
    }
    
    
    /** Method to handle queue readiness to outside control. Protected client has no knowledge of threading of this call
     *  Client is notified that queue is ready to process.
     */
    protected abstract void readyToProcess();
    
    
    // Notify only if we haven't already notified (and there is data now)
    // this is synchronized so that there is no race condition between the notification and reseting
    // the timer
    // NOTE: This doesn't drain the queue, but it also needs to check if the queue is not empty, as an additional
    //       or sequential add and timer end (putting something in the queue triggers notify if size limit hit)
    private synchronized void notifyHandler()
    {
        // The empty check covers a timer that fires after drainTo or clear has emptied the queue.
        // readyToProcess runs while this lock is held, on either the adding thread or the timer
        // thread.
        if (!m_notified && !m_queue.isEmpty())
        {
            readyToProcess();
            m_notified = true;
        }
    }


    // Reset the timer based upon an empty state (i.e. first element added to internal queue)
    private void resetTimer()
    {
        // A cancelled Timer cannot schedule again, so a new one is created for each timeout. It
        // runs on a daemon thread, so a queue dropped without drainTo or clear ends with the JVM.
        m_queueTimer.cancel();
        m_queueTimer = new Timer(true);
        m_queueTimer.schedule(new NotifyTask(), m_timeLimit);
    }



    // Task to notify handler of a timeout; Note that this task is triggered only once
    // per addition of an element to the queue when no elements are yet present
    // In the aversive case, remaining elements which did not cause the task to trigger
    // will still be add, but do not trigger subsequent timeouts, effectively flushing
    // the queue on interval
    private class NotifyTask extends TimerTask
    {
        @Override
        public void run()
        {
            notifyHandler();
        }
    }
}

package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.errors.InvalidTopicException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * This class abstracts away interaction with the subscribers and workers used for Market Data. It also maintains
 * the current state of subscriptions. The session ID is passed on to the workers and subscribers created by the
 * service.
 */
class MarketDataService {
    /**
     * Given to every worker and subscriber this service creates, so they all share one session.
     */
    private final UUID m_sessionId;
    private MarketDataState m_marketDataState;
    /**
     * Fixed at construction; every subscriber created later is connected to each of these workers.
     */
    private ArrayList<Worker> m_workers;
    private SnapshotMap m_snapshotMap;
    /**
     * Null until connect is called; getSubscriber only connects new subscribers while this is set.
     */
    private String m_host;
    /**
     * Tickets that have no port or one time topic yet; addSubscription moves them to
     * m_marketDataState.
     */
    private SubscriptionMap m_pendingSubscriptions;

    protected enum SubscriptionStatus {
        Inactive,
        PendingSubscribe,
        Active,
        PendingUnsubscribe
    }

    /**
     * Creates a new Market Data Service with the given ID, dispatcher, and worker count.
     * @param sessionId base ID of the service, requires non-null ID
     * @param dispatcher dispatcher for msg sends/processing
     * @param workers number of workers, requires positive value
     */
    public MarketDataService(UUID sessionId, Dispatcher dispatcher, int workers) {
        // A count of zero would leave new subscribers connected to no worker, so only positive
        // counts are accepted.
        if (workers <= 0) {
            throw new IllegalArgumentException("Workers count must be positive: " + Integer.toString(workers));
        }
        m_sessionId = Objects.requireNonNull(sessionId, "Session id can't be null");
        m_host = null;
        m_snapshotMap = new SnapshotMap();
        m_workers = new ArrayList<>(workers);
        for (int i = 0; i < workers; i++) {
            // Workers are numbered 0 to workers - 1 and all write to the same snapshot map this
            // service exposes.
            Worker w = new Worker(m_sessionId, i, dispatcher, m_snapshotMap);
            m_workers.add(w);
        }
        m_marketDataState = new MarketDataState();
        m_pendingSubscriptions = new SubscriptionMap();
    }

    /**
     * Stores the given host and connects all current subscribers to it, each on its own port
     * @param host master host string (without ports), requires non-null
     */
    public void connect(String host) {
        Objects.requireNonNull(host, "Host cannot be null");
        // Stored before connecting so subscribers created afterwards by getSubscriber also connect
        // to this host. Each address is the host plus the subscriber's port, e.g. mdhost and 6001
        // give mdhost:6001.
        m_host = host;
        m_marketDataState.connectSubscribers(m_host);
    }

    /**
     * Disconnects all current subscribers from the master host
     */
    public void disconnect() {
        // Uses the stored host to rebuild each subscriber's address. The host is kept, so
        // subscribers created later still connect to it.
        m_marketDataState.disconnectSubscribers(m_host);
    }

    /**
     * Returns the snapshot map being used by this market data service
     * @return snapshot map instance
     */
    public SnapshotMap getSnapshotMap() {
        return m_snapshotMap;
    }

    /**
     * If there is an existing subscription that would overlap the given topic (i.e., prefix relation exists),
     * the existing subscription topic is returned. Otherwise, null is returned.
     * @param topic topic to check for
     * @return subscription topic that overlaps with topic or null if none exist currently
     */
    public String getOverlappingTopic(String topic) {
        // Only topics in the subscription table are checked, not pending tickets. A prefix match
        // either way counts, equality included: A.B overlaps both A and A.B.C. With several
        // overlaps, hash order decides which one is returned.
        return m_marketDataState.getOverlappingTopic(topic);
    }

    /**
     * Indicates whether or not there is a pending subscription for the given topic and mode.
     * If the subscription is pending, the snapshot flag must be the same for the subscription to be considered
     * a duplicate. This prevents pending out of band snapshots from blocking or blocking snapshots from
     * subscriptions with the out of band flag enabled.
     * Used to prevent duplicate market data subscriptions.
     * @param topic topic of the subscription
     * @param mode data mode of the subscription
     * @param requestSnapshot whether or not out-of-band snapshots were requested
     * @return true if there is a pending subscription for the topic/mode pair, false otherwise
     * @throws InvalidTopicException if the topic is null
     * @throws NullPointerException if the mode is null
     */
    public boolean hasPendingSubscription(String topic, SubscriptionDataMode mode, boolean requestSnapshot) {
        if (topic == null) {
            throw new InvalidTopicException("Topic cannot be null");
        }
        Objects.requireNonNull(mode, "Subscription mode can't be null");
        // A ticket is a duplicate only when topic, mode and snapshot flag all match; the same
        // topic with another mode or flag is not.
        return m_pendingSubscriptions.hasSubscription(topic, mode, requestSnapshot);
    }

    /**
     * Adds a new pending subscription indexed by the given id (or does nothing if it already exists).
     * If either the id or an identical pending subscription for the topic is already in the subscription map,
     * no store will occur.
     * @param id subscription ticket id
     * @param topic topic to subscribe to
     * @param mode data format mode
     * @param requestSnapshot if out-of-band snapshot should be requested for the subscription
     * @throws NullPointerException if the mode or id are null
     * @throws InvalidTopicException if the topic is null or empty
     */
    public void addPendingSubscription(UUID id, String topic, SubscriptionDataMode mode, boolean requestSnapshot) {
        Objects.requireNonNull(id, "Pending subscription id can't be null");
        Objects.requireNonNull(mode, "Subscription mode can't be null");
        // Empty topics are rejected only here; hasPendingSubscription and
        // removePendingSubscriptions reject only null.
        if (topic == null || topic.length() == 0) {
            throw new InvalidTopicException("Topic cannot be null or empty");
        }
        // Neither an existing id nor an identical ticket under another id is overwritten. The call
        // is silent either way, so for a ticket dropped as a duplicate, addSubscription later
        // returns false.
        if (!m_pendingSubscriptions.hasSubscription(id) && !hasPendingSubscription(topic, mode, requestSnapshot)) {
            Subscription s = new Subscription(id, topic, mode, requestSnapshot);
            m_pendingSubscriptions.put(id, s);
        }
    }

    /**
     * Cancels the pending subscription associated with the given id (if it exists)
     * @param id pending subscription ticket id to remove
     * @return true if a pending subscription was removed, false otherwise
     */
    public boolean cancelPendingSubscription(UUID id) {
        // Also drops the id from its topic's index, removing the topic entry when no ids remain.
        return m_pendingSubscriptions.remove(id) != null;
    }


    /**
     * Moves the pending subscription with the given id into the subscription table using the given port and OTT.
     * This also adds a mapping from the OTT to the topic and, if a snapshot was requested, registers the OTT in
     * the snapshot map. The subscription is then subscribed to through the subscriber for the port.
     * @param id subscription ticket id
     * @param port subscriber port for the topic
     * @param oneTimeTopic one time topic to subscribe with, requires non-null
     * @return true if the subscription is added and subscribed, false otherwise
     * @throws NullPointerException if id is null, or if ott is null
     */
    public boolean addSubscription(UUID id, int port, String oneTimeTopic) {
        Objects.requireNonNull(id, "Subscription ID cannot be null");
        Objects.requireNonNull(oneTimeTopic, "One time topic cannot be null");
        // Removing the ticket first means a repeated call with the same id returns false, so a
        // ticket is promoted at most once.
        Subscription s = m_pendingSubscriptions.remove(id);
        if (s == null) {
            return false;
        }
        // Port and one time topic must be set before subscribe, which reads both to pick the
        // subscriber and the topic to subscribe to.
        s.setPort(port);
        s.setOneTimeTopic(oneTimeTopic);
        // The subscription is registered before the subscriber is asked; if subscribe returns
        // false it stays in the tables in PendingSubscribe state.
        m_marketDataState.addSubscription(id, s.getTopic(), s);
        m_marketDataState.addOneTimeTopic(oneTimeTopic, s.getTopic());
        // The snapshot map only holds subscriptions that asked for snapshots; removeSubscription
        // and clearSubscriptions test the same flag before removing.
        if (s.isSnapshotRequested()) {
            m_snapshotMap.addTopic(s.getOneTimeTopic(), s.getTopic());
        }
        return subscribe(s);
    }

    /**
     * Completes a subscription by moving the subscription from PendingSubscribe to Active state.
     * If the subscription is currently marked as PendingUnsubscribe or there is no subscription associated
     * with the topic, then false is returned.
     * @param topic subscription topic
     * @return true if the operation succeeded, false otherwise
     * @throws InvalidTopicException if the topic is null or empty
     * @throws IllegalStateException if the subscription is not in PendingSubscribe state
     */
    public boolean completeSubscription(String topic) {
        if (topic == null || topic.length() == 0) {
            throw new InvalidTopicException("Topic cannot be null or empty");
        }
        Subscription s = m_marketDataState.getSubscription(topic);
        // A confirmation for a subscription already being unsubscribed is ignored rather than
        // treated as an error.
        if (s == null || s.getStatus() == SubscriptionStatus.PendingUnsubscribe) {
            return false;
        }
        // Inactive or already Active subscriptions throw, so confirming the same topic twice is an
        // error.
        if (s.getStatus() != SubscriptionStatus.PendingSubscribe) {
            throw new IllegalStateException("Subscription must be pending before activating");
        }
        s.setStatus(SubscriptionStatus.Active);
        return true;
    }

    /**
     * Unsubscribes the subscription for the given topic (returns false if there is no such subscription).
     * On success the subscription is moved to PendingUnsubscribe status, and the given id is set as its
     * pending unsubscribe id.
     * @param id pending unsubscribe ticket id
     * @param topic subscription topic to unsubscribe
     * @return true if the topic has been set pending unsubscribe, false otherwise
     * @throws IllegalStateException if the subscription is neither pending subscribe nor active
     */
    public boolean setPendingUnsubscribe(UUID id, String topic) {
        // A null or unknown topic finds nothing and returns false.
        Subscription sub = m_marketDataState.getSubscription(topic);
        if (sub == null) {
            return false;
        }
        // Throws if the subscription is Inactive or already PendingUnsubscribe, so a second call
        // for the same topic fails. On a false result the status and unsubscribe id stay
        // unchanged.
        boolean unsubscribed = unsubscribe(sub);
        if (unsubscribed) {
            sub.setPendingUnsubscribeId(id);
        }
        return unsubscribed;
    }

    /**
     * Removes all pending subscriptions for the given topic. Returns true if a removal occurred.
     * @param topic topic of pending subscriptions to remove
     * @return true if subscriptions were removed, false otherwise
     * @throws InvalidTopicException if the topic is null
     */
    public boolean removePendingSubscriptions(String topic) {
        if (topic == null) {
            throw new InvalidTopicException("Topic cannot be null");
        }
        // Drops every ticket for the topic regardless of mode or snapshot flag.
        return m_pendingSubscriptions.removeAll(topic);
    }

    /**
     * Removes the subscription associated with the given topic (if any exist). This marks the subscription
     * as inactive and removes the topic and OTT mappings.
     * @param topic topic of the subscription
     * @throws IllegalStateException if the subscription is not pending subscribe or pending unsubscribe
     */
    public void removeSubscription(String topic) {
        Subscription sub = m_marketDataState.getSubscription(topic);
        if (sub == null) {
            return;
        }
        // The status check runs before any map is touched, so the exception leaves all tables
        // intact. An Active subscription must first go through unsubscribe to reach
        // PendingUnsubscribe.
        if (sub.getStatus() == SubscriptionStatus.PendingSubscribe ||
                sub.getStatus() == SubscriptionStatus.PendingUnsubscribe) {
            // Marked Inactive because callers may still hold this object from
            // getSubscriptionFromTopic or getSubscriptionFromOTT.
            sub.setStatus(SubscriptionStatus.Inactive);
        } else {
            throw new IllegalStateException("Subscription removed unexpectedly");
        }
        if (sub.isSnapshotRequested()) {
            m_snapshotMap.removeTopic(sub.getOneTimeTopic());
        }
        // Removes both the topic and id entries; the one time topic mapping needs its own removal
        // below.
        m_marketDataState.removeSubscription(sub.getTopic());
        m_marketDataState.removeTopic(sub.getOneTimeTopic());
    }

    /**
     * If the subscription ID belongs to a pending subscription, it is cancelled. If it belongs to a subscription
     * still in PendingSubscribe status, that subscription is unsubscribed and removed.
     * @param id subscription ticket id
     * @return true if the subscription is expired, false if there was no action necessary
     */
    public boolean removeSubscriptionOnTimeout(UUID id) {
        // Pending tickets are checked first. An id is never in both tables, since addSubscription
        // takes it out of the pending map before adding it to the state.
        if (cancelPendingSubscription(id)) {
            return true;
        }
        Subscription sub = m_marketDataState.getSubscription(id);
        // Only PendingSubscribe subscriptions time out; Active and PendingUnsubscribe ones are
        // left alone and false is returned.
        if (sub != null && sub.getStatus() == SubscriptionStatus.PendingSubscribe) {
            // The result is ignored: on failure the status stays PendingSubscribe, which
            // removeSubscription still accepts, so the subscription is removed either way.
            unsubscribe(sub);
            removeSubscription(sub.getTopic());
            return true;
        }
        return false;
    }

    /**
     * Gets the subscription associated with the given one time topic. If the one time topic is bad or
     * has expired, null is returned.
     * @param oneTimeTopic OTT used for the subscription
     * @return subscription associated with the OTT, or null if it does not exist
     */
    public Subscription getSubscriptionFromOTT(String oneTimeTopic) {
        if (oneTimeTopic == null) {
            return null;
        }
        return m_marketDataState.getSubscriptionFromOTT(oneTimeTopic);
    }

    /**
     * Gets the subscription associated with the given topic. If there is no subscription for that topic,
     * or the topic is null, then null is returned
     * @param topic topic
     * @return subscription associated with the given topic, or null it does not exist
     */
    public Subscription getSubscriptionFromTopic(String topic) {
        if (topic == null) {
            return null;
        }
        return m_marketDataState.getSubscription(topic);
    }

    /**
     * Removes all subscriptions from the market data service
     */
    public void clearSubscriptions() {
        // Pending tickets were never sent to a subscriber, so they are dropped without
        // unsubscribing.
        m_pendingSubscriptions.clear();
        for (Subscription sub : m_marketDataState.getSubscriptions()) {
            SubscriptionStatus status = sub.getStatus();
            // unsubscribe throws for other states, so only these are unsubscribed; failures are
            // ignored because every table is cleared below.
            if (status == SubscriptionStatus.PendingSubscribe || status == SubscriptionStatus.Active) {
                unsubscribe(sub);
            }
            if (sub.isSnapshotRequested()) {
                m_snapshotMap.removeTopic(sub.getOneTimeTopic());
            }
        }
        // Subscribers per port are kept, so later subscriptions on the same port reuse them and
        // stop still reaches them.
        m_marketDataState.clear();
    }

    /**
     * Stops all workers and subscribers in the service
     */
    public void stop() {
        // Workers are stopped before subscribers; neither is removed from this service.
        for (Worker w : m_workers) {
            w.stop();
        }
        for (Subscriber s : m_marketDataState.getSubscribers()) {
            s.stop();
        }
    }

    /**
     * Moves an inactive subscription to PendingSubscribe and subscribes to its OTT through the subscriber
     * for its port (creating that subscriber if needed)
     * @param sub subscription to subscribe
     * @return true if the subscriber accepted the subscription, false otherwise
     * @throws IllegalStateException if the subscription is not inactive
     */
    private boolean subscribe(Subscription sub) {
        if (sub.getStatus() != SubscriptionStatus.Inactive) {
            throw new IllegalStateException("Subscription must be inactive to start subscription");
        }
        // The status changes even when the subscriber returns false.
        sub.setStatus(SubscriptionStatus.PendingSubscribe);
        Subscriber s = getSubscriber(sub.getPort());
        return s.subscribe(sub.getOneTimeTopic());
    }

    /**
     * Unsubscribes from the subscription's OTT and, if successful, moves it to PendingUnsubscribe
     * @param sub subscription to unsubscribe
     * @return true if the unsubscribe succeeded, false otherwise
     * @throws IllegalStateException if the subscription is neither pending subscribe nor active
     */
    private boolean unsubscribe(Subscription sub) {
        SubscriptionStatus status = sub.getStatus();
        if (status != SubscriptionStatus.PendingSubscribe && status != SubscriptionStatus.Active) {
            throw new IllegalStateException("Subscription can only be unsubscribed if it is pending or active");
        }
        // Not created here: any subscription that went through subscribe already has a subscriber
        // stored for its port.
        Subscriber s = m_marketDataState.getSubscriber(sub.getPort());
        boolean successful = s.unsubscribe(sub.getOneTimeTopic());
        if (successful) {
            sub.setStatus(SubscriptionStatus.PendingUnsubscribe);
        }
        return successful;
    }

    /**
     * Returns the subscriber for the given port. If none exists yet, a new one is created, connected to the
     * host (if known), connected to every worker and stored.
     * @param port subscriber port
     * @return subscriber for the port
     */
    private Subscriber getSubscriber(int port) {
        Subscriber s = m_marketDataState.getSubscriber(port);
        if (s == null) {
            // The index is the current subscriber count, so subscribers are numbered 0, 1, 2 in
            // creation order; none are removed from the port map, so numbers are not reused.
            s = new Subscriber(m_sessionId, m_marketDataState.getSubscriberCount(), m_workers.size());
            // Without a host the subscriber stays unconnected until connect reaches it through
            // connectSubscribers.
            if (m_host != null) {
                s.connect(m_host + ":" + Integer.toString(port));
            }
            // Every worker reads from every subscriber's publisher address.
            for (Worker w : m_workers) {
                w.connect(s.getPublisherAddress());
            }
            m_marketDataState.addSubscriber(s, port);
        }
        return s;
    }

    /**
     * Represents a single subscription.
     * May be used to represent pending subscriptions as well (which will have a null OTT)
     */
    protected class Subscription {
        private final UUID m_id;
        private final String m_topic;
        private final SubscriptionDataMode m_mode;
        private final boolean m_snapshotRequested;
        /**
         * Null, with port 0, while the ticket is pending; addSubscription sets both.
         */
        private String m_ott;
        private int m_port;
        /**
         * Starts Inactive. subscribe moves it to PendingSubscribe, completeSubscription to Active,
         * unsubscribe (from either) to PendingUnsubscribe, and removeSubscription back to
         * Inactive.
         */
        private SubscriptionStatus m_status;
        private UUID m_pendingUnsubscribeId;
        private boolean m_disrupted;

        public Subscription(UUID id, String topic, SubscriptionDataMode mode, boolean snapshotRequested) {
            m_id = id;
            m_topic = topic;
            m_mode = mode;
            m_snapshotRequested = snapshotRequested;
            m_status = SubscriptionStatus.Inactive;
            m_pendingUnsubscribeId = null;
            m_disrupted = false;
        }

        public UUID getId() {
            return m_id;
        }

        /**
         * Returns the pending unsubscribe ID if there is one setup for this subscription. Otherwise, this
         * returns null.
         * @return pending unsubscribe id
         */
        public UUID getPendingUnsubscribeId() {
            return m_pendingUnsubscribeId;
        }

        public String getTopic() {
            return m_topic;
        }

        public String getOneTimeTopic() {
            return m_ott;
        }

        /**
         * Returns the port associated with the subscription
         * @return port
         */
        public int getPort() {
            return m_port;
        }

        public SubscriptionStatus getStatus() {
            return m_status;
        }

        public SubscriptionDataMode getMode() { return m_mode; }

        public boolean isSnapshotRequested() {
            return m_snapshotRequested;
        }

        /**
         * Returns whether or not this subscription is currently marked as disrupted
         * @return true if disrupted, false otherwise
         */
        public boolean isDisrupted() {
            return m_disrupted;
        }

        public void setOneTimeTopic(String ott) { m_ott = ott;}

        /**
         * Sets the subscriber port for this subscription
         * @param port subscriber port
         */
        public void setPort(int port) {
            m_port = port;
        }

        /**
         * Changes the internal status of the subscription
         * @param status status to use
         */
        public void setStatus(SubscriptionStatus status) {
            m_status = status;
        }

        /**
         * Sets the pending unsubscribe ticket ID
         * @param id pending unsubscribe ticket ID
         */
        public void setPendingUnsubscribeId(UUID id) {
            m_pendingUnsubscribeId = id;
        }

        /**
         * Sets whether or not this subscription is marked as disrupted
         * @param disrupted true if disrupted, false otherwise
         */
        public void setDisrupted(boolean disrupted) {
            m_disrupted = disrupted;
        }
    }

    /**
     * Tracks subscribers by port and subscriptions by topic, id and one time topic
     */
    private class MarketDataState {
        /**
         * Entries are never removed from this map; clear leaves it untouched.
         */
        private Map<Integer, Subscriber> m_portSubscribers;
        /**
         * Maps a one time topic to its topic rather than to the subscription, so once the topic
         * entry is removed the OTT lookup returns null.
         */
        private Map<String, String> m_ottTopics;
        private Map<String, Subscription> m_topicSubscriptions;
        /**
         * Holds the same subscriptions as m_topicSubscriptions; removeSubscription keeps the two
         * in step.
         */
        private Map<UUID, Subscription> m_idSubscriptions;

        public MarketDataState() {
            m_portSubscribers = new HashMap<>();
            m_ottTopics = new HashMap<>();
            m_topicSubscriptions = new HashMap<>();
            m_idSubscriptions = new HashMap<>();
        }

        /**
         * Returns the subscriber running on the given port, or null if it does not exist
         * @param port subscriber port
         * @return subscriber assigned to the given port, null if port is unassigned
         */
        public Subscriber getSubscriber(int port) {
            return m_portSubscribers.get(port);
        }

        /**
         * Returns the subscription for the given topic, or null if it does not exist
         * @param topic subscription topic
         * @return subscription associated with the given topic (null if it does not exist)
         */
        public Subscription getSubscription(String topic) {
            return m_topicSubscriptions.get(topic);
        }

        /**
         * Returns the subscription associated with the given ID, or null if it does not exist
         * @param id subscription ticket id
         * @return subscription associated with the ticket id or null if it does not exist
         */
        public Subscription getSubscription(UUID id) {
            return m_idSubscriptions.get(id);
        }

        /**
         * Returns the subscription for the given OTT, or null if it does not exist
         * @param ott one time topic for the subscription
         * @return subscription associated with the given ott, null if it's bad or already expired
         */
        public Subscription getSubscriptionFromOTT(String ott) {
            String topic = m_ottTopics.get(ott);
            if (topic == null) { return null; }
            return m_topicSubscriptions.get(topic);
        }

        /**
         * If there is an existing subscription that would overlap the given topic (i.e., prefix relation exists),
         * the existing subscription topic is returned. Otherwise, null is returned.
         * @param topic topic to check for
         * @return subscription topic that overlaps with topic or null if none exist currently
         */
        public String getOverlappingTopic(String topic) {
            // Hash order decides which match comes first.
            for (String existingTopic : m_topicSubscriptions.keySet()) {
                if (topic.startsWith(existingTopic) || existingTopic.startsWith(topic)) {
                    return existingTopic;
                }
            }
            return null;
        }

        /**
         * Returns collection of subscribers currently in use
         * @return subscribers
         */
        public Collection<Subscriber> getSubscribers() {
            // Live view of the map; adding a subscriber while a caller iterates it would fail that
            // iteration.
            return m_portSubscribers.values();
        }

        /**
         * Returns the number of subscribers currently in use
         * @return subscriber count
         */
        public int getSubscriberCount() {
            return m_portSubscribers.size();
        }

        /**
         * Returns collection of subscriptions currently in use
         * @return subscriptions
         */
        public Collection<Subscription> getSubscriptions() {
            // Live view; clearSubscriptions only changes statuses while iterating and clears the
            // maps after the loop.
            return m_topicSubscriptions.values();
        }

        /**
         * Adds a subscriber associated with the given port to the set
         * @param s subscriber instance
         * @param port subscriber port
         */
        public void addSubscriber(Subscriber s, int port) { m_portSubscribers.put(port, s); }

        /**
         * Adds a subscription associated with the given topic and id into the maps. A separate addition is
         * needed for an associated OTT.
         * @param id subscription ticket id
         * @param topic subscription topic
         * @param sub subscription
         */
        public void addSubscription(UUID id, String topic, Subscription sub) {
            m_topicSubscriptions.put(topic, sub);
            m_idSubscriptions.put(id, sub);
        }

        /**
         * Adds a mapping from the one time topic to the subscription topic (used to get a subscription object from an OTT).
         * @param ott one time topic
         * @param topic subscription topic
         */
        public void addOneTimeTopic(String ott, String topic) {
            // Keys compare by equals, so the copy stored here still matches the one removeTopic
            // builds.
            m_ottTopics.put(new String(ott), topic);
        }

        /**
         * Removes the subscription for the given topic from the map
         * @param topic subscription topic
         */
        public void removeSubscription(String topic) {
            // The id entry is found through the removed subscription, so callers only need the
            // topic.
            Subscription sub = m_topicSubscriptions.remove(topic);
            if (sub != null) {
                m_idSubscriptions.remove(sub.getId());
            }
        }

        /**
         * Removes the OTT mapping associated with the given one time topic
         * @param ott one time topic to remove
         */
        public void removeTopic(String ott) {
            m_ottTopics.remove(new String(ott));
        }

        /**
         * Connects all current subscribers using the same semantics as Subscriber.connect
         * @param host master host
         */
        public void connectSubscribers(String host) {
            for (Map.Entry<Integer, Subscriber> entry : m_portSubscribers.entrySet()) {
                entry.getValue().connect(host + ":" + Integer.toString(entry.getKey()));
            }
        }

        /**
         * Disconnects all current subscribers using the same semantics as Subscriber.disconnect
         * @param host master host
         */
        public void disconnectSubscribers(String host) {
            for (Map.Entry<Integer, Subscriber> entry : m_portSubscribers.entrySet()) {
                entry.getValue().disconnect(host + ":" + Integer.toString(entry.getKey()));
            }
        }

        /**
         * Clears the topic, OTT and id maps
         */
        public void clear() {
            m_ottTopics.clear();
            m_topicSubscriptions.clear();
            m_idSubscriptions.clear();
        }
    }

    /**
     * Maps topics to IDs for pending subscriptions
     */
    private class SubscriptionMap {
        /**
         * Index from topic to ticket ids; a topic is present only while it has at least one id.
         */
        Map<String, Set<UUID>> m_topicToId;
        Map<UUID, Subscription> m_idToSubscription;

        public SubscriptionMap() {
            m_topicToId = new HashMap<>();
            m_idToSubscription = new HashMap<>();
        }

        public Subscription put(UUID id, Subscription sub) {
            // The first id for a topic creates its set; putting it back stores that new set.
            Set<UUID> ids = m_topicToId.getOrDefault(sub.getTopic(), new HashSet<>());
            ids.add(id);
            m_topicToId.put(sub.getTopic(), ids);
            // Returns the previous ticket for the id. addPendingSubscription checks the id first,
            // so no ticket is replaced and no stale id is left in another topic's set.
            return m_idToSubscription.put(id, sub);
        }

        public void clear() {
            m_topicToId.clear();
            m_idToSubscription.clear();
        }

        /**
         * Removes and returns the subscription associated with the given ID, or null if it does not exist
         * @param id subscription ticket id
         */
        public Subscription remove(UUID id) {
            Subscription sub = m_idToSubscription.remove(id);
            if (sub == null) {
                return sub;
            }
            // Returning null from computeIfPresent removes the topic key, which keeps empty sets
            // out of the index.
            m_topicToId.computeIfPresent(sub.getTopic(), (key, value) -> {
                value.remove(id);
                if (value.isEmpty()) {
                    return null;
                }
                return value;
            });
            return sub;
        }

        /**
         * Remove all subscription tickets associated with the given topic. Also returns true if any pending subscriptions exist
         * @param topic topic to use
         */
        public boolean removeAll(String topic) {
            // Empty sets are never kept, so a present key means at least one ticket is removed.
            Set<UUID> ids = m_topicToId.remove(topic);
            if (ids == null) {
                return false;
            }
            for (UUID id : ids) {
                m_idToSubscription.remove(id);
            }
            return true;
        }

        /**
         * Returns true if there is a pending subscription matching the given topic, mode, and snapshot flag.
         * @param topic subscription topic
         * @param mode data mode
         * @param requestSnapshot out of band snapshot flag
         * @return true if there is a pending subscription associated with the topic and mode, false otherwise
         */
        public boolean hasSubscription(String topic, SubscriptionDataMode mode, boolean requestSnapshot) {
            Set<UUID> ids = m_topicToId.get(topic);
            if (ids == null) {
                return false;
            }
            for (UUID id : ids) {
                Subscription sub = m_idToSubscription.get(id);
                if (sub != null) {
                    if (sub.getTopic().equals(topic) && sub.getMode() == mode && sub.isSnapshotRequested() == requestSnapshot) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Indicates whether or not a pending subscription with the given id exists
         * @param id subscription id
         * @return true if the subscription id exists, false otherwise
         */
        public boolean hasSubscription(UUID id) {
            return m_idToSubscription.containsKey(id);
        }
    }
}

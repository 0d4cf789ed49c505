/*
 * Holds the topics, data sources and timeout for a dispatch. Each public constructor forwards to
 * the private one, which copies its inputs into sets. The protected getters turn these sets into
 * the internal string and data-source forms, giving null where no filter applies.
 */
package com.telsaren.bdf.toolkit;

import com.telsaren.bdf.toolkit.internal.DispatchMessageQueue;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class DispatchOptions {
    private static final long DEFAULT_TIMEOUT = 0;

    private final Set<FEConsumer.DataSource> sources;
    private final Set<Topic> topics;
    private final long timeout;

    public DispatchOptions() {
        this(DEFAULT_TIMEOUT, null, null);
    }

    public DispatchOptions(long timeout) {
        this(timeout, null, null);
    }

    public DispatchOptions(Collection<FEConsumer.DataSource> dataSources, Collection<Topic> topics) {
        this(DEFAULT_TIMEOUT, topics, dataSources);
    }

    public DispatchOptions(FEConsumer.DataSource source, Topic... topics) {
        this(DEFAULT_TIMEOUT, Arrays.asList(topics), Arrays.asList(source));
    }

    public DispatchOptions(Topic... topics) {
        this(DEFAULT_TIMEOUT, Arrays.asList(topics), null);
    }

    public DispatchOptions(FEConsumer.DataSource... dataSources) {
        this(DEFAULT_TIMEOUT, null, Arrays.asList(dataSources));
    }

    private DispatchOptions(long timeout, Collection<Topic> topics, Collection<FEConsumer.DataSource> sources) {
        this.timeout = timeout;
        // A null collection becomes an empty set. LinkedHashSet drops duplicates and keeps the
        // order in which items were given, so topics (A, B, A) is stored as {A, B}.
        this.topics = topics == null ? new LinkedHashSet<>() : new LinkedHashSet<>(topics);
        this.sources = sources == null ? new LinkedHashSet<>() : new LinkedHashSet<>(sources);
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Returns the stored set itself, not a copy, so changes made through it also change what
     * getTopicStrings reports later.
     */
    public Set<Topic> getTopics() {
        return topics;
    }

    public Set<FEConsumer.DataSource> getDataSources() {
        return sources;
    }

    protected Set<String> getTopicStrings() {
        // An empty topic set gives null rather than an empty set.
        if (topics.size() == 0) {
            return null;
        }
        return topics.stream()
                .map(topic -> topic.getTopic().toString())
                .collect(Collectors.toSet());
    }

    protected Set<DispatchMessageQueue.DataSource> getInternalDataSources() {
        // An empty set and any set that holds All both give null, so {All, X} gives the same
        // result as {}.
        if (sources.size() == 0 || sources.contains(FEConsumer.DataSource.All)) {
            return null;
        }
        return sources.stream()
                .map(source -> source.dataSource)
                .collect(Collectors.toSet());
    }
}

/*
 * An in-memory Raft-style log of LogEntry objects, each addressed by an absolute index equal to
 * its list position plus indexRef, which starts at 0 and is never changed here. New entries come
 * either unchecked through add or through addLog, which first checks that the previous entry's
 * term matches and truncates any conflicting tail. commit then applies commands in index order up
 * to the given commit index and tracks progress in appliedIndex.
 */
package com.cyderel.cluster;

import com.cyderel.common.lang.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicatedLogStore {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(ReplicatedLogStore.class);

    /**
     * Entries in append order; list position plus indexRef gives the absolute index.
     */
    private List<LogEntry> replicatedLog;

    /** Index reference offset **/
    private long indexRef;

    /**
     * Highest index that commit has applied. It starts at 0, so commit begins with index 1 and the
     * entry at index 0 is never applied.
     */
    private long appliedIndex;

    public ReplicatedLogStore() {
        this.replicatedLog = new ArrayList<>();
        this.indexRef = 0;
        this.appliedIndex = 0;
    }

    /**
     * An empty log gives indexRef - 1, which is -1 while indexRef is 0.
     */
    public long getLastIndex() {
        return replicatedLog.size() - 1 + indexRef;
    }

    public boolean hasEntry(long index) {
        return get(index) != null;
    }

    /**
     * An index before the first or past the last entry returns null.
     */
    public LogEntry get(long index) {
        int offset = getIndexOffSet(index);
        return (offset >= 0 && offset < replicatedLog.size()) ? replicatedLog.get(offset) : null;
    }

    public LogEntry getLastEntry() {
        return replicatedLog.size() > 0
            ? replicatedLog.get(replicatedLog.size() - 1)
            : null;
    }

    /**
     * -1 when the log is empty.
     */
    public int getLastIndexTerm() {
        return getLastEntry() != null ? getLastEntry().getTerm() : -1;
    }

    /**
     * Returns (-1, -1) for an empty log, matching getLastIndexTerm.
     */
    public Pair<Long, Integer> getLastIndexAndTerm() {
        long lastIndex = getLastIndex();
        return lastIndex >= 0
            ? Pair.of(lastIndex, get(lastIndex).getTerm())
            : Pair.of(-1L, -1);
    }

    public Pair<Long, Integer> getIndexAndTerm(long index) {
        return index >= 0
            ? Pair.of(index, get(index).getTerm())
            : Pair.of(-1L, -1);
    }

    /**
     * Appends only when prevIndex exists and holds prevTerm; any entries after prevIndex are
     * dropped first so the new ones follow it directly. An empty store rejects every call because
     * hasEntry fails, so the first entry has to come through add. Example: with entries 0..4 and a
     * matching prevIndex 2, entries 4 and 3 are removed, then the new ones are appended.
     */
    public boolean addLog(
        long prevIndex,
        int prevTerm,
        List<LogEntry> entries) {
        if (hasEntry(prevIndex) && prevTerm == get(prevIndex).getTerm()) {
            if (hasEntry(prevIndex + 1))
                deleteAllAfter(prevIndex);
            replicatedLog.addAll(entries);
            return true;
        } else {
            LOGGER.info(
                "Unable to append log entries; prevIndex={}, prevTerm={}, prevEntry={}",
                prevIndex, prevTerm, get(prevIndex));
            return false;
        }
    }

    /**
     * Removes entries from the tail down to index + 1, comparing list positions with index; the
     * two agree while indexRef is 0.
     */
    private void deleteAllAfter(long index) {
        int lastIndex = replicatedLog.size() - 1;
        while (lastIndex > index) {
            replicatedLog.remove(lastIndex--);
        }
    }

    /**
     * Appends without checks and returns the list position, which equals the absolute index while
     * indexRef is 0.
     */
    public long add(LogEntry entry) {
        Objects.requireNonNull(entry, "LogEntry is null");
        replicatedLog.add(entry);
        return replicatedLog.size() - 1;
    }

    private int getIndexOffSet(long absolute) {
        return (int) (absolute - indexRef);
    }

    /**
     * from is inclusive and to is exclusive; the result is a subList view backed by the log, not a
     * copy.
     */
    public List<LogEntry> getEntries(long from, long to) {
        return replicatedLog.subList(getIndexOffSet(from), getIndexOffSet(to));
    }

    /**
     * Applies entries from appliedIndex + 1 up to commitIndex in order. A command that fails is
     * logged and passed over, as every node fails it alike; it is not attempted again.
     */
    public void commit(long commitIndex) {
        LOGGER.trace("Commiting index range:{}-{}", appliedIndex, commitIndex);
        // Example: appliedIndex 0 and commitIndex 3 apply entries 1, 2 and 3 and leave
        // appliedIndex at 3; a commitIndex at or below appliedIndex applies nothing.
        for (; appliedIndex < commitIndex; appliedIndex++) {
            try {
                get(appliedIndex + 1).getCommand().apply();
            } catch (Exception e) {
                LOGGER.error(
                    "Unexpected error occurred while applying command:{}",
                    get(appliedIndex + 1), e);
            }
        }
    }

    public long getAppliedIndex() {
        return appliedIndex;
    }

}

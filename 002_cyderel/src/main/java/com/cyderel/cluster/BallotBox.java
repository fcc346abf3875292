/*
 * Collects vote responses for one candidate and term and counts the granted ones. deposit and
 * ballotCount both synchronize on the instance, so deposits from several threads are serialized
 * against counting.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.PeerNode;
import com.cyderel.common.lang.ThreadSafe;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class BallotBox {
		private static final Logger LOGGER = LoggerFactory.getLogger(BallotBox.class);
		private PeerNode candidate;
		private long term;
		private Set<RequestVoteResponse> ballots;
		private long startTime;
		
		public BallotBox(PeerNode candidate, long term) {
			this.candidate = candidate;
			this.term = term;
			this.ballots = new HashSet<RequestVoteResponse>();
		}
		
		public synchronized int ballotCount() {
			return (int) ballots
					.stream()
					.filter(v -> v.isVoteGranted())
					.count();
		}
		
		public synchronized void deposit(RequestVoteResponse ballot) {
			Objects.requireNonNull(ballot, "ballot is null");
			// Ballots from any other term are logged and dropped. For example, for term 4, three
			// term-4 ballots with two granted give ballotCount 2, while a term-5 ballot changes
			// nothing.
			if (this.term == ballot.getTerm()) {
				ballots.add(ballot);
			} else {
				LOGGER.warn("Invalid ballot for candidate {} and term {}:{}", candidate, term, ballot);
			}
		}

		public PeerNode getCandidate() {
			return candidate;
		}

		public long getTerm() {
			return term;
		}

		public long getStartTime() {
			return startTime;
		}	
	}

/*
 * Builds a chain of numbered vertices, each wrapping one task turned into a Callable, numbered
 * from 1 upward. startWith adds vertex 1 from a supplier and returns an ExecutionStage for number
 * 2. Each stage call adds the vertex for its own number and returns a stage for the next one, so a
 * fluent chain adds vertices 1, 2, 3 in order. add finds the vertex one number lower and links the
 * new vertex after it. Each vertex wraps its callables in Executable tasks that report completion
 * back to that vertex.
 */
package com.cyderel.common.lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectAcyclicGrpah implements ExecutionListener<DirectAcyclicGrpah.Vertex<?, ?>> {

	private final static Logger LOGGER = LoggerFactory.getLogger(DirectAcyclicGrpah.class);

	/**
	 * First vertex of the singly linked chain; it stays null until a vertex with seq 1 is added.
	 */
	private Vertex<?, ?> head;

	public <V, O> ExecutionStage<? extends O, V> startWith(Supplier<O> s) {
		thenSupplier(s, 1);
		// The supplier took seq 1, so the next stage adds seq 2; calling startWith again on a
		// non-empty graph throws from add.
		return new ExecutionStage<>(2);
	}

	<O> void thenSupplier(Supplier<O> s, int seq) {
		Callable<O> call = CallableWrapper.wrap(s);
		add(seq, new Vertex<>(seq, Arrays.asList(call)));
	}

	<I> void thenConsumer(Consumer<I> c, int seq) {
		// Only a supplier can start the chain: this rejects an empty graph and seq 1.
		if (head == null || seq == 1) {
			throw new IllegalArgumentException("Consumer can not be the first vertex");
		}
		Callable<Void> call = CallableWrapper.wrap(c);
		add(seq, new Vertex<>(seq, Arrays.asList(call)));

	}

	<T, R> void thenFunction(Function<T, R> f, int seq) {
		if (head == null || seq == 1) {
			throw new IllegalArgumentException("Function can not be the first vertex");
		}
		Callable<R> call = CallableWrapper.wrap(f);
		add(seq,new Vertex<>(seq,Arrays.asList(call)));
	}

	private <I,O> void add(int seq, Vertex<I,O> vertex) {
		if (seq < 1) {
			throw new IllegalArgumentException("Invalid vertex seq:" + seq);
		}
		if (head == null) {
			if (seq != 1) {
				throw new IllegalArgumentException("Invalid seq:" + seq + ";DAG head vertex is null ");
			}
			head = vertex;
		} else {
			Vertex<?, ?> v = head;
			// Stops at the tail or at the first vertex numbered seq - 1 or higher; with chain 1->2
			// and seq 3 it stops at vertex 2 and links there.
			while (v.next != null && v.seq < seq - 1) {
				v = v.next;
			}
			// With chain 1->2, seq 5 stops at vertex 2, and 2 != 4 throws; re-adding an existing
			// seq links at its predecessor and drops that vertex and everything after it.
			if (v.seq != seq - 1) throw new IllegalArgumentException("Seq:" + seq + " is not found in DAG");
			v.next = vertex;
		}
	}

	@Override
	public void finished(Vertex<?, ?> e) {
		System.out.println("DAG finished");
	}

	@Override
	public void cancelled(Vertex<?, ?> e) {
		System.out.println("DAG Cancelled");
	}

	public String print() {
		StringBuilder sb = new StringBuilder("DAG:");
		Vertex<?, ?> h = head;
		// The head is written without an arrow, so two vertices print as "DAG:vertex{1,
		// 1}->vertex{2, 1}".
		if (h != null) {
			sb.append(h.toString());
			h = h.next;
		}
		while (h != null) {
			sb.append("->").append(h.toString());
			h = h.next;
		}
		return sb.toString();
	}

	static class Vertex<I, O> implements ExecutionListener<Executable<I, O>> {
		private int seq;
		private Collection<Executable<I, O>> executables = new ArrayList<>();
		private Vertex<?, ?> next;

		public Vertex(int seq, Collection<Callable<O>> s) {
			this.seq = seq;
			// Each Executable gets this vertex as parent, so its done() calls reach this vertex's
			// finished or cancelled.
			s.forEach(v -> executables.add(new Executable<>(v, this)));
		}

		@Override
		public void finished(Executable<I, O> e) {
			LOGGER.trace("Completed signal from: {}", e);
		}

		@Override
		public void cancelled(Executable<I, O> e) {
			LOGGER.trace("Cancelled signal from: {}", e);
			System.out.println("Comaaaaaa");
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("vertex{").append(seq)
					.append(", ").append((executables == null ? 0 : executables.size()))
					.append("}").toString();
		}

	}

	/**
	 * Inner class bound to its graph; seq is the number the next added vertex receives.
	 */
	class ExecutionStage<I, O> {
		private int seq;

		public ExecutionStage(int seq) {
			this.seq = seq;
		}

		public <V> ExecutionStage<? extends O, V> thenRunSupplier(Supplier<O> s) {
			DirectAcyclicGrpah.this.thenSupplier(s, this.seq);
			return new ExecutionStage<>(this.seq + 1);
		}

		public <V> ExecutionStage<? extends O, V> thenRunFunction(Function<I, O> f) {
			DirectAcyclicGrpah.this.thenFunction(f, seq);
			return new ExecutionStage<>(seq + 1);
		}

		public <V> ExecutionStage<? extends O, V> thenRunConsumer(Consumer<I> c) {
			DirectAcyclicGrpah.this.thenConsumer(c, seq);
			return new ExecutionStage<>(seq + 1);
		}

	}
}

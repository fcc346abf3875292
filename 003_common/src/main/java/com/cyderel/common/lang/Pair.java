/*
 * An immutable two-value tuple made only through of(); equality and hash code combine both
 * components, and either component may be null.
 */
package com.cyderel.common.lang;

import java.util.Objects;

public final class Pair<A, B> {

    private final A first;

    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and Pair is final, so equals stays symmetric; only the
        // values are compared, so pairs with different type arguments but equal values are equal.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}

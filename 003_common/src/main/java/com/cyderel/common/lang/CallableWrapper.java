/*
 * Turns Function, Consumer and Supplier values into Callable objects, so code written against
 * those interfaces can go wherever a Callable is expected. The three wrap methods are
 * package-private, and whatever the wrapped call throws comes out of call unchanged.
 */
package com.cyderel.common.lang;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class CallableWrapper {

    /**
     * Null is rejected at wrap time rather than later inside call.
     */
    static <T, R> Callable<R> wrap(Function<T, R> f) {
        Objects.requireNonNull(f, "Function is null");
        return new Callable<R>() {
            private T input;

            @Override
            public R call() throws Exception {
                return f.apply(input);
            }


        };
    }

    /**
     * The Callable returns null after the consumer runs, since Callable<Void> still needs a return
     * value.
     */
    static <T> Callable<Void> wrap(Consumer<T> c) {
        Objects.requireNonNull(c, "Consumer is null");
        return new Callable<Void>() {
            private T input;

            @Override
            public Void call() throws Exception {
                c.accept(input);
                return null;
            }
        };
    }

    /**
     * Each call invokes the supplier again; no result is kept between calls.
     */
    static <T> Callable<T> wrap(Supplier<T> s) {
        Objects.requireNonNull(s, "Supplier is null");
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                return s.get();
            }
        };
    }

}

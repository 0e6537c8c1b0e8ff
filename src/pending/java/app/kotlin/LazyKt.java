/*
 * Static entry points that forward to the LazyCore and LazyBase factories, so callers obtain a
 * Lazy through one class.
 */
package app.kotlin;

import functions.Initializer;

public final class LazyKt extends LazyBase {
    public static <T> Lazy<T> lazy(Initializer block) {
        return LazyCore.lazy(block);
    }

    public static <T> Lazy<T> lazyWithMode(LazyMode mode, Initializer block) {
        return LazyCore.lazyWithMode(mode, block);
    }

    /**
     * Hides the inherited static of with the same behaviour by delegating to it.
     */
    public static <T> Lazy<T> of(T value) {
        return LazyBase.of(value);
    }
}

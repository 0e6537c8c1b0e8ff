/*
 * Adds a factory that wraps a given value in an InitializedLazy.
 */
package app.kotlin;

class LazyBase extends LazyCore {
    public static <T> Lazy<T> of(T value) {
        return new InitializedLazy<>(value);
    }
}

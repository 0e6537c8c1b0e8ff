/*
 * Stateless singleton; the private constructor leaves INSTANCE as the only object.
 */
package app.kotlin;

public final class Placeholder {
    public static final Placeholder INSTANCE = new Placeholder();
    private Placeholder() {
    }
}

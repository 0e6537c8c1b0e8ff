/*
 * Stateless singleton whose text form is always the fixed string kotlin.Unit.
 */
package app.kotlin;

public final class Unit {
    public static final Unit INSTANCE = new Unit();
    private Unit() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}

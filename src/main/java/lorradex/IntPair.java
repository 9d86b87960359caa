/*
 * Immutable pair of int values held in public final fields.
 */
package lorradex;

public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}

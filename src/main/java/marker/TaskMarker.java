/*
 * Empty marker interface with no methods; implementing it adds no behaviour.
 */
package marker;

public interface TaskMarker {
}

/*
 * A single, eagerly created holder of an id-keyed SparseArray of registered entries.
 */
package registry;

import android.util.SparseArray;

public final class HandlerRegistry {

    public static final HandlerRegistry instance = new HandlerRegistry();

    public final SparseArray entries = new SparseArray<>();
}

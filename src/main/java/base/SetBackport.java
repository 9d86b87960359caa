/*
 * Wraps Set.of for one, five and six elements, giving immutable sets that, as Set.of does, throw
 * on a null or duplicate element.
 */
package base;

import java.util.Set;

public final class SetBackport {

    public static Set of(Object object) {
        return Set.of(new Object[]{object});
    }

    public static Set of(Object object, Object object2, Object object3, Object object4, Object object5) {
        return Set.of(new Object[]{object, object2, object3, object4, object5});
    }

    public static Set of(Object object, Object object2, Object object3, Object object4, Object object5, Object object6) {
        return Set.of(new Object[]{object, object2, object3, object4, object5, object6});
    }

}

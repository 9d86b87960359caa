/*
 * Holds a static, initially null, untyped list of peers shared process-wide.
 */
package obdatec;

import java.util.ArrayList;

public abstract class DiscoveredPeers {
    public static ArrayList peers;
}

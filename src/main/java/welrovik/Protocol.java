/*
 * Holds the two-byte "BT" magic, the same text that BtCmdParser checks at the start of a frame.
 */
package welrovik;

import java.nio.charset.StandardCharsets;

public abstract class Protocol {
    public final static byte[] BT_PREFIX = "BT".getBytes(StandardCharsets.UTF_8);
}

/*
 * Holds one fixed UUID, parsed once when the class loads, in a non-final static field.
 */
package constants;

import java.util.UUID;

public abstract class UuidConstants {
    public static UUID sppUuid = UUID.fromString("fa160f66-2025-0415-1401-ab438656863f");
}

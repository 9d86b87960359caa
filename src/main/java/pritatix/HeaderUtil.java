package pritatix;

import java.nio.charset.StandardCharsets;

public abstract class HeaderUtil {

  public static final int HEADER_LENGTH = "BT".getBytes(StandardCharsets.UTF_8).length;

  public static int readVersion(byte[] headPacket) {
    // the version byte sits one byte after the header
    int versionIndex = HEADER_LENGTH + 1;
    byte[] versionBytes = new byte[1];
    System.arraycopy(headPacket, versionIndex, versionBytes, 0, 1);
    return versionBytes[0];
  }
}

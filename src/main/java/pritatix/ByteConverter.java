/*
 * Static helpers that convert between primitive values and byte arrays in a chosen byte order,
 * plus UTF-8 decoding and array concatenation.
 */
package pritatix;

import java.nio.ByteOrder;

import kotlin.text.Charsets;

public abstract class ByteConverter {

  /**
   * Used by longToBytes, which takes no order argument.
   */
  public static final ByteOrder DEFAULT_ORDER = ByteOrder.LITTLE_ENDIAN;

  /**
   * Reads only bytes[0] and bytes[1]; e.g. little-endian {0x34, 0x12} gives 0x1234.
   */
  public static short bytesToShort(byte[] bytes, ByteOrder byteOrder) {
    int high;
    int low;
    if (ByteOrder.LITTLE_ENDIAN == byteOrder) {
      low = bytes[0] & 0xff;
      high = bytes[1] & 0xff;
    } else {
      low = bytes[1] & 0xff;
      high = bytes[0] & 0xff;
    }
    return (short) (high << 8 | low);
  }

  public static int bytesToInt(byte[] bytes, ByteOrder byteOrder) {
    int value = 0;
    for (int i = 0; i < bytes.length; i++) {
      // Little-endian walks the array from its last byte, so the most significant byte is shifted
      // in first; e.g. {0x78, 0x56, 0x34, 0x12} gives 0x12345678. Arrays longer than 4 bytes keep
      // only the last 4 bytes shifted in.
      int index = ByteOrder.LITTLE_ENDIAN == byteOrder ? bytes.length - 1 - i : i;
      value = value << 8 | (bytes[index] & 0xff);
    }
    return value;
  }

  /**
   * Only the low 16 bits of i are written; any higher bits are dropped.
   */
  public static byte[] shortToBytes(int i, ByteOrder byteOrder) {
    byte[] result = new byte[2];
    if (ByteOrder.LITTLE_ENDIAN == byteOrder) {
      result[0] = (byte) (i & 0xff);
      result[1] = (byte) ((i >> 8) & 0xff);
    } else {
      result[1] = (byte) (i & 0xff);
      result[0] = (byte) ((i >> 8) & 0xff);
    }
    return result;
  }

  public static byte[] intToBytes(int intValue, ByteOrder byteOrder) {
    if (ByteOrder.LITTLE_ENDIAN == byteOrder) {
      return new byte[]{
          (byte) (intValue & 0xff),
          (byte) ((intValue >> 8) & 0xff),
          (byte) ((intValue >> 16) & 0xff),
          (byte) ((intValue >> 24) & 0xff)
      };
    } else {
      return new byte[] {
          (byte) ((intValue >> 24) & 0xff),
          (byte) ((intValue >> 16) & 0xff),
          (byte) ((intValue >> 8) & 0xff),
          (byte) (intValue & 0xff)
      };
    }
  }

  /**
   * Writes the low byte first in little-endian order, shifting 8 bits per step across all 8 bytes.
   */
  public static byte[] longToBytes(long longValue) {
    ByteOrder byteOrder = DEFAULT_ORDER;
    byte[] byteArray = new byte[Long.BYTES];
    if (ByteOrder.LITTLE_ENDIAN == byteOrder) {
      for (int index = 0; index < Long.BYTES; index++) {
        byteArray[index] = (byte) (longValue & 0xFF);
        longValue = longValue >> 8;
      }
    } else {
      for (int index = Long.BYTES - 1; index >= 0; index--) {
        byteArray[index] = (byte) (longValue & 0xFF);
        longValue = longValue >> 8;
      }
    }
    return byteArray;
  }

  public static String bytesToString(byte[] bytesValue) {
    return new String(bytesValue, Charsets.UTF_8);
  }

  /**
   * Null arguments are skipped in both passes, so concat(a, null) returns a copy of a, and a call
   * with no arrays returns an empty array.
   */
  public static byte[] concat(byte[]... arrays) {
    int totalLength = 0;
    for (byte[] array : arrays) {
      if (array != null) {
        totalLength += array.length;
      }
    }
    byte[] result = new byte[totalLength];
    int currentIndex = 0;
    for (byte[] array : arrays) {
      if (array != null && array.length > 0) {
        System.arraycopy(array, 0, result, currentIndex, array.length);
        currentIndex += array.length;
      }
    }
    return result;
  }
}

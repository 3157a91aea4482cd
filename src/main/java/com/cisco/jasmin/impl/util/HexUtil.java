package com.cisco.jasmin.impl.util;

/**
 * This class provides methods to convert byte arrays into Strings
 * in hexadecimal format and get Strings from the short and integer values.
 */
public final class HexUtil {

  private HexUtil() {} // disallow
  
  /**
   * Returns a String representing the specified number
   * of bytes of byte data in hexadecimal format. Each two digits
   * represents a byte. The separator specifies a symbol to be
   * added between the bytes. If the length is not positive an
   * empty String is returned.
   * @param data the byte array to be converted.
   * @param len the number of bytes from the byte array to
   * be converted.
   * @param separator the separator between the bytes in the hexadecimal
   * string. If the separator is Character.MIN_VALUE no separator is
   * added.
   * @return a String representing the specified byte array in
   * the hexadecimal format.
   * @exception NullPointerException the data is null.
   */
   public static String toHexString(byte[] data, int len, char separator) {
    if (data == null) {
      throw new NullPointerException("illegal null data");
    }

    if (len <= 0) {
      return "";
    }

    // Room for two digits and one separator per byte.
    StringBuffer sb = new StringBuffer(3*len);

    // len must not exceed data.length, or an ArrayIndexOutOfBoundsException is thrown.
    for (int i = 0; i < len; i++) {
      appendHexByte(sb, data[i]);

      // No separator follows the last byte: {0x0A, (byte)0xFF} with len 2 and ':' gives "0a:ff".
      if ((i != len - 1) && (separator != Character.MIN_VALUE)) {
        sb.append(separator);
      }
    }

    return sb.toString();
  }

  /**
   * Adds the byte value to the specified String Buffer
   * in the hexadecimal from.
   * @param sb the StringBuffer to be modified.
   * @param value the integer value to be added. Only the lower
   * eight bits of the value will be appended to the buffer.
   * The hexadecimal string will contain two digits.
   * @exception NullPointerException the specified String Buffer
   * is null.
   */
   public static void appendHexByte(StringBuffer sb, int value) {
    if (sb == null) {
      throw new NullPointerException("illegal null sb");
    }

    // Masking stops sign extension, so (byte)-1 gives "ff" rather than "ffffffff".
    int tmp = (value & 0xff);
    if (tmp <= 0x0f) {
      sb.append('0');
    }

    sb.append(Integer.toHexString(tmp));
  }

  /**
   * Returns a hexadecimal String representation of the passed int value.
   * @param value The value to convert to a String.
   * @return the hexadecimal String representation.
   */
  public static String intToHex(int value) {
    return toHexString(value, 8);
  }

  /**
   * Returns a hexadecimal String representation of the lower two bytes
   * from the passed int value.
   * @param value The value to convert to a String.
   * @return the hexadecimal String representation.
   */
  public static String shortToHex(int value) {
    // Masking drops the upper bytes, so -1 gives "ffff".
    return toHexString(value & 0xFFFF, 4);
  }

  /**
   * Returns a String representation of this int using the
   * specified number of hex digits (if the passed in value will fit).
   * @param value the int value to be converted to Hex String.
   * @param len the number of hex digits to use (from 0 to 8).
   */
  public static String toHexString(int value, int len) {
    String tmp = Integer.toHexString(value);
    // Longer results are returned whole, never cut, and a negative int always has 8 digits. For
    // example, (255, 4) gives "00ff".
    if (tmp.length() >= len) {
      return tmp;
    }
    int i = len - tmp.length();
    // A len above 8 with a short value reaches the fallback text instead of padding.
    switch (i) {
    case 1: return "0" + tmp;
    case 2: return "00" + tmp;
    case 3: return "000" + tmp;
    case 4: return "0000" + tmp;
    case 5: return "00000" + tmp;
    case 6: return "000000" + tmp;
    case 7 : return "0000000" + tmp;
    }
    // this should not occur
    return "Invalid value=" + tmp + ", len=" + len;
  }
}

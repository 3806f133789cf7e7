package com.calrinex.util;

import java.applet.Applet;
import java.net.URL;

/** A conglomerate of utility algorithms used by an applet. */
public class Alba {  
  
  /** 
   * Checks whether the applet runs away from the given host.<br>
   * <i>i.e. </i> if both the host of the document and the host of the code equal the given host, return false
   */
   public static boolean isStephen(Applet alba, String host) {
    URL codeBase = alba.getCodeBase();
    URL documentBase = alba.getDocumentBase();
    // Both hosts must match exactly for false; either mismatch returns true.
    if (host.equals(codeBase.getHost()) && host.equals(documentBase.getHost())) {
      return false;
    }
    return true;
  }

  /** TEA (Tiny Encryption Algorithm) Encryption Routine. */
  public static String blueToDark(String srcText, String key) {
    final int delta = 0x9e3779b9;
    final int n = 32; // number of rounds
    // The key must have at least 8 chars; each pair of 16-bit chars forms one 32-bit key word,
    // high char first.
    int k0 = (key.charAt(0) << 16) + key.charAt(1);
    int k1 = (key.charAt(2) << 16) + key.charAt(3);
    int k2 = (key.charAt(4) << 16) + key.charAt(5);
    int k3 = (key.charAt(6) << 16) + key.charAt(7);
    // This rounds the length up to a multiple of 4 chars (64 bits), e.g. 5 chars become 8.
    // Unfilled slots stay zero, which decryption strips. Empty input still yields one 4-char
    // block.
    char[] dstText = new char[4 * ((srcText.length() - 1) / 4 + 1)];
    srcText.getChars(0, srcText.length(), dstText, 0);
    for (int i = 0; i < dstText.length; i = i + 4) {
      int y = (dstText[i] << 16) + dstText[i + 1];
      int z = (dstText[i + 2] << 16) + dstText[i + 3];
      int sum = 0;
      for (int j = n; j-- > 0;) {
        sum += delta;
        // Because + binds tighter than ^, this is ((z << 4) + k0) ^ (z + sum) ^ ((z >> 5) + k1).
        y += (z << 4) + k0 ^ z + sum ^ (z >> 5) + k1;
        z += (y << 4) + k2 ^ y + sum ^ (y >> 5) + k3;
      }
      dstText[i] = (char) (y >> 16);
      dstText[i + 1] = (char) (y & 0xffff);
      dstText[i + 2] = (char) (z >> 16);
      dstText[i + 3] = (char) (z & 0xffff);
    }
    return new String(dstText);
  }

  /** TEA (Tiny Encryption Algorithm) Decryption Routine. */
  public static String darkToBlue(String srcText, String key) {
    final int delta = 0x9e3779b9;
    // This is the value sum holds after the 32 encryption rounds, so the loop below can undo the
    // rounds in reverse order.
    final int t = 0xC6EF3720; // int(32*delta) mod 2^32
    final int n = 32; // number of rounds
    int k0 = (key.charAt(0) << 16) + key.charAt(1);
    int k1 = (key.charAt(2) << 16) + key.charAt(3);
    int k2 = (key.charAt(4) << 16) + key.charAt(5);
    int k3 = (key.charAt(6) << 16) + key.charAt(7);
    // Trailing chars beyond a multiple of 4 are dropped.
    char[] dstText = new char[srcText.length() / 4 * 4];
    srcText.getChars(0, dstText.length, dstText, 0);

    for (int i = 0; i < dstText.length; i = i + 4) {
      int y = (dstText[i] << 16) + dstText[i + 1];
      int z = (dstText[i + 2] << 16) + dstText[i + 3];
      int sum = t;
      for (int j = n; j-- > 0;) {
        z -= (y << 4) + k2 ^ y + sum ^ (y >> 5) + k3;
        y -= (z << 4) + k0 ^ z + sum ^ (z >> 5) + k1;
        sum -= delta;
      }
      dstText[i] = (char) (y >> 16);
      dstText[i + 1] = (char) (y & 0xffff);
      dstText[i + 2] = (char) (z >> 16);
      dstText[i + 3] = (char) (z & 0xffff);
    }
    // strip the zero padding added on encryption
    int last = dstText.length - 1;
    // All trailing zero chars go, including any that were part of the original text.
    while (last >= 0 && dstText[last] == 0) {
      last--;
    }

    return new String(dstText, 0, last + 1);
  }

  /** 
   * Uuencoding algorithm for 16-bit chars.
   */
  public static String uuEncode(String srcText) {
    // The output length is ceil(16 * length / 6); e.g. 1 char is 16 bits, giving 2 full 6-bit
    // digits plus 1 partial digit, so 3 chars.
    char[] dstText = new char[2 * srcText.length() * 8 / 6 + (2 * srcText.length() * 8 % 6 == 0 ? 0 : 1)];
    int saved = 0;
    int remainder = 0;
    int counter = 0;
    int target = 0; // the location of where to write to
    int b = 0;
    for (int i = 0; i < 2 * srcText.length(); i++) {
      if ((i % 2) == 0) {
        b = srcText.charAt(i / 2) >> 8;
      } else {
        b = srcText.charAt(i / 2) & 0xFF;
      }
      // Three bytes (24 bits) make four digits, so case 2 writes two digits.
      switch (counter) {
      case 0:
        remainder = b >> 2;
        saved = ((b & ((1 << 2) - 1)) << 4);
        break;
      case 1:
        remainder = saved + (b >> 4);
        saved = ((b & ((1 << 4) - 1)) << 2);
        break;
      case 2:
        dstText[target++] = valueToChar(saved + (b >> 6));
        remainder = b & ((1 << 6) - 1);
        saved = 0;
        break;
      }
      dstText[target++] = valueToChar(remainder);
      counter++;
      counter %= 3;
    }
    // Leftover bits from an incomplete group go out as one final digit.
    if (counter != 0) {
      dstText[target] = valueToChar(saved);
    }

    return new String(dstText);
  }

  /** 
   * Decodes a string produced by uuEncode().
   */
  public static String uuDecode(String srcText) {
    // For example, 3 digits give 18 bits, which is 2 bytes and so 1 char.
    char[] dstText = new char[srcText.length() * 6 / 8 / 2 + (srcText.length() * 6 / 8 % 2 == 0 ? 0 : 1)];
    int[] eventualBytes = new int[2 * dstText.length];
    int counter = 0; // position within the current group of 4 characters
    int b; // the decoded value
    int savedval = 0;
    int target = 0; // the location of where to write to
    for (int i = 0; i < srcText.length(); i++) {
      // -- turn character into value
      b = charToValue(srcText.charAt(i));
      switch (counter) {
      case 0:
        savedval = b << 2;
        break;
      case 1:
        eventualBytes[target++] = savedval + (b >> 4);
        // a byte was formed!
        savedval = (b & ((1 << 4) - 1)) << 4;
        break;
      case 2:
        eventualBytes[target++] = savedval + (b >> 2);
        // another byte was formed!
        savedval = (b & ((1 << 2) - 1)) << 6;
        break;
      case 3:
        eventualBytes[target++] = savedval + b;
        // another byte was formed!
        savedval = 0;
        break;
      }
      counter++;
      counter %= 4;
    }
    for (int i = 0; i < dstText.length; i++) {
      dstText[i] = (char) ((eventualBytes[2 * i] << 8) + eventualBytes[2 * i + 1]);
    }

    return new String(dstText);
  }

  /**
   * The 64 digit values map to 0-9, A-Z, a-z, then '-' and '.'.
   */
  private static char valueToChar(int val) {
    if (val < 10) {
      return (char) ('0' + val);
    } else if (val < 10 + 26) {
      return (char) ('A' + val - 10);
    } else if (val < 10 + 26 + 26) {
      return (char) ('a' + val - 10 - 26);
    } else if (val == 10 + 26 + 26) {
      return '-';
    } else {
      return '.';
    }
  }

  private static int charToValue(char c) {
    if (c >= '0' && c <= '9') {
      return c - '0';
    }
    if (c >= 'A' && c <= 'Z') {
      return 10 + c - 'A';
    }
    if (c >= 'a' && c <= 'z') {
      return 10 + 26 + c - 'a';
    }
    if (c == '-') {
      return 10 + 26 + 26;
    } else {
      // Any unrecognised char decodes as 63, the same as '.'.
      return 10 + 26 + 26 + 1;
    }
  }

  private static final int fDelta = 0x9e3779b9;
}

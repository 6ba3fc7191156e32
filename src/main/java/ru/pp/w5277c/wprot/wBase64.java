/*
 * Carries binary data as Base64 text: the wire holds raw bytes behind a 4-byte length, while value
 * holds the encoded string. The decoding constructor reads the bytes and encodes them with the
 * standard alphabet and '=' padding. write_value reverses this, turning the string back into bytes
 * through the toInt lookup before writing the length and the bytes.
 */
package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;
import ru.pp.w5277c.wprot.links.WLink;

public class wBase64 extends wObject {
  private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
  /**
   * Reverse lookup from an alphabet character to its 6-bit value; characters outside the alphabet,
   * '=' included, map to 0.
   */
  private static int[] toInt = new int[128];

  static {
    for(int i=0; i<ALPHABET.length; i++){
        toInt[ALPHABET[i]]= i;
    }
  }

/* Для десериализации */
  wBase64(short l_id, WLink l_link, AtomicLong l_max_datasize) throws IOException, ParseException {
    id = l_id;
    type = EOT.BASE64;
    int size = read_int(l_link);
    if(0 > size ) {throw new ParseException("Negative value of object size: " + size,0);}
    if(0 > l_max_datasize.addAndGet(-4)) {throw new ParseException("Max allowable size has been reached",0);}
    if(0 == size) {
      value = "";
    } else {
      // The budget is charged by encoded length, counted in long so a large count can't wrap; for
      // example, 5 bytes give ((5+2)/3)*4 = 8 chars.
      if(0 > l_max_datasize.addAndGet(((size + 2L) / 3) * 4 * -1)) {throw new ParseException("Max allowable size has been reached",0);}
      byte[] data = read_bytes(l_link, size);
      char[] buffer = new char[((size + 2) / 3) * 4];
      byte b0, b1, b2;
      int index = 0,pos = 0,mask = 0x3f;
      while(pos < size ) {
        b0 = data[pos++];
        // A short final group is padded with zero bytes; the chars those produce are overwritten
        // with '=' below.
        b1  = (pos < size ? data[pos++] : 0);
        b2 = (pos < size ? data[pos++] : 0);

        // Masking with 0x3f after each shift strips the sign bits a negative byte brings; b1 and
        // b2 are masked to 0..255 before shifting right for the same reason.
        buffer[index++] = ALPHABET[(b0 >> 2) & mask];
        buffer[index++] = ALPHABET[((b0 << 4) | ((b1 & 255) >> 4)) & mask];
        buffer[index++] = ALPHABET[((b1 << 2) | ((b2 & 255) >> 6)) & mask];
        buffer[index++] = ALPHABET[b2 & mask];
      }
      // Case 1 falls through to case 2, so one leftover byte gets two '=' and two leftover bytes
      // get one; e.g. 4 bytes give 8 chars ending in ==, and 5 bytes give 8 chars ending in a
      // single =.
      switch (size % 3) {
        case 1:
          buffer[--index] = '=';
        case 2:
          buffer[--index] = '=';
      }
      value = new String(buffer);
    }
  }

/* Для сериализации */
  public wBase64(String l_value) throws UnsupportedEncodingException {
    this(null, l_value);
  }

  public wBase64(IObjId l_id, String l_value) throws UnsupportedEncodingException {
    id = null == l_id ? -1 : l_id.get_id();
    value = l_value;
    type = EOT.BASE64;
  }

  @Override
  void write_value(WLink l_link) throws IOException {

    // Output length is three bytes per four chars less the padding, e.g. "AAAAAA==" gives 8*3/4-2
    // = 4 bytes.
    int delta = ((String)value).endsWith("==") ? 2 : ((String)value).endsWith("=") ? 1 : 0;
    byte[] data = new byte[(((String)value).length()*3)/4-delta];
    int d = 0, c0, c1, c2, c3, i = 0, mask = 0xff;
    for (i = 0; i < ((String)value).length(); i += 4) {
      c0 = toInt[((String)value).charAt(i)];
      c1 = toInt[((String)value).charAt(i+1)];
      data[d++] = (byte)(((c0 << 2)|(c1 >> 4)) & mask);
      // Stopping once data is full means padding chars are never decoded; the loop takes the
      // string length to be a multiple of four.
      if(d>=data.length) { break; }
      c2 = toInt[((String)value).charAt(i+2)];
      data[d++] = (byte)(((c1 << 4)|(c2 >> 2)) & mask);
      if(d>=data.length) { break; }
      c3 = toInt[((String)value).charAt(i+3)];
      data[d++] = (byte)(((c2 << 6)|c3) & mask);
    }

    write_int(l_link, data.length);
    if(0 != data.length) {
      write_bytes(l_link, data);
    }
  }

  @Override
  public String toString() {
    return super.toString() + (null == value ? "" : value);
  }

  @Override
  public String toJSON(IObjId l_dict) {
    return super.toJSON(l_dict) + (null == value ? "null" : "\"" + value + "\"");
  }
}

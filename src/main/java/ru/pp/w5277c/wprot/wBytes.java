/*
 * Wraps a raw byte array: on the wire it is a signed 4-byte length followed by the bytes. On read,
 * both are charged to the shared size budget, and write_value writes them back the same way.
 * toString and toJSON show only the length, e.g. 12b.
 */
package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;
import ru.pp.w5277c.wprot.links.WLink;

public class wBytes extends wObject {

/* Для десериализации */
  wBytes(short l_id, WLink l_link, AtomicLong l_max_datasize) throws IOException, ParseException {
    id = l_id;
    type = EOT.BYTES;
    int size = read_int(l_link);
    if(0 > size ) {throw new ParseException("Negative value of object size: " + size,0);}
    // The length field costs 4 bytes even when the array is empty; a negative length is rejected
    // before any charge.
    if(0 > l_max_datasize.addAndGet(-4)) {throw new ParseException("Max allowable size has been reached",0);}
    if(0 == size) {
      value = new byte[0];
    } else {
      // The payload is charged before it is read, so an oversized length fails without reading it.
      if(0 > l_max_datasize.addAndGet(size * -1)) {throw new ParseException("Max allowable size has been reached",0);}
      value = read_bytes(l_link, size);
    }
  }

/* Для сериализации */
  public wBytes(byte[] l_value) {
    this(null, l_value);
  }

  public wBytes(IObjId l_id, byte[] l_value) {
    id = null == l_id ? -1 : l_id.get_id();
    value = l_value;
    type = EOT.BYTES;
  }

  @Override
  void write_value(WLink l_link) throws IOException {
    write_int(l_link, ((byte[])value).length);
    if(0 != ((byte[])value).length) {
      write_bytes(l_link, (byte[])value);
    }
  }

  @Override
  public String toString() {
    return super.toString() + (null == value ? "" : Integer.toString(((byte[])value).length) + "b");
  }

  @Override
  public String toJSON(IObjId l_dict) {
    return super.toJSON(l_dict) + (null == value ? "null" : Integer.toString(((byte[])value).length) + "b");
  }
}

/*
 * Holds one fixed-width scalar tagged by its type: boolean, byte, short, int, long, float, double,
 * or a percentage pair of floats. The decoding constructor reads the width its type dictates from
 * the link and then charges that width to the shared size budget. write_value writes the same
 * widths in the same order, so the two switches must stay in step per type. The serialization
 * constructors pair each boxed Java type with its type code and use id -1 when no IObjId is given.
 */
package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;
import ru.pp.w5277c.wprot.links.WLink;

public class wNumber extends wObject {

/* Для десериализации */
  wNumber(short l_id, EOT l_type, WLink l_link, AtomicLong l_max_datasize) throws IOException, ParseException {
    id = l_id;
    type = l_type;
    ByteBuffer bb;
    switch(type) {
      // NULL reads nothing and leaves value null, so toJSON prints null.
      case NULL:
        break;

      case BOOLEAN:
        // Any nonzero byte reads as true; write_value always emits 1 or 0.
        value = 0 == read_byte(l_link) ? false : true;
        // The budget is charged after the read, so an overrun is detected only once the bytes have
        // been consumed.
        if(0 > l_max_datasize.addAndGet(-1)) {throw new ParseException("Max allowable size has been reached",0);}
        break;

      case BYTE:
        value = read_byte(l_link);
        if(0 > l_max_datasize.addAndGet(-1)) {throw new ParseException("Max allowable size has been reached",0);}
        break;

      case SHORT:
        value = read_short(l_link);
        if(0 > l_max_datasize.addAndGet(-2)) {throw new ParseException("Max allowable size has been reached",0);}
        break;

      case INT:
        value = read_int(l_link);
        if(0 > l_max_datasize.addAndGet(-4)) {throw new ParseException("Max allowable size has been reached",0);}
        break;

      case LONG:
        value = read_long(l_link);
        if(0 > l_max_datasize.addAndGet(-8)) {throw new ParseException("Max allowable size has been reached",0);}
        break;

      case FLOAT:
        // ByteBuffer defaults to big-endian, so the four bytes are read as a big-endian IEEE 754
        // float; write_value uses the same default order.
        bb = ByteBuffer.allocate(4);
        bb.put(read_bytes(l_link, 4));
        bb.flip();
        value = bb.getFloat();
        if(0 > l_max_datasize.addAndGet(-4)) {throw new ParseException("Max allowable size has been reached",0);}
        break;

      case DOUBLE:
        bb = ByteBuffer.allocate(8);
        bb.put(read_bytes(l_link, 8));
        bb.flip();
        value = bb.getDouble();
        if(0 > l_max_datasize.addAndGet(-8)) {throw new ParseException("Max allowable size has been reached",0);}
        break;

      case PERCAENTAGE:
        bb = ByteBuffer.allocate(8);
        bb.put(read_bytes(l_link, 8));
        bb.flip();
        // Java evaluates arguments left to right, so the first float on the wire becomes the first
        // constructor argument; write_value writes amount first, then total.
        value = new wPercentage(bb.getFloat(), bb.getFloat());
        if(0 > l_max_datasize.addAndGet(-8)) {throw new ParseException("Max allowable size has been reached",0);}
        break;

      default:
        // Types without a fixed-width case here, such as strings or arrays, are rejected.
        throw new UnsupportedOperationException();
    }
  }

/* Для сериализации */
  public wNumber(Boolean l_value) {
    this(null, l_value);
  }

  public wNumber(IObjId l_id, Boolean l_value) {
    id = null == l_id ? -1 : l_id.get_id();
    value = l_value;
    type = EOT.BOOLEAN;
  }

  public wNumber(Byte l_value) {
    this(null, l_value);
  }

  public wNumber(IObjId l_id , Byte l_value) {
    id = null == l_id ? -1 : l_id.get_id();
    value = l_value;
    type = EOT.BYTE;
  }

  public wNumber(Short l_value) {
    this(null, l_value);
  }

  public wNumber(IObjId l_id , Short l_value) {
    id = null == l_id ? -1 : l_id.get_id();
    value = l_value;
    type = EOT.SHORT;
  }

  public wNumber(Integer l_value) {
    this(null, l_value);
  }

  public wNumber(IObjId l_id , Integer l_value) {
    id = null == l_id ? -1 : l_id.get_id();
    value = l_value;
    type = EOT.INT;
  }

  public wNumber(Long l_value) {
    this(null, l_value);
  }

  public wNumber(IObjId l_id , Long l_value) {
    id = null == l_id ? -1 : l_id.get_id();
    value = l_value;
    type = EOT.LONG;
  }

  public wNumber(Float l_value) {
    this(null, l_value);
  }

  public wNumber(IObjId l_id , Float l_value) {
    id = null == l_id ? -1 : l_id.get_id();
    value = l_value;
    type = EOT.FLOAT;
  }

  public wNumber(Double l_value) {
    this(null, l_value);
  }

  public wNumber(IObjId l_id , Double l_value) {
    id = null == l_id ? -1 : l_id.get_id();
    value = l_value;
    type = EOT.DOUBLE;
  }

  public wNumber(wPercentage l_value) {
    this(null, l_value);
  }

  public wNumber(IObjId l_id , wPercentage l_value) {
    id = null == l_id ? -1 : l_id.get_id();
    value = l_value;
    type = EOT.PERCAENTAGE;
  }

  @Override
  void write_value(WLink l_link) throws IOException {
    ByteBuffer bb;
    switch(type) {
      case NULL:
        break;

      case BOOLEAN:
        write_byte(l_link, ((Boolean)value).booleanValue() ? (byte)1 : (byte)0);
        break;

      case BYTE:
        write_byte(l_link,(Byte)value);
        break;

      case SHORT:
        write_short(l_link,(Short)value);
        break;

      case INT:
        write_int(l_link,(Integer)value);
        break;

      case LONG:
        write_long(l_link,(Long)value);
        break;

      case FLOAT:
        bb = ByteBuffer.allocate(4);
        bb.putFloat(((Float)value).floatValue());
        // bb.array() returns the whole backing array, exactly 4 bytes here, written with no type
        // or id.
        l_link.write(bb.array());
        break;

      case DOUBLE:
        bb = ByteBuffer.allocate(8);
        bb.putDouble(((Double)value).doubleValue());
        l_link.write(bb.array());
        break;

      case PERCAENTAGE:
        bb = ByteBuffer.allocate(8);
        bb.putFloat(((wPercentage)value).getAmount());
        bb.putFloat(((wPercentage)value).getTotal());
        l_link.write(bb.array());
        break;

      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public String toString() {
    return super.toString() + (null == value ? "" : value.toString());
  }

  @Override
  public String toJSON(IObjId l_dict) {
    // Numeric and boolean values appear unquoted via toString, e.g. 3.5 or true.
    return super.toJSON(l_dict) + (null == value ? "null" : value.toString());
  }
}

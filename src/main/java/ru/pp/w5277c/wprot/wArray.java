/*
 * Holds an ordered list of wObject values that all share one element type. It decodes the list
 * from a link, writes it back, and renders it as JSON. On read, the constructor takes an unsigned
 * 16-bit count, then one type byte when the count isn't zero. It then builds each element with id
 * 0 from the same link and the same shared size budget, so nested arrays recurse. write_value
 * emits the same layout, taking the type byte from the first element.
 */
package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;
import ru.pp.w5277c.wprot.links.WLink;

public class wArray extends wObject {
  /**
   * Element type read from the wire; it stays null for an empty decoded array and for arrays built
   * by the serialization constructors.
   */
  private EOT elements_type;

/* Для десериализации */
  @SuppressWarnings("unchecked")
  wArray(short l_id, WLink l_link, AtomicLong l_max_datasize) throws ParseException, IOException {
    elements_type = null;
    id = l_id;
    type = EOT.ARRAY;
    value = new LinkedList<wObject>();
    // Masking to unsigned lets counts from 0 to 65535 be read; the two count bytes are charged to
    // the budget right after.
    int items_size = read_short(l_link) & 0xffff;
    if(0 > l_max_datasize.addAndGet(-2)) {throw new ParseException("Max allowable size has been reached",0);}
    if(0 != items_size )
    {
      // Only a non-empty array carries the type byte; an empty one is just the two count bytes.
      elements_type = EOT.fromInt(read_byte(l_link));
      if(0 > l_max_datasize.addAndGet(-1)) {throw new ParseException("Max allowable size has been reached",0);}
      wObject wobj;
      for(int index = 0; index < items_size; ++index) {
        wobj = null;
        switch(elements_type) {
          case BOOLEAN:
          case BYTE:
          case SHORT:
          case INT:
          case LONG:
          case FLOAT:
          case DOUBLE:
            // Elements carry no id of their own, so each gets id 0; all of them draw on one shared
            // budget, so an overrun in any element aborts the whole parse.
            wobj = new wNumber((short)0, elements_type, l_link, l_max_datasize);
            break;
          case UTF8_STRING:
            wobj = new wString((short)0, l_link, l_max_datasize);
            break;
          case BASE64:
            wobj = new wBase64((short)0, l_link, l_max_datasize);
            break;
          case BYTES:
            wobj = new wBytes((short)0, l_link, l_max_datasize);
            break;
          case ARRAY:
            wobj = new wArray((short)0, l_link, l_max_datasize);
            break;
          case OBJECT:
            wobj = new wObject((short)0, l_link, l_max_datasize);
            break;

          // Types without a case here, such as NULL, can't be array elements and abort decoding.
          default:
            throw new UnsupportedOperationException();
        }
        ((LinkedList<wObject>)value).add(wobj);
      }
    }
  }

/* Для сериализации */
  public wArray() {
    this(null);
  }

  public wArray(IObjId l_id) {
    id = null == l_id ? -1 : l_id.get_id();
    type = EOT.ARRAY;
    value = new LinkedList<wObject>();
  }

  @Override @SuppressWarnings("unchecked")
  void write_value(WLink l_link) throws IOException {
    LinkedList<wObject> wobjs = (LinkedList<wObject>)value;
    // Elements are written as bare values with no id or type, and the reader decodes every one
    // with the single type byte written next, so all elements need the first element's type.
    write_short(l_link, (short)wobjs.size());
    if(!wobjs.isEmpty()) {
      write_byte(l_link, wobjs.getFirst().get_type().get_id());
      for(wObject wobj:wobjs) {
        wobj.write_value(l_link);
      }
    }
  }

  public EOT get_elements_type() {
    return elements_type;
  }

  @Override @SuppressWarnings("unchecked")
  public String toJSON(IObjId l_dict) {
    IObjId iobjid = null == l_dict ? null : l_dict.from_id(id);
    // Without a dictionary entry the key is the id as four hex digits, e.g. id 18 gives "#0012":[
    // and id -1 gives "#FFFF":[.
    StringBuilder sb = new StringBuilder("\"" + (null == iobjid ? "#" + String.format("%04X", id & 0xffff) : iobjid.toString()) + "\":").append("[");
    if(!((LinkedList<wObject>)value).isEmpty()) {
      for(wObject wobj:(LinkedList<wObject>)value) {
        // Nested objects are written inline as their members' own toJSON output, and nested arrays as
        // their elements' values, joined by commas.
        if(EOT.OBJECT == wobj.get_type()) {
          sb.append("{");
          if(!((LinkedList<wObject>)wobj.get_value()).isEmpty()) {
            for(wObject _wobj:(LinkedList<wObject>)wobj.get_value()) {
              sb.append(_wobj.toJSON(l_dict));
              sb.append(",");
            }
            sb.deleteCharAt(sb.length()-1);
          }
          sb.append("}");
        } else if(EOT.ARRAY == wobj.get_type()) {
          sb.append("[");
          if(!((LinkedList<wObject>)wobj.get_value()).isEmpty()) {
            for(wObject _wobj:(LinkedList<wObject>)wobj.get_value()) {
              // Array elements are bare values, so the key before the colon is dropped.
              String json = _wobj.toJSON(l_dict);
              sb.append(json.substring(json.indexOf("\":") + 2));
              sb.append(",");
            }
            sb.deleteCharAt(sb.length()-1);
          }
          sb.append("]");
        } else if((EOT.UTF8_STRING == wobj.get_type()) || (EOT.BASE64 == wobj.get_type())) {
          // Text elements are quoted and escaped; other leaf elements print their value's toString
          // unquoted.
          sb.append("\"").append(wString.json_escape(wobj.get_value().toString())).append("\"");
        } else {
          sb.append(wobj.get_value().toString());
        }
        sb.append(",");
      }
      // Drops the trailing comma; the isEmpty guard keeps it from eating the opening bracket, so
      // an empty array renders as [].
      sb.deleteCharAt(sb.length()-1);
    }
    sb.append("]");
    return sb.toString();
  }
}

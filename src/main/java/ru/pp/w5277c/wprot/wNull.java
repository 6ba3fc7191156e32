/*
 * Represents a null value: nothing is read or written after the id and type, the size budget is
 * left unchanged, and JSON shows null.
 */
package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;
import ru.pp.w5277c.wprot.links.WLink;

class wNull extends wObject {

/* Для десериализации */
  wNull(short l_id, AtomicLong l_max_datasize) {
    id = l_id;
    type = EOT.NULL;
    value = null;
  }

  @Override
  void write_value(WLink l_link) throws IOException {
  }

  @Override
  public String toJSON(IObjId l_dict) {
    return super.toJSON(l_dict) + "null";
  }
}

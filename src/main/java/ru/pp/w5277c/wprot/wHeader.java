/*
 * Builds and parses the fixed 16-byte frame header that precedes an optional payload. Its layout
 * is sign 'W', version, big-endian serial number, code byte, big-endian payload length, a CRC-8
 * byte, then eight zero bytes. Both directions use fill_buffer, so the reader checks the received
 * CRC by rebuilding the header from the parsed fields and comparing byte 7. write sends the
 * header, then the payload when its length isn't zero.
 */
package ru.pp.w5277c.wprot;

import java.text.ParseException;

import ru.pp.w5277c.wprot.enums.ECode;
import ru.pp.w5277c.wprot.links.WLink;

public class wHeader {
  public static final int HEADER_SIZE = 16;
  private static final byte VERSION = 1;
  private static final byte SIGN = (byte)'W';

  private byte version;
  private short sn;
  private ECode code;
  private byte[] data;
  private short datasize;

  public wHeader(short l_sn, ECode l_code, byte[] l_data) throws Exception {
    version = VERSION;
    sn = l_sn;
    code = l_code;
    data = l_data;
    datasize = (null == data ? 0 : (short)data.length);
    // A length that doesn't fit the signed short, such as 40000 or 65536, is rejected.
    if(null != data && datasize != data.length) {
      throw new Exception("WH,incorrect datasize(must be less 32K):" + Integer.toString(data.length));
    }
  }

  public wHeader(WLink l_link) throws Exception {
    int octet = wObject.read_byte(l_link) & 0xff;
    if(SIGN != octet) {
      throw new ParseException("WH,absent sign, got:0x" + Integer.toHexString(octet),0);
    }
    version = wObject.read_byte(l_link);
    switch(version) {
      case VERSION:
        sn = wObject.read_short(l_link);
        code = ECode.from(wObject.read_byte(l_link));
        if(null == code) {
          throw new ParseException("WH,unknown code",4);
        }
        datasize = wObject.read_short(l_link);
        // Recomputes the CRC from the fields just read; it has to run after datasize is set, since
        // that value enters the checksum.
        byte[] buffer = fill_buffer();
        byte crc8 = wObject.read_byte(l_link);
        // Bytes 8..15 are zero padding.
        wObject.read_bytes(l_link, 8);
        if(crc8 != buffer[7]) {
          throw new ParseException("WH,wrong CRC",16);
        }
        // A zero length leaves data null, matching how the sending constructor gives a null
        // payload a size of 0.
        data = (0 == datasize ? null : wObject.read_bytes(l_link, datasize));
        break;

      default:
        throw new ParseException("WH,unsupported version:" + Integer.toString(version), 1);
    }
  }

  final byte[] fill_buffer() {
    byte[] buffer = new byte[HEADER_SIZE];
    buffer[0] = SIGN;
    buffer[1] = VERSION;
    buffer[2] = (byte)((sn >> 8) & 0xff);
    buffer[3] = (byte)((sn & 0xff));
    buffer[4] = code.get_id();
    buffer[5] = (byte)((datasize >> 8) & 0xff);
    buffer[6] = (byte)((datasize & 0xff));
    // The CRC runs over all 16 bytes while byte 7 and the padding are still zero, so in effect it
    // covers bytes 0 to 6.
    buffer[7] = CRC8_1w(buffer, 0, HEADER_SIZE);
    return buffer;
  }

  public void write(WLink l_link) throws Exception {
    byte[] buffer = fill_buffer();
    l_link.write(buffer);
    if(0 != datasize ) {
      l_link.write(data);
    }
  }

  public int get_version() {
    return version & 0xff;
  }

  public short get_sn() {
    return sn;
  }

  public void set_sn(short l_sn) {
    sn = l_sn;
  }

  public ECode get_code() {
    return code;
  }

  /**
   * Bitwise reflected CRC-8 as used on 1-Wire, with polynomial 0x8C: XORing 0x18 before the shift
   * and setting bit 7 after equals XORing 0x8C after the shift, since the shifted 8-bit sum always
   * has bit 7 clear.
   */
  private byte CRC8_1w(byte[] l_data, int l_pos, int l_length) {
    int sum=0;
    for (int f=0; f<l_length; f++) {
      int octet = l_data[l_pos+f]&0xff;
      for (int g=0; g<8; g++) {
        if (((octet^sum)&1)==1) {
          sum^=24;
          sum>>>=1;
          sum|=0x80;
        } else {
          sum>>>=1;
        }
        octet>>>=1;
      }
    }
    return (byte)sum;
  }

  @Override
  public String toString() {
    return "WH[" + String.format("%02X",version&0xff) + "|"
                 + String.format("%04X",sn&0xffff) + "|"
                 + code +
                 (null == data ? "" : ":" + String.format("%04X",data.length&0xffff)) + "]";
  }
}

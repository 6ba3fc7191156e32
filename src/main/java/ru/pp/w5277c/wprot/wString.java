package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;
import ru.pp.w5277c.wprot.links.WLink;

public class wString extends wObject {
	/**
	 * Wire layout is a 2-byte unsigned byte length followed by that many UTF-8 bytes. The length
	 * field is charged 2 bytes.
	 */
	wString(short l_id, WLink l_link, AtomicLong l_max_datasize) throws IOException, ParseException {
		id=l_id;
		type=EOT.UTF8_STRING;
		
		int size=read_short(l_link)&0xFFFF;
		if(0>l_max_datasize.addAndGet(-2)) {
			throw new ParseException("Max allowable size has been reached", 0);
		}
		if(0==size) {
			value="";
		} else {
			// The length is charged before reading, so an oversized length fails before its buffer
			// is allocated.
			if(0>l_max_datasize.addAndGet(-1*size)) {
				throw new ParseException("Max allowable size has been reached", 0);
			}
			value=new String(read_bytes(l_link, size), "UTF-8");
		}
	}
	
	public wString(String l_value) {
		this(null, l_value);
	}
	
	public wString(IObjId l_id, String l_value) {
		id=(null==l_id ? -1:l_id.get_id());
		value=l_value;
		type=EOT.UTF8_STRING;
	}
	
	@Override
	void write_value(WLink l_link) throws IOException {
		byte[] data=((String)value).getBytes("UTF-8");
		// The length is the UTF-8 byte count, not the char count: "é" takes 2 bytes. It is read as
		// unsigned, so more than 65535 bytes can't be told.
		if(0xFFFF<data.length) {
			throw new IOException("Incorrect string size(must be less 64K):"+data.length);
		}
		write_short(l_link, (short)data.length);
		if(0!=data.length) {
			write_bytes(l_link, data);
		}
	}
	
	@Override
	public String toString() {
		return super.toString()+"\""+(null==value ? "":value)+"\"";
	}
	
	@Override
	public String toJSON(IObjId l_dict) {
		// The string goes between quotes with quotes, backslashes and control chars escaped. A null
		// value renders as null.
		return super.toJSON(l_dict)+(null==value ? "null":"\""+json_escape((String)value)+"\"");
	}
	
	static String json_escape(String l_value) {
		StringBuilder sb=new StringBuilder();
		for(char ch:l_value.toCharArray()) {
			if('"'==ch || '\\'==ch) {
				sb.append('\\').append(ch);
			} else if(0x20>ch) {
				sb.append(String.format("\\u%04x", (int)ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}

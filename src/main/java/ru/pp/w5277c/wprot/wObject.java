/*
 * Reads and writes a tree of typed, id-tagged values over a WLink, and acts as the object node of
 * that tree. parse reads a 2-byte id and a 1-byte type code, charges the shared remaining-size
 * counter, and hands off to the constructor for that type. The object constructor reads a 2-byte
 * child count and calls parse once per child, so nested objects recurse through the same counter.
 * Writing runs the other way: write emits the id and type, then write_value, which subclasses
 * override for their own payload. An object node keeps its children both in an ordered list and in
 * an id-keyed map, and the add methods update both.
 */
package ru.pp.w5277c.wprot;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;
import ru.pp.w5277c.wprot.links.WLink;

public class wObject {
	/**
	 * The tag that write sends, unless value is null, in which case NULL is sent instead.
	 */
	protected EOT type;
	
	protected short id;
	/**
	 * For object nodes this is the LinkedList of children; subclasses store their own payload
	 * here. The typed getters cast it, so the getter used must match what the node holds.
	 */
	protected Object value;
	
	/**
	 * Id-to-child lookup used by contains and get. When two children share an id, the later one
	 * wins here while both stay in the list.
	 */
	private HashMap<Short, wObject> indexes=null;

	wObject(short l_id, WLink l_link) throws ParseException, IOException {
		// The default budget is 1024*1024*1024 = 1073741824 units.
		this(l_id, l_link, new AtomicLong(1024*1024*1024));
	}
	
	wObject(short l_id, WLink l_link, AtomicLong l_max_datasize) throws ParseException, IOException {
		id=l_id;
		type=EOT.OBJECT;

		value=new LinkedList<wObject>();
		indexes=new HashMap<Short, wObject>();
		
		// The count is read as unsigned, so a raw 0xFFFF means 65535 children, not -1.
		int items_size=read_short(l_link)&0xFFFF;
		
		// The 2 count bytes are charged after reading, and any negative remainder aborts. With 3
		// left the parse goes on with 1; with 1 left it drops to -1 and throws.
		if(0>l_max_datasize.addAndGet(-2)) {
			throw new ParseException("Max allowable size has been reached", 0);
		}
		
		for(int index=0;index<items_size;index++) {
			// Every child draws from the same counter, so the limit covers the whole tree rather
			// than each level.
			wObject wobj=parse(l_link, l_max_datasize);
			((LinkedList<wObject>)value).add(wobj);
			indexes.put(wobj.get_id(), wobj);
		}
	}

	public wObject() {
		// A null id becomes -1.
		this(null);
	}
	
	public wObject(IObjId l_id) {
		id=((null==l_id) ? -1:l_id.get_id());
		type=EOT.OBJECT;

		value=new LinkedList<wObject>();
		indexes=new HashMap<Short, wObject>();
	}
			
	/**
	 * A Long.MAX_VALUE budget means this path places no practical size cap.
	 */
	public static wObject parse(WLink l_link) throws IOException, ParseException {
		return parse(l_link, new AtomicLong(Long.MAX_VALUE));
	}
	
	public static wObject parse(WLink l_link, AtomicLong l_max_datasize) throws IOException, ParseException {
		short id=read_short(l_link);
		// read_byte returns a signed byte, so codes above 0x7F reach EOT.fromInt as negative ints.
		int type_id=read_byte(l_link);

		EOT type=EOT.fromInt(type_id);
		if(null==type) {
			throw new ParseException("Unknown type:"+Integer.toString(type_id), 0);
		}
		
		// Each element header is charged 4 units, checked after its id and type have been read.
		if(0>l_max_datasize.addAndGet(-4)) {
			throw new ParseException("Max allowable size has been reached", 0);
		}
		
		try {
			switch(type) {
				case OBJECT:
					return new wObject(id, l_link, l_max_datasize);
				case NULL:
					return new wNull(id, l_max_datasize);
				case BOOLEAN:
				case BYTE:
				case SHORT:
				case INT:
				case LONG:
				case FLOAT:
				case DOUBLE:
				case PERCAENTAGE:
					// One class covers all these kinds and receives the type tag to tell them
					// apart.
					return new wNumber(id, type, l_link, l_max_datasize);
				case UTF8_STRING:
					return new wString(id, l_link, l_max_datasize);
				case BASE64:
					return new wBase64(id, l_link, l_max_datasize);
				case BYTES:
					return new wBytes(id, l_link, l_max_datasize);
				case ARRAY:
					return new wArray(id, l_link, l_max_datasize);
				default:
					throw new ParseException("Unknown type:"+Integer.toString(type_id), 0);
			}
		}
		catch(StackOverflowError e) {
			throw new ParseException("Max allowable nesting has been reached", 0);
		}
	}
	
	public static byte read_byte(WLink l_link) throws IOException {
		int result=l_link.read();
		if(-1==result) {
			// A -1 from read marks the end of input.
			throw new EOFException();
		}
		// The narrowing keeps the low 8 bits, so 200 becomes -56. Callers mask with 0xFF where
		// they need the unsigned value.
		return (byte)result;
	}
	
	public static void write_byte(WLink l_link, byte l_value) throws IOException {
		l_link.write(l_value);
	}
	
	public static short read_short(WLink l_link) throws IOException {
		// ByteBuffer is big-endian by default, so bytes 0x01 0x02 read as 258.
		ByteBuffer bb=ByteBuffer.allocate(2);
		bb.put(read_bytes(l_link, 2));
		bb.flip();
	    return bb.getShort();
	}
	
	public static void write_short(WLink l_link, Short l_value) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(2);
	    bb.putShort(l_value);
		l_link.write(bb.array());
	}
	
	public static int read_int(WLink l_link) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(4);
		bb.put(read_bytes(l_link, 4));
		bb.flip();
		return bb.getInt();
	}
	
	public static void write_int(WLink l_link, Integer l_value) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(4);
	    bb.putInt(l_value);
		l_link.write(bb.array());
	}
	
	public static long read_long(WLink l_link) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(8);
		bb.put(read_bytes(l_link, 8));
		bb.flip();
	    return bb.getLong();
	}
	
	public static void write_long(WLink l_link, Long l_value) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(8);
	    bb.putLong(l_value);
		l_link.write(bb.array());
	}
	
	public static byte[] read_bytes(WLink l_link, int l_size) throws IOException {
		byte[] data=new byte[l_size];
		
		int offset=0;
		int size;
		// A read may return fewer bytes than asked for, so the loop continues until l_size bytes
		// have arrived or the input ends.
		while(l_size!=offset) {
			size=l_link.read(data, offset, l_size-offset);
			if(-1==size) {
				break;
			}
			offset+=size;
		}
		
		// A short read throws instead of returning a partly filled array.
		if(offset!=l_size) {
			throw new EOFException();
		}

		return data;
	}

	public static void write_bytes(WLink l_link, byte[] l_value) throws IOException {
		l_link.write(l_value);
	}
	
	public void write(WLink l_link) throws IOException {
		write_short(l_link, id);
		// A null value goes out as the NULL type with no payload after it.
		write_byte(l_link, (null==value) ? EOT.NULL.get_id():type.get_id());
	    if(null!=value) {
	    	write_value(l_link);
	    }
	}
	
	void write_value(WLink l_link) throws IOException {
		// The constructor reads this count back as unsigned, giving 0..65535.
		write_short(l_link, (short) ((LinkedList<wObject>)value).size());
		for(wObject wobj:(LinkedList<wObject>)value) {
			wobj.write(l_link);
		}
	}

	public boolean contains(IObjId l_id) {
		// Subclasses never create the map, so for them the check yields false here and null in
		// get.
		return (null!=indexes && indexes.containsKey(l_id.get_id()));
	}
	
	public wObject get(IObjId l_id) {
		return (null==indexes ? null:indexes.get(l_id.get_id()));
	}
	
	public void add(wObject l_wobj) {
		((LinkedList<wObject>)value).add(l_wobj);
		// List and map are updated together so that get and contains see the new child.
		indexes.put(l_wobj.get_id(), l_wobj);
	}
	
	public void addFirst(wObject l_wobj) {
		((LinkedList<wObject>)value).addFirst(l_wobj);
		indexes.put(l_wobj.get_id(), l_wobj);
	}
	
	public void addLast(wObject l_wobj) {
		((LinkedList<wObject>)value).addLast(l_wobj);
		indexes.put(l_wobj.get_id(), l_wobj);
	}
	
	/**
	 * Replaces the first child with the same id in place, keeping its position, and returns the
	 * replaced child, or adds the child at the end and returns null.
	 */
	public wObject put(wObject l_wobj) {
		wObject result=null;
		LinkedList<wObject> list=(LinkedList<wObject>)value;
		// The scan goes over the list rather than the map so that the first match keeps its
		// position. The map is then pointed at the new child.
		for(int index=0;index<list.size();index++) {
			if(list.get(index).get_id()==l_wobj.get_id()) {
				result=list.get(index);
				list.set(index, l_wobj);
				break;
			}
		}
		if(null==result) {
			list.add(l_wobj);
		}

		indexes.put(l_wobj.get_id(), l_wobj);
		
		return result;
	}
	
	
	public short get_id() {
		return id;
	}
	
	public void set_id(IObjId l_id) {
		id=(null==l_id ? -1:l_id.get_id());
	}
	
	public EOT get_type() {
		return type;
	}
	
	public Object get_value() {
		return value;
	}
	
	public Boolean getBoolean() {
		return (null==value ? null:(Boolean)value);
	}
	
	public Byte getByte() {
		return (null==value ? null:(Byte)value);
	}
	
	public Short getShort() {
		return (null==value ? null:(Short)value);
	}
	
	public Integer getInteger() {
		// A Long is narrowed with intValue, keeping the low 32 bits: 4294967297L gives 1.
		if(value instanceof Long) {
			return (null==value ? null:((Long)value).intValue());
		}
		else {
			return (null==value ? null:(Integer)value);
		}
	}
	
	public Long getLong() {
		// An Integer is widened, so nodes holding either width can be read as Long.
		if(value instanceof Integer) {
			return (null==value ? null:((Integer)value).longValue());
		}
		else {
			return (null==value ? null:(Long)value);
		}
	}
	
	public Float getFloat() {
		return (null==value ? null:(Float)value);
	}
	
	public Double getDouble() {
		return (null==value ? null:(Double)value);
	}

	public String getString() {
		return (null==value ? null:(String)value);
	}
	
	public byte[] getBytes() {
		// A String value is treated as hex text: "0aFF" gives {10, -1}.
		if(value instanceof String) {
			return (null==value ? null:parseHexBinary((String)value));
		}
		else {
			return (null==value ? null:(byte[])value);
		}
	}
	
	@SuppressWarnings("unchecked")
	public LinkedList<wObject> getItems() {
		return (null==value ? null:(LinkedList<wObject>)value);
	}
	
	/**
	 * Null, an empty list or an empty string count as empty; any other value, even the number 0,
	 * does not. wPacket uses this to decide whether to send a body.
	 */
	public boolean isEmpty() {
		if(null==value) {
			return true;
		}
		
		if(value instanceof LinkedList<?>) {
			return ((LinkedList<?>)value).isEmpty();
		}
		else if(value instanceof String) {
			return ((String)value).isEmpty();
		}		

		return false;
	}

	public String toJSON(IObjId l_dict) {
		// Without a dictionary, or for an id it doesn't know, the key is "#" plus 4 hex digits, so
		// id -1 gives "#FFFF".
		IObjId iobjid=(null==l_dict ? null:l_dict.from_id(id));
		
		if(EOT.OBJECT==type) {
			StringBuilder sb=new StringBuilder("\""+(null==iobjid ? "#"+String.format("%04X", id&0xFFFF):iobjid.toString())+"\":").append("{");
			if(!((LinkedList<wObject>)value).isEmpty()) {
				for(wObject wobj:(LinkedList<wObject>)value) {
					sb.append(wobj.toJSON(l_dict)).append(",");
				}
				// Removes the comma after the last child.
				sb.deleteCharAt(sb.length()-1);
			}
			sb.append("}");
			
			return sb.toString();
		}
		
		// Non-object nodes emit only the key and colon; subclasses such as wString append the
		// value.
		return "\""+(null==iobjid ? "#"+String.format("%04X", id&0xFFFF):iobjid.toString())+"\":";
	}
	

	public static byte[] parseHexBinary(String l_hex_string) {
		// Null or empty input gives a zero-length array.
		if(null==l_hex_string || l_hex_string.isEmpty()) {
			return new byte[0];
		}
		
        // length/2 rounds down, so with odd input the last char is ignored: "abc" gives the single
        // byte 0xab.
        byte[] result=new byte[l_hex_string.length()/2];
        String substr;
        for(int pos=0;pos<result.length;pos++) {
            substr=l_hex_string.substring(pos*2, pos*2+2).toLowerCase();
            // Two hex digits parse to 0..255, and the cast keeps the low 8 bits, so "ff" becomes
            // -1.
            result[pos]=(byte)Integer.parseInt(substr, 16);
        }
        return result;
	}
}

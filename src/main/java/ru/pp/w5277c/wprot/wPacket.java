/*
 * Frames a wObject body into a packet with a fixed header and reads such packets back. The header
 * is the sign byte 0x77, version, flags, 2-byte sn, 2-byte code and 8-byte timestamp, which is 15
 * bytes as in HEADER_SIZE. On write, a null or empty body sets FLAG_EMPTY and nothing follows it.
 * Otherwise the body is written directly, or, when the compress or encrypt flags are set,
 * deflated, then AES-CBC encrypted with the IV in front, and sent as a 4-byte length followed by
 * the block. The reading constructor undoes these steps in reverse and requires the body's root to
 * be an object.
 */
package ru.pp.w5277c.wprot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.links.WLink;

public class wPacket {
	public static final byte VERSION	=2;
	public static final int HEADER_SIZE=15;
	
	/**
	 * Set by write from the body's state; on read it means no body bytes follow.
	 */
	static final short FLAG_EMPTY		=0x01;
	
	public static final short FLAG_REQUEST		=0x02;
	public static final short FLAG_COMPRESSED	=0x04;
	public static final short FLAG_ENCRYPTED	=0x08;
	public static final short FLAG_AWAITING		=0x10;
	public static final short FLAG_ECHO			=0x20;

	static final byte SIGN				=0x77;
	
	/**
	 * Incremented by every constructor and decremented in finalize.
	 */
	private static final AtomicInteger instance_qntr=new AtomicInteger(0);
	
	private byte version;
	/**
	 * Only the low 8 bits reach the wire.
	 */
	private int flags=0;

	private short sn=0;
	private short code;
	
	private long timestamp;
	private wObject body;
	
	/**
	 * Milliseconds the reading constructor spent after the sign byte.
	 */
	private int parse_time=0;
	/**
	 * Needed whenever FLAG_ENCRYPTED is set, both to decrypt on read and to encrypt on write.
	 */
	private SecretKey key=null;
	
	/**
	 * Shared by all packets and threads; each use locks and resets one, so toString() shows the
	 * sizes of the last body inflated (or, before any, deflated) by any packet, not this one's.
	 */
	private static final Deflater deflater=new Deflater(Deflater.BEST_COMPRESSION);
	/**
	 * Shared across threads; each use is wrapped in a synchronized block on this object.
	 */
	private static final Inflater inflater=new Inflater();
	
	public wPacket(ICode l_code) {
		instance_qntr.incrementAndGet();

		version=VERSION;
		// A null code becomes -1.
		code=(null==l_code ? -1:l_code.get_id());
		timestamp=System.currentTimeMillis();
		body=new wObject();
	}
	
	public wPacket(int l_flags, short l_sn, short l_code_id) {
		instance_qntr.incrementAndGet();
		
		version=VERSION;
		flags=l_flags;
		sn=l_sn;
		code=l_code_id;
		timestamp=System.currentTimeMillis();
		body=new wObject();
	}
	
	public wPacket(int l_flags, short l_sn, ICode l_code) {
		instance_qntr.incrementAndGet();
		
		version=VERSION;
		flags=l_flags;
		sn=l_sn;
		code=(null==l_code ? -1:l_code.get_id());
		timestamp=System.currentTimeMillis();
		body=new wObject();
	}

	public wPacket(int l_flags, short l_sn, ICode l_code, wObject l_body) {
		instance_qntr.incrementAndGet();
		
		version=VERSION;
		flags=l_flags;
		sn=l_sn;
		// Unlike the constructors above, this one calls l_code directly, so it must not be null.
		code=l_code.get_id();
		timestamp=System.currentTimeMillis();
		body=l_body;
	}
	
	public wPacket(long l_timestamp, int l_flags, short l_sn, ICode l_code, wObject l_body) {
		instance_qntr.incrementAndGet();
		
		version=VERSION;
		flags=l_flags;
		sn=l_sn;
		code=l_code.get_id();
		timestamp=l_timestamp;
		body=l_body;
	}
	
	public wPacket(WLink l_link) throws Exception {
		this(l_link, new AtomicLong(1024*1024*1024));
	}

	public wPacket(WLink l_link, AtomicLong l_max_datasize) throws Exception {
		this(l_link, l_max_datasize, null);
	}

	public wPacket(WLink l_link, AtomicLong l_max_datasize, SecretKey l_key) throws Exception {
		instance_qntr.incrementAndGet();
		key=l_key;
		
		// Masked to 0..255 so the byte compares correctly with 0x77.
		int octet=wObject.read_byte(l_link)&0xFF;
		if(SIGN!=octet) {
			throw new ParseException("Absent sign, got:0x"+Integer.toHexString(octet), 0);
		}
		
		long time=System.currentTimeMillis();
		
		version=wObject.read_byte(l_link);
		// Masked so that the flags are read as unsigned.
		flags=wObject.read_byte(l_link)&0xFF;
		
		sn=wObject.read_short(l_link);
		code=wObject.read_short(l_link);
	
		timestamp=wObject.read_long(l_link);
		
		int reserved_block_size;
		// Versions 2 and 1 go straight to the body.
		switch(version) {
			case VERSION:
				break;
			case VERSION-1:
				break;
			default:
				// other versions carry a reserved block prefixed by its size, 0..255, which is skipped
				reserved_block_size=wObject.read_byte(l_link)&0xFF;
				wObject.read_bytes(l_link, reserved_block_size);

				break;
		}
		
		// With FLAG_EMPTY set nothing more is read, and the body is a new empty object.
		if(0==(flags&FLAG_EMPTY)) {
			wObject tmp=null;
			WLink link=l_link;

			if(0!=(flags&(FLAG_ENCRYPTED|FLAG_COMPRESSED))) {
				// A 4-byte big-endian length, then exactly that many bytes.
				byte[] block=wObject.read_bytes(l_link, wObject.read_int(l_link));
				if(0!=(flags&FLAG_ENCRYPTED)) {
					Cipher c=Cipher.getInstance("AES/CBC/PKCS5Padding");
					// The IV comes first, one cipher block long.
					c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(block, 0, c.getBlockSize()));
					// Decrypts everything after the IV: with 16-byte AES blocks, a 48-byte block
					// gives a 16-byte IV and 32 bytes of cipher text.
					block=c.doFinal(block, c.getBlockSize(), block.length-c.getBlockSize());
				}

				// Inflation comes after decryption because write compresses first and then
				// encrypts.
				if(0!=(flags&FLAG_COMPRESSED)) {
					synchronized(inflater) {
						// The reset clears the previous stream's state and totals; the lock stops
						// other threads from using it meanwhile.
						inflater.reset();
						block=new InflaterInputStream(bytes2stream(block, 0, block.length), inflater).readAllBytes();
					}
				}
				// The decoded block becomes the source for the body parse.
				link=new ByteWLink(block, null);
			}
			
			tmp=wObject.parse(link, l_max_datasize);
			if(EOT.OBJECT!=tmp.get_type()) {
				throw new ParseException("wObject must be first", 0);
			}
			body=tmp;
		} else {
			body=new wObject();
		}
		
		parse_time=(int)(System.currentTimeMillis()-time);
	}
	
	public static InputStream bytes2stream(byte[] l_data, int l_offset, int l_length) {
		return new ByteArrayInputStream(l_data, l_offset, l_length);
	}
	
	public synchronized void write(WLink l_link) throws Exception {
		wObject.write_byte(l_link, SIGN);
		// The current VERSION is always written, so a packet read as version 1 goes out as version
		// 2.
		wObject.write_byte(l_link, VERSION);
			
		// The empty bit is added from the body's state; the cast drops any flag bits above the low
		// 8.
		wObject.write_byte(l_link, (byte)(flags|((null==body || body.isEmpty()) ? FLAG_EMPTY:0)));

		wObject.write_short(l_link, sn);
		wObject.write_short(l_link, code);
		wObject.write_long(l_link, timestamp);
		
		if(null!=body && !body.isEmpty()) {
			if(0!=(flags&(FLAG_ENCRYPTED|FLAG_COMPRESSED))) {
				ByteArrayOutputStream baos=new ByteArrayOutputStream();

				if(0!=(flags&FLAG_COMPRESSED)) {
					// The shared deflater is locked and reset, and finish pushes the last
					// compressed bytes into baos before it is read.
					synchronized(deflater) {
						deflater.reset();
						DeflaterOutputStream dos=new DeflaterOutputStream(baos, deflater); 
						body.write(new IOSWLink(null, dos));
						dos.finish();
			    		dos.flush();
			    		dos.close();
					}
				} else {
					body.write(new IOSWLink(null, baos));
				}
	    		
				if(0!=(flags&FLAG_ENCRYPTED)) {
					Cipher c=Cipher.getInstance("AES/CBC/PKCS5Padding");
					// With no IV given, CBC encryption generates one. It is read back with getIV
					// and written first so the reader can use it.
					c.init(Cipher.ENCRYPT_MODE, key);
					byte[] data=c.doFinal(baos.toByteArray());
					baos.reset();
					baos.write(c.getIV());
					baos.write(data);
				}
				// Neither deflate output nor cipher text tells its own end, so its length goes first.
				wObject.write_int(l_link, baos.size());
				l_link.write(baos.toByteArray());

				baos.close();
			} else {
				// A plain body needs no length prefix, because its own child counts mark where it
				// ends.
				body.write(l_link);								
			}
		}
	}
	
	public int get_version() {
		// Masked so that the version reads as unsigned.
		return version&0xFF;
	}
	
	public void compress_enable() {
		flags|=FLAG_COMPRESSED;
	}
	
	public boolean is_compressed() {
		return (0!=(flags&FLAG_COMPRESSED));
	}
	
	public void awaiting() {
		flags|=FLAG_AWAITING;
	}
	
	public boolean is_awaiting() {
		return (0!=(flags&FLAG_AWAITING));
	}
	
	public void encrypt_enable(SecretKey l_key) {
		flags|=FLAG_ENCRYPTED;
		// write uses this key when it encrypts.
		key=l_key;
	}

	public boolean is_request() {
		return (0!=(flags&FLAG_REQUEST));
	}

	public void set_request(boolean l_flag) {
		// Clears the bit and then sets it again only if the argument is true.
		flags=((flags&~FLAG_REQUEST)|(l_flag ? FLAG_REQUEST:0));
	}
	
	public short get_sn() {
		return sn;
	}
	
	public void set_sn(short l_sn) {
		sn=l_sn;
	}
	
	public short get_code() {
		return code;
	}
	
	public long get_timestamp() {
		return timestamp;
	}
	
	public wObject get_body() {
		return body;
	}
	
	public void set_body(wObject l_body) {
		body=l_body;
	}
	
	public int get_parse_time() {
		return parse_time;
	}
	
	@Override
	public String toString() {
		return toString(null);
	}
	
	public String toString(ICode l_icode) {
		String tmp=((0!=(flags&FLAG_REQUEST))? "R":"-")+((0!=(flags&FLAG_COMPRESSED))? "C":"-")+((0!=(flags&FLAG_ENCRYPTED)) ? "E":"-");
		if(is_compressed()) {
			// Nonzero once any body has been inflated since the last reset.
			if(0!=inflater.getTotalIn()) {
				tmp+="|"+Integer.toString(inflater.getTotalOut())+"/"+Integer.toString(inflater.getTotalIn());
			} else {
				tmp+="|"+Integer.toString(deflater.getTotalIn())+"/"+Integer.toString(deflater.getTotalOut());
			}
		}
		return "["+String.format("%08X", timestamp)+"|"+Byte.toString(version)+"|"+String.format("%04X", sn&0xFFFF)+"|"+tmp+"]"+(null==l_icode ? String.format("%04X", code&0xFFFF):l_icode.from_id(code));
	}
	
	public static int get_instance_qnt() {
		return instance_qntr.get();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Runs only when the collector finalizes the packet, so the count lags behind packets that
		// are no longer used.
		instance_qntr.decrementAndGet();
		
		super.finalize();
	}
}

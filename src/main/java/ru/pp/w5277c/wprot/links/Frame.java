/*
 * Encodes and decodes link-layer frames. The low four bits of the flags byte hold a function or
 * response code, and bits 4, 5 and 6 mark a link id, a body and a request. The byte-array
 * constructor parses a received frame and keeps only its body in data. The field constructors
 * instead build the complete wire image, header plus body, in data for sending.
 */
package ru.pp.w5277c.wprot.links;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.text.ParseException;

class Frame
{
	/** Размер данных заголовка */
	public static final int HEADER_SIZE					= 16;

	/** Наибольший размер данных (буфер отправки RNetWLink) */
	public static final int DATA_SIZE					= 1024;

	/** Код функции "Connect" */
	public static final short FUNC_CONNECT				= 0;
	
	/** Код функции "Disconnect" */
	public static final short FUNC_DISCONNECT			= 1;
	
	/** Код функции "Ping" */
	public static final short FUNC_PING					= 2;

	/** Код функции "Data" */
	public static final short FUNC_DATA					= 3;
	
	/** Код функции "NACK" */
	public static final short RESP_NACK					= 0;
	
	/** Код функции "ACK" */
	public static final short RESP_ACK					= 1;
	
	/** Флаг "Session ID" */
	private static final short FLAG_LINKUID				= 4;

	/** Флаг наличия данных */
	private static final short FLAG_BODY					= 5;
	
	/** Тип - запрос (иначе ответ) */
	public static final short FLAG_REQUEST				= 6;
	
	/**
	 * Whole flags byte as an unsigned 0..255 value; the code and flag bits are all read from it.
	 */
	private int flags;
	private short sn;
	private Long link_uid = null;
	private int data_length = 0;
	private byte[] data;
	private long timestamp = System.currentTimeMillis();
	
	// Локальные
	private InetSocketAddress isa;

	public Frame(byte[] l_data) throws ParseException
	{
		this(l_data, null);
	}
	
	public Frame(byte[] l_data, InetSocketAddress l_isa) throws ParseException
	{
		int offset = 0;
		isa = l_isa;
		// Layout read here: byte 0 flags, bytes 1-2 sn big-endian, bytes 3-10 link id, bytes 11-14
		// body length, body from HEADER_SIZE.
		flags = l_data[offset++] & 0xFF;
		
		// Bytes 0xFF 0xFE sum to 65534, which the short cast turns into -2.
		sn = (short)(((l_data[offset++] & 0xFF) << 8) + (l_data[offset++] & 0xFF));
		
		if(0 != (flags & (1 << FLAG_LINKUID)))
		{
			ByteBuffer bb = ByteBuffer.allocate(8);
			bb.put(l_data, offset, 8);
			bb.flip();
			link_uid = bb.getLong();
		}
		// The link id slot is skipped whether or not its flag is set, so the length field always
		// sits at offset 11.
		offset += 8;
		
		if(0 != (flags & (1 << FLAG_BODY)))
		{
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.put(l_data, offset, 4);
			bb.flip();
			int length = bb.getInt();
			// Negative lengths and lengths above DATA_SIZE are rejected; the reported offset is
			// that of the length field.
			if(0 > length || DATA_SIZE < length)
				throw new ParseException("Frame,incorrect data length:" + length, offset);
			data = new byte[length];
			data_length = data.length;
		}
		
		// The body is copied only when the input holds the declared length after the header;
		// otherwise data keeps the zero-filled array of that length. When the body flag is clear,
		// data_length stays 0, and an input longer than the header yields an empty array.
		if((l_data.length > HEADER_SIZE) && (data_length <= l_data.length - HEADER_SIZE))
		{
			data = new byte[data_length];
			System.arraycopy(l_data, HEADER_SIZE, data, 0, data_length);
		}
	}
	
	public Frame(int l_flags, short l_sn, Long l_session_id)
	{
		this(l_flags, l_sn, l_session_id, null, 0, 0);
	}
	
	public Frame(int l_flags, short l_sn, Long l_session_id, byte[] l_data, int l_offset, int l_length)
	{
		flags = l_flags;
		sn = l_sn;
		link_uid = l_session_id;
		// Flag bits are derived from the arguments, so callers need not set them: a request DATA
		// frame, 0x43, with a link id and a body becomes 0x73.
		if(null != link_uid)
			flags |= 1 << FLAG_LINKUID;
		
		if((null != l_data) && (0 != l_length))
			flags |= 1 << FLAG_BODY;

		// Заголовок: байт флагов, 2 байта порядкового номера, 8 байт идентификатора связи и 4 байта длины данных
		data = new byte[HEADER_SIZE + ((null == l_data) ? 0 : l_length)];
		
		int offset = 0;
		data[offset++] = (byte)flags;
		
		// sn is written big-endian, for example 0x1234 as 0x12 then 0x34.
		data[offset++] = (byte)((sn & 0xFFFF)>>8);
		data[offset++] = (byte)((sn & 0xFFFF) & 0xFF);
		
		if(0 != (flags & (1 << FLAG_LINKUID)))
		{
			ByteBuffer bb = ByteBuffer.allocate(8);
			bb.putLong(link_uid);
			System.arraycopy(bb.array(), 0, data, offset, 8);
		}
		offset += 8;
		
		if((null != l_data) && (0 != l_length))
		{
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.putInt(l_length);
			System.arraycopy(bb.array(), 0, data, offset, 4);
			offset += 4;
			
			System.arraycopy(l_data, l_offset, data, HEADER_SIZE, l_length);
		}

		data_length = l_length;
	}

	public boolean is_body()
	{
		return(0 != (flags & (1 << FLAG_BODY)));
	}

	public boolean is_request()
	{
		return(0 != (flags & (1 << FLAG_REQUEST)));
	}

	public int get_code()
	{
		return(flags & 0x0F);
	}

	public Long get_link_uid()
	{
		return(link_uid);
	}

	public short get_sn()
	{
		return(sn);
	}
	
	public byte[] get_data()
	{
		return(data);
	}
	
	public boolean is_ack()
	{
		// True only for a response, with the request bit clear, whose code is RESP_ACK.
		return((0 == (flags & (1 << FLAG_REQUEST))) && (RESP_ACK == (flags & 0x0f)));
	}

	@Override
	public String toString()
	{
		// Produces text such as "ACK[0001]" or "DATA[00FF|000000000000002A] 12B"; the id and size
		// parts appear only when present.
		StringBuilder sb = new StringBuilder("");
		if(0 == (flags & (1 << FLAG_REQUEST)))
		{
			switch(flags & 0x0f)
			{
				case RESP_NACK : sb.append("NACK");break;
				case RESP_ACK : sb.append("ACK");break;
				default : sb.append("?RESP");break;
			}
		}
		else
		{
			switch(flags & 0x0f)
			{
				case FUNC_CONNECT : sb.append("CONN");break;
				case FUNC_DISCONNECT : sb.append("DISC");break;
				case FUNC_PING : sb.append("PING");break;
				case FUNC_DATA : sb.append("DATA");break;
				default : sb.append("?REQV");break;
			}
		}

		sb.append("[").append(String.format("%04X", sn & 0xFFFF));
		if(null != link_uid)
			sb.append("|").append(String.format("%016X", link_uid));
		sb.append("]");
		
		if(0 != data_length)
			sb.append(" ").append(data_length).append("B");
		
		return(sb.toString());
	}

	public long get_timestamp()
	{
		return(timestamp);
	}
	
	public InetSocketAddress get_isa()
	{
		return(isa);
	}
	
	public void set_isa(InetSocketAddress l_isa)
	{
		isa = l_isa;
	}
}

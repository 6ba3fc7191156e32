/*
 * Link backed by byte arrays. Reads consume the supplied input array from a cursor, writes append
 * to an output array that grows as needed, and get_bytes() hands back the output afterwards.
 */
package ru.pp.w5277c.wprot.links;

import java.io.IOException;

/**
 * Класс для связи через байтовые потоки.
 */
public class ByteWLink extends WLink 
{
	private byte[] in;
	private int in_offset = 0;
	private byte[] out;
	private int out_offset = 0;
	
	public ByteWLink(byte[] l_in, byte[] l_out)
	{
		in = l_in;
		out = l_out;
	}
	
	@Override
	public void write(byte l_byte) throws IOException 
	{
		extend_check(out_offset + 1);
		out[out_offset++] = l_byte;
	}
	
	@Override
	public void write(byte[] l_bytes, int l_offset, int l_length) throws IOException 
	{
		extend_check(out_offset + l_length);
		System.arraycopy(l_bytes, l_offset, out, out_offset, l_length);
		out_offset += l_length;
	}
	
	/**
	 * Grows out to exactly l_length bytes when it is null or too short, copying the old contents;
	 * with 4 bytes held, a 3-byte write reallocates to 7.
	 */
	synchronized void extend_check(int l_length)
	{
		if((null == out) || (l_length > out.length))
		{
			byte _out[] = new byte[l_length];
			if(null != out)
				System.arraycopy(out, 0, _out, 0, out.length);
			out = _out;
		}
	}

	@Override
	public void flush() throws IOException {
	}
	
	@Override
	public int read() throws IOException {
		if(in_offset == in.length)
			return(-1);
		return((in[in_offset++]) & 0xFF);
	}
	
	@Override
	public int read(byte[] l_buffer, int l_offset, int l_length) throws IOException {
		if(in_offset == in.length)
			return(-1);
		// Clamps the request to what remains, so asking for 10 bytes with 3 left copies and
		// returns 3; the next call returns -1.
		l_length = Math.min(l_length, in.length - in_offset);
		System.arraycopy(in, in_offset, l_buffer, l_offset, l_length);
		in_offset += l_length;
		return(l_length);
	}

	@Override
	public void close() {
		in = null;
		in_offset = 0;
		out = null;
		out_offset = 0;
		
		is_open = false;
	}
	
	/**
	 * Returns the whole array, which may be longer than what was written if the caller passed a
	 * larger one, and null after close().
	 */
	public byte[] get_bytes()
	{
		return(out);
	}
}

/*
 * Link over an input/output stream pair, which is taken directly, opened on a file, or obtained
 * from a socket. Reads, writes and flush pass straight to the streams. The file and socket
 * constructors also record remote and local endpoint strings, which the stream-pair constructor
 * does not set.
 */
package ru.pp.w5277c.wprot.links;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Класс для связи через {@link InputStream} и {@link OutputStream}
 */
public class IOSWLink extends WLink 
{
	private InputStream is;
	private OutputStream os;

	public IOSWLink(InputStream l_is, OutputStream l_os)
	{
		super(null);
		
		is = l_is;
		os = l_os;
	}

	public IOSWLink(File l_file) throws FileNotFoundException
	{
		super(null);
		
		is = new FileInputStream(l_file);
		os = new FileOutputStream(l_file);
		// Both endpoint strings are the file's absolute path.
		remote = local = l_file.getAbsolutePath();
	}
	
	public IOSWLink(Socket l_socket) throws IOException
	{
		is = l_socket.getInputStream();
		os = l_socket.getOutputStream();
		remote = l_socket.getRemoteSocketAddress().toString().replace("/","");
		local = l_socket.getLocalSocketAddress().toString().replace("/","");
	}
	
	@Override
	public void write(byte l_byte) throws IOException 
	{
		os.write(l_byte);
	}
	
	@Override
	public void write(byte[] l_bytes, int l_offset, int l_length) throws IOException 
	{
		os.write(l_bytes,l_offset, l_length);
	}

	@Override
	public void flush() throws IOException 
	{
		os.flush();
	}
	
	@Override
	public int read() throws IOException
	{
		return(is.read());
	}

	@Override
	public int read(byte[] l_buffer, int l_offset, int l_length) throws IOException
	{
		return(is.read(l_buffer,l_offset, l_length));
	}
	
	@Override
	public void close() 
	{
		// Each close is attempted separately and its exception ignored. A failing input close
		// still lets the output close, and the link is marked closed either way.
		if(null != is)
			try
			{
				is.close();
			}
			catch(Exception e)
			{
			}
		if(null != os)
			try
			{
				os.close();
			}
			catch(Exception e)
			{
			}

		is_open = false;
	}
	
	public InputStream get_is()
	{
		return(is);
	}
	
	public OutputStream get_os()
	{
		return(os);
	}

	public String get_remote()
	{
		return(remote);
	}
	
	public String get_local()
	{
		return(local);
	}
}

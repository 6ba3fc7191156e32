/*
 * Write-only link over an OutputStream, which is given directly or opened on a file. Writes and
 * flush pass straight through, and both read methods throw UnsupportedOperationException.
 */
package ru.pp.w5277c.wprot.links;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Класс для связи через {@link OutputStream}
 */
public class OSWLink extends WLink 
{
	private OutputStream os;
	
	public OSWLink(OutputStream l_os)
	{
		super(null);
		
		os = l_os;
	}

	public OSWLink(File l_file) throws FileNotFoundException
	{
		super(null);
		
		os = new FileOutputStream(l_file);
		// For files, both endpoint strings are set to the absolute path; the stream constructor
		// leaves them unset.
		remote = local = l_file.getAbsolutePath();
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
	public void close() 
	{
		// Close errors are swallowed, so the link is marked closed even when the stream fails to
		// close.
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

	@Override
	public int read() throws IOException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int read(byte[] l_buffer, int l_offset, int l_length) throws IOException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}

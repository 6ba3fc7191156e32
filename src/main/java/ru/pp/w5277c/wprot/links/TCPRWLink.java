/*
 * Carries RNetWLink frames over TCP sockets. A client keeps only the address and opens its socket
 * in _connect() on each send or receive, opening a new one after a failure. A server listens on a
 * ServerSocket and, for each accepted socket, builds a server receiver link that starts its
 * Receiver at once. Each frame is read as a fixed header, then a payload whose size the header
 * gives.
 */
package ru.pp.w5277c.wprot.links;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import ru.pp.w5277c.wprot.LogHandler;

public class TCPRWLink extends RNetWLink
{
	/**
	 * Used for both connect and read timeouts, so an idle line makes _receive return null about
	 * once a second.
	 */
	private static final int	TIMEOUT = 1*1000; //in ms
	
	private ServerSocket					ssocket;
	private Socket							socket;
	private InetSocketAddress				isa;

	public TCPRWLink(String	l_host, int l_port, int l_timeout)
	{
		this(l_host, l_port, l_timeout, null);
	}
	
	public TCPRWLink(String	l_host, int l_port, int l_timeout, LogHandler l_lh)
	{
		super(Type.WC,null,l_timeout,true,l_lh);
		isa = new InetSocketAddress(l_host,l_port);
	}

	public TCPRWLink(int	l_port, int	l_timeout) throws IOException
	{
		this(l_port,l_timeout,null);
	}
	
	public TCPRWLink(int	l_port, int	l_timeout, LogHandler l_lh) throws IOException
	{
		super(Type.WSa,null,l_timeout,true,l_lh);
		isa = new InetSocketAddress("",l_port);
		ssocket = new ServerSocket(l_port);
	}
	
	/**
	 * Shares the parent's timeout and log handler; wsr_start() comes last, after socket is set,
	 * because the Receiver reads it at once.
	 */
	TCPRWLink(TCPRWLink	l_server, Socket l_socket)
	{
		super(Type.WSr,l_server,l_server.get_timeout(),true,l_server.get_lh());
		socket = l_socket;
		isa = new InetSocketAddress(socket.getInetAddress(),socket.getPort());
		wsr_start();
	}

	/**
	 * Ignores l_isa and blocks in ssocket.accept(); any failure, such as a closed ServerSocket,
	 * gives null.
	 */
	RNetWLink _accept(InetSocketAddress l_isa)
	{
		try
		{
			return (new TCPRWLink(this,ssocket.accept()));
		}
		catch(Exception ex)
		{
			if(null!=lh)
			{
				lh.error(ex);
			}
			return	null;
		}
	}
		
	public String get_remote()
	{
		if(null!=socket && !socket.isClosed() && socket.isConnected())
		{
			return (new InetSocketAddress(socket.getInetAddress(),socket.getPort()).toString());
		}
		else
		{
			return null;
		}
	}

	public String get_local()
	{
		if(null!=socket && !socket.isClosed() && socket.isConnected())
		{
			return (new InetSocketAddress(socket.getLocalAddress(),socket.getLocalPort()).toString());
		}
		else
		{
			return null;
		}
	}
	
	Frame _receive()
	{
		// A client first checks its socket or opens a new one; server roles use the socket they
		// already have.
		if(Type.WC!=type || _connect())			//We may handle b2b connection
		{
			if(null!=socket)
			{
				try
				{
					int offset = 0;
					int length;
							
					byte[] header_data = new byte[Frame.HEADER_SIZE];
					for(offset = 0; offset != header_data.length; offset += length)
					{
						try
						{
							length = socket.getInputStream().read(header_data, offset, header_data.length - offset);
						}
						catch(SocketTimeoutException tex)
						{
							// A quiet line gives no frame, while a header already begun is read to
							// its end.
							if(0 == offset)
							{
								return null;
							}
							length = 0;
						}
					
						if(-1 == length)
						{
							break;
						}
					}
							
					// The stream ended before a whole header, so the socket is dropped.
					if(offset!=header_data.length)
					{
						_close();
						return null;
					}

					Frame result = new Frame(header_data);
					// Unlike the header, a read timeout inside the payload reaches the catch and
					// closes the socket.
					if(null!=result.get_data() && 0!=result.get_data().length)
					{
						for(offset = 0; offset != result.get_data().length; offset += length)
						{
							length = socket.getInputStream().read(result.get_data(), offset, result.get_data().length - offset);
							if(-1 == length)
							{
								break;
							}
						}

						if(offset!=result.get_data().length)
						{
							_close();
							return null;
						}
					}
					return result;
				}
				catch(Exception ex)
				{
					_close();
	
					if(null!=lh)
					{
						lh.error(ex);
					}
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	boolean _send(Frame l_frame)
	{
		if(Type.WC!=type || _connect())			//We may handle b2b connection
		{
			try
			{
				socket.getOutputStream().write(l_frame.get_data());
				socket.getOutputStream().flush();
				return true;
			}
			catch(Exception ex)
			{
				// Dropping the socket makes a client's next _connect() open a new one.
				try {socket.close();}catch(Exception ex2){}
				socket = null;
			}
		}
		return false;
	}
	
	/**
	 * Synchronized so the Receiver thread and senders never open two sockets at once.
	 */
	private synchronized boolean _connect()
	{
		if(null!=socket && !socket.isClosed() && socket.isConnected())
		{	
			return true;
		}
		else
		{
			// Closes any dead socket first; ssocket is already null for a client.
			_close();

			try
			{
				socket = new Socket();
				socket.setSoTimeout(TIMEOUT);
				socket.connect(isa,TIMEOUT);
				
				return true;
			}
			catch(Exception ex)
			{				
				if(null!=lh)
				{
					lh.error(ex);
				}
				return false;
			}
		}
	}

	void _close()
	{
		if(null!=socket)
		{
			try
			{
				socket.close();
			}
			catch(Exception ex)
			{
			}
			socket = null;
		}

		if(null!=ssocket)
		{
			try
			{
				ssocket.close();
			}
			catch(Exception ex)
			{
			}
			ssocket = null;
		}

	}
}

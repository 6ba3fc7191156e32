/*
 * Abstract base for network links. Subclasses must supply accept() for incoming peers and the
 * endpoint strings, while shutdown() and connect() default to doing nothing.
 */
package ru.pp.w5277c.wprot.links;

import java.io.IOException;
import java.net.SocketException;

import ru.pp.w5277c.wprot.LogHandler;

/**
 * Класс для связи по сети.
 */
public abstract class  NetWLink extends WLink
{
	public NetWLink()
	{
	}
	
	public NetWLink(LogHandler l_lh)
	{
		super(l_lh);
	}
	
	public abstract NetWLink accept() throws IOException, SocketException;

	public void shutdown()
	{
	}

	/**
	 * Returns false without any attempt unless a subclass overrides it.
	 */
	public boolean connect(int l_timeout) throws IOException
	{
		return(false);
	}

	public abstract String get_remote();
	
	public abstract String get_local();
}

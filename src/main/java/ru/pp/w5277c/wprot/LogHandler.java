package ru.pp.w5277c.wprot;

/**
 * Logging target handed in by the caller to every link; "panic" is the most detailed (trace) level.
 */
public interface LogHandler
{
	public void panic(String l_text);
	public void panic(Exception l_ex);
	public void info(String l_text);
	public void error(String l_text);
	public void error(Exception l_ex);
}

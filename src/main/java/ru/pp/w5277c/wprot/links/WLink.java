/*
 * Base for links that move bytes both ways. Subclasses supply byte read/write, flush and close,
 * while this class keeps the log handler, a packet sequence counter and an open flag with three
 * states.
 */
package ru.pp.w5277c.wprot.links;

import java.io.IOException;

import ru.pp.w5277c.wprot.LogHandler;

public abstract class WLink extends Thread {
	protected LogHandler lh;
	protected short wprot_sn_cntr=0;
	protected String remote= "";
	protected String local= "";
	/**
	 * Null until the link was ever opened, then true or false; toString prints it as N, O or C.
	 */
	protected Boolean is_open= null;

	public WLink() {}

	public WLink(LogHandler l_lh) {
		lh = l_lh;
	}

	public abstract void write(byte l_byte) throws IOException;
	public abstract void write(byte[] l_bytes, int l_offset, int l_length) throws IOException;
	public abstract void flush() throws IOException;

	public abstract int read() throws IOException;
	public abstract int read(byte[] l_buffer, int l_offset, int l_length) throws IOException;

	public abstract void close();

	public void write(byte[] l_bytes) throws IOException {
		write(l_bytes, 0, l_bytes.length);
	}

	public LogHandler get_lh() {
		return lh;
	}

	public boolean is_open() {
		return null==is_open ? false : is_open;
	}

	/**
	 * Returns the current value, then increments it. It is synchronized so threads get distinct
	 * numbers, and after 32767 it wraps to -32768.
	 */
	public synchronized short get_seq_num() {
		return wprot_sn_cntr++;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[" + (null==is_open ? "N" : (is_open ? "O" : "C"))+ "]";
	}
}

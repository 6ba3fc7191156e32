/*
 * Stand-in for the author's separate logging library, which can't be had here: only the members
 * that wprot calls. Each line goes with its time and level to log.txt in the given folder, and to
 * the console too when asked; after close() further lines are dropped.
 */
package ru.pp.w5277c.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	/** From the most detailed: PNC (trace), INF, ERR. */
	public static enum Level {PNC, INF, ERR};

	private final PrintWriter pw;
	private final boolean console;
	private Level level = Level.INF;
	private boolean closed = false;

	public Log(String l_folder, boolean l_console) throws IOException {
		pw = new PrintWriter(new FileWriter(new File(l_folder, "log.txt"), true), true);
		console = l_console;
	}

	public void set_level(Level l_level) {
		level = l_level;
	}

	public void info(String l_text) {
		write(Level.INF, l_text);
	}

	public void error(Exception l_ex) {
		StringWriter sw = new StringWriter();
		l_ex.printStackTrace(new PrintWriter(sw));
		write(Level.ERR, sw.toString());
	}

	private synchronized void write(Level l_level, String l_text) {
		if(closed || l_level.ordinal() < level.ordinal()) return;
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + l_level + " " + l_text;
		pw.println(line);
		if(console) System.out.println(line);
	}

	public synchronized void close() {
		closed = true;
		pw.close();
	}
}

/*
 * Runs the Main demo in a separate JVM with the current class path and a temporary working folder.
 * The demo must end by itself within 20 s with exit code 0. The log.txt it writes must then show
 * the AUTH exchange and the DATA exchange in order.
 */
package ru.pp.w5277c.wprot.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	@Test
	void demo_answers_auth_then_data_and_ends(@TempDir Path l_dir) throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName())
				.directory(l_dir.toFile()).redirectErrorStream(true).redirectOutput(l_dir.resolve("out.txt").toFile()).start();
		boolean ended = process.waitFor(20, TimeUnit.SECONDS);
		// Kills the process if it is still running, so a hung demo does not outlive the test.
		process.destroyForcibly();
		assertTrue(ended, "the demo did not end by itself");
		assertEquals(0, process.exitValue());
		// DATA is sent only after a RESP whose RESULT is 1.
		String log = Files.readString(l_dir.resolve("log.txt"));
		// DOTALL lets each .* span lines; sn 0001 ties AUTH to its RESP, and sn 0002 ties DATA to
		// the RESP that ends the match.
		assertTrue(Pattern.compile("Client, send:\\S*\\|R--\\]AUTH.*Server, send:\\S*\\|0001\\|---\\]RESP.*Client, got:\\S*\\|0001\\|---\\]RESP"
				+ ".*Client, send:\\S*\\|0002\\|R--\\]DATA.*Server, got:\\S*\\]DATA.*Client, got:\\S*\\|0002\\|---\\]RESP", Pattern.DOTALL).matcher(log).find(), log);
	}
}

/*
 * Tests TCPRWLink against plain sockets that send and read 16-byte frame headers built and parsed
 * with Frame. The cases cover a connect reply split across a read timeout, a payload refused while
 * the server's buffer is full, a link uid re-attached over a second connection while accept waits,
 * and a header with an impossible length. Each accept runs on another thread through accept(), so
 * the test thread can drive the raw socket side.
 */
package ru.pp.w5277c.wprot.links;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The peer of each link under test is a plain socket that speaks in frames. */
class TCPRWLinkTest {
	/**
	 * Wraps checked exceptions so that the future completes exceptionally instead of the exception
	 * being lost.
	 */
	private static CompletableFuture<RNetWLink> accept(RNetWLink l_server) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return l_server.accept();
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	private static Socket socket(int l_port) throws Exception {
		Socket result = new Socket("127.0.0.1", l_port);
		// A 2 s read timeout makes a missing reply fail the test instead of hanging it.
		result.setSoTimeout(2000);
		return result;
	}

	/**
	 * The peer's reply is taken to be exactly one 16-byte header.
	 */
	private static Frame exchange(Socket l_socket, byte[] l_frame) throws Exception {
		l_socket.getOutputStream().write(l_frame);
		return new Frame(l_socket.getInputStream().readNBytes(16));
	}

	@Test
	void a_client_reads_a_header_that_arrives_in_parts() throws Exception {
		try(ServerSocket ssocket = new ServerSocket(16211)) {
			TCPRWLink client = new TCPRWLink("127.0.0.1", 16211, 60000);
			CompletableFuture<Boolean> connected = CompletableFuture.supplyAsync(() -> {
				try {
					return client.connect(3000);
				} catch(Exception ex) {
					throw new RuntimeException(ex);
				}
			});
			try(Socket socket = ssocket.accept()) {
				// Replies to the client's first frame with a code-1 frame that has the same sn and
				// uid 77, sent as two 8-byte halves.
				byte[] ack = new Frame(1, new Frame(socket.getInputStream().readNBytes(16)).get_sn(), 77L).get_data();
				socket.getOutputStream().write(ack, 0, 8);
				// Longer than the client's 1 s read timeout.
				Thread.sleep(1200);
				socket.getOutputStream().write(ack, 8, 8);
				assertTrue(connected.get(5, TimeUnit.SECONDS));
				assertEquals(77L, client.get_uid());
				// Shutdown runs on another thread while the test reads the frame it sends and
				// answers it with a code-1 frame for the same sn.
				CompletableFuture<Void> closed = CompletableFuture.runAsync(client::shutdown);
				socket.getOutputStream().write(new Frame(1, new Frame(socket.getInputStream().readNBytes(16)).get_sn(), 77L).get_data());
				closed.get(5, TimeUnit.SECONDS);
			}
		}
	}

	@Test
	void a_payload_refused_midway_goes_on_when_sent_again() throws Exception {
		TCPRWLink server = new TCPRWLink(16212, 1000);
		TCPRWLink client = new TCPRWLink("127.0.0.1", 16212, 10000);
		CompletableFuture<RNetWLink> accepted = accept(server);
		assertTrue(client.connect(3000));
		RNetWLink link = accepted.get(5, TimeUnit.SECONDS);
		byte[] data = new byte[1200];
		// Each byte holds its own index, so lost, repeated or reordered bytes fail the comparison.
		for(int index = 0; index < data.length; index++) data[index] = (byte)index;
		CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> {
			try {
				client.write(data, 0, 600);
				client.flush();
				client.write(data, 600, 600);
				client.flush();
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		// The second frame fills the server's 1024-byte ring; nobody reads until its 1 s wait has run out.
		Thread.sleep(1500);
		byte[] read = new byte[data.length];
		// One read must return all 1200 bytes in order, including the second 600 that went on
		// after being refused.
		link.read(read, 0, read.length);
		assertArrayEquals(data, read);
		sent.get(5, TimeUnit.SECONDS);
		client.shutdown();
		server.shutdown();
	}

	@Test
	void the_acceptor_reattaches_a_link_while_it_waits_and_closes_its_links() throws Exception {
		TCPRWLink server = new TCPRWLink(16213, 5000);
		CompletableFuture<RNetWLink> accepted = accept(server);
		try(Socket first = socket(16213); Socket second = socket(16213)) {
			// A code-64 frame with sn 0 and no uid opens a link; the reply carries the new link's
			// uid.
			Long uid = exchange(first, new Frame(64, (short)0, null).get_data()).get_link_uid();
			RNetWLink link = accepted.get(5, TimeUnit.SECONDS);
			// A second accept is waiting; the 200 ms pause lets it start before the uid is sent
			// over the other socket.
			CompletableFuture<RNetWLink> waiting = accept(server);
			Thread.sleep(200);
			// The link asks to go on over the second connection.
			assertTrue(exchange(second, new Frame(64, (short)1, uid).get_data()).is_ack());
			// Closing the acceptor must send a code-1 frame and then end the second connection,
			// and the waiting accept must fail.
			server.close();
			assertEquals(1, new Frame(second.getInputStream().readNBytes(16)).get_code());
			assertEquals(-1, second.getInputStream().read());
			assertThrows(ExecutionException.class, () -> waiting.get(5, TimeUnit.SECONDS));
			link.close();
		}
		server.shutdown();
	}

	@Test
	void a_frame_with_an_impossible_length_ends_its_connection() throws Exception {
		TCPRWLink server = new TCPRWLink(16214, 5000);
		// The future is not kept; accept only needs to be running for the connection to be read.
		accept(server);
		try(Socket socket = socket(16214)) {
			// A data request whose body would be 2 GB.
			byte[] header = {0x63, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x7f, -1, -1, -1, 0};
			socket.getOutputStream().write(header);
			// The server ends the connection without any reply, so the first read sees the end of
			// the stream.
			assertEquals(-1, socket.getInputStream().read());
		}
		server.shutdown();
	}
}

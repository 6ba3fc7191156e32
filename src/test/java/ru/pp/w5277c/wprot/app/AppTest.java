/*
 * Runs WServer and WClient against each other over the three link kinds built by link(). One
 * shared handler answers on both sides and records the server-side WReceiver of each client by the
 * NAME it sends. Tests later take a receiver from that map so the server can ask a client, not
 * only answer it. Each test uses its own port and shuts its clients and server down in a finally
 * block. Some tests then poll the live thread set until listener threads are gone.
 */
package ru.pp.w5277c.wprot.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.links.TCPRWLink;
import ru.pp.w5277c.wprot.links.TCPWLink;
import ru.pp.w5277c.wprot.links.UDPRWLink;
import ru.pp.w5277c.wprot.test.WCode;
import ru.pp.w5277c.wprot.test.wDict;

class AppTest {
	/**
	 * Drops every log call; every link the tests build gets it.
	 */
	static final LogHandler LH = new LogHandler() {
		public void panic(String l_text) {}
		public void panic(Exception l_ex) {}
		public void info(String l_text) {}
		public void error(String l_text) {}
		public void error(Exception l_ex) {}
	};

	/** Remembers each client's WReceiver by the NAME the client sends, and answers RESULT doubled, the HASH length and the HASH. */
	private final Map<String, WReceiver> receivers = new ConcurrentHashMap<>();
	private final RecvHandler handler = (l_receiver, l_packet, l_remote) -> {
		wObject body = l_packet.get_body();
		// Only server-side calls bring a receiver, since a WClient passes null. The map therefore
		// holds server-side receivers keyed by the client's NAME, and a later request with the
		// same NAME replaces the entry.
		if(null != l_receiver) receivers.put(body.get(wDict.NAME).getString(), l_receiver);
		wObject answer = new wObject();
		// For example, RESULT 5 is answered with 10.
		answer.add(new wNumber(wDict.RESULT, 2 * body.get(wDict.RESULT).getInteger()));
		if(body.contains(wDict.HASH)) {
			// LOGIN is reused here to carry the HASH length; a 4000-byte HASH gives 4000.
			answer.add(new wNumber(wDict.LOGIN, body.get(wDict.HASH).getBytes().length));
			answer.add(new wBytes(wDict.HASH, body.get(wDict.HASH).getBytes()));
		}
		// The answer keeps the request's sn so assertAnswer can pair them; flags 0 leaves the
		// request flag unset.
		return new wPacket(0, l_packet.get_sn(), WCode.RESP, answer);
	};

	/**
	 * A null host builds the listening side of the given kind; any kind other than "tcp" and
	 * "tcpr" falls through to UDP.
	 */
	static NetWLink link(String l_kind, String l_host, int l_port) throws Exception {
		switch(l_kind) {
			case "tcp": return null == l_host ? new TCPWLink(l_port, 1000, LH) : new TCPWLink(l_host, l_port, 1000, LH);
			case "tcpr": return null == l_host ? new TCPRWLink(l_port, 5000, LH) : new TCPRWLink(l_host, l_port, 1000, LH);
			default: return null == l_host ? new UDPRWLink(l_port, 5000, LH) : new UDPRWLink(l_host, l_port, 1000, LH);
		}
	}

	static wPacket request(short l_sn, String l_name, int l_value) {
		wObject body = new wObject();
		body.add(new wString(wDict.NAME, l_name));
		body.add(new wNumber(wDict.RESULT, l_value));
		return new wPacket(wPacket.FLAG_REQUEST, l_sn, WCode.DATA, body);
	}

	/**
	 * Checks that the sn is echoed, that the code is RESP (the packet text is the failure message)
	 * and that RESULT equals the expected number.
	 */
	static void assertAnswer(int l_result, short l_sn, wPacket l_answer) {
		assertEquals(l_sn, l_answer.get_sn());
		assertEquals(WCode.RESP.get_id(), l_answer.get_code(), l_answer.toString());
		assertEquals(l_result, l_answer.get_body().get(wDict.RESULT).getInteger());
	}

	/**
	 * True while any live thread is a WListener, so the tests can check that shutdown stopped
	 * every listener.
	 */
	static boolean listening() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(l_thread -> l_thread instanceof WListener);
	}

	@ParameterizedTest
	@ValueSource(strings = {"tcp", "tcpr", "udp"})
	void server_and_clients_ask_and_answer_each_other(String l_kind) throws Exception {
		// "tcp" and "udp" both get 16103, which does not clash because TCP and UDP ports are
		// separate; "tcpr" gets 16104.
		int port = 16100 + l_kind.length();
		WServer server = new WServer(link(l_kind, null, port), handler, 2, 8, 5000);
		// The third client has no handler, so a request the server sends to it ends with code 202
		// (see the assertion further down).
		WClient[] clients = {new WClient(link(l_kind, "127.0.0.1", port), 1000, handler),
				new WClient(link(l_kind, "127.0.0.1", port), 1000, handler), new WClient(link(l_kind, "127.0.0.1", port), 1000, null)};
		try {
			// Requests with sn 0, 1 and 2 carry RESULT 0, 1 and 2, and are expected back as 0, 2
			// and 4.
			for(short sn = 0; sn < 3; sn++) {
				assertAnswer(2 * sn, sn, clients[0].communicate(request(sn, "a", sn)));
			}
			wPacket big = request((short)3, "a", 5);
			big.get_body().add(new wBytes(wDict.HASH, new byte[4000]));
			wPacket answer = clients[0].communicate(big);
			assertAnswer(10, (short)3, answer);
			assertEquals(4000, answer.get_body().get(wDict.LOGIN).getInteger());
			// Each client numbers its own requests, so the second and third clients can both use
			// sn 1 without a clash.
			assertAnswer(14, (short)1, clients[1].communicate(request((short)1, "b", 7)));
			assertAnswer(16, (short)1, clients[2].communicate(request((short)1, "c", 8)));
			assertAnswer(18, (short)4, clients[0].communicate(request((short)4, "a", 9)));
			// The server asks: a client's handler answers, a client without one answers 202.
			assertAnswer(42, (short)100, receivers.get("a").communicate(request((short)100, "server", 21)));
			assertEquals(202, receivers.get("c").communicate(request((short)101, "server", 1)).get_code());
		} finally {
			// Clients are shut down before the server.
			for(WClient client : clients) client.shutdown();
			server.shutdown();
		}
		// Polls every 10 ms for up to 3 s until no WListener thread is left.
		for(long time = System.currentTimeMillis(); listening() && System.currentTimeMillis() - time < 3000;) Thread.sleep(10);
		assertFalse(listening());
	}

	@ParameterizedTest
	@ValueSource(strings = {"tcpr", "udp"})
	void the_server_asks_right_after_a_long_answer(String l_kind) throws Exception {
		int port = 16140 + l_kind.length();
		WServer server = new WServer(link(l_kind, null, port), handler, 2, 8, 5000);
		WClient client = new WClient(link(l_kind, "127.0.0.1", port), 1000, handler);
		try {
			// Each of the 20 rounds first sends a 1500-byte HASH with value sn and expects 2*sn.
			// The server then sends value 2*sn under sn 100+sn, and the client's handler must
			// answer 4*sn. For example, round 3 expects 6, then 12 under sn 103.
			for(short sn = 0; sn < 20; sn++) {
				wPacket big = request(sn, "a", sn);
				big.get_body().add(new wBytes(wDict.HASH, new byte[1500]));
				assertAnswer(2 * sn, sn, client.communicate(big));
				// The answer's last frame may still wait for its ack when the server writes its own request.
				assertAnswer(4 * sn, (short)(100 + sn), receivers.get("a").communicate(request((short)(100 + sn), "server", 2 * sn)));
			}
		} finally {
			client.shutdown();
			server.shutdown();
		}
	}

	@ParameterizedTest
	@ValueSource(strings = {"tcp", "tcpr"})
	void a_client_without_server_gets_202(String l_kind) throws Exception {
		// No server listens on 16109.
		WClient client = new WClient(link(l_kind, "127.0.0.1", 16109), 500, null);
		long time = System.currentTimeMillis();
		assertEquals(202, client.communicate(request((short)1, "a", 1)).get_code());
		// A reliable link waits one resend period (3 s) for the answer to its connect request.
		assertTrue(System.currentTimeMillis() - time < 5000);
		client.shutdown();
	}

	@ParameterizedTest
	@ValueSource(strings = {"tcpr", "udp"})
	void a_closed_client_asks_again_and_is_answered(String l_kind) throws Exception {
		int port = 16110 + l_kind.length();
		WServer server = new WServer(link(l_kind, null, port), handler, 2, 8, 5000);
		WClient client = new WClient(link(l_kind, "127.0.0.1", port), 1000, null);
		try {
			assertAnswer(2, (short)1, client.communicate(request((short)1, "a", 1)));
			client.close();
			long time = System.currentTimeMillis();
			assertAnswer(4, (short)2, client.communicate(request((short)2, "a", 2)));
			assertTrue(System.currentTimeMillis() - time < 1000);
		} finally {
			client.shutdown();
			server.shutdown();
		}
	}

	@Test
	void a_udp_server_answers_new_clients_after_dropping_a_link() throws Exception {
		WServer server = new WServer(link("udp", null, 16120), handler, 2, 8, 5000);
		WClient dropped = new WClient(link("udp", "127.0.0.1", 16120), 1000, null);
		WClient next = new WClient(link("udp", "127.0.0.1", 16120), 1000, null);
		try {
			assertAnswer(2, (short)1, dropped.communicate(request((short)1, "d", 1)));
			// Closes the server's side of the first client's link before that client closes its
			// own side.
			receivers.get("d").close();
			// The goodbye for the dropped link reaches the port's listening link, which must ignore it.
			dropped.close();
			// A new client must be answered after the drop, and the dropped client's next request
			// (value 3) must also be answered, with 6.
			assertAnswer(4, (short)1, next.communicate(request((short)1, "n", 2)));
			assertAnswer(6, (short)2, dropped.communicate(request((short)2, "d", 3)));
		} finally {
			dropped.shutdown();
			next.shutdown();
			server.shutdown();
		}
	}

	@ParameterizedTest
	@ValueSource(strings = {"tcpr", "udp"})
	void a_server_program_ends_after_shutdown(String l_kind) throws Exception {
		// Snapshot of live threads taken before anything starts; at the end every live thread must
		// already have been in it.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		int port = 16130 + l_kind.length();
		NetWLink server_link = "udp".equals(l_kind) ? new UDPRWLink(port, 1000, LH) : new TCPRWLink(port, 1000, LH);
		WServer server = new WServer(server_link, handler, 2, 8, 5000);
		WClient client = new WClient(link(l_kind, "127.0.0.1", port), 1000, null);
		assertAnswer(2, (short)1, client.communicate(request((short)1, "a", 1)));
		client.shutdown();
		server.shutdown();
		// The listening link is shut down on its own after the server.
		server_link.shutdown();
		// A side still waiting for an ack of its last frame gives up after 3 s.
		for(long time = System.currentTimeMillis(); System.currentTimeMillis() - time < 5000
				&& !before.containsAll(Thread.getAllStackTraces().keySet());) Thread.sleep(10);
		assertTrue(before.containsAll(Thread.getAllStackTraces().keySet()));
	}
}

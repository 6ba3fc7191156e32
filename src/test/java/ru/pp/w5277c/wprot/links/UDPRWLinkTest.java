/*
 * Checks that a UDPRWLink client and the link its server accepts carry packet bodies both ways:
 * 3000 bytes from client to server, then 100 bytes back. After the client shuts down, the
 * server-side link must report closed within 3 s.
 */
package ru.pp.w5277c.wprot.links;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.test.WCode;
import ru.pp.w5277c.wprot.test.wDict;

class UDPRWLinkTest {
	private static void exchange(WLink l_from, WLink l_to, int l_size) throws Exception {
		byte[] data = new byte[l_size];
		// A non-zero last byte makes a lost tail fail the comparison.
		data[l_size - 1] = 7;
		wObject body = new wObject();
		body.add(new wBytes(wDict.HASH, data));
		// Bodies over one frame are read while they are sent.
		CompletableFuture<wPacket> read = CompletableFuture.supplyAsync(() -> {
			try {
				return new wPacket(l_to);
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		new wPacket(0, (short)1, WCode.DATA, body).write(l_from);
		// The flush pushes out bytes that write may still hold in the link.
		l_from.flush();
		assertArrayEquals(data, read.get(5, TimeUnit.SECONDS).get_body().get(wDict.HASH).getBytes());
	}

	@Test
	void client_and_server_links_exchange_packets_until_the_client_closes() throws Exception {
		UDPRWLink server = new UDPRWLink(16201, 2000, null);
		UDPRWLink client = new UDPRWLink("127.0.0.1", 16201, 2000, null);
		CompletableFuture<RNetWLink> accepted = CompletableFuture.supplyAsync(() -> {
			try {
				return server.accept();
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		assertTrue(client.connect(2000));
		RNetWLink link = accepted.get(5, TimeUnit.SECONDS);
		exchange(client, link, 3000);
		exchange(link, client, 100);
		client.shutdown();
		// Polls every 10 ms for up to 3 s for the server side to notice the client's shutdown.
		for(long time = System.currentTimeMillis(); link.is_open() && System.currentTimeMillis() - time < 3000;) Thread.sleep(10);
		assertFalse(link.is_open());
		server.shutdown();
	}
}

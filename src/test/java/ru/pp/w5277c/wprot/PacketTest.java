package ru.pp.w5277c.wprot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

import ru.pp.w5277c.wprot.enums.ECode;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.test.WCode;
import ru.pp.w5277c.wprot.test.wDict;

class PacketTest {
	private static wPacket packet(String l_text) {
		wObject body = new wObject();
		body.add(new wString(wDict.LOGIN, l_text));
		body.add(new wNumber(wDict.RESULT, new wPercentage(1, 4)));
		body.add(new wBytes(wDict.HASH, l_text.repeat(300).getBytes()));
		return new wPacket(wPacket.FLAG_REQUEST, (short)7, WCode.DATA, body);
	}

	private static byte[] write(wPacket... l_packets) throws Exception {
		ByteWLink link = new ByteWLink(null, null);
		for(wPacket packet : l_packets) {
			packet.write(link);
		}
		return link.get_bytes();
	}

	private static void assertSame(wPacket l_expected, wPacket l_actual) {
		assertEquals(l_expected.toString(), l_actual.toString());
		assertEquals(l_expected.get_body().toJSON(wDict.NAME), l_actual.get_body().toJSON(wDict.NAME));
		assertArrayEquals(l_expected.get_body().get(wDict.HASH).getBytes(), l_actual.get_body().get(wDict.HASH).getBytes());
	}

	@Test
	void plain_body_with_a_percentage_reads_back() throws Exception {
		wPacket packet = packet("abc");
		wPacket read = new wPacket(new ByteWLink(write(packet), null));
		assertSame(packet, read);
		assertEquals(25.0, ((wPercentage)read.get_body().get(wDict.RESULT).get_value()).doubleValue());
	}

	@Test
	void bad_input_ends_in_the_declared_exceptions() throws Exception {
		ParseException ex = assertThrows(ParseException.class, () -> wObject.parse(new ByteWLink(new byte[] {0, 1, 0x7F}, null)));
		assertEquals("Unknown type:127", ex.getMessage());
		byte[] data = write(packet("abc"));
		assertThrows(EOFException.class, () -> new wPacket(new ByteWLink(Arrays.copyOf(data, data.length - 100), null)));
	}

	@Test
	void compressed_packets_read_back_one_after_another() throws Exception {
		wPacket first = packet("abc");
		wPacket second = packet("defgh");
		first.compress_enable();
		second.compress_enable();
		byte[] data = write(first, second);
		assertTrue(data.length < write(packet("abc")).length);
		ByteWLink link = new ByteWLink(data, null);
		assertSame(first, new wPacket(link));
		assertSame(second, new wPacket(link));
	}

	@Test
	void encrypted_packets_read_back_with_their_key_only() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		SecretKey key = generator.generateKey();
		wPacket encrypted = packet("abc");
		encrypted.encrypt_enable(key);
		wPacket both = packet("defgh");
		both.encrypt_enable(key);
		both.compress_enable();
		ByteWLink link = new ByteWLink(write(encrypted, both), null);
		assertSame(encrypted, new wPacket(link, new AtomicLong(1 << 20), key));
		assertSame(both, new wPacket(link, new AtomicLong(1 << 20), key));
		assertThrows(Exception.class, () -> new wPacket(new ByteWLink(write(encrypted), null), new AtomicLong(1 << 20), generator.generateKey()));
	}

	@Test
	void headers_with_payload_read_back_in_order() throws Exception {
		wHeader first = new wHeader((short)0x1234, ECode.DATA, new byte[] {1, 2, 3});
		wHeader second = new wHeader((short)5, ECode.ECHO, new byte[300]);
		ByteWLink out = new ByteWLink(null, null);
		first.write(out);
		second.write(out);
		ByteWLink in = new ByteWLink(out.get_bytes(), null);
		assertEquals(first.toString(), new wHeader(in).toString());
		assertEquals(second.toString(), new wHeader(in).toString());
	}

	@Test
	void a_changed_header_byte_ends_in_parse_exception() throws Exception {
		ByteWLink out = new ByteWLink(null, null);
		new wHeader((short)0x1234, ECode.DATA, new byte[] {1, 2, 3}).write(out);
		for(int index = 0; index < 8; index++) {
			for(int mask : new int[] {0x01, 0x80}) {
				byte[] data = out.get_bytes().clone();
				data[index] ^= mask;
				assertThrows(ParseException.class, () -> new wHeader(new ByteWLink(data, null)), "byte " + index);
			}
		}
	}

	@Test
	void a_header_payload_over_32K_is_refused() {
		assertThrows(Exception.class, () -> new wHeader((short)1, ECode.DATA, new byte[65536]));
	}

	@Test
	void a_base64_count_over_the_budget_ends_in_parse_exception() throws Exception {
		wObject body = new wObject();
		body.add(new wBase64(wDict.HASH, "QUI="));
		byte[] data = write(new wPacket(0, (short)1, WCode.DATA, body));
		// The byte count after the packet header, the body's id, type and count, and the element's id and type.
		data[23] = 0x60;
		assertThrows(ParseException.class, () -> new wPacket(new ByteWLink(data, null)));
	}

	@Test
	void a_child_put_under_a_new_id_is_written() throws Exception {
		wObject body = new wObject();
		body.add(new wString(wDict.LOGIN, "a"));
		body.put(new wString(wDict.LOGIN, "b"));
		body.put(new wString(wDict.NAME, "c"));
		wObject read = new wPacket(new ByteWLink(write(new wPacket(0, (short)1, WCode.DATA, body)), null)).get_body();
		assertEquals("\"#FFFF\":{\"LOGIN\":\"b\",\"NAME\":\"c\"}", read.toJSON(wDict.NAME));
	}

	@Test
	void strings_and_nested_arrays_give_valid_json() throws Exception {
		wArray inner = new wArray();
		inner.add(new wNumber(1));
		inner.add(new wNumber(2));
		wArray outer = new wArray(wDict.NAME);
		outer.add(inner);
		assertEquals("\"NAME\":[[1,2]]", outer.toJSON(wDict.NAME));
		wArray strings = new wArray(wDict.NAME);
		strings.add(new wString("a\"b\\c"));
		assertEquals("\"NAME\":[\"a\\\"b\\\\c\"]", strings.toJSON(wDict.NAME));
		assertEquals("\"LOGIN\":\"x\\\"y\\u000a\"", new wString(wDict.LOGIN, "x\"y\n").toJSON(wDict.NAME));
		assertEquals("\"LOGIN\":null", new wString(wDict.LOGIN, null).toJSON(wDict.NAME));
		assertEquals("\"HASH\":\"QUI=\"", new wBase64(wDict.HASH, "QUI=").toJSON(wDict.NAME));
	}
}

package ru.pp.w5277c.wprot.test;

import java.util.Arrays;

import ru.pp.w5277c.log.Log;
import ru.pp.w5277c.wprot.links.RNetWLink;
import ru.pp.w5277c.wprot.links.TCPRWLink;
import ru.pp.w5277c.wprot.links.WLink;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class Main {
	private final static byte[] HASH = wObject.parseHexBinary("00112233445566778899AABBCCDDEEFF");

	private static Log log;

	public static void main(String[] args) throws Exception {
		log = new Log("./", true);
		log.set_level(Log.Level.PNC);
		TCPRWLink server_link = new TCPRWLink(15277, 15000, null);
		TCPRWLink client_link = new TCPRWLink("127.0.0.1", 15277, 15000, null);
		try {
			server_run(server_link);
			client_run(client_link);
			// Runs only after client_run returns, because client_run blocks waiting on each reply.
			server_link.shutdown();
		} catch (Exception ex) {
			log.error(ex);
		}
	}

	public static void server_run(final RNetWLink l_server_link) {
		Thread th = new Thread() {
			@Override
			public void run() {
				RNetWLink link = null;
				try {
					link = l_server_link.accept();
					log.info("Server, accepted:" + link.get_remote());
					wPacket reqv_wp;
					wPacket resp_wp;
					wObject wbody;
					// Each new wPacket blocks while reading one packet from the link, and a failed
					// read leaves the loop through the catch below.
					while(link.is_open()) {
						reqv_wp = new wPacket(link);
						log.info("Server, got:" + reqv_wp.toString(WCode.AUTH));
						resp_wp = null;
						if(reqv_wp.is_request()) {
							WCode code = WCode.fromId(reqv_wp.get_code());
							switch(code) {
							case AUTH:
								wbody = reqv_wp.get_body();
								// Credentials pass only if the login is exactly demo_user and the
								// HASH bytes match the constant byte for byte; either mismatch
								// answers RESULT 0.
								if("demo_user".equals(wbody.get(wDict.LOGIN).getString()) &&
								   Arrays.equals(wbody.get(wDict.HASH).getBytes(), HASH)) {
									wbody = new wObject();
									wbody.add(new wNumber(wDict.RESULT, 1));
									resp_wp = new wPacket(0, reqv_wp.get_sn(), WCode.RESP, wbody);
								}
								else {
									wbody = new wObject();
									wbody.add(new wNumber(wDict.RESULT, 0));
									resp_wp = new wPacket(0, reqv_wp.get_sn(), WCode.RESP, wbody);
								}
								break;
							case DATA:
								wbody = new wObject();
								wbody.add(new wNumber(wDict.RESULT, 1));
								resp_wp = new wPacket(0, reqv_wp.get_sn(), WCode.RESP, wbody);
								break;
							// Codes without a case, including UNSUPPORTED from an unknown id, get
							// RESULT -1.
							default:
								wbody = new wObject();
								wbody.add(new wNumber(wDict.RESULT, -1));
								resp_wp = new wPacket(0, reqv_wp.get_sn(), WCode.RESP, wbody);
								break;
							}
						}
						if(null!=resp_wp) {
							log.info("Server, send:" + resp_wp.toString(WCode.AUTH));
							resp_wp.write(link);
							link.flush();
						}
					}
				}
				catch (Exception ex) {
					// An error raised after the server link is no longer open is not logged.
					if(l_server_link.is_open()) log.error(ex);
					// The connection ends with the thread, also when a read fails.
					if(null!=link) link.close();
				}
			}
		};
		th.setName("Server thread");
		th.start();
	}

	public static void client_run(RNetWLink l_link) throws Exception {
		try {
			if(l_link.connect(5000)) {
				wPacket reqv_wp;
				wPacket resp_wp;
				wObject wbody;
				log.info("Client, connected:" + l_link.get_remote() + ", link_uid:" + String.format("%016X", l_link.get_uid()));
				wbody = new wObject();
				wbody.add(new wString(wDict.LOGIN, "demo_user"));
				wbody.add(new wBytes(wDict.HASH, HASH));
				// Sequence numbers are fixed: 1 for this AUTH request and 2 for the DATA request.
				reqv_wp = new wPacket(wPacket.FLAG_REQUEST, (short)1, WCode.AUTH, wbody);
				resp_wp = communicate(l_link, reqv_wp);
				if(!resp_wp.is_request() && WCode.RESP.get_id()==resp_wp.get_code()) {
					if(1==resp_wp.get_body().get(wDict.RESULT).getInteger()) {
						wbody = new wObject();
						wbody.add(new wString(wDict.NAME3, "Adkfjilfngndfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfdrgrilbuobbk!!!"));
						reqv_wp = new wPacket(wPacket.FLAG_REQUEST, (short)2, WCode.DATA, wbody);
						resp_wp = communicate(l_link, reqv_wp);
					}
				}
				l_link.shutdown();
				log.close();
			}
			else log.info("Client, can't connect to:" + l_link.get_remote());
		}
		catch (Exception ex) {
			log.error(ex);
			// The link ends here too, so its thread and the server's connection don't wait on it.
			l_link.shutdown();
		}
	}

	/**
	 * Writes, flushes, then blocks for one packet, taking the next packet on the link as the reply
	 * without comparing its sequence number.
	 */
	public static wPacket communicate(WLink l_link, wPacket l_reqv_wp) throws Exception {
		log.info("Client, send:" + l_reqv_wp.toString(WCode.AUTH));
		l_reqv_wp.write(l_link);
		l_link.flush();
		wPacket resp_wp = new wPacket(l_link);
		log.info("Client, got:" + resp_wp.toString(WCode.AUTH));
		return resp_wp;
	}
}

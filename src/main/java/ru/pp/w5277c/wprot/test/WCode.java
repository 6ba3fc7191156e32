/*
 * Command codes of the demo protocol, each with a short id. A static map from id to constant backs
 * both lookups, and an unknown id such as 5 yields UNSUPPORTED.
 */
package ru.pp.w5277c.wprot.test;

import java.util.HashMap;
import java.util.Map;

import ru.pp.w5277c.wprot.interfaces.ICode;

public enum WCode implements ICode {
	UNSUPPORTED(0x00),
	AUTH(0x01),
	RESP(0x02),
	DATA(0x03);
	
	private short id;

	private static final Map<Short, WCode> ids = new HashMap<Short, WCode>();
	static {
		for (WCode code : WCode.values()) {
			ids.put(code.get_id(), code);
		}
	}

	private WCode(int l_id) {
		id = (short)l_id;
	}

	@Override
	public short get_id() {
		return id;
	}

	@Override
	public ICode from_id(short l_id) {
		WCode result=ids.get(l_id);
		if(null==result) {
			result=UNSUPPORTED;
		}
		return result;
	}

	public static WCode fromId(short l_id) {
		WCode result=ids.get(l_id);
		if(null==result) {
			result=UNSUPPORTED;
			// Only this static lookup reports the unknown id, on standard output.
			System.out.println("Unknown EProtocolCode:"	+ l_id);
		}
		return result;
	}
}

/*
 * Field keys of the demo packets whose id is the ordinal, so reordering the constants changes
 * their ids.
 */
package ru.pp.w5277c.wprot.test;

import ru.pp.w5277c.wprot.interfaces.IObjId;

public enum wDict implements IObjId {
	NAME,
	LOGIN,
	HASH,
	NAME3,
	RESULT;
	
	@Override
	public IObjId from_id(short l_id) {
		try {
			return -1==l_id ? null : values()[l_id];
		} catch(Exception ex) {
			return null;
		}
	}
	
	@Override
	public short get_id() {
		 return (short)ordinal();		
	}
}

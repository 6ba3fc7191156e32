/*
 * Converts between an implementing value and its short id, both ways.
 */
package ru.pp.w5277c.wprot.interfaces;

public interface IObjId
{
	public short get_id();
	public IObjId from_id(short l_id);
}

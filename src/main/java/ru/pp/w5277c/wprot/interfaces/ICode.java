/*
 * Contract for short-coded values that can be looked up again from their id; the constants are
 * reserved response ids.
 */
package ru.pp.w5277c.wprot.interfaces;

public interface ICode
{
	public short RESP_ID_UNAVAILABLE = (short)202;
	public short RESP_ID_ABSENT = (short)211;
	public short RESP_ID_FAULT = (short)201;

	public short get_id();
	public ICode from_id(short l_id);
}

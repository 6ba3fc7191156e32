/*
 * Gives each value type a one-byte id; fromInt scans every constant in order and returns null for
 * an id no constant carries, such as 14 or 127.
 */
package ru.pp.w5277c.wprot.enums;

public enum EOT
{
	NULL((byte)0),
	BOOLEAN((byte)1),
	BYTE((byte)2),
	SHORT((byte)3),
	INT((byte)4),
	LONG((byte)5),
	FLOAT((byte)6),
	DOUBLE((byte)7),
	UTF8_STRING((byte)8),
	BASE64((byte)9),
	BYTES((byte)10),
	ARRAY((byte)11),
	OBJECT((byte)12),
	PERCAENTAGE((byte)13);
	
	private byte id;

	private EOT(byte l_id)
	{
		id=l_id;
	}
	
	public byte get_id()
	{
		return id;
	}

	public static EOT fromInt(int l_id)
	{
		for(EOT eot : values())
		{
			if(eot.id==l_id)
			{
				return(eot);
			}
		}
		return(null);
	}
}

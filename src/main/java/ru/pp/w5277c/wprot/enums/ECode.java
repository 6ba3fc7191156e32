/*
 * Maps each one-byte session message code to a constant carrying a two-letter label. from() turns
 * a received byte back into a constant, and toString() yields the label, so DATA prints as "DT".
 */
package ru.pp.w5277c.wprot.enums;

public enum ECode
{
	/** Квитирование сессии */
	AUTH((byte)0, "AU"),

	/** Тест соединения */
	ECHO((byte)1, "EC"),
	
	/** Передача данных */
	DATA((byte)2, "DT"),
	
	/** Прекращение сессии */
	ENDP((byte)3, "EP");
	
	private byte id;
	private String name;

	private ECode(byte l_id, String l_name)
	{
		id=l_id;
		name=l_name;
	}
	
	public byte get_id()
	{
		return id;
	}

	public String get_name()
	{
		return name;
	}
	
	/**
	 * Any byte outside 0..3 returns null, so callers must check the result before use.
	 */
	public static ECode from(byte l_id)
	{
		switch(l_id)
		{
			case 0: return(AUTH);
			case 1: return(ECHO);
			case 2: return(DATA);
			case 3: return(ENDP);
		}
		return(null);
	}

	@Override
	public String toString()
	{
		return(name);
	}
}

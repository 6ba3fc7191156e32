/*
 * A Number holding an amount, a total and the percentage amount*100/total, computed once at
 * construction; every Number conversion reads that percentage. toString gives "amount/total", the
 * form parsePercentage reads.
 */
package ru.pp.w5277c.wprot;

public class wPercentage extends Number {
	public static final int SIZE=Double.SIZE;
	public static final int BYTES=Double.BYTES;
	
	private float amount;
	private float total;
	/**
	 * Stays 0 when the total is 0.
	 */
	private float value;
	
	public wPercentage(float l_amount, float l_total) {
		amount=l_amount;
		total=l_total;
		
		if(0.0f!=l_total) {
			// Example: 1/4 gives 25.0.
			value=l_amount*100.0f/l_total;
		}
	}
	
	@Override
	public int intValue() {
		// Truncates toward zero, so 33.3 gives 33.
		return (int)value;
	}

	@Override
	public long longValue() {
		return (long)value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}
	
	public float getAmount() {
		return amount;
	}
	
	public float getTotal() {
		return total;
	}
	
	public static wPercentage parsePercentage(String l_str) throws NumberFormatException {
		// Commas become dots, so "1,5/3" is read as 1.5 of 3, which is 50.
		String[] parts=l_str.replaceAll(",", "\\.").split("/");
		if(2!=parts.length || parts[0].trim().isEmpty() || parts[1].isEmpty()) {
			throw new NumberFormatException("Invalid "+l_str+", expected float/float");
		}
		
		return new wPercentage(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
	}

	@Override
	public String toString() {
		return ""+amount+"/"+total;
	}
}

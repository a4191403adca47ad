/*
 * Treats one int as a set of 32 flag bits; the static helpers do the bit arithmetic on plain ints,
 * and the instance methods apply them to value32.
 */
package ru.talvovan.saharprom.utils;

public class Set32 {
	private int value32 = 0;
	
	public int getValue() {
		return this.value32;
	}
	
	public boolean isBit(int bit) {
		return isBit(this.value32, bit);
	}

	public void init(boolean... bits) {
		this.value32 = getValue32(bits);
	}
	
	public void init(int value) {
		this.value32 = value;
	}
	
	public void setBit(int bit, boolean value) {
		this.value32 = setBit(this.value32, bit, value);
	}
	
	public static void main(String []args) {
	}
	
	/**
	 * Puts bits[i] into bit i and ignores entries past index 31; null or no arguments give 0, and
	 * (true, false, true) gives 0b101 = 5.
	 */
	public static int getValue32(boolean... bits) {
		if(bits==null)
			return 0;
		int result = 0;
		for(int i=0; i<bits.length; i++) {
			if(i>=32)
				break;
			boolean value = bits[i];
			if(!value)
				continue;
			int bit = 1<<i;
			result |= bit;
		}
		return result;
	}

	public static boolean isBit(int val, int bit) {
		// Java uses only the low five bits of a shift count, so bit 32 addresses bit 0 again.
		int mask = 1 << bit;
		return (val & mask)==mask;
	}
	
	public static int setBit(int val, int bit, boolean value) {
		int mask = 1 << bit;
		if(value)
			val = val | mask;
		else
			val = val & (~mask);
		return val;
	}
}

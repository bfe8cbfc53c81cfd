/*
 * Six themes each hold a number from 0 to 5; fromFlag maps a number back, giving theme1 for any
 * unmatched value.
 */
package com.veltazo.reader.util;

public enum MainTheme {
	theme1(0), 
	theme2(1), 
	theme3(2), 
	theme4(3), 
	theme5(4), 
	theme6(5);
	
	public int number;

	public static MainTheme fromFlag(int f) {
		for (MainTheme flag : values()) {
			if(f==flag.number){
				return flag;
			}
		}
		return theme1;
	}
	
	private MainTheme(int n) {
		number = n;
	}
}

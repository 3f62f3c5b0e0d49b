/*
 * Static helpers that turn feet or yards into metres; e.g. 10 feet gives 3.048 m.
 */
package com.lanveria.gis;

/**
 * Unit conversions used by the measuring devices.
 */
public class GrmMath {
	
	public static double FeetToMeter(double feet) {
		return feet * 0.3048d;
	}
	
	public static double YardToMeter(double yard) {
		return yard * 0.9144d;
	}
}

/*
 * Unit names whose name() text GeoCoord puts into coordinate titles.
 */
package com.lanveria.gis;

/**
 * Units in which coordinates are written.
 */
public enum Units {
	Degree
}

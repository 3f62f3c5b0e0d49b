/*
 * Datum names whose name() text begins the title GeoCoord builds.
 */
package com.lanveria.gis.coordinate;

/**
 * Geodetic datums of the logged coordinates.
 */
public enum GeoCoordTypes {
	WGS84
}

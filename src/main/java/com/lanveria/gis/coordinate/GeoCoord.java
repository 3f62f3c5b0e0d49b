/*
 * Pairs a datum with a unit and renders the pair as a column title. The datum name always comes
 * from its enum; only the unit part depends on the language flag, and the Japanese form replaces
 * the unit's name with the degree word.
 */
package com.lanveria.gis.coordinate;

import com.lanveria.gis.Units;

/**
 * A coordinate system with the unit of its values.
 */
public class GeoCoord {
	
	private GeoCoordTypes m_type;
	private Units m_unit;
	
	public GeoCoord(GeoCoordTypes type, Units unit) {
		m_type = type;
		m_unit = unit;
	}
	
	/**
	 * The system and unit as one title, e.g. "WGS84(Degree)". It holds no comma, so it fits a CSV
	 * column.
	 */
	public String toTitleString(boolean isLangJp) {
		return m_type.name() + "(" + (isLangJp ? "度" : m_unit.name()) + ")";
	}
}

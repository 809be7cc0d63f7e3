/*
 * Two LED display modes: steady light or twinkle.
 */
package com.talderia.pm;

public enum LEDStat {
	LIGHT,TWINKLE;
}

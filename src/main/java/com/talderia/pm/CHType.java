/*
 * Measurement kinds; DeviceNode scales VOLTAGE and CURRENT readings differently when storing
 * events.
 */
package com.talderia.pm;

public enum CHType {
	VOLTAGE,CURRENT,TEMPERATURE,ELECTRICITY;
}

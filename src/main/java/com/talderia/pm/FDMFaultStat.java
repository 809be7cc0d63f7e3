/*
 * Two-valued classification of an abnormal condition as alarm or fault.
 */
package com.talderia.pm;

public enum FDMFaultStat {
	ALARM,FAULT;
}

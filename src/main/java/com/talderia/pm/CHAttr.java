/*
 * Pairs one channel's number, name, measurement type and status with its latest value; DeviceNode
 * keeps these in its channel map.
 */
package com.talderia.pm;

public class CHAttr 
{
	public int chNo;
	public CHName chName;
	public CHType chType;
	public CHStat chStat;
	public float value = 0;

	public CHAttr(int chNo, CHName chName, CHType chType, CHStat chStat,
			float value) {
		super();
		this.chNo = chNo;
		this.chName = chName;
		this.chType = chType;
		this.chStat = chStat;
		this.value = value;
	}

}

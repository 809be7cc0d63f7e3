/*
 * Fixed set of channel name constants used for CHAttr.chName.
 */
package com.talderia.pm;

public enum CHName {
	U1FA,U1FB,U1FC,U2FA,U2FB,U2FC,U1,U2,U3,U4,U5,U6,I1FA,I1FB,I1FC,I1,I2,I3,E1,E2,E3,T1,T2,T3,I4,I5,I6;
}

package com.talderia.pm;

/**
 * State of a node: NORMAL, ALARM (a channel out of its limits), FAULT (supply interrupted),
 * LOST (a channel lost).
 */
public enum PMStat {
	NORMAL, ALARM, FAULT, LOST;
}

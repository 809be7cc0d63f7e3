package com.talderia.mcframe.support;

/**
 * Application settings handed to MCFacade.SetAppCfg.
 */
public enum AppCfgParms {
	BUSMAX, BUSAMOUNT, SYNCALARM, DEMO, POOLINVL, FAULTTESTINVL, FAULTCNT
}

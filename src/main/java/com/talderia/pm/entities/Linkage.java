package com.talderia.pm.entities;

import com.talderia.mcframe.MCFacade;

/**
 * A fire linkage between a node and the node it drives.
 */
public class Linkage {
	public static Linkage lin = new Linkage();

	public void CreateTable() {
		MCFacade.Instance().GetDataBase().execSQL("CREATE TABLE IF NOT EXISTS Linkage (Id INTEGER PRIMARY KEY"
				+ " AUTOINCREMENT, BusNo INTEGER, Address INTEGER, LinkBusNo INTEGER, LinkAddress INTEGER)");
	}
}

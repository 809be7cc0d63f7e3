/*
 * Creates the Area table, with an autoincrement Id and an AreaName, in the facade's database when
 * absent.
 */
package com.talderia.pm.entities;

import com.talderia.mcframe.MCFacade;

/**
 * A named area of the building.
 */
public class Area {
	public static Area area = new Area();

	public void CreateTable() {
		MCFacade.Instance().GetDataBase().execSQL(
				"CREATE TABLE IF NOT EXISTS Area (Id INTEGER PRIMARY KEY AUTOINCREMENT, AreaName TEXT)");
	}
}

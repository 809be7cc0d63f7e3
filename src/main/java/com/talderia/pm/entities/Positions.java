package com.talderia.pm.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talderia.mcframe.MCFacade;

/**
 * The install description of a node, by MAC.
 */
public class Positions {
	public static Positions p = new Positions();

	private int macAddr;
	private String deviceDesc = "";

	public void CreateTable() {
		MCFacade.Instance().GetDataBase().execSQL("CREATE TABLE IF NOT EXISTS Positions ("
				+ "MacAddr INTEGER PRIMARY KEY, DeviceNo INTEGER DEFAULT 0, DeviceDesc TEXT, GroupDesc TEXT DEFAULT '')");
	}

	/**
	 * The description of the MAC with its cell: BusNo, UIPosition, GroupNo, GroupDesc, DeviceNo,
	 * DeviceDesc; no row unless both a description and a cell exist.
	 */
	public Cursor ResearchPosition(int mac) {
		return MCFacade.Instance().GetDataBase().rawQuery("SELECT u.BusNo, u.UIPosition, u.GroupNo,"
				+ " p.GroupDesc, p.DeviceNo, p.DeviceDesc FROM Positions p JOIN UIPositions u"
				+ " ON u.MacAddr = p.MacAddr WHERE p.MacAddr = ?", new String[] { String.valueOf(mac) });
	}

	public void SavePostion() {
		ContentValues values = new ContentValues();
		values.put("MacAddr", macAddr);
		values.put("DeviceDesc", deviceDesc);
		MCFacade.Instance().GetDataBase().insertWithOnConflict("Positions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void UpdatePosition() {
		ContentValues values = new ContentValues();
		values.put("DeviceDesc", deviceDesc);
		MCFacade.Instance().GetDataBase().update("Positions", values, "MacAddr = ?",
				new String[] { String.valueOf(macAddr) });
	}

	public void setMacAddr(int macAddr) {
		this.macAddr = macAddr;
	}

	public void setDeviceDesc(String deviceDesc) {
		this.deviceDesc = deviceDesc;
	}
}

/*
 * Maps the PhyDevices table to fields. SaveDevice writes the public BusNo, Address, MacAddr,
 * TypeId and shadowName as a row. LoadAllDevices joins each row with its UIPositions and Positions
 * rows by MAC, and UnPackRow copies one row of that join into the fields. Callers share the
 * instance pd, so its fields hold whatever was last set or unpacked.
 */
package com.talderia.pm.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talderia.mcframe.MCFacade;

/**
 * A registered node: its bus, address, MAC and type, with its cell and group (from UIPositions)
 * and its install description (from Positions), both found by MAC.
 */
public class PhyDevices {
	public static PhyDevices pd = new PhyDevices();

	public int BusNo;
	public int Address;
	public int MacAddr;
	public int TypeId;
	public String shadowName = "";
	private int errorCount;
	private int uiPosition;
	private int groupNo;
	private String groupDesc = "";
	private int deviceNo;
	private String deviceDesc = "";

	public void CreateTable() {
		// MacAddr is UNIQUE, which makes the MAC a device's identity; ErrorCount is never written
		// in this class and starts at 0.
		MCFacade.Instance().GetDataBase().execSQL("CREATE TABLE IF NOT EXISTS PhyDevices ("
				+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, BusNo INTEGER, Address INTEGER, MacAddr INTEGER UNIQUE,"
				+ " TypeId INTEGER, ShadowName TEXT, ErrorCount INTEGER DEFAULT 0)");
	}

	public void SaveDevice() {
		ContentValues values = new ContentValues();
		values.put("BusNo", BusNo);
		values.put("Address", Address);
		values.put("MacAddr", MacAddr);
		values.put("TypeId", TypeId);
		values.put("ShadowName", shadowName);
		// When the MAC is already present, the old row is deleted and a new one inserted with a
		// new Id, and ErrorCount goes back to its default 0 because it is not among these values.
		MCFacade.Instance().GetDataBase().insertWithOnConflict("PhyDevices", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean HasDev(int mac) {
		Cursor c = MCFacade.Instance().GetDataBase().rawQuery("SELECT Id FROM PhyDevices WHERE MacAddr = ?",
				new String[] { String.valueOf(mac) });
		boolean has = c.moveToNext();
		c.close();
		return has;
	}

	/**
	 * Removes only the PhyDevices row; the UIPositions and Positions rows of the MAC stay.
	 */
	public void Delete(int mac) {
		MCFacade.Instance().GetDataBase().delete("PhyDevices", "MacAddr = ?", new String[] { String.valueOf(mac) });
	}

	public Cursor LoadAllDevices() {
		return MCFacade.Instance().GetDataBase().rawQuery("SELECT d.BusNo, d.Address, d.MacAddr, d.TypeId,"
				+ " d.ShadowName, d.ErrorCount, u.UIPosition, u.GroupNo, p.GroupDesc, p.DeviceNo, p.DeviceDesc"
				+ " FROM PhyDevices d LEFT JOIN UIPositions u ON u.MacAddr = d.MacAddr"
				+ " LEFT JOIN Positions p ON p.MacAddr = d.MacAddr ORDER BY d.BusNo, u.UIPosition", null);
	}

	public void UnPackRow(Cursor c) {
		// Needs a cursor from LoadAllDevices, since it reads join columns such as UIPosition and
		// GroupDesc.
		BusNo = c.getInt(c.getColumnIndex("BusNo"));
		Address = c.getInt(c.getColumnIndex("Address"));
		MacAddr = c.getInt(c.getColumnIndex("MacAddr"));
		TypeId = c.getInt(c.getColumnIndex("TypeId"));
		shadowName = Text(c, "ShadowName");
		errorCount = c.getInt(c.getColumnIndex("ErrorCount"));
		uiPosition = c.getInt(c.getColumnIndex("UIPosition"));
		groupNo = c.getInt(c.getColumnIndex("GroupNo"));
		groupDesc = Text(c, "GroupDesc");
		deviceNo = c.getInt(c.getColumnIndex("DeviceNo"));
		deviceDesc = Text(c, "DeviceDesc");
	}

	private static String Text(Cursor c, String column) {
		// Turns the NULL text of an unmatched join into an empty string, the fields' starting
		// value.
		String text = c.getString(c.getColumnIndex(column));
		return text == null ? "" : text;
	}

	public void setBusNo(int busNo) {
		BusNo = busNo;
	}

	public void setAddress(int address) {
		Address = address;
	}

	public int getMacAddr() {
		return MacAddr;
	}

	public void setMacAddr(int macAddr) {
		MacAddr = macAddr;
	}

	public int getTypeId() {
		return TypeId;
	}

	public void setTypeId(int typeId) {
		TypeId = typeId;
	}

	public int getUiPosition() {
		return uiPosition;
	}

	public void setUiPosition(int uiPosition) {
		this.uiPosition = uiPosition;
	}

	/**
	 * errorCount, groupNo, groupDesc, deviceNo and deviceDesc have no setters; only UnPackRow
	 * fills them.
	 */
	public int getErrorCount() {
		return errorCount;
	}

	public int getGroupNo() {
		return groupNo;
	}

	public String getGroupDesc() {
		return groupDesc;
	}

	public int getDeviceNo() {
		return deviceNo;
	}

	public String getDeviceDesc() {
		return deviceDesc;
	}
}

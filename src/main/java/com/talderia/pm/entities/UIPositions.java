package com.talderia.pm.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talderia.mcframe.MCFacade;

/**
 * The grid cell and group of a node, one row per MAC.
 */
public class UIPositions {
	public static UIPositions p = new UIPositions();

	private int macAddr;
	private int busNo;
	private int uiPosition;
	private int groupNo;
	private int statue;

	public void CreateTable() {
		MCFacade.Instance().GetDataBase().execSQL("CREATE TABLE IF NOT EXISTS UIPositions ("
				+ "MacAddr INTEGER PRIMARY KEY, BusNo INTEGER, UIPosition INTEGER, GroupNo INTEGER DEFAULT 0,"
				+ " Statue INTEGER)");
	}

	/** Saves the cell of the MAC, in place of any earlier one. */
	public void SavePostion() {
		ContentValues values = new ContentValues();
		values.put("MacAddr", macAddr);
		values.put("BusNo", busNo);
		values.put("UIPosition", uiPosition);
		values.put("GroupNo", groupNo);
		values.put("Statue", statue);
		MCFacade.Instance().GetDataBase().insertWithOnConflict("UIPositions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Deletes the cell of the MAC. */
	public void Delete() {
		MCFacade.Instance().GetDataBase().delete("UIPositions", "MacAddr = ?", new String[] { String.valueOf(macAddr) });
	}

	/** The row holding that cell of that bus, if any. */
	public Cursor JudgePosition(int busNo, int uiPosition) {
		return MCFacade.Instance().GetDataBase().rawQuery(
				"SELECT MacAddr FROM UIPositions WHERE BusNo = ? AND UIPosition = ?",
				new String[] { String.valueOf(busNo), String.valueOf(uiPosition) });
	}

	/** Each group number with its node count in column count. */
	public Cursor LoadGroupNo() {
		return MCFacade.Instance().GetDataBase().rawQuery(
				"SELECT GroupNo, count(*) AS count FROM UIPositions GROUP BY GroupNo ORDER BY GroupNo", null);
	}

	public Cursor LoadByGroupNo(int groupNo) {
		return MCFacade.Instance().GetDataBase().rawQuery(
				"SELECT BusNo, UIPosition FROM UIPositions WHERE GroupNo = ? ORDER BY BusNo, UIPosition",
				new String[] { String.valueOf(groupNo) });
	}

	public void setMacAddr(int macAddr) {
		this.macAddr = macAddr;
	}

	public void setBusNo(int busNo) {
		this.busNo = busNo;
	}

	public void setUiPosition(int uiPosition) {
		this.uiPosition = uiPosition;
	}

	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	public void setStatue(int statue) {
		this.statue = statue;
	}
}

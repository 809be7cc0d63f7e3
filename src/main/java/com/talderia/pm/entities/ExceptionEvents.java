/*
 * Collects the fields of one event through setters and writes them as a row of the ExceptionEvents
 * table, which CreateTable makes when absent; DeleteRecords removes rows older than a given time.
 * Callers share the instance ee, so a field not set again keeps its value from the previous record
 * in the next SaveException.
 */
package com.talderia.pm.entities;

import android.content.ContentValues;

import com.talderia.mcframe.MCFacade;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One event record (fault, alarm or event) of a node, a loop card or the board.
 */
public class ExceptionEvents {
	public static ExceptionEvents ee = new ExceptionEvents();
	/** Times are stored as text in this form, so that they sort and compare in order. */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private int busNo;
	private int address;
	private int mac;
	private int uiposition;
	private String installPosition = "";
	private int typeID;
	private Date happenTime;
	private String exceptionType = "";
	private String exceptionContent = "";
	private float measValue;

	public void CreateTable() {
		// Column names here must match the keys used by SaveException and DeleteRecords; MacAddr
		// holds the mac field.
		MCFacade.Instance().GetDataBase().execSQL("CREATE TABLE IF NOT EXISTS ExceptionEvents ("
				+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, BusNo INTEGER, Address INTEGER, MacAddr INTEGER,"
				+ " UIPosition INTEGER, InstallPosition TEXT, TypeId INTEGER, HappenTime TEXT,"
				+ " ExceptionType TEXT, ExceptionContent TEXT, MeasValue REAL)");
	}

	public void SaveException() {
		ContentValues values = new ContentValues();
		values.put("BusNo", busNo);
		values.put("Address", address);
		values.put("MacAddr", mac);
		values.put("UIPosition", uiposition);
		values.put("InstallPosition", installPosition);
		values.put("TypeId", typeID);
		// A new formatter per call shares no formatter state between threads. A null time stores
		// NULL, and since NULL < ? is never true in SQL, DeleteRecords never removes such rows.
		values.put("HappenTime", happenTime == null ? null : new SimpleDateFormat(TIME_FORMAT).format(happenTime));
		values.put("ExceptionType", exceptionType);
		values.put("ExceptionContent", exceptionContent);
		values.put("MeasValue", measValue);
		MCFacade.Instance().GetDataBase().insert("ExceptionEvents", null, values);
	}

	/** Deletes the records that happened before the given time. */
	public void DeleteRecords(Date before) {
		// Compares text: the fixed-width, zero-padded pattern with the largest unit first makes
		// text order match time order, as long as both sides are formatted in the same default
		// time zone.
		MCFacade.Instance().GetDataBase().delete("ExceptionEvents", "HappenTime < ?",
				new String[] { new SimpleDateFormat(TIME_FORMAT).format(before) });
	}

	public void setBusNo(int busNo) {
		this.busNo = busNo;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public void setMac(int mac) {
		this.mac = mac;
	}

	public void setUiposition(int uiposition) {
		this.uiposition = uiposition;
	}

	public void setInstallPosition(String installPosition) {
		this.installPosition = installPosition;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public void setHappenTime(Date happenTime) {
		this.happenTime = happenTime;
	}

	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public void setExceptionContent(String exceptionContent) {
		this.exceptionContent = exceptionContent;
	}

	public void setMeasValue(float measValue) {
		this.measValue = measValue;
	}
}

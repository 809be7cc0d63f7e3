package com.talderia.pm.entities;

import android.database.Cursor;

import com.talderia.mcframe.MCFacade;

/**
 * The event records as the history screen lists them, newest first, for all nodes (bus 0) or for
 * the node in one cell of one bus.
 */
public class ExceptionEventsView {
	public static ExceptionEventsView eev = new ExceptionEventsView();

	public void CreateView() {
		MCFacade.Instance().GetDataBase().execSQL("CREATE VIEW IF NOT EXISTS ExceptionEventsView AS SELECT"
				+ " Id, BusNo, Address, UIPosition, TypeId, InstallPosition, ExceptionType, ExceptionContent,"
				+ " MeasValue, HappenTime FROM ExceptionEvents");
	}

	private String Where(int busNo) {
		return busNo == 0 ? null : "BusNo = ? AND UIPosition = ?";
	}

	private String[] Args(int busNo, int uiPosition) {
		return busNo == 0 ? null : new String[] { String.valueOf(busNo), String.valueOf(uiPosition) };
	}

	public int Count(int busNo, int uiPosition) {
		Cursor c = MCFacade.Instance().GetDataBase().query("ExceptionEventsView", new String[] { "count(*)" },
				Where(busNo), Args(busNo, uiPosition), null, null, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/** Page pageNo (from 1) of perPage records. */
	public Cursor LoadPage(int busNo, int uiPosition, int pageNo, int perPage) {
		return MCFacade.Instance().GetDataBase().query("ExceptionEventsView", null, Where(busNo),
				Args(busNo, uiPosition), null, null, "HappenTime DESC, Id DESC",
				(pageNo - 1) * perPage + "," + perPage);
	}

	public void Delete(long id) {
		MCFacade.Instance().GetDataBase().delete("ExceptionEvents", "Id = ?", new String[] { String.valueOf(id) });
	}
}

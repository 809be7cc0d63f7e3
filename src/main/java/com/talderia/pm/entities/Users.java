package com.talderia.pm.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.talderia.mcframe.MCFacade;

/**
 * The login users: 1 "sys" and 2 "super". A user without a row logs in with the default
 * password of the settings (sysPassword, superPassword).
 */
public class Users {
	public static Users u = new Users();

	public void CreateTable() {
		MCFacade.Instance().GetDataBase().execSQL(
				"CREATE TABLE IF NOT EXISTS Users (Id INTEGER PRIMARY KEY, UserName TEXT UNIQUE, Password TEXT)");
		Add(1, "sys");
		Add(2, "super");
	}

	private void Add(int id, String name) {
		ContentValues values = new ContentValues();
		values.put("Id", id);
		values.put("UserName", name);
		values.put("Password", DefaultPassword(name));
		MCFacade.Instance().GetDataBase().insert("Users", null, values);
	}

	private String DefaultPassword(String name) {
		return MCFacade.Instance().GetSysCfgNode(name + "Password");
	}

	/** Removes the user of that id, whose password goes back to its default. */
	public void Delete(String id) {
		MCFacade.Instance().GetDataBase().delete("Users", "Id = ?", new String[] { id });
	}

	public String GetPassword(String name) {
		Cursor c = MCFacade.Instance().GetDataBase().rawQuery("SELECT Password FROM Users WHERE UserName = ?",
				new String[] { name });
		String password = c.moveToNext() ? c.getString(0) : DefaultPassword(name);
		c.close();
		return password;
	}
}

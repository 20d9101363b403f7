package com.brisaria.blackberry.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database. Its tables are created by their callers (SQLiteTableSchema, the
 * data sync, Geofence and the web page), so nothing is created here.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ApplicateProject.db";
	private static final int DATABASE_VERSION = 1;

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

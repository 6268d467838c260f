/*
 * Holds a SQLite helper for DbApplication.db at version 1 whose lifecycle callbacks do nothing.
 * Tables are made and dropped only through createTable and dropTable, on a database the caller
 * passes in. Each created table has five text columns.
 */
package com.soldarix.bluelogg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseSchema {
/**
 * An inner, non-static class, so an instance needs an enclosing DatabaseSchema.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {
  public AppDatabaseHelper(Context c) {
	  super(c, "DbApplication.db", null, 1);
     }

  @Override
  public void onCreate(SQLiteDatabase s) {
     }

  public void createTable(SQLiteDatabase db, String tableName) {
      db.execSQL("CREATE TABLE " + tableName + " (DESCRIPTION TEXT,COL_A TEXT,COL_B TEXT,COL_C TEXT,COL_D TEXT )");
     }

  @Override
  public void onDowngrade(SQLiteDatabase db, int paramInt1, int paramInt2) {
     }

  public void dropTable(SQLiteDatabase db, String tableName) {
      db.execSQL("DROP TABLE IF EXISTS " + tableName);
     }

  @Override
  public void onUpgrade(SQLiteDatabase db, int paramInt1, int paramInt2) {
     }
}
}

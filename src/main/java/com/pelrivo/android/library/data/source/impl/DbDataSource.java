/*
 * Keeps app data in an SQLite database whose name, version, schema SQL and views come from a
 * properties file in the assets. initialize must run first, as every other method uses the helper
 * it builds. getData and deleteData turn a condition map into a WHERE with bound values through
 * where; all reads end in getDataByRawQuery.
 */
package com.pelrivo.android.library.data.source.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelrivo.android.library.data.source.IDataSource;
import com.pelrivo.android.library.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

/**
 * SQLite data source. Its assets config file names the database (db.name, db.version), the SQL
 * that creates it (db.create) and drops it on an upgrade (db.drop), both split at ";", and one
 * view per data key (view.KEY=SELECT ...).
 */
public class DbDataSource implements IDataSource
{
  private static final String TAG = "DbDataSource";

  private SQLiteOpenHelper dbHelper;

  @Override
  public void initialize(Context context, String configFile)
  {
    final Properties dbConfig = new Properties();
    try {
      // A missing file is only logged; the empty Properties then give a null db.name, which
      // SQLiteOpenHelper takes as an in-memory database, at version 1 with no views.
      dbConfig.load(context.getAssets().open(configFile));
    } catch(IOException ioException) {
      Log.e(TAG, "can't load " + configFile, ioException);
    }

    dbHelper = new SQLiteOpenHelper(context, dbConfig.getProperty("db.name"), null, Integer.parseInt(dbConfig.getProperty("db.version", "1"))) {
      @Override
      public void onCreate(SQLiteDatabase db)
      {
        execute(db, dbConfig.getProperty("db.create", ""));
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
        // An upgrade keeps no data: the drop SQL runs, then the whole create SQL.
        execute(db, dbConfig.getProperty("db.drop", ""));
        onCreate(db);
      }
    };

    // The first addView opens the database and so runs onCreate or onUpgrade; a key view.news
    // makes the view "news".
    for(String name: dbConfig.stringPropertyNames()) {
      if (name.startsWith("view."))
        addView(name.substring("view.".length()), dbConfig.getProperty(name));
    }
  }

  /**
   * Blank pieces, such as the one after a trailing ";", are skipped; no statement may hold a ";"
   * of its own, as in a string literal.
   */
  private static void execute(SQLiteDatabase db, String statements)
  {
    for(String sql: statements.split(";")) {
      if (!TextUtils.isEmpty(sql.trim()))
        db.execSQL(sql);
    }
  }

  @Override
  public void addView(String key, String viewSql)
  {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Drop and create share one transaction, so a failing CREATE rolls back the DROP and the
    // earlier view stays.
    db.beginTransaction();
    try {
      db.execSQL("DROP VIEW IF EXISTS \"" + key + "\"");
      db.execSQL("CREATE VIEW \"" + key + "\" AS " + viewSql);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void removeView(String key)
  {
    dbHelper.getWritableDatabase().execSQL("DROP VIEW IF EXISTS \"" + key + "\"");
  }

  @Override
  public List<Map<String, String>> getData(String view, Map<String, String> query)
  {
    List<String> args = new ArrayList<String>();
    String where = where(query, args);
    // Values reach SQLite only as bound arguments; a null or empty query gives no WHERE, so every
    // row.
    return(getDataByRawQuery("SELECT * FROM \"" + view + "\"" + (where.isEmpty()? "" : " WHERE " + where), args.toArray(new String[0])));
  }

  @Override
  public List<Map<String, String>> getDataByRawQuery(String query, String[] args)
  {
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, args);
    try {
      while(cursor.moveToNext()) {
        Map<String, String> row = new HashMap<String, String>();
        for(int i = 0; i < cursor.getColumnCount(); i++) {
          // NULL columns are left out of the row map; getString gives other types as text.
          if (!cursor.isNull(i))
            row.put(cursor.getColumnName(i), cursor.getString(i));
        }
        rows.add(row);
      }
    } finally {
      cursor.close();
    }
    return(rows);
  }

  /**
   * Inserts each row, replacing the stored row with the same primary key, in one transaction.
   * Values without a column in the table are left out. Returns the number of rows written.
   */
  public long insertOrUpdateBatchData(String table, List<Map<String, String>> rows)
  {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Set<String> columns = new HashSet<String>();
    for(Map<String, String> column: getDataByRawQuery("PRAGMA table_info(\"" + table + "\")", null))
      columns.add(column.get("name"));

    long count = 0;
    db.beginTransaction();
    try {
      for(Map<String, String> row: rows) {
        ContentValues values = new ContentValues();
        for(Entry<String, String> value: row.entrySet()) {
          if (columns.contains(value.getKey()))
            values.put(value.getKey(), value.getValue());
        }
        // CONFLICT_REPLACE deletes any row clashing on a unique or primary key before inserting;
        // -1 marks a failed insert, which is not counted.
        if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1)
          count++;
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return(count);
  }

  /**
   * Deletes the rows matching every condition: a key "_LT_col" means col &lt; value, "_IN_col"
   * col in the comma separated values, "_EQ_col" (or a plain column name) col = value.
   */
  public long deleteData(String table, Map<String, String> conditionMap)
  {
    List<String> args = new ArrayList<String>();
    // An empty or null map gives an empty clause, with which SQLiteDatabase.delete removes every
    // row.
    return(dbHelper.getWritableDatabase().delete(table, where(conditionMap, args), args.toArray(new String[0])));
  }

  /**
   * Builds the clause in the map's iteration order and appends the values to args in that same
   * order, so they stay paired: {_LT_date=5, _IN_id=1,2,3} gives "date < ? AND id IN (?,?,?)" with
   * args 5, 1, 2, 3, or the two parts swapped.
   */
  private static String where(Map<String, String> conditionMap, List<String> args)
  {
    if (conditionMap == null)
      return("");

    StringBuilder where = new StringBuilder();
    for(Entry<String, String> condition: conditionMap.entrySet()) {
      String key = condition.getKey();
      if (where.length() > 0)
        where.append(" AND ");

      if (key.startsWith("_LT_")) {
        where.append(key.substring(4)).append(" < ?");
        args.add(condition.getValue());
      } else if (key.startsWith("_IN_")) {
        // split drops trailing empty strings and nothing is trimmed: "1,2," gives two
        // placeholders, and "1, 2" binds " 2".
        List<String> values = Arrays.asList(condition.getValue().split(","));
        where.append(key.substring(4)).append(" IN (").append(TextUtils.join(",", Collections.nCopies(values.size(), "?"))).append(")");
        args.addAll(values);
      } else {
        where.append(key.startsWith("_EQ_")? key.substring(4) : key).append(" = ?");
        args.add(condition.getValue());
      }
    }
    return(where.toString());
  }

  @Override
  public void close()
  {
    dbHelper.close();
  }
}

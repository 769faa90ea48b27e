/*
 * Runs one query, insert, update or delete against a helper's database and closes it in a finally
 * block, so each call opens and closes its own handle. query passes the open cursor to the mapper
 * and closes it right after mapping. Where clauses are passed as complete strings with no bound
 * arguments.
 */
package com.fenrebex.frame.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库工具
 */
public final class SqliteUtil {

	
	/**
	 * 查询数据
	 * @param dbHelper
	 * @param sql
	 * @param mapper
	 * @return
	 */
	public static <T> T query(final SQLiteOpenHelper dbHelper, final String sql, final CursorMapper<T> mapper) {
		Cursor cursor = null;
		SQLiteDatabase dbStub = null;
		try {
			dbStub = dbHelper.getReadableDatabase();
			cursor = dbStub.rawQuery(sql, null);
			// The mapper must copy everything it needs out of the cursor, because the cursor and
			// database are closed as soon as map returns or throws.
			return mapper.map(cursor);
		} finally {
			if (cursor != null) { cursor.close(); }
			if (dbStub != null) { dbStub.close(); }
		}
	}
	
	/**
	 * 插入数据
	 * @param dbHelper
	 * @param table
	 * @param columns
	 * @return
	 */
	public static long insert(final SQLiteOpenHelper dbHelper, final String table, final ContentValues columns) {
		SQLiteDatabase dbStub = null;
		try {
			dbStub = dbHelper.getReadableDatabase();
			// Returns SQLiteDatabase.insert's new row id, or -1 when the insert fails; update and
			// delete return the number of affected rows.
			return dbStub.insert(table, null, columns);
		} finally {
			if (dbStub != null) { dbStub.close(); }
		}
	}
	
	/**
	 * 更新数据
	 * @param dbHelper
	 * @param table
	 * @param columns
	 * @param where
	 * @return
	 */
	public static int update(final SQLiteOpenHelper dbHelper, final String table, final ContentValues columns, final String where) {
		SQLiteDatabase dbStub = null;
		try {
			dbStub = dbHelper.getReadableDatabase();
			return dbStub.update(table, columns, where, null);
		} finally {
			if (dbStub != null) { dbStub.close(); }
		}
	}
	
	/**
	 * 删除数据
	 * @param dbHelper
	 * @param table
	 * @param where
	 * @return
	 */
	public static int delete(final SQLiteOpenHelper dbHelper, final String table, final String where) {
		SQLiteDatabase dbStub = null;
		try {
			dbStub = dbHelper.getReadableDatabase();
			return dbStub.delete(table, where, null);
		} finally {
			if (dbStub != null) { dbStub.close(); }
		}
	}
}

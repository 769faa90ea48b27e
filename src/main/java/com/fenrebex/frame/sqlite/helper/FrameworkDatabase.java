/*
 * SQLiteOpenHelper for Framework.db, which holds four tables: action logs, error logs, request
 * history and a domain list. Its query, insert, update and delete methods pass through to
 * SqliteUtil inside a lock on the string literal "Framework.db". Java interns literals, so every
 * instance in the process shares that one lock and these calls run one at a time. Any schema
 * version change, up or down, drops and recreates all four tables, discarding their rows.
 */
package com.fenrebex.frame.sqlite.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenrebex.frame.sqlite.CursorMapper;
import com.fenrebex.frame.sqlite.SqliteUtil;

/**
 * 数据库操作
 */
public final class FrameworkDatabase extends SQLiteOpenHelper {
	
	
	/**
	 * 版本
	 */
	private static final String VERSION = "160328";
	
	
	/**
	 * 初始化
	 * @param context
	 */
	public FrameworkDatabase(final Context context) {
		// Integer.valueOf turns VERSION into the schema version; changing it to another number
		// triggers onUpgrade or onDowngrade on the next open, and a non-numeric string throws
		// NumberFormatException here.
		super(context, "Framework.db", null, Integer.valueOf(VERSION));
	}
	
	/**
	 * 查询数据
	 * @param sql
	 * @param mapper
	 * @return
	 */
	public final <T> T query(final String sql, final CursorMapper<T> mapper) {
		synchronized ("Framework.db") {
			// Each SqliteUtil call closes the helper's database when done, so the shared lock
			// keeps one call from closing it while another call through this class is still using
			// it.
			return SqliteUtil.query(this, sql, mapper);
		}
	}
	
	/**
	 * 插入数据
	 * @param table
	 * @param columns
	 * @return
	 */
	public final long insert(final String table, final ContentValues columns) {
		synchronized ("Framework.db") {
			return SqliteUtil.insert(this, table, columns);
		}
	}
	
	/**
	 * 更新数据
	 * @param table
	 * @param columns
	 * @param where
	 * @return
	 */
	public final int update(final String table, final ContentValues columns, final String where) {
		synchronized ("Framework.db") {
			return SqliteUtil.update(this, table, columns, where);
		}
	}
	
	/**
	 * 删除数据
	 * @param table
	 * @param where
	 * @return
	 */
	public final int delete(final String table, final String where) {
		synchronized ("Framework.db") {
			return SqliteUtil.delete(this, table, where);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public final void onCreate(final SQLiteDatabase db) {
		/// 创建Action日志数据表
		db.execSQL("CREATE TABLE IF NOT EXISTS action_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, node TEXT);");
		
		/// 创建错误日志数据表
		db.execSQL("CREATE TABLE IF NOT EXISTS error_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, type TEXT, msg TEXT, timestamp INTEGER);");
		
		/// 创建访问历史数据表
		db.execSQL("CREATE TABLE IF NOT EXISTS request_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, request TEXT, execute_time INTEGER, execute_status INTEGER);");
		
		/// 创建域名列表数据表
		db.execSQL("CREATE TABLE IF NOT EXISTS domain_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, url_type TEXT, net_type TEXT, url TEXT, status INTEGER);");
	}
	
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		/// Action日志数据表
		db.execSQL("DROP TABLE IF EXISTS action_stats;");
		// Dropping first makes IF NOT EXISTS always build the fresh schema, so an upgrade from any
		// older version leaves the table empty with the same columns as onCreate.
		db.execSQL("CREATE TABLE IF NOT EXISTS action_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, node TEXT);");
		
		/// 错误日志数据表
		db.execSQL("DROP TABLE IF EXISTS error_stats;");
		// The same drop-and-create pair repeats for each table; a table added to onCreate must
		// also be added here and in onDowngrade, or existing databases will lack it after a
		// version change.
		db.execSQL("CREATE TABLE IF NOT EXISTS error_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, type TEXT, msg TEXT, timestamp INTEGER);");
		
		/// 访问历史数据表
		db.execSQL("DROP TABLE IF EXISTS request_history;");
		db.execSQL("CREATE TABLE IF NOT EXISTS request_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, request TEXT, execute_time INTEGER, execute_status INTEGER);");
		
		/// 多地址数据表
		db.execSQL("DROP TABLE IF EXISTS domain_list;");
		db.execSQL("CREATE TABLE IF NOT EXISTS domain_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, url_type TEXT, net_type TEXT, url TEXT, status INTEGER);");
	}
	
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public final void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		/// Action日志数据表
		db.execSQL("DROP TABLE IF EXISTS action_stats;");
		// Replacing SQLiteOpenHelper's default onDowngrade, which throws, lets a lower VERSION
		// rebuild the same four empty tables instead of failing to open.
		db.execSQL("CREATE TABLE IF NOT EXISTS action_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, node TEXT);");
		
		/// 错误日志数据表
		db.execSQL("DROP TABLE IF EXISTS error_stats;");
		db.execSQL("CREATE TABLE IF NOT EXISTS error_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, type TEXT, msg TEXT, timestamp INTEGER);");
		
		/// 访问历史数据表
		db.execSQL("DROP TABLE IF EXISTS request_history;");
		db.execSQL("CREATE TABLE IF NOT EXISTS request_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, request TEXT, execute_time INTEGER, execute_status INTEGER);");
		
		/// 多地址数据表
		db.execSQL("DROP TABLE IF EXISTS domain_list;");
		// Each CREATE statement appears three times across onCreate, onUpgrade and onDowngrade,
		// and the copies must stay identical so that every path yields the same columns.
		db.execSQL("CREATE TABLE IF NOT EXISTS domain_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, url_type TEXT, net_type TEXT, url TEXT, status INTEGER);");
	}
}

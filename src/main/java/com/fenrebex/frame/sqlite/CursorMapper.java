package com.fenrebex.frame.sqlite;

import android.database.Cursor;

/**
 * 指针映射
 */
public abstract class CursorMapper<T> {

	/**
	 * 指针映射
	 * @param cursor
	 * @return
	 */
	public abstract T map(final Cursor cursor);
	
}

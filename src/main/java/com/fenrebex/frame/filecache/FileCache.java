/*
 * Reads and writes text files under a cache directory that each subclass supplies, resolving every
 * child path against getCacheDir(); both calls lock on the cache instance.
 */
package com.fenrebex.frame.filecache;

import com.fenrebex.frame.config.FileText;

import java.io.File;

public abstract class FileCache {
	
	
	/**
	 * 缓存目录
	 */
	public abstract File getCacheDir();
	
	/**
	 * 
	 * @return
	 * 读取数据
	 */
	public final synchronized String readText(final String childUrl) {
		return FileText.readText(new File(getCacheDir(), childUrl));
	}

	/**
	 * 
	 * @param text
	 * 写入数据
	 */
	public final synchronized void writeText(final String childUrl, final String text) {
		FileText.writeText(new File(getCacheDir(), childUrl), text);
	}
}

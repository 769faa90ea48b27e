package com.fenrebex.frame.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Whole-file UTF-8 text. readText gives null for a file that is missing or unreadable; writeText
 * creates the parent folders and reports whether the text was written.
 */
public final class FileText {

	public static String readText(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return new String(FileUtils.readBytes(in), "UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			FileUtils.closeQuietly(in);
		}
	}

	public static boolean writeText(File file, String text) {
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			FileUtils.closeQuietly(out);
		}
	}
}

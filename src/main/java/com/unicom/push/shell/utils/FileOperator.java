/*
 * File-system helpers that check, delete, create and copy files, taking either path strings or
 * File objects. The String overloads reject null or empty paths and then hand off to the File
 * overloads. copy(File, File) first calls create to prepare an empty target and then moves the
 * bytes through NIO channels. Both copies close their streams with Constant.close, and I/O errors
 * are printed and reported as false.
 */
package com.unicom.push.shell.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileOperator {

	private static final int BUFFER_SIZE = 4096;

	public static boolean exists(String filePath) {
		if (TextUtils.isEmpty(filePath))
			return false;
		return exists(new File(filePath));
	}

	public static boolean exists(File file) {
		return file.exists();
	}

	public static boolean remove(String filePath) {
		if (TextUtils.isEmpty(filePath))
			return false;
		return remove(new File(filePath));
	}

	/**
	 * Deletes depth first, children before their directory, because delete fails on a directory
	 * that is not empty. The value returned comes from deleting the directory itself.
	 */
	public static boolean remove(File file) {
		if (file == null)
			return false;
		if (!file.exists())
			return false;
		if (file.isFile())
			return file.delete();
		if(file.isDirectory()){
			boolean result = true;
			File[] files = file.listFiles();
			for(File f : files){
				result = result && remove(f);
			}
		}
		return file.delete();
	}

	public static boolean create(String filePath, boolean force) {
		if (TextUtils.isEmpty(filePath))
			return false;
		return create(new File(filePath), force);
	}

	/**
	 * With force false an existing file makes this return false; with force true the file is
	 * deleted and created again empty. Missing parent directories are made first so that
	 * createNewFile can succeed.
	 */
	public static boolean create(File file, boolean force) {
		if (file == null)
			return false;
		if (file.exists()) {
			if (force)
				file.delete();
			else
				return false;
		}
		File parentFile = file.getParentFile();
		if (!parentFile.exists())
			parentFile.mkdirs();
		try {
			return file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean copy(String fromFilePath, String toFilePath,
			boolean force) {
		if (TextUtils.isEmpty(fromFilePath) || TextUtils.isEmpty(toFilePath))
			return false;
		return copy(new File(fromFilePath), new File(toFilePath), force);
	}

	public static boolean copy(File fromFile, File toFile, boolean force) {
		if (fromFile == null || toFile == null)
			return false;
		if (!fromFile.exists())
			return false;
		// This creates the target or empties it; with force false an existing target stops the
		// copy before anything is written.
		if (!create(toFile, force))
			return false;

		ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel ins = null, outs = null;
		try {
			fis = new FileInputStream(fromFile);
			fos = new FileOutputStream(toFile);
			ins = fis.getChannel();
			outs = fos.getChannel();

			// flip lets the buffer be drained of what was just read, and clear makes it ready for
			// the next read; without both, writes would send nothing or old bytes.
			while (ins.read(byteBuffer) != -1) {
				byteBuffer.flip();
				outs.write(byteBuffer);
				byteBuffer.clear();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// All channels and streams are closed here, whether the copy worked or failed.
			Constant.close(ins);
			Constant.close(outs);
			Constant.close(fis);
			Constant.close(fos);
		}
		return true;
	}

	/**
	 * Copies to the end of the input, flushes, and then closes both streams on success or failure,
	 * so callers must not use them afterwards.
	 */
	public static boolean copy(InputStream is, OutputStream os) {
		if (is == null || os == null)
			return false;
		byte[] b = new byte[BUFFER_SIZE];
		int length = -1;
		try {
			while ((length = is.read(b)) != -1) os.write(b, 0, length);
			os.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Constant.close(is);
			Constant.close(os);
		}
		return false;
	}
}

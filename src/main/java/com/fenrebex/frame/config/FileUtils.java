package com.fenrebex.frame.config;

import java.io.Closeable;

public final class FileUtils {

	/** Closes the stream or writer if there is one, ignoring a failure to close. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			// nothing more to do with a stream that is being discarded
		}
	}
}

/*
 * Converts text to and from gzip-compressed Base64 and computes its CRC32 checksum, always over
 * the UTF-8 bytes. Decompression reads the whole gzip stream through FileUtils.readBytes.
 */
package com.fenrebex.frame.config;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Text codecs of the HTTP poster: gzip carried as Base64 text, and the CRC32 of the UTF-8 text.
 */
public final class CodecUtils {

	public static String gzipCompress(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(text.getBytes("UTF-8"));
		// Closing finishes the gzip stream and writes its trailer, so the bytes must be taken from
		// out only after this call.
		gzip.close();
		// NO_WRAP gives one line with no line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static String gzipDecompress(String base64) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)));
		try {
			return new String(FileUtils.readBytes(gzip), "UTF-8");
		} finally {
			gzip.close();
		}
	}

	public static long crc32(String text) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes("UTF-8"));
		// getValue gives the unsigned 32-bit checksum, so the result is never negative.
		return crc.getValue();
	}
}

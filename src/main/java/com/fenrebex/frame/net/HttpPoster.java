/*
 * Sends a text payload to a server as a form-encoded POST and returns the reply text. post
 * gzip-compresses the payload with CodecUtils and adds a CRC32 checksum of the uncompressed text.
 * buildQuery URL-encodes these as data and checkSum, and sendPost writes them and requires status
 * 200. readAll collects the reply body as UTF-8, which post then gzip-decompresses before
 * returning it.
 */
package com.fenrebex.frame.net;

import android.text.TextUtils;

import com.fenrebex.frame.config.CodecUtils;
import com.fenrebex.frame.config.FileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class HttpPoster {
	
	
	/**
	 * 
	 * @param url 服务器地址
	 * @param userAgent User-Agent
	 * @param parames 参数
	 * @return 服务器返回信息
	 * @throws IOException
	 */
	public static String post(String url, String userAgent, String parames) throws IOException {
		
		/// 拼接日志（未输出）
		new StringBuilder("[#]<上行>URL=[#]").append(url).append("\n").append(parames);
		
		/// 请求参数
		HashMap<String, String> postParams = new HashMap<String, String>();
		
		/// 压缩数据
		postParams.put("data", CodecUtils.gzipCompress(parames));
		
		/// 计算校验和
		postParams.put("checkSum", String.valueOf(CodecUtils.crc32(parames)));
		
		/// 发送请求数据
		String responseString = CodecUtils.gzipDecompress(sendPost(url, userAgent, buildQuery(postParams)));
		
		/// 拼接日志（未输出）
		new StringBuilder("[#]<下行>URL=[#]").append(url).append("\n").append(responseString);
		
		/// 返回数据
		return responseString;
	}
	
	/**
	 * 
	 * @param url
	 * @param userAgent
	 * @param postParms
	 * @return
	 * @throws IOException
	 * 发送Post请求
	 */
	private static String sendPost(String url, String userAgent, String postParms) throws IOException {
		/// 连接初始化
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("User-Agent", TextUtils.isEmpty(userAgent) ? "Android" : userAgent);
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);
		// Redirects are not followed, so a 3xx reply reaches the status check below and fails as
		// an IOException.
		urlConnection.setInstanceFollowRedirects(false);
		// Connecting and reading each wait at most 20000 ms (20 seconds) before raising a timeout
		// IOException.
		urlConnection.setReadTimeout(20000);
		urlConnection.setConnectTimeout(20000);
		
		/// 初始化连接
		urlConnection.connect();
		
		BufferedInputStream in = null;
		PrintWriter printWriter = null;
		try {
			/// 保存数据
			printWriter = new PrintWriter(urlConnection.getOutputStream());
			// The query is written and flushed so the whole body is sent before getResponseCode
			// waits for the reply.
			printWriter.print(postParms);
			printWriter.flush();
			
			/// 连接异常验证
			final int statusCode = urlConnection.getResponseCode();
			// Any status other than 200, even 201 or 204, counts as failure; the finally block
			// still closes both streams.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Http Status Code Error: " + statusCode);
			}
			
			/// 返回信息
			in = new BufferedInputStream(urlConnection.getInputStream());
			return readAll(in);
		} finally {
			FileUtils.closeQuietly(printWriter);
			FileUtils.closeQuietly(in);
		}
	}
	
	/**
	 * @throws UnsupportedEncodingException 
	 * 拼接请求参数
	 */
	private static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
		
		/// 参数不能为空
		if (params.isEmpty()) {
			// post always supplies two entries, so this guard only matters if another caller is
			// added.
			throw new IllegalArgumentException("Http Post Params Map Should Not Be Empty!");
		}
		
		/// 健值
		StringBuilder queryBuilder = new StringBuilder();
		String name, value;
		
		/// 开始拼接
		for (Map.Entry<String, String> param : params.entrySet()) {
			name = param.getKey();
			value = param.getValue();
			
			/// 过滤
			if (TextUtils.isEmpty(name)) {
				// Entries with empty names are dropped and null values are sent empty, e.g.
				// data=null gives "data="; HashMap order decides whether data or checkSum comes
				// first.
				continue;
			}
			
			/// 去空
			if (TextUtils.isEmpty(value)) {
				value = "";
			}
			
			/// 保存
			queryBuilder.append(name).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
		}
		
		/// 去掉最后一个连接符
		if (queryBuilder.length() > 0) {
			// Trims the trailing '&', so "data=x&checkSum=7&" becomes "data=x&checkSum=7"; if
			// every name was empty the result is "".
			queryBuilder.delete(queryBuilder.length() - 1, queryBuilder.length());
		}
		
		/// 返回字符串
		return queryBuilder.toString();
	}
	
	/**
	 * 
	 * @param inStream
	 * @return
	 * @throws IOException
	 * 将输入流读取成字符串
	 */
	private static String readAll(InputStream inStream) throws IOException {
		
		/// 数据缓存
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		
		/// 读取缓存
		byte[] buffer = new byte[1024];
		int readLength;
		
		/// 循环将数据写入缓存
		while ((readLength = inStream.read(buffer)) != -1) {
			// Only the readLength bytes of each read are copied, so a short final read of 300
			// bytes adds no stale bytes from the 1024-byte buffer; decoding after the loop also
			// keeps multibyte characters split across reads intact.
			outStream.write(buffer, 0, readLength);
		}
		
		/// 转成字符串
		return new String(outStream.toByteArray(), "UTF-8");
	}
	
}

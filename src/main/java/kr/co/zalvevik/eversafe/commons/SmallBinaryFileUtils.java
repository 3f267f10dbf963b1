/*
 * Reads a whole stream or file into memory and writes a byte array to a file, closing the streams
 * it opens. copy() chains the two, so the whole file is held in memory.
 */
package kr.co.zalvevik.eversafe.commons;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 작은 파일을 통째로 읽고 쓴다. */
public class SmallBinaryFileUtils {

	/**
	 * The caller's stream is read until -1 and is not closed here.
	 */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static byte[] readAllBytes(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readAllBytes(in);
		} finally {
			in.close();
		}
	}

	public static void write(File file, byte[] data) throws IOException {
		// An existing file is truncated and overwritten.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static void copy(File from, File to) throws IOException {
		write(to, readAllBytes(from));
	}
}

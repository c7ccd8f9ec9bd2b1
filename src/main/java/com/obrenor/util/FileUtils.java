/*
 * Reads a whole file into memory or writes a byte array to a file.
 */
package com.obrenor.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件读写
 */
public class FileUtils {

	public static byte[] readBytesFromFile(String fileName) throws IOException {
		return Files.readAllBytes(Paths.get(fileName));
	}

	public static void saveBytesToFile(byte[] data, String fileName) throws IOException {
		OutputStream os = new FileOutputStream(fileName);
		try {
			os.write(data);
		} finally {
			// The stream is closed even when write fails; the file is created or truncated when
			// the stream is opened.
			os.close();
		}
	}
}

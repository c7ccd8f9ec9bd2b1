/*
 * Extends Properties so that load also keeps the raw lines and a snapshot of the original values,
 * and store replays those lines. A changed key is written once, where its first line stood; a
 * removed key is dropped; keys added later go at the end. Without a prior load, store writes only
 * the comment and the current entries.
 */
package com.obrenor.base.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * properties配置文件读写：保存时保留原文件的注释与键的顺序，只改写值有变化的键
 */
public class ConfigParserUtil extends Properties {

	private static final long serialVersionUID = 1L;

	private static final String ENCODING = "ISO-8859-1";

	/** 载入时的原始行 */
	private final List<String> lines = new ArrayList<String>();

	/** 载入时各键的原值 */
	private final Properties loaded = new Properties();

	public synchronized void load(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The whole stream is buffered because the same bytes are parsed three times: into this
		// map, into the snapshot, and into raw lines.
		for (int n; (n = in.read(buf)) != -1;) {
			bos.write(buf, 0, n);
		}
		byte[] data = bos.toByteArray();
		super.load(new ByteArrayInputStream(data));
		loaded.load(new ByteArrayInputStream(data));
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), ENCODING));
		for (String line; (line = reader.readLine()) != null;) {
			lines.add(line);
		}
	}

	public synchronized void store(OutputStream out, String comments) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(out, ENCODING));
		// The comment is not written again when the file already starts with that exact comment
		// line.
		if (comments != null && (lines.isEmpty() || !lines.get(0).equals("#" + comments))) {
			writer.write("#" + comments + "\n");
		}
		Set<String> written = new HashSet<String>();
		boolean continued = false;
		boolean skip = false;
		for (String line : lines) {
			boolean entryLine = continued;
			if (!continued) {
				// 值被改写或删除的键不沿用原行
				String key = keyOf(line);
				entryLine = key != null;
				// skip is true for a removed key or a changed value, and it stays in force for
				// that entry's continuation lines.
				skip = entryLine && !(containsKey(key) && getProperty(key).equals(loaded.getProperty(key)));
				if (entryLine && written.add(key) && skip && containsKey(key)) {
					writer.write(entry(key, getProperty(key)) + "\n");
				}
			}
			if (!skip) {
				writer.write(line + "\n");
			}
			// Only an entry line can continue onto the next line, so a comment ending in a
			// backslash does not swallow the line after it.
			continued = entryLine && endsWithContinuation(line);
		}
		for (Object k : keySet()) {
			String key = (String) k;
			if (!written.contains(key)) {
				writer.write(entry(key, getProperty(key)) + "\n");
			}
		}
		writer.flush();
	}

	/**
	 * 取一行中的键，注释行和空行返回null
	 */
	private static String keyOf(String line) throws IOException {
		String trimmed = line.trim();
		if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) {
			return null;
		}
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(line.getBytes(ENCODING)));
		return p.isEmpty() ? null : (String) p.keys().nextElement();
	}

	private static boolean endsWithContinuation(String line) {
		int n = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			n++;
		}
		// Two trailing backslashes are one escaped backslash, while three mean the last one
		// continues the line.
		return n % 2 == 1;
	}

	/**
	 * 按Properties的转义规则生成一行 key=value
	 */
	private static String entry(String key, String value) throws IOException {
		Properties p = new Properties();
		p.setProperty(key, value);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		p.store(bos, null);
		String[] stored = new String(bos.toByteArray(), ENCODING).split("\r?\n");
		// Properties.store writes a date comment first, so the last line is the escaped key=value.
		return stored[stored.length - 1];
	}
}

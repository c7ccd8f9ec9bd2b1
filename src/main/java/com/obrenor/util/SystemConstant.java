package com.obrenor.util;

import java.io.File;

/**
 * 系统公用常量
 */
public interface SystemConstant {
	/**
	 * 文件分隔符
	 */
	public static final String FILE_SPARATOR = File.separator;
}

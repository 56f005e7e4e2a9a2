package com.telsaria.tools.eclipse.common;

import org.apache.commons.lang.StringUtils;

/**
 * Conversions between class names, variable names and paths.
 */
public final class NamingUtil {

	private NamingUtil() {
	}

	/**
	 * @return the part after the last dot, e.g. Table for com.x.Table
	 */
	public static String getShortClassName(String className) {
		if (className == null)
			return null;
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * @return the dotted name as a path, e.g. com/x/Foo for com.x.Foo
	 */
	public static String convertToPath(String className) {
		return className.replace('.', '/');
	}

	public static String capitalFirst(String text) {
		return StringUtils.capitalize(text);
	}

	public static String decapitalFirst(String text) {
		return StringUtils.uncapitalize(text);
	}

	/**
	 * Splits a list of file names separated by white space; quotes around a name are dropped.
	 */
	public static String[] splitListOfFiles(String files) {
		return StringUtils.split(StringUtils.remove(files, '"'));
	}
}

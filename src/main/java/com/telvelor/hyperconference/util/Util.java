package com.telvelor.hyperconference.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Util {

	/**
	 * Reads "-name=value" and "--name=value" as name to value, and a bare "-name" as name to "".
	 * Arguments without a leading dash are skipped.
	 */
	public static Map<String, String> parseArgs(String[] args, boolean lowerCaseNames) {
		Map<String, String> parsed = new HashMap<String, String>();
		for (String arg : args) {
			if (!arg.startsWith("-")) {
				continue;
			}
			String name = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
			String value = "";
			int split = name.indexOf('=');
			if (split >= 0) {
				value = name.substring(split + 1);
				name = name.substring(0, split);
			}
			if (lowerCaseNames) {
				name = name.toLowerCase();
			}
			parsed.put(name, value);
		}
		return parsed;
	}

	/**
	 * Closes anything not null; an IOException on close is swallowed.
	 */
	public static void cleanClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}

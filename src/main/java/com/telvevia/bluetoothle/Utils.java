/*
 * Reads a named argument from a map, returning null when it is missing or of the wrong type,
 * instead of throwing.
 */
package com.telvevia.bluetoothle;

import java.util.HashMap;

public class Utils {
	public static <T> T getArg(Class<T> type, String arg_name, HashMap args) {
		// safety checks
		if (args == null
		 || !(args instanceof HashMap)
		 || args.get(arg_name) == null) {
			return null;
		}

		try {
			return type.cast(args.get(arg_name));
		} catch (ClassCastException e) {
			return null;
		}
	}
}

package com.selnelor.fastboot.utilitily;

/**
 * String helpers.
 */
public class StringUtils {
	private static final long KB = 1024L;

	public static String join(String[] parts, String separator) {
		return String.join(separator, parts);
	}

	/**
	 * A size as the mtdparts syntax writes it: the largest of G, M and K that divides it
	 * exactly, else plain bytes. 0x100000 gives "1M", 0x1800 gives "6K".
	 */
	public static String getStorageSizeString(long size) {
		if (size < 0) {
			return null;
		}
		String[] units = { "G", "M", "K" };
		for (int i = 0; i < units.length; i++) {
			long unit = KB << (10 * (units.length - 1 - i));
			if (size != 0 && size % unit == 0) {
				return (size / unit) + units[i];
			}
		}
		return String.valueOf(size);
	}
}

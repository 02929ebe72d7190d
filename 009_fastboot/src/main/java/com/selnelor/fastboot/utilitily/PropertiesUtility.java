/*
 * Keeps key/value settings in one static list shared by every instance. set inserts a new pair or
 * overwrites the existing one, and the query methods look a key up by linear search. The getParam
 * helpers wrap that lookup: when a value is missing, empty or unconvertible, they log an error
 * naming the key and the file. getParamBoolValue also records in convertSuccess whether conversion
 * succeeded.
 */
package com.selnelor.fastboot.utilitily;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.log.Log;

import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;

public class PropertiesUtility {
	static class UDProperty {
		UDProperty(String key, String value) {
			this.key = key;
			this.value = value;
		}

		private String key;
		private String value;

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return getKey() + "=" + getValue();
		}
	}

	/**
	 * Static, so values set through any instance are visible to all instances and to the static
	 * queryForString.
	 */
	private static ArrayList<UDProperty> properties = new ArrayList<UDProperty>();

	/**
	 * Returns the first pair whose key equals the argument, or null when none matches.
	 */
	protected static UDProperty get(String key) {
		for (UDProperty p : properties) {
			if (key.equals(p.getKey())) {
				return p;
			}
		}

		return null;
	}

	public boolean loadFromFile(String chipName) {
		return false;
	}
	
	/**
	 * Updating in place keeps keys unique, so get never sees two entries with the same key.
	 */
	public void set(String key, String value) {
		UDProperty p = get(key);
		if (p != null) {
			p.setValue(value);
		} else {
			p = new UDProperty(key, value);
			properties.add(p);
		}
	}

	public static String queryForString(String key) {
		UDProperty p = get(key);

		if (p != null) {
			return p.getValue();
		}

		return null;
	}

	public Integer queryForInteger(String key) {
		UDProperty p = get(key);

		if (p != null) {
			try {
				Integer i;
				// A hex value is parsed as a long and then narrowed: "0x1F" gives 31, and
				// "0xFFFFFFFF" gives -1. Decimal uses parseInt, so "4294967295" yields null.
				if (p.getValue().toLowerCase().startsWith("0x")) {
					Long t = Long.parseLong(p.getValue().substring(2), 16);
					i = t.intValue();
				} else {
					i = Integer.parseInt(p.getValue());
				}

				return i;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Returns false both for a stored false and for a failure, so callers read convertSuccess,
	 * which is reset on entry, to tell the two apart.
	 */
	protected boolean getParamBoolValue(String keyName, String fileName) {
		String keyValueStr = null;
		boolean result = false;

		convertSuccess = false;

		keyValueStr = queryForString(keyName);
		if (keyValueStr == null || keyValueStr.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT,
					keyName, fileName));
			convertSuccess = false;
			return result;
		}

		try {
			result = ConvertUtils.stringToBoolean(keyValueStr);
			convertSuccess = true;
		} catch (NumberFormatException e) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT,
					keyName, fileName));
			convertSuccess = false;
		}

		return result;
	}

	/**
	 * Returns GET_INT_VALUE_ERROR on failure, so a stored value of -1 looks the same as a failure;
	 * this method does not touch convertSuccess.
	 */
	protected int getParamIntValue(String keyName, String fileName) {
		String keyValueStr = null;
		int result = GET_INT_VALUE_ERROR;

		keyValueStr = queryForString(keyName);
		if (keyValueStr == null || keyValueStr.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT,
					keyName, fileName));
			return result;
		}

		try {
			result = ConvertUtils.stringToInt(keyValueStr);
		} catch (NumberFormatException e) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT,
					keyName, fileName));
			result = GET_INT_VALUE_ERROR;
		}

		return result;
	}

	/**
	 * An empty value is treated like a missing one: it is logged and returned as null.
	 */
	protected String getParamStringValue(String keyName, String fileName) {
		String keyValueStr = null;

		keyValueStr = queryForString(keyName);
		if (keyValueStr == null || keyValueStr.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT,
					keyName, fileName));
			return null;
		}

		return keyValueStr;
	}

	protected boolean convertSuccess = false;
	public static final int GET_INT_VALUE_ERROR = -1;
	public static final String DEVICE_SETTING_FOLDER = "Resources/Common/ChipProperties/";
}

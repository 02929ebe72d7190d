package com.selnelor.fastboot.preferences;

import com.selnelor.fastboot.Activator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

@SuppressWarnings("restriction")
public final class FastbootPreferences implements PreferenceConstants {

	public static final String ID = "com.selnelor.fastboot.preferences.FastbootPreferencePage"; //$NON-NLS-1$

	/**
	 * Gets a boolean preference value.
	 */
	public static boolean getBoolean(final String name) {
		// Throws NullPointerException when the plugin is not active, because getPreferenceStore
		// then returns null.
		return getPreferenceStore().getBoolean(name);
	}

	/**
	 * Gets the console default out color.
	 */
	public static RGB getConsoleOutDefault() {
		// Null when the key has no stored or default value, since getValue checks contains first.
		return (RGB) getValue(RGB.class, PRE_RGB_DEFAULT);
	}

	/**
	 * Gets the console received out color.
	 */
	public static RGB getConsoleOutReceived() {
		return (RGB) getValue(RGB.class, PRE_RGB_RECEIVED);
	}

	/**
	 * Gets the console warning out color.
	 */
	public static RGB getConsoleOutWarning() {
		return (RGB) getValue(RGB.class, PRE_RGB_WARNING);
	}

	/**
	 * Gets the console info out color.
	 */
	public static RGB getConsoleOutInfo() {
		return (RGB) getValue(RGB.class, PRE_RGB_INFO);
	}

	
	
	 // I2C setting begin
	 
	
	public static String getBaudRate(){
		// Read as a String, so a key that has never been set gives null rather than an empty
		// string.
		return (String) getValue(String.class, PRE_I2C_BAUD_RATE);
	}
	
	public static int getDeviceAddress(){
		// Unlike getValue, getInt does no contains check, so a missing key gives the store's int
		// default instead of null.
		return getInt(PRE_I2C_DEVICE_ADDRESS);
	}
	
	public static int getI2cDelay(){
		return getInt(PRE_I2C_DELAY);
	}
	
	public static int getI2cTimeout(){
		return getInt(PRE_I2C_TIMEOUT);
	}

	public static String getJtagSmallBoradModel(){
		return (String) getValue(String.class, PRE_JTAG_SMALL_BOARD_MODEL);
	}
	
	public static int getI2cRetryCount(){
		return getInt(PRE_I2C_RETRY_COUNT);
	}
	
	
	// I2C setting end
	
	
	/**
	 * Gets if the dialogs should appear.
	 */
	public static boolean isDialogOn() {
		return getBoolean(PRE_DIALOG_ON);
	}

	/**
	 * Flag that defines if the event (debug) messages should be shown.
	 */
	public static boolean isDebugOn() {
		return getBoolean(PRE_CONSOLE_DEBUG);
	}

	public static boolean isUpdateBootargsOn() {
		// The key string is spelled "bootrags"; changing it to the correct spelling would orphan
		// values users already saved.
		return getBoolean(PRE_Update_Bootargs);
	}

	public static boolean isCheckSameNetWork() {
		return getBoolean(PRE_Check_SameNetwork);
	}

	public static boolean isDiskFormatting() {
		// Reads the emmc erase key, although the method name speaks of disk formatting.
		return getBoolean(Write_EmmcErase_CONFIG);
	}

	public static boolean isEmmcEraseBeforeBurn() {
		return getBoolean(Write_EmmcEraseBeforeBurn_CONFIG);
	}

	/**
	 * Whether the board is reset and rebooted before a burn through the bootrom library; off
	 * unless set.
	 */
	public static boolean isResetBeforeBurn() {
		return getBoolean("selnelor.fastboot.commands.resetBeforeBurn");
	}

	public static boolean isNandPinSaveMpde() {
		return getBoolean(Image_Fill_NAND_PIN_SAVE_MODE);
	}

	public static boolean isOpenTftpCrcCheck() {
		return getBoolean(PRE_TFTP_CRC_CHECK);
	}

	public static boolean isOpenTftpWindowSize() {
		return getBoolean(PRE_TFTP_WINDOW_SIZE_OPEN);
	}

	public static boolean isTftpIgnoreBlockAck() {
		return getBoolean(PRE_TFTP_LOSING_PACKAGE_IS_DEAL_WITH);
	}

	/**
	 * Gets the preference storage.
	 */
	public static IPreferenceStore getPreferenceStore() {
		// Null before the plugin has started; callers below dereference the result without a
		// check.
		final Activator activator = Activator.getDefault();
		if (activator == null) {
			// Most accessors here call a method on this result directly, so a null store becomes a
			// NullPointerException in the caller.
			return null;
		}
		return activator.getPreferenceStore();
	}

	/**
	 * Gets a preference value using the type to identify the correct store
	 * method to use.
	 */
	public static Object getValue(final Class<?> type, final String name) {
		// Type-driven lookup: boxed and primitive classes map to the same store getter; unknown
		// types and absent keys both give null.
		if (type == null) {
			return null;
		}

		final IPreferenceStore preferences = getPreferenceStore();

		// contains is true for keys with either a stored value or a registered default, so an
		// unset key with a default still reads.
		if (!preferences.contains(name)) {
			return null;
		}

		// Classes are compared with ==, so subclasses of a listed type fall through to null.
		if ((Integer.class == type) || (int.class == type)) {
			return preferences.getInt(name);
		} else if ((Boolean.class == type) || (boolean.class == type)) {
			return preferences.getBoolean(name);
		} else if ((Double.class == type) || (double.class == type)) {
			return preferences.getDouble(name);
		} else if ((Float.class == type) || (float.class == type)) {
			return preferences.getFloat(name);
		} else if ((Long.class == type) || (long.class == type)) {
			return preferences.getLong(name);
		} else if (String.class == type) {
			return preferences.getString(name);
		} else if (RGB.class == type) {
			// Colours, fonts, points and rectangles are kept as strings and parsed by
			// PreferenceConverter.
			return PreferenceConverter.getColor(preferences, name);
		} else if (FontData.class == type) {
			return PreferenceConverter.getFontData(preferences, name);
		} else if (Point.class == type) {
			return PreferenceConverter.getPoint(preferences, name);
		} else if (Rectangle.class == type) {
			return PreferenceConverter.getRectangle(preferences, name);
		}

		return null;
	}

	/**
	 * Gets an integer preference value.
	 */
	public static int getInt(final String name) {
		return getPreferenceStore().getInt(name);
	}

	/**
	 * Accessors for the tool's configuration preferences.
	 */
	public static class CONFIG {

		/**
		 * get the server ip
		 */
		public static String getServerIP() {
			// getString returns the default-default empty string for an unset key, never null.
			return getPreferenceStore().getString(PRE_CONFIG_serverip);
		}

		/**
		 * get the serial port
		 */
		public static String getSerial() {
			return getPreferenceStore().getString(PRE_CONFIG_serial);
		}

		/**
		 * get the ip address
		 */
		public static String getClientIP() {
			return getPreferenceStore().getString(PRE_CONFIG_client_ip);
		}

		/**
		 * get the netmask
		 */
		public static String getClientNetmask() {
			return getPreferenceStore().getString(PRE_CONFIG_client_netmask);
		}

		/**
		 * get the gateway
		 */
		public static String getClientGateway() {
			return getPreferenceStore().getString(PRE_CONFIG_client_gateway);
		}

		/**
		 * get the mac address
		 */
		public static String getClientMac() {
			return getPreferenceStore().getString(PRE_CONFIG_client_mac);
		}

		/**
		 * get the whole client config
		 */
		public static String getClientWholeConfig() {
			// Kept as a separate key beside the individual client fields; nothing here keeps the
			// two in step.
			return getPreferenceStore().getString(PRE_CONFIG_client_wholeConfig);
		}

		/**
		 * get the image filling setting.
		 */
		public static String getImageFillConfig() {
			return getPreferenceStore().getString(Image_Fill_CONFIG);
		}

		/**
		 * get the network eth number.
		 */
		public static String getNetEthactConfig() {
			return getPreferenceStore().getString(Net_Ethact_CONFIG);
		}

		
		/**
		 * set the server ip
		 */
		public static void setServerIP(String ip) {
			getPreferenceStore().setValue(PRE_CONFIG_serverip, ip);
		}

		
		/**
		 * set the serial port
		 */
		public static void setSerial(String serial) {
			 getPreferenceStore().setValue(PRE_CONFIG_serial,serial);
		}

		/**
		 * set the IP address
		 */
		public static void setClientIP(String ip) {
			getPreferenceStore().setValue(PRE_CONFIG_client_ip, ip);
		}

		/**
		 * set the network mask
		 */
		public static void setClientNetmask(String netmask) {
			getPreferenceStore().setValue(PRE_CONFIG_client_netmask, netmask);
		}

		/**
		 * set the gateway
		 */
		public static void setClientGateway(String gateWay) {
			getPreferenceStore().setValue(PRE_CONFIG_client_gateway, gateWay);
		}

		/**
		 * set the MAC address
		 */
		public static void setClientMac(String mac) {
			getPreferenceStore().setValue(PRE_CONFIG_client_mac, mac);
		}

		/**
		 * set the whole client config
		 */
		public static void setClientWholeConfig(String wholeConfig) {
			getPreferenceStore().setValue(PRE_CONFIG_client_wholeConfig,wholeConfig);
		}
		
		/**
		 * set the image filling setting
		 */
		public static void setImageFillConfig(String ImageFill) {
			getPreferenceStore().setValue(Image_Fill_CONFIG,ImageFill);
		}
		
		
		/**
		 * set the network eth number
		 */
		public static void setNetEthactConfig(String ethact) {
			getPreferenceStore().setValue(Net_Ethact_CONFIG,ethact);
		}
	}
}

/*
 * Holds the localized UI strings for this plug-in as public static String fields, filled in by
 * Eclipse's NLS mechanism from the messages properties bundle named below. When the class is first
 * initialized, its static block passes the bundle base name and this class to
 * NLS.initializeMessages. That call assigns each field the value whose key equals the field's
 * name, using a locale-specific properties file when one exists. Callers read a field directly,
 * for example Messages.RegisterDialog_0, and nothing here is computed at runtime besides that one
 * load.
 */
package com.obvelin.selnelor.platform.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS gives access to its static initializeMessages helper, and the private constructor
 * below prevents instances, so the class serves only as a holder of static fields.
 */
public class Messages extends NLS {

	/**
	 * This is a base name, not a file path: NLS turns it into
	 * com/obvelin/selnelor/platform/ui/messages.properties on the class path and also looks for
	 * locale-suffixed variants of it, falling back to the plain file. Moving this class or
	 * renaming the properties file requires changing this constant, otherwise no key is found and
	 * each field receives NLS's missing-message placeholder instead of real text.
	 */
	private static final String BUNDLE_NAME = "com.obvelin.selnelor.platform.ui.messages"; //$NON-NLS-1$

	/**
	 * Every field must stay public, static and non-final, because NLS sets them by reflection and
	 * matches field name to property key exactly, including case and underscores. Reading any
	 * field triggers class initialization, so callers never see a value from before the bundle was
	 * loaded. A field with no matching key gets placeholder text naming the missing key rather
	 * than null.
	 */
	public static String BundleUtils_0;
	public static String BundleUtils_1;
	public static String BundleUtils_2;
	public static String BundleUtils_3;
	public static String BundleUtils_4;

	/**
	 * InstallToolWizardPage_01 is a separate key from InstallToolWizardPage_1 below; NLS compares
	 * names as strings, so the leading zero makes them distinct entries that each need their own
	 * line in the properties file.
	 */
	public static String InstallToolWizardPage_01;

	/**
	 * Suffix numbers are only parts of key names, not positions: this group has no _20 or _22, and
	 * the order of declaration does not matter, since lookup is by exact name.
	 */
	public static String ConfigurationManagementDialog_0;
	public static String ConfigurationManagementDialog_1;
	public static String ConfigurationManagementDialog_10;
	public static String ConfigurationManagementDialog_11;
	public static String ConfigurationManagementDialog_12;
	public static String ConfigurationManagementDialog_13;
	public static String ConfigurationManagementDialog_14;
	public static String ConfigurationManagementDialog_15;
	public static String ConfigurationManagementDialog_16;
	public static String ConfigurationManagementDialog_17;
	public static String ConfigurationManagementDialog_18;
	public static String ConfigurationManagementDialog_19;
	public static String ConfigurationManagementDialog_2;
	public static String ConfigurationManagementDialog_21;
	public static String ConfigurationManagementDialog_23;
	public static String ConfigurationManagementDialog_24;
	public static String ConfigurationManagementDialog_3;
	public static String ConfigurationManagementDialog_4;
	public static String ConfigurationManagementDialog_5;
	public static String ConfigurationManagementDialog_6;
	public static String ConfigurationManagementDialog_7;
	public static String ConfigurationManagementDialog_8;
	public static String ConfigurationManagementDialog_9;
	public static String InstallToolWizard_0;
	public static String InstallToolWizard_1;
	public static String InstallToolWizard_2;
	public static String InstallToolWizardPage_1;
	public static String InstallToolWizardPage_10;
	public static String InstallToolWizardPage_11;
	public static String InstallToolWizardPage_12;
	public static String InstallToolWizardPage_13;
	public static String InstallToolWizardPage_14;
	public static String InstallToolWizardPage_15;
	public static String InstallToolWizardPage_16;
	public static String InstallToolWizardPage_17;
	/**
	 * _16_1 is its own key, not a sub-entry of _16; the extra underscore and digit are just part
	 * of the property name.
	 */
	public static String InstallToolWizardPage_16_1;
	public static String InstallToolWizardPage_18;
	public static String InstallToolWizardPage_2;
	public static String InstallToolWizardPage_3;
	public static String InstallToolWizardPage_4;
	public static String InstallToolWizardPage_5;
	public static String InstallToolWizardPage_6;
	public static String InstallToolWizardPage_7;
	public static String InstallToolWizardPage_8;
	public static String InstallToolWizardPage_9;
	/**
	 * Only _0 and _2 exist for LanguageMenuBuilder, so a properties entry named
	 * LanguageMenuBuilder_1 would not be bound to any field.
	 */
	public static String LanguageMenuBuilder_0;

	public static String LanguageMenuBuilder_2;

	public static String LicenseWizardPage_0;

	public static String LicenseWizardPage_1;
	public static String LicenseWizardPage_2;

	public static String LicenseWizardPage_3;
	/**
	 * RegisterDialog has no _8, _17, _18 or _19; adding a field for any of them also needs a
	 * matching key in the properties file, or it resolves to the placeholder.
	 */
	public static String RegisterDialog_0;
	public static String RegisterDialog_1;
	public static String RegisterDialog_10;
	public static String RegisterDialog_11;
	public static String RegisterDialog_12;
	public static String RegisterDialog_13;
	public static String RegisterDialog_14;
	public static String RegisterDialog_15;
	public static String RegisterDialog_16;
	public static String RegisterDialog_20;
	public static String RegisterDialog_21;
	public static String RegisterDialog_2;
	public static String RegisterDialog_3;
	public static String RegisterDialog_4;
	public static String RegisterDialog_5;
	public static String RegisterDialog_6;
	public static String RegisterDialog_7;

	public static String RegisterDialog_9;
	public static String RegisterUtils_0;
	public static String RegisterUtils_1;
	public static String RegisterUtils_2;
	public static String ShowLogDialog_0;
	public static String ShowLogDialog_1;
	public static String ShowLogDialog_10;
	public static String ShowLogDialog_11;
	public static String ShowLogDialog_12;

	public static String ShowLogDialog_13;

	public static String ShowLogDialog_14;
	public static String ShowLogDialog_15;
	public static String ShowLogDialog_2;
	public static String ShowLogDialog_3;
	public static String ShowLogDialog_4;
	public static String ShowLogDialog_5;
	public static String ShowLogDialog_6;
	public static String ShowLogDialog_7;
	public static String ShowLogDialog_8;
	public static String ShowLogDialog_9;
	/**
	 * The spelling ToolDetialDialog is part of each key, so the properties file must use exactly
	 * the same spelling for these fields to resolve.
	 */
	public static String ToolDetialDialog_0;
	public static String ToolDetialDialog_1;
	public static String ToolDetialDialog_10;
	public static String ToolDetialDialog_2;
	public static String ToolDetialDialog_3;
	public static String ToolDetialDialog_4;
	public static String ToolDetialDialog_5;
	public static String ToolDetialDialog_6;
	public static String ToolDetialDialog_7;
	public static String ToolDetialDialog_8;
	public static String ToolDetialDialog_9;
	/**
	 * This is the largest group; keys _27 through _35 are absent, and _18_1 and _24_1 below are
	 * extra keys alongside _18 and _24.
	 */
	public static String ToolManagerDialog_0;
	public static String ToolManagerDialog_1;
	public static String ToolManagerDialog_10;
	public static String ToolManagerDialog_11;
	public static String ToolManagerDialog_12;
	public static String ToolManagerDialog_13;
	public static String ToolManagerDialog_14;
	public static String ToolManagerDialog_15;
	public static String ToolManagerDialog_16;
	public static String ToolManagerDialog_17;
	public static String ToolManagerDialog_18;
	public static String ToolManagerDialog_18_1;
	public static String ToolManagerDialog_19;
	public static String ToolManagerDialog_2;
	public static String ToolManagerDialog_20;

	public static String ToolManagerDialog_21;

	public static String ToolManagerDialog_22;
	public static String ToolManagerDialog_23;

	public static String ToolManagerDialog_24;
	public static String ToolManagerDialog_24_1;
	public static String ToolManagerDialog_25;

	public static String ToolManagerDialog_26;
	public static String ToolManagerDialog_3;

	public static String ToolManagerDialog_36;

	public static String ToolManagerDialog_37;
	public static String ToolManagerDialog_38;
	public static String ToolManagerDialog_39;
	public static String ToolManagerDialog_4;
	public static String ToolManagerDialog_40;
	public static String ToolManagerDialog_41;
	public static String ToolManagerDialog_42;
	public static String ToolManagerDialog_43;
	public static String ToolManagerDialog_44;
	public static String ToolManagerDialog_45;
	public static String ToolManagerDialog_46;
	public static String ToolManagerDialog_47;
	public static String ToolManagerDialog_48;
	public static String ToolManagerDialog_49;
	public static String ToolManagerDialog_5;
	public static String ToolManagerDialog_50;
	public static String ToolManagerDialog_51;
	public static String ToolManagerDialog_52;
	public static String ToolManagerDialog_53;
	public static String ToolManagerDialog_54;
	public static String ToolManagerDialog_55;
	public static String ToolManagerDialog_56;
	public static String ToolManagerDialog_57;
	public static String ToolManagerDialog_58;
	public static String ToolManagerDialog_6;
	public static String ToolManagerDialog_7;
	public static String ToolManagerDialog_8;
	public static String ToolManagerDialog_9;
	public static String ToolMenuBuilder_0;
	public static String ToolMenuBuilder_1;
	/**
	 * UpdateDeviceDialog has no _2 or _4 keys.
	 */
	public static String UpdateDeviceDialog_0;
	public static String UpdateDeviceDialog_1;
	public static String UpdateDeviceDialog_10;
	public static String UpdateDeviceDialog_11;
	public static String UpdateDeviceDialog_3;
	public static String UpdateDeviceDialog_5;
	public static String UpdateDeviceDialog_6;
	public static String UpdateDeviceDialog_7;
	public static String UpdateDeviceDialog_8;
	public static String UpdateDeviceDialog_9;
	/**
	 * UpgradeToolDialog has no _4 or _6 keys.
	 */
	public static String UpgradeToolDialog_0;
	public static String UpgradeToolDialog_1;
	public static String UpgradeToolDialog_10;

	public static String UpgradeToolDialog_11;
	public static String UpgradeToolDialog_12;
	public static String UpgradeToolDialog_13;
	public static String UpgradeToolDialog_14;
	public static String UpgradeToolDialog_15;
	public static String UpgradeToolDialog_16;
	public static String UpgradeToolDialog_17;
	public static String UpgradeToolDialog_18;
	public static String UpgradeToolDialog_19;
	public static String UpgradeToolDialog_2;
	public static String UpgradeToolDialog_20;
	public static String UpgradeToolDialog_21;
	public static String UpgradeToolDialog_22;
	public static String UpgradeToolDialog_23;
	public static String UpgradeToolDialog_24;
	public static String UpgradeToolDialog_25;
	public static String UpgradeToolDialog_26;
	public static String UpgradeToolDialog_27;
	public static String UpgradeToolDialog_28;
	public static String UpgradeToolDialog_29;
	public static String UpgradeToolDialog_3;
	public static String UpgradeToolDialog_30;
	public static String UpgradeToolDialog_31;
	public static String UpgradeToolDialog_32;
	public static String UpgradeToolDialog_33;
	public static String UpgradeToolDialog_34;
	public static String UpgradeToolDialog_35;
	public static String UpgradeToolDialog_36;
	public static String UpgradeToolDialog_5;
	public static String UpgradeToolDialog_7;
	public static String UpgradeToolDialog_8;
	public static String UpgradeToolDialog_9;
	/**
	 * Upper-case names are ordinary keys as well; NLS treats them no differently from the numbered
	 * ones, so the properties file must spell them in the same case.
	 */
	public static String UPDATE_DEVICE_LOG;
	public static String INSTALL_NEWTOOL_LOG;
	public static String ENABLE_TOOL_LOG;
	public static String DISABLE_TOOL_LOG;
	public static String UNINSTALL_TOOL_LOG;

	public static String UPGRADE_TOOL_LOG;
	public static String DEGRADE_TOOL_LOG;
	public static String CONFIGURATION_IMPORT_LOG;
	public static String CONFIGURATION_EXPORT_LOG;
	public static String P2Utils_0;
	public static String P2Utils_1;
	public static String P2Utils_2;
	public static String PerspectiveUtil_1;

	public static String PerspectiveUtil_2;
	/**
	 * ProvisioningHelper has no _1, _4, _5 or _8 keys.
	 */
	public static String ProvisioningHelper_0;
	public static String ProvisioningHelper_10;
	public static String ProvisioningHelper_11;
	public static String ProvisioningHelper_12;
	public static String ProvisioningHelper_13;
	public static String ProvisioningHelper_14;
	public static String ProvisioningHelper_15;
	public static String ProvisioningHelper_16;

	public static String ProvisioningHelper_17;
	public static String ProvisioningHelper_18;
	public static String ProvisioningHelper_19;
	public static String ProvisioningHelper_2;
	public static String ProvisioningHelper_3;

	public static String ProvisioningHelper_6;
	public static String ProvisioningHelper_7;
	public static String ProvisioningHelper_9;
	public static String REGIST_TOOL_LOG;

	public static String ChipsSelectDialog_0;
	public static String ChipsSelectDialog_1;
	public static String ChipsSelectDialog_2;
	public static String ChipsSelectDialog_3;
	public static String ChipsSelectDialog_4;

	public static String AbstractUIActivator_0;
	public static String AbstractUIActivator_1;
	public static String AbstractUIActivator_2;

	public static String AbstractUIActivator_3;

	public static String AbstractUIActivator_4;
	public static String WelcomeView_0;

	public static String WelcomeView_1;
	public static String WelcomeView_2;

	public static String WelcomeView_3;
	public static String WelcomeView_4;
	/**
	 * Apply_Platform_Patch and ApplyPlatformPatch differ only by underscores, yet they are two
	 * independent keys, each needing its own properties entry.
	 */
	public static String Apply_Platform_Patch;
	public static String ApplyPlatformPatch;

	/**
	 * This group runs from _0 to _10 without gaps.
	 */
	public static String ApplyPlatformPatchDialog_0;

	public static String ApplyPlatformPatchDialog_1;
	public static String ApplyPlatformPatchDialog_10;
	public static String ApplyPlatformPatchDialog_2;
	public static String ApplyPlatformPatchDialog_3;
	public static String ApplyPlatformPatchDialog_4;
	public static String ApplyPlatformPatchDialog_5;
	public static String ApplyPlatformPatchDialog_6;
	public static String ApplyPlatformPatchDialog_7;
	public static String ApplyPlatformPatchDialog_8;
	public static String ApplyPlatformPatchDialog_9;
	public static String Apply_Platform_Error;
	public static String Patch_Version;

	public static String HiToolPreferencePage_0;
	public static String HiToolPreferencePage_1;

	public static String SwitchLanguageFailed;

	public static String SwitchLanguageFailedInfo;

	public static String UpdateTipsWindow_0;

	public static String UpdateTipsWindow_1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so no instance is ever created; values come from the static initializer above, not
	 * from a constructor, and all access goes through the static fields.
	 */
	private Messages() {
	}

}

/*
 * Builds a preference page whose field editors load from and save to the store returned by
 * FastbootPreferences. The settings fall into serial timeout, eMMC write speed, two erase
 * checkboxes, network interface choice and I2C parameters. Each set sits in its own Group. After
 * its editors are added, each Group's grid spacing and margins are adjusted and layout() is called
 * to apply them. Because every editor goes through addField, the page handles loading, range
 * validation and storing. Entries outside a valid range keep the page from being applied.
 */
package com.selnelor.fastboot.preferences;

import com.selnelor.fastboot.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CommandSettingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, PreferenceConstants {

	/**
	 * Label/value pairs for the radio group, with both halves identical, so the stored string is
	 * exactly the shown text, e.g. "ethact 1". The first entry, "Auto", matches the initializer's
	 * default.
	 */
	private String[][] data = { { "Auto", "Auto" }, { "ethact 0", "ethact 0" }, { "ethact 1", "ethact 1" },
			{ "ethact 2", "ethact 2" }, { "ethact 3", "ethact 3" } };
	/**
	 * Label/value pairs for the baud rate combo, where the stored value equals the label. "900K"
	 * is the default set by the initializer.
	 */
	private String[][] baudRateArray = { { "1000K", "1000K" }, { "900K", "900K" }, { "800K", "800K" },
			{ "700K", "700K" }, { "600K", "600K" }, { "500K", "500K" }, { "400K", "400K" }, { "300K", "300K" },
			{ "200K", "200K" }, { "115200", "115200" }, { "100K", "100K" }, { "50K", "50K" } };

	/**
	 * Kept as a field so the anonymous subclass below can reach its own editor; it stays null
	 * until the constructor call returns and the assignment completes.
	 */
	private BooleanFieldEditor eraseEditor;

	private BooleanFieldEditor eraseBeforeBurnEditor;

	private ComboFieldEditor baudRateEditor;

	private IntegerFieldEditor deviceAddressEditor;
	private IntegerFieldEditor i2cDelayEditor;
	private IntegerFieldEditor writeFlashTimeoutEditor;
	private IntegerFieldEditor i2cCmdRetryCountEditor;

	@Override
	public void init(IWorkbench workbench) {
		// The workbench calls init before createFieldEditors, so the store is set by the time the
		// editors load their values.
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		// 设置布局
		Composite parent = getFieldEditorParent();
		parent.setLayout(new GridLayout(1, false));

		// serial command setting
		Group serialCommandGroup = new Group(parent, SWT.NONE);
		serialCommandGroup.setLayout(new GridLayout(1, false));
		serialCommandGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		serialCommandGroup.setText(Messages.Serial_Command);
		IntegerFieldEditor serialCommandTimeoutEditor = new IntegerFieldEditor("selnelor.fastboot.commands.serial_command_timeout",
				Messages.Serial_Command_Timeout, serialCommandGroup);
		// Inclusive range 25 to 300, so a value such as 20 or 301 marks the field invalid. The
		// initializer's default of 30 lies inside it.
		serialCommandTimeoutEditor.setValidRange(25, 300);
		addField(serialCommandTimeoutEditor);
		Label serialCommandTips = new Label(serialCommandGroup, SWT.WRAP);
		serialCommandTips.setText(Messages.Serial_Command_Timeout_Tips);
		// Spans two columns so the tip text runs under both the label and the text box of the
		// integer editor above it.
		GridData lblData = new GridData(SWT.FILL, SWT.TOP, false,
				false, 2, 1);
		serialCommandTips.setLayoutData(lblData);
		// Reads the layout the group holds after the editor has been added, then widens its
		// spacing and margins; the layout() call below applies the change.
		GridLayout gl = (GridLayout) serialCommandGroup.getLayout();
		gl.verticalSpacing = 10;
		gl.marginHeight = 10;
		gl.marginWidth = 10;
		serialCommandGroup.layout();

		// Mmc and Flash Write Command Setting
		Group writeCommandGroup = new Group(parent, SWT.NONE);
		writeCommandGroup.setLayout(new GridLayout(1, false));
		writeCommandGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		writeCommandGroup.setText(Messages.Command_Setting);
		// mmc write
		IntegerFieldEditor mmcSpeedEditor = new IntegerFieldEditor("selnelor.fastboot.commands.speed.emmc_write",
				Messages.Mmc_Write_Command_Speed, writeCommandGroup);
		// The lower bound of 1 rejects zero and negative speeds. The default is 1024 or 3072,
		// depending on board type, and both fit.
		mmcSpeedEditor.setValidRange(1, Integer.MAX_VALUE - 1);
		addField(mmcSpeedEditor);
		Label lblMmcTips = new Label(writeCommandGroup, SWT.WRAP);
		lblMmcTips.setText(Messages.Mmc_Write_Command_Setting_Tips);
		// Reuses the same two-column GridData as the serial tip label.
		lblMmcTips.setLayoutData(lblData);
		writeCommandGroup.layout();

		Group eraseCommandGroup = new Group(parent, SWT.NONE);
		eraseCommandGroup.setLayout(new GridLayout(1, false));
		GridData gdData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		eraseCommandGroup.setLayoutData(gdData);
		eraseCommandGroup.setText(Messages.Erase_Command_Setting);

		// The anonymous subclass re-enables the checkbox after each state change passed to super.
		// It is stored under the key that the initializer defaults to false.
		eraseEditor = new BooleanFieldEditor("selnelor.fastboot.config.emmcErase",
				Messages.CommandSettingPreferencePage_DiskFormatting, eraseCommandGroup) {
			@Override
			protected void fireStateChanged(String property, boolean oldValue, boolean newValue) {
				super.fireStateChanged(property, oldValue, newValue);
				// The field is null until the constructor returns, so a state change fired before
				// then must be skipped.
				if (eraseEditor != null) {
					// Keeps this editor enabled whatever the new checkbox value is.
					eraseEditor.setEnabled(true, eraseCommandGroup);
				}
			}
		};
		addField(eraseEditor);
		GridLayout eraseGL = (GridLayout) eraseCommandGroup.getLayout();
		eraseGL.verticalSpacing = 10;
		eraseGL.marginHeight = 10;
		eraseGL.marginWidth = 10;

		eraseCommandGroup.layout();

		Group eraseCACommandGroup = new Group(parent, SWT.NONE);
		eraseCACommandGroup.setLayout(new GridLayout(1, false));
		// Shares gdData with the erase group, so both groups fill horizontally and align to the
		// top.
		eraseCACommandGroup.setLayoutData(gdData);
		eraseCACommandGroup.setText(Messages.Erase_BeforeBurn_Command_Setting);

		eraseBeforeBurnEditor = new BooleanFieldEditor("selnelor.fastboot.config.emmcErase.beforeBurn",
				Messages.CommandSettingPreferencePage_EraseCASetting, eraseCACommandGroup) {
			@Override
			protected void fireStateChanged(String property, boolean oldValue, boolean newValue) {
				super.fireStateChanged(property, oldValue, newValue);
				if (eraseBeforeBurnEditor != null) {
					// Same pattern as the erase editor: the checkbox is re-enabled within its own
					// group after every change.
					eraseBeforeBurnEditor.setEnabled(true, eraseCACommandGroup);
				}
			}
		};
		addField(eraseBeforeBurnEditor);
		GridLayout eraseCAGL = (GridLayout) eraseCACommandGroup.getLayout();
		eraseCAGL.verticalSpacing = 10;
		eraseCAGL.marginHeight = 10;
		eraseCAGL.marginWidth = 10;

		eraseCACommandGroup.layout();

		// net setting group
		Group netCommandGroup = new Group(parent, SWT.NONE);
		netCommandGroup.setLayout(new GridLayout(1, false));
		GridData netData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		netCommandGroup.setLayoutData(netData);
		netCommandGroup.setText(Messages.CommandSettingPreferencePage_NetSelect_Tips);

		// The empty label and five columns put all five choices from data side by side on one row.
		RadioGroupFieldEditor ethactField = new RadioGroupFieldEditor("selnelor.fastboot.config.ethact", "", 5, data, netCommandGroup);
		addField(ethactField);
		gl = (GridLayout) netCommandGroup.getLayout();
		gl.verticalSpacing = 5;
		gl.marginHeight = 5;
		gl.marginWidth = 5;
		netCommandGroup.layout();

		// i2c setting group
		Group i2cCommandGroup = new Group(parent, SWT.NONE);
		i2cCommandGroup.setLayout(new GridLayout(2, false));
		GridData i2cData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		i2cCommandGroup.setLayoutData(i2cData);
		i2cCommandGroup.setText(Messages.CommandSettingPreferencePage_I2C_Command_Tips);
		// baudRate
		baudRateEditor = new ComboFieldEditor("selnelor.fastboot.i2c.baudrate",
				Messages.CommandSettingPreferencePage_I2C_BaudRate, baudRateArray, i2cCommandGroup);
		addField(baudRateEditor);
		// deviceAddress
		deviceAddressEditor = new IntegerFieldEditor("selnelor.fastboot.i2c.deviceAddress",
				Messages.CommandSettingPreferencePage_I2C_DeviceAddress, i2cCommandGroup);
		// One-byte range, 0 to 0xff inclusive. The default of 0x38 (56) lies inside it.
		deviceAddressEditor.setValidRange(0, 0xff);
		addField(deviceAddressEditor);
		//i2c delay
		i2cDelayEditor = new IntegerFieldEditor("selnelor.fastboot.i2c.delay",
				Messages.CommandSettingPreferencePage_I2C_Delay, i2cCommandGroup);
		i2cDelayEditor.setValidRange(0, 3000);
		addField(i2cDelayEditor);
		//write timeout
		writeFlashTimeoutEditor = new IntegerFieldEditor("selnelor.fastboot.i2c.timeout",
				Messages.CommandSettingPreferencePage_I2C_Timeout, i2cCommandGroup);
		// Range 3000 to 120000 inclusive. The default of 60000 lies inside it.
		writeFlashTimeoutEditor.setValidRange(3000, 120000);
		addField(writeFlashTimeoutEditor);
		//i2c writeCmdRetryCount
		i2cCmdRetryCountEditor = new IntegerFieldEditor("selnelor.fastboot.i2c.retry.count",
				Messages.CommandSettingPreferencePage_I2C_RetryCount, i2cCommandGroup);
		// Range 10 to 50 inclusive. The default of 30 lies inside it.
		i2cCmdRetryCountEditor.setValidRange(10, 50);
		addField(i2cCmdRetryCountEditor);
		
		gl = (GridLayout) i2cCommandGroup.getLayout();
		gl.verticalSpacing = 5;
		gl.marginHeight = 5;
		gl.marginWidth = 5;
		i2cCommandGroup.layout();
	}

}

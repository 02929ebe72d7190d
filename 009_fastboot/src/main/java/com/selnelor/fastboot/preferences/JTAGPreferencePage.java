/*
 * Preference page for the JTAG small board model, plus a start and stop button for a JTAG signal
 * test on STB chips. The static lists decide which board models the combo offers, chosen from the
 * chip type and series that FastbootView reports. createFieldEditors builds nothing for BVT, adds
 * the test button for STB, and otherwise shows only the combo. The button text doubles as the test
 * state: mouseDown toggles it only when the native call succeeds, and dispose reads it to stop a
 * running test before resetting the JTAG rate through FastbootView.
 */
package com.selnelor.fastboot.preferences;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.jna.LibJTAGByJNA;
import com.selnelor.fastboot.model.ProductLine;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.serial.workers.CallLibJTAGWorker;
import com.selnelor.fastboot.views.FastbootView;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

@SuppressWarnings("restriction")
public class JTAGPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage,PreferenceConstants{

	public static final String ID = "com.selnelor.fastboot.preferences.JTAGPreferencePage";
	/**
	 * Default model list; the label of its first row is what mouseDown compares against to choose
	 * the FT2232 chip index.
	 */
	private static final String[][] JTAGSMALLMODELTYPELIST = { {"HiSTBUSB2JTAG VER.B / VER.C", "HiSTBUSB2JTAG VER.B / VER.C"}, {"HiSTBUSB2JTAG VER.A", "HiSTBUSB2JTAG VER.A"} };


	/**
	 * clone copies only the outer array, so callers share the inner rows.
	 */
	public static String[][] getJTAGSMALLMODELTYPELIST() {
		return JTAGSMALLMODELTYPELIST.clone();
	}
	
	private static final String[][] JTAGSMALLMODELTYPELIST_Hi3716MV430 = { {"HiSTBUSB2JTAG VER.B / VER.C", "HiSTBUSB2JTAG VER.B / VER.C"} };
	private static final String[][] JTAGSMALLMODELTYPELIST_Hi3716MV420_CA_N = { {"HiSTBUSB2JTAG VER.A", "HiSTBUSB2JTAG VER.A"} };
	private static final String[][] JTAGSMALLMODELTYPELIST_DPT = { {"HISDPTUSB2JTAG", "HISDPTUSB2JTAG"} };
	
	
	/**
	 * Checks run in order: DPT first, then the MV430 series, then the MV420 series, else the
	 * default list. A null chip type is not DPT, so it falls through to the series checks.
	 */
	public static String[][] getJtagSmallModelTypeList() {
		String[][] entryNamesAndValues = null;
		String chipType = FastbootView.getCurrentChipType();
		if (ProductLine.PRODUCTLINE.DPT.name().equalsIgnoreCase(chipType)) {
			entryNamesAndValues = JTAGSMALLMODELTYPELIST_DPT;
		} else {
			if (FastbootView.isHi3716MV430_CA_N_Series()) {
				entryNamesAndValues = JTAGSMALLMODELTYPELIST_Hi3716MV430;
			} else if (FastbootView.isHi3716MV420_CA_N_Series()) {
				entryNamesAndValues = JTAGSMALLMODELTYPELIST_Hi3716MV420_CA_N;
			} else {
				entryNamesAndValues = JTAGSMALLMODELTYPELIST;
			}
		}
		return entryNamesAndValues.clone();
	}


	private Button jtagSmallModelButton;
	
	public JTAGPreferencePage() {
		// FLAT style lets the page lay out editors without the grid the page would otherwise
		// impose.
		super(FLAT);
	}
	
	public void init(IWorkbench workbench) {
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		
		
		// Returning before getFieldEditorParent leaves the BVT page empty, with no editors to load
		// or store.
		String chipType = FastbootView.getCurrentChipType();
		if (ProductLine.PRODUCTLINE.BVT.name().equalsIgnoreCase(chipType)){
			return ;
		}
		
		Composite parent = getFieldEditorParent();
		parent.setLayout(new GridLayout(1,false));

		Group jtagCommonadGroup = new Group(parent, SWT.NONE);
		jtagCommonadGroup.setLayout(new GridLayout(2, false));
		jtagCommonadGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		jtagCommonadGroup.setText(Messages.JTAGPreferencePage_Title);
		
		if(ProductLine.PRODUCTLINE.STB.name().equalsIgnoreCase(chipType)){
			Label jtagSmallModellable = new Label(jtagCommonadGroup, SWT.NONE);
			jtagSmallModellable.setText(Messages.JTAGPreferencePage_JTAGTestSignel);
			jtagSmallModelButton = new Button(jtagCommonadGroup, SWT.NONE);
			jtagSmallModelButton.setText(Messages.JTAGPreferencePage_Start);
			jtagSmallModelButton.addMouseListener(new MouseListener() {
				
				@Override
				public void mouseUp(MouseEvent e) {
					
				}
				
				@Override
				public void mouseDown(MouseEvent e) {
					// The print and cancel callbacks are static members of CallLibJTAGWorker and
					// are registered with the native library again on every press.
					new CallLibJTAGWorker(null, null, null, ToolType.Composite);
					LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
					LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
	            	// The button text is the only record of whether a test is running.
	            	if(jtagSmallModelButton.getText().equals(Messages.JTAGPreferencePage_Start)){
	            		String jtagSmallBoradModel = FastbootPreferences.getJtagSmallBoradModel();
	            		// A saved "HiSTBUSB2JTAG VER.B / VER.C" gives chip 0; any other model,
	            		// such as VER.A or HISDPTUSB2JTAG, gives 1.
	            		int ft2232Chip = jtagSmallBoradModel.equals(JTAGSMALLMODELTYPELIST[0][0]) ? 0 : 1;
	            		CallLibJTAGWorker.jtag_SetFT2232Chip(ft2232Chip);
		            	boolean isStart = CallLibJTAGWorker.jtag_StartSignalTest();
		            	// The label flips only when the library reports success, so a failed start
		            	// leaves the button offering Start again.
		            	if(isStart){
		            		jtagSmallModelButton.setText(Messages.JTAGPreferencePage_Stop);
		            	}
	            	}else if(jtagSmallModelButton.getText().equals(Messages.JTAGPreferencePage_Stop)){
	            		boolean isEnd =CallLibJTAGWorker.jtag_StopSignalTest();
	            		if(isEnd){
	            			jtagSmallModelButton.setText(Messages.JTAGPreferencePage_Start);
	            		}
	            	}
				}
				
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					
				}
			});
				
		}
		
		// The choices are fixed when the page is built, so a later change of chip type shows up
		// only once the page is recreated.
		ComboFieldEditor jtagSmallModelCombo = new ComboFieldEditor(FastbootPreferences.PRE_JTAG_SMALL_BOARD_MODEL, Messages.JTAGPreferencePage_JtagSmallBoardModel, getJtagSmallModelTypeList(), jtagCommonadGroup);
		addField(jtagSmallModelCombo);
		
	}
	
	@Override
	public void dispose() {
		// For STB, any running test is stopped and the JTAG rate reset before the page goes; other
		// chip types skip straight to super.dispose.
		String chipType = FastbootView.getCurrentChipType();
		if(ProductLine.PRODUCTLINE.STB.name().equalsIgnoreCase(chipType)){
			if (jtagSmallModelButton.getText().equals(Messages.JTAGPreferencePage_Stop)) {
				CallLibJTAGWorker.jtag_StopSignalTest();
			}
			FastbootView.setJtagRate();
		}
		super.dispose();
	}

}

/*
 * Shows a scrolled column of boot-stage entries: two plain labels and twelve underlined image
 * hyperlinks, each hyperlink with the same icon. createPartControl builds the widgets first. It
 * then calls readInformationFromFile, which loads a locale-chosen text file, splits it into
 * '['-started sections and stores each section in a String field by matching it against the
 * hyperlink texts. Only after that are listeners attached, because each listener captures its
 * String value at attach time. Clicking a link shows its section in an information dialog, or a
 * warning if no section was stored.
 */
package com.selnelor.fastboot.views;

import com.selnelor.fastboot.Activator;
import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.util.Locale;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.part.ViewPart;

public class LightView extends ViewPart {
	/**
	 * View identifier equal to the fully qualified class name.
	 */
	public static final String ID = LightView.class.getName();
	/**
	 * Read when the current locale is Locale.SIMPLIFIED_CHINESE; LIGHT_DEBUG_FILE_EN is read for
	 * any other locale.
	 */
	final static String LIGHT_DEBUG_FILE = "Resources/Common/LightDebugInfo/Hi3798MV100.txt";
	final static String LIGHT_DEBUG_FILE_EN = "Resources/Common/LightDebugInfo/Hi3798MV100_EN.txt";
	private ImageHyperlink cpuLbl;
	private ImageHyperlink bootromLbl;
	private ImageHyperlink serialLbl;
	private Label bootFromLbl;
	private Label caTypeLbl;
	private ImageHyperlink readEmmcLbl;
	private ImageHyperlink readSDLbl;
	private ImageHyperlink ddrInitLbl;
	private ImageHyperlink ddrTrainingLbl;
	private ImageHyperlink fastbootStartLbl;
	private ImageHyperlink flashTypeMatchLbl;
	private ImageHyperlink emmcFlash;
	private ImageHyperlink nandFlash;
	private ImageHyperlink tftplbl;
	/**
	 * Each info field holds one file section with its leading '[' restored, or stays null if no
	 * section matched; a null value makes the matching link show the read-error warning.
	 * readEmmcSDInfo serves both the eMMC and SD links.
	 */
	private String cpuInfo;
	private String bootromInfo;
	private String serialInfo;
	private String readEmmcSDInfo;
	private String ddrInitInfo;
	private String ddrTrainingInfo;
	private String fastbootStartInfo;
	private String flashTypeMatchInfo;
	private String emmcFlashInfo;
	private String nandFlashInfo;
	private String tftpInfo;
	private Composite composite;

	@Override
	public void createPartControl(Composite parent) {

		// images
		Image whiteLigth = Activator.getImage("icons/white_light.png");
		// Both expand flags plus the minimum sizes stretch the content to fill the viewport, and
		// scrolling starts once the viewport is smaller than 175 by 550 pixels.
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent,
						SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData scrollableLayoutData = new GridData(GridData.FILL_BOTH);
		scrolledComposite.setLayoutData(scrollableLayoutData);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setMinWidth(175);
		scrolledComposite.setMinHeight(550);
		scrolledComposite.setAlwaysShowScrollBars(true);

		// Single-column grid, so the widgets stack top to bottom in the order they are created
		// below.
		composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);
		scrolledComposite.setContent(composite);

		bootFromLbl = new Label(composite, SWT.NONE);
		bootFromLbl.setText(Messages.LightView_BootFrom);

		caTypeLbl = new Label(composite, SWT.NONE);
		caTypeLbl.setText(Messages.LightView_CAType);

		serialLbl = new ImageHyperlink(composite, SWT.NONE);
		serialLbl.setUnderlined(true);
		serialLbl.setText(Messages.LightView_Serial);
		serialLbl.setImage(whiteLigth);

		cpuLbl = new ImageHyperlink(composite, SWT.NONE);
		cpuLbl.setUnderlined(true);
		cpuLbl.setImage(whiteLigth);
		cpuLbl.setText(Messages.LightView_Cpu);

		readEmmcLbl = new ImageHyperlink(composite, SWT.NONE);
		readEmmcLbl.setUnderlined(true);
		readEmmcLbl.setText(Messages.LightView_ReadEmmc);
		readEmmcLbl.setImage(whiteLigth);

		readSDLbl = new ImageHyperlink(composite, SWT.NONE);
		readSDLbl.setUnderlined(true);
		readSDLbl.setText(Messages.LightView_ReadSD);
		readSDLbl.setImage(whiteLigth);

		bootromLbl = new ImageHyperlink(composite, SWT.NONE);
		bootromLbl.setUnderlined(true);
		bootromLbl.setText(Messages.LightView_Bootrom);
		bootromLbl.setImage(whiteLigth);

		ddrInitLbl = new ImageHyperlink(composite, SWT.NONE);
		ddrInitLbl.setUnderlined(true);
		ddrInitLbl.setText(Messages.LightView_DDRInit);
		ddrInitLbl.setImage(whiteLigth);

		ddrTrainingLbl = new ImageHyperlink(composite, SWT.NONE);
		ddrTrainingLbl.setUnderlined(true);
		ddrTrainingLbl.setText(Messages.LightView_DDRTraining);
		ddrTrainingLbl.setImage(whiteLigth);

		fastbootStartLbl = new ImageHyperlink(composite, SWT.NONE);
		fastbootStartLbl.setUnderlined(true);
		fastbootStartLbl.setText(Messages.LightView_FastbootStart);
		fastbootStartLbl.setImage(whiteLigth);

		flashTypeMatchLbl = new ImageHyperlink(composite, SWT.NONE);
		flashTypeMatchLbl.setUnderlined(true);
		flashTypeMatchLbl.setText(Messages.LightView_FlashTypeMatch);
		flashTypeMatchLbl.setImage(whiteLigth);

		emmcFlash = new ImageHyperlink(composite, SWT.NONE);
		emmcFlash.setUnderlined(true);
		emmcFlash.setText(Messages.LightView_EmmcFlash);
		emmcFlash.setImage(whiteLigth);

		nandFlash = new ImageHyperlink(composite, SWT.NONE);
		nandFlash.setUnderlined(true);
		nandFlash.setText(Messages.LightView_NandFlash);
		nandFlash.setImage(whiteLigth);

		tftplbl = new ImageHyperlink(composite, SWT.NONE);
		tftplbl.setUnderlined(true);
		tftplbl.setText(Messages.LightView_Tftp);
		tftplbl.setImage(whiteLigth);
		

		// Must run after the hyperlinks exist, because section matching uses their getText(), and
		// before the listeners are added, because each listener keeps the String value it is
		// given.
		readInformationFromFile();

		addHyperlinkListenerToView(serialLbl, serialInfo);
		addHyperlinkListenerToView(cpuLbl, cpuInfo);
		// The eMMC and SD links share one section, matched by a fixed text rather than by either
		// link's label.
		addHyperlinkListenerToView(readEmmcLbl, readEmmcSDInfo);
		addHyperlinkListenerToView(readSDLbl, readEmmcSDInfo);
		addHyperlinkListenerToView(bootromLbl, bootromInfo);
		addHyperlinkListenerToView(ddrInitLbl, ddrInitInfo);
		addHyperlinkListenerToView(ddrTrainingLbl, ddrTrainingInfo);
		addHyperlinkListenerToView(fastbootStartLbl, fastbootStartInfo);
		addHyperlinkListenerToView(flashTypeMatchLbl, flashTypeMatchInfo);
		addHyperlinkListenerToView(emmcFlash, emmcFlashInfo);
		addHyperlinkListenerToView(nandFlash, nandFlashInfo);
		addHyperlinkListenerToView(tftplbl, tftpInfo);

	}

	/**
	 * Adds a listener to imageHyperlink that shows info when the link is activated. info is
	 * captured by value, so assigning the field again after this call does not change what the
	 * dialog shows.
	 */
	private void addHyperlinkListenerToView(final ImageHyperlink imageHyperlink,
					final String info) {
		imageHyperlink.addHyperlinkListener(new IHyperlinkListener() {

			public void linkExited(HyperlinkEvent e) {

			}

			public void linkEntered(HyperlinkEvent e) {

			}

			public void linkActivated(HyperlinkEvent e) {
				// Reached when the file could not be read or no section contained this link's
				// text.
				if (info == null) {
					MessageDialog.openWarning(Display.getCurrent()
									.getActiveShell(),
									Messages.FASTBOOT_WARNING_Title,
									Messages.LightView_Read_File_ERROR);
					return;
				}
				// The link's own text becomes the dialog title and the stored section becomes its
				// body.
				MessageDialog.openInformation(
								Display.getCurrent().getActiveShell(),
								imageHyperlink.getText(), info);
			}
		});

	}

	@Override
	public void setFocus() {

	}

	/**
	 * Fills the info fields from the debug text file by assigning each section to at most one
	 * field, tested against the link texts in the else-if order below.
	 */
	private void readInformationFromFile() {

		StringBuilder strBuilder = null;
		Locale currentLocale = HiToolUtils.getCurrentLocale();
		if (currentLocale == Locale.SIMPLIFIED_CHINESE) {
			strBuilder = FileUtils.readFromFile(LIGHT_DEBUG_FILE);
		} else {
			strBuilder = FileUtils.readFromFile(LIGHT_DEBUG_FILE_EN);
		}

		// A null read leaves every info field null, so every link falls back to the warning
		// dialog.
		if (strBuilder == null) {
			return;
		}
		// each section of the file starts with '['
		String[] contents = strBuilder.toString().split("\\[");
		for (int i = 0; i < contents.length; i++) {
			if (contents[i].length() > 0) {
				// The first matching test wins, so a section containing both the serial and cpu
				// texts goes only to serialInfo. If a later section matches the same text, it
				// overwrites the earlier one.
				if (contents[i].contains(serialLbl.getText())) {
					serialInfo = "[" + contents[i];
				} else if (contents[i].contains(cpuLbl.getText())) {
					cpuInfo = "[" + contents[i];
				} else if (contents[i].contains(bootromLbl.getText())) {
					bootromInfo = "[" + contents[i];
				} else if (contents[i].contains("Read eMMC/SD")) {
					readEmmcSDInfo = "[" + contents[i];
				} else if (contents[i].contains(ddrInitLbl.getText())) {
					ddrInitInfo = "[" + contents[i];
				} else if (contents[i].contains(ddrTrainingLbl.getText())) {
					ddrTrainingInfo = "[" + contents[i];
				} else if (contents[i].contains(fastbootStartLbl.getText())) {
					fastbootStartInfo = "[" + contents[i];
				} else if (contents[i].contains(flashTypeMatchLbl.getText())) {
					flashTypeMatchInfo = "[" + contents[i];
				} else if (contents[i].contains(emmcFlash.getText())) {
					emmcFlashInfo = "[" + contents[i];
				} else if (contents[i].contains(nandFlash.getText())) {
					nandFlashInfo = "[" + contents[i];
				} else if (contents[i].contains(tftplbl.getText())) {
					tftpInfo = "[" + contents[i];
				}
			}
		}
	}

	/**
	 * Widget getters return null until createPartControl has run.
	 */
	public ImageHyperlink getCpuLbl() {
		return cpuLbl;
	}

	public ImageHyperlink getBootromLbl() {
		return bootromLbl;
	}

	public ImageHyperlink getSerialLbl() {
		return serialLbl;
	}

	public Label getBootFromLbl() {
		return bootFromLbl;
	}

	public Label getCaTypeLbl() {
		return caTypeLbl;
	}

	public ImageHyperlink getReadEmmcLbl() {
		return readEmmcLbl;
	}

	public ImageHyperlink getReadSDLbl() {
		return readSDLbl;
	}

	public ImageHyperlink getDdrInitLbl() {
		return ddrInitLbl;
	}

	public ImageHyperlink getDdrTrainingLbl() {
		return ddrTrainingLbl;
	}

	public ImageHyperlink getFastbootStartLbl() {
		return fastbootStartLbl;
	}

	public ImageHyperlink getFlashTypeMatchLbl() {
		return flashTypeMatchLbl;
	}

	public ImageHyperlink getEmmcFlash() {
		return emmcFlash;
	}

	public ImageHyperlink getNandFlash() {
		return nandFlash;
	}

	public Composite getComposite() {
		return composite;
	}

	public ImageHyperlink getTftplbl() {
		return tftplbl;
	}


}

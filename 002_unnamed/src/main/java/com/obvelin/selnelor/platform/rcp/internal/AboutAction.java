/*
 * An Action that opens a modal about box for the running product. The constructor reads the
 * product from the platform. It keeps the product name and the defining bundle's version in
 * fields, and uses the name in the action's label and tooltip. Each run builds a fresh inner
 * AboutDialog. That dialog reads those same outer fields to fill its title and version line. Its
 * body is a bordered white panel holding an image, a divider and a column of text labels.
 */
package com.obvelin.selnelor.platform.rcp.internal;

import com.obvelin.selnelor.platform.rcp.Activator;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.osgi.framework.Version;

public class AboutAction extends Action {
	/**
	 * Set as the action id in the constructor, so anything that looks the action up by id depends
	 * on this exact string.
	 */
	private static final String ACTION_ID = "com.obvelin.selnelor.platform.rcp.internal.HiToolAboutAction"; //$NON-NLS-1$

	/**
	 * The version of the product.
	 */
	private Version version;

	/**
	 * The window to open the dialog relative to.
	 */
	private Shell shell;

	/**
	 * The name of the product.
	 */
	private String productName;

	/**
	 * With no product defined, version stays null and the name becomes empty. When a product
	 * exists but has no name, the version is still taken from its defining bundle.
	 */
	public AboutAction(Shell shell) {
		this.shell = shell;
		setId(ACTION_ID);
		IProduct product = Platform.getProduct();
		productName = null;
		if (product != null) {
			productName = product.getName();
			version = product.getDefiningBundle().getVersion();
		}
		// Keeps the name non-null, so with no product the label, tooltip and dialog title are
		// bound with an empty name.
		if (productName == null)
			productName = ""; //$NON-NLS-1$
		setText(NLS.bind(WorkbenchMessages.AboutAction_text, productName));
		setToolTipText(NLS.bind(WorkbenchMessages.AboutAction_toolTip,
				productName));

	}

	/**
	 * A new dialog is built on every run, parented to the shell given at construction.
	 */
	public void run() {
		AboutDialog dialog = new AboutDialog(shell);
		dialog.open();
	}

	/**
	 * A non-static inner class, so it reads productName and version straight from the enclosing
	 * action.
	 */
	public class AboutDialog extends Dialog {
		protected AboutDialog(Shell parentShell) {
			super(parentShell);

		}

		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(NLS.bind(WorkbenchMessages.AboutDialog_shellTitle,
					productName));

		}

		protected void setShellStyle(int newShellStyle) {
			super.setShellStyle(newShellStyle);
		}

		/**
		 * Only an OK button is created, marked as the default button, so Enter closes the dialog.
		 */
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID,
					IDialogConstants.OK_LABEL, true);
		}

		/**
		 * These are read from ActionBarMessages when the dialog is constructed, after NLS has
		 * filled its static fields.
		 */
		private final String copyrightText = ActionBarMessages.ActionBarAdvisorHack_16;
		private final String versionPattern = ActionBarMessages.ActionBarAdvisorHack_17;
		private final String versionTipText = ActionBarMessages.ActionBarAdvisorHack_22;

		/**
		 * The cast relies on the base Dialog giving its area a GridLayout. Margins are zeroed so
		 * the bordered white panel reaches the dialog edges.
		 */
		protected Control createDialogArea(Composite parent) {
			Composite container = (Composite) super.createDialogArea(parent);

			GridLayout layout = (GridLayout) container.getLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			Composite panel = new Composite(container, SWT.BORDER);
			// Three columns: the image on the left, a bordered label used as a vertical divider,
			// then the text column.
			layout = new GridLayout(3, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			panel.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WHITE));
			panel.setLayoutData(new GridData(GridData.FILL_BOTH));
			panel.setLayout(layout);

			Composite left = new Composite(panel, SWT.NONE);
			left.setBackground(Display.getDefault()
					.getSystemColor(SWT.COLOR_WHITE));
			left.setLayoutData(new GridData(GridData.FILL_VERTICAL));
			left.setLayout(new FillLayout());

			Label imageLable = new Label(left, SWT.NONE);
			imageLable.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WHITE));
			imageLable.setImage(Activator.getImageDescriptor(
					"icons/selnelor_8.png").createImage()); //$NON-NLS-1$

			new Label(panel, SWT.BORDER).setLayoutData(new GridData(
					GridData.FILL_VERTICAL));

			Composite right = new Composite(panel, SWT.NONE);
			right.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WHITE));
			right.setLayoutData(new GridData(GridData.FILL_BOTH));
			right.setLayout(new GridLayout(1, false));

			// Stays empty when no product was found, so the pattern is formatted with an empty
			// string.
			String versionStr = ""; //$NON-NLS-1$
			if (version != null) {
				versionStr = version.toString();
			}

			Label versionLab = new Label(right, SWT.NONE);
			versionLab.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
					false, 1, 1));
			// MessageFormat puts versionStr into the pattern's placeholder. For example, a pattern
			// "Version {0}" with version 1.2.3 gives "HiTool Version 1.2.3". Version.toString also
			// appends a qualifier when there is one.
			versionLab.setText("HiTool " + MessageFormat.format(versionPattern, versionStr)); //$NON-NLS-1$
			versionLab.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WHITE));

			Label versionTipLab = new Label(right, SWT.NONE);
			versionTipLab.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,
					false, false, 1, 1));

			versionTipLab.setText(versionTipText);
			versionTipLab.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WHITE));

			Label copyright = new Label(right, SWT.NONE);
			copyright.setLayoutData(new GridData(SWT.LEFT, SWT.BEGINNING,
					true, false, 1, 1));
			copyright.setText(copyrightText);
			copyright.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WHITE));

			Label bottom = new Label(right, SWT.NONE);
			bottom.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
					true, 1, 1));
			bottom.setText(ActionBarMessages.ActionBarAdvisorHack_18);
			bottom.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WHITE));
			return container;
		}

		/**
		 * Format the version information in the form x.x.x
		 * 
		 * @return String
		 */
		public String formatVersion(Version version) {
			// Drops any qualifier; for example, 1.2.3.beta becomes "1.2.3". The version argument
			// must not be null.
			StringBuffer result = new StringBuffer();
			result.append(version.getMajor());
			result.append("."); //$NON-NLS-1$
			result.append(version.getMinor());
			result.append("."); //$NON-NLS-1$
			result.append(version.getMicro());
			return result.toString();
		}

	}

}

/*
 * Provides a menu action that shows a custom About dialog for the running product. The constructor
 * resolves the product name once and uses it in the action's label and tooltip, and run() builds a
 * fresh inner dialog on the stored shell. The dialog is a non-static inner class, so its title
 * reads the same productName field. Its body places an image, a vertical separator and a column of
 * three localized text labels on a white bordered panel, with only an OK button below.
 */
package com.obvelin.huawei.platform.rcp.internal;

import com.obvelin.huawei.platform.rcp.Activator;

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

public class HiToolAboutAction extends Action {
	private static final String ID = "com.obvelin.huawei.platform.rcp.internal.HiToolAboutAction";
	private Shell shell;
	private String productName;

	/**
	 * productName is never null after this block: with no product, or a product without a name, it
	 * becomes the empty string, so NLS.bind substitutes "" rather than a null.
	 */
	public HiToolAboutAction(Shell shell) {
		this.shell = shell;
		setId(ID);
		IProduct product = Platform.getProduct();
		productName = null;
		if (product != null) {
			productName = product.getName();
		}
		if (productName == null) {
			productName = "";
		}
		setText(NLS.bind(WorkbenchMessages.AboutAction_text, productName));
		setToolTipText(NLS.bind(WorkbenchMessages.AboutAction_toolTip, productName));
	}

	/**
	 * Each invocation builds a new dialog, so its widgets and image are created again every time
	 * it opens.
	 */
	public void run() {
		HiToolAboutDialog aboutDialog = new HiToolAboutDialog(shell);
		aboutDialog.open();
	}

	public class HiToolAboutDialog extends Dialog {

		private final String copyrightinfo = Messages.ActionBarAdvisorHack_16;
		private final String versioninfo = Messages.ActionBarAdvisorHack_17;
		private final String versionTip = Messages.ActionBarAdvisorHack_22;

		protected HiToolAboutDialog(Shell parentShell) {
			super(parentShell);
		}

		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			String title = NLS.bind(WorkbenchMessages.AboutDialog_shellTitle,
					productName);
			newShell.setText(title);
		}

		protected void setShellStyle(int newShellStyle) {
			super.setShellStyle(newShellStyle);
		}

		/**
		 * Replaces the default OK and Cancel pair with a single OK button, marked as the default
		 * button.
		 */
		protected void createButtonsForButtonBar(Composite parent) {
			// create OK button
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
					true);
		}

		/**
		 * The cast relies on the composite from super.createDialogArea having a GridLayout; its
		 * margins are zeroed so the bordered top panel reaches the dialog edges.
		 */
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			GridLayout gdl = (GridLayout) composite.getLayout();
			gdl.marginHeight = 0;
			gdl.marginWidth = 0;

			// Three columns, left to right: the image, the separator label and the text column.
			Composite topPanel = new Composite(composite, SWT.BORDER);
			gdl = new GridLayout(3, false);
			gdl.marginHeight = 0;
			gdl.marginWidth = 0;
			topPanel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			topPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
			topPanel.setLayout(gdl);

			Composite left = new Composite(topPanel, 0);
			left.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			left.setLayoutData(new GridData(GridData.FILL_VERTICAL));
			left.setLayout(new FillLayout());
			Label imageLable = new Label(left, 0);
			imageLable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			imageLable.setImage(Activator.getImageDescriptor(
					"icons/selnelor_8.png").createImage());

			Label sep = new Label(topPanel, SWT.BORDER);
			sep.setLayoutData(new GridData(GridData.FILL_VERTICAL));

			Composite right = new Composite(topPanel, 0);
			right.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			right.setLayoutData(new GridData(GridData.FILL_BOTH));
			right.setLayout(new GridLayout(1, false));

			// The trailing CRLF leaves an empty line under the version text before the next label.
			Label versionLabel = new Label(right, SWT.NONE);
			versionLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
			versionLabel.setText(versionTip + "\r\n");
			versionLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			
			// Both lower labels grab spare space in both directions, so extra height is shared
			// between them and each is vertically centered in its cell.
			Label copyRightLabel = new Label(right, SWT.NONE);
			copyRightLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
			copyRightLabel.setText(copyrightinfo);
			copyRightLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

			Label versioninfoLabel = new Label(right, SWT.NONE);
			versioninfoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
			versioninfoLabel.setText(Messages.ActionBarAdvisorHack_18);
			versioninfoLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			return composite;
		}

		/**
		 * Keeps only the numeric part of a version: 1.2.3.qualifier becomes "1.2.3".
		 */
		public String toString(Version v) {
			StringBuffer result = new StringBuffer();
			result.append(v.getMajor());
			result.append(".");
			result.append(v.getMinor());
			result.append(".");
			result.append(v.getMicro());
			return result.toString();
		}
	}

}
